/*
 * Robolectric test that drives the real album screens with three device photos: two square and one
 * 400 x 200. It opens the Camera album from the album list and checks that Back leaves the list in
 * place. It then picks and unpicks photos across the square-only tab and the all-photos tab,
 * checking the shared selection numbers, the cell shades and the toolbar count. Finally it checks
 * that Save passes the picks on in tap order. shade and orders turn views and items into values
 * that can be compared as strings.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DisplayAlbumActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.AlbumPhotosFragment;
import top.app.moviemaker.anniversaryvideomaker.fragment.PhotoListFragment;
import top.app.moviemaker.anniversaryvideomaker.models.ImageItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The album screen's two tabs share one selection, ordered by the taps, and Save keeps that order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGridsTest {
    /**
     * The translucent black shade a picked cell's selection view shows; an unpicked cell shows
     * colour 0.
     */
    static final int PICKED = Color.parseColor("#66000000");

    @Test
    public void tapsOrderThePicksInBothTabsAndSaveKeepsTheOrder() throws Exception {
        DeviceMedia media = DeviceMedia.install();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The last argument orders the photos by date: b (3) is newest, then wide (2), then a (1).
        // This fixes the newest-first grid order used below.
        Uri a = media.addImage(new File(camera, "a.jpg"), "Camera", 300, 300, Color.RED, 1);
        Uri wide = media.addImage(new File(camera, "wide.jpg"), "Camera", 400, 200, Color.GREEN, 2);
        Uri b = media.addImage(new File(camera, "b.jpg"), "Camera", 300, 300, Color.BLUE, 3);
        Activity home = Device.start();
        home.findViewById(R.id.ivBtnCreate).performClick();
        AlbumListActivity list = Device.open(home, AlbumListActivity.class);
        RecyclerView albums = list.findViewById(R.id.rvAlbumList);
        // The list is touched only once it has rows and is visible.
        Device.waitFor(() -> albums.getChildCount() > 0 && albums.getVisibility() == View.VISIBLE);
        albums.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity left = Device.open(list, DisplayAlbumActivity.class);
        // Back from the album: the list is on screen again
        left.onBackPressed();
        // Hands the list the album's result as if the album had returned, so the list runs its
        // return handling before the position check.
        shadowOf(list).receiveResult(left.getIntent(), Activity.RESULT_OK, null);
        int[] at = new int[2];
        albums.getLocationOnScreen(at);
        // x must be 0: the list is back at the left edge after returning from the album.
        assertEquals(0, at[0]);
        albums.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity album = Device.open(list, DisplayAlbumActivity.class);
        // Save with nothing picked is refused, and Save works once photos are picked (below)
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        Device.waitFor(() -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));

        // "ONLY SQUARE" (the default mode): the square photos alone, newest first; tap a, then b
        RecyclerView squares = Device.list(album, PhotoListFragment.class);
        // wide is not square, so this tab holds only b and a, newest first.
        assertEquals(2, squares.getChildCount());
        assertEquals(b + " " + a, PhotoListFragment.photos.get(0).imageUri + " " + PhotoListFragment.photos.get(1).imageUri);
        // Taps a (cell 1) first, then b (cell 0): a gets order 0 and b gets 1, which read in grid
        // order below as 1 0.
        squares.getChildAt(1).findViewById(R.id.ivSelection).performClick();
        squares.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        assertEquals("1 0", orders(PhotoListFragment.photos.get(0), PhotoListFragment.photos.get(1)));
        assertEquals("Photos (2)", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());

        // "ALL" shows those picks; pick the wide one, then drop b: the others keep their numbers
        album.findViewById(R.id.tvTabSecond).performClick();
        RecyclerView all = Device.list(album, AlbumPhotosFragment.class);
        // All three show here, newest first: b, wide, a. The picks therefore read 1 -1 0, with -1
        // for unpicked.
        assertEquals(3, all.getChildCount());
        assertEquals("1 -1 0", orders(DeviceUtils.albums.get(0).imageList.toArray(new ImageItem[0])));
        assertEquals(PICKED, shade(all, 0));
        // Picking wide gives it 2, the next number after 1. Unpicking b sets it back to -1 while a
        // keeps 0, so the numbers are not closed up.
        all.getChildAt(1).findViewById(R.id.ivSelection).performClick();
        all.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        assertEquals("-1 2 0", orders(DeviceUtils.albums.get(0).imageList.toArray(new ImageItem[0])));
        // Cell 0 is b, now unpicked, so its shade is cleared to 0.
        assertEquals(0, shade(all, 0));

        // back on the square tab, b shows unpicked
        album.findViewById(R.id.tvTabFirst).performClick();
        RecyclerView again = Device.list(album, PhotoListFragment.class);
        // The square tab reads the same selection: b is -1 and a is still 0, and only a's cell is
        // shaded.
        assertEquals("-1 0", orders(PhotoListFragment.photos.get(0), PhotoListFragment.photos.get(1)));
        assertEquals("0 " + PICKED, shade(again, 0) + " " + shade(again, 1));

        // Save hands on a, then the wide one: the order of the taps, not of the grid
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        Device.waitFor(() -> shadowOf(album).peekNextStartedActivity() != null);
        // Save passes the picks on by their order, a (0) before wide (2), even though wide sits
        // above a in the grid.
        assertEquals(2, DeviceUtils.mediaItems.size());
        assertEquals(a + " " + wide, DeviceUtils.mediaItems.get(0).path + " " + DeviceUtils.mediaItems.get(1).path);
    }

    /** The shade over a cell: dark while the photo is picked. */
    private static int shade(RecyclerView grid, int cell) {
        // Expects the selection view's background to be a ColorDrawable; any other drawable fails
        // the cast and the test.
        return ((ColorDrawable) grid.getChildAt(cell).findViewById(R.id.ivSelection).getBackground()).getColor();
    }

    private static String orders(ImageItem... items) {
        StringBuilder text = new StringBuilder();
        for (ImageItem item : items) {
            // Builds space-separated selection orders in argument order, e.g. 1 -1 0; the
            // separator is added only after the first item, so there is no leading space.
            text.append(text.length() > 0 ? " " : "").append(item.selectionOrder);
        }
        return text.toString();
    }
}
