package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DisplayAlbumActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.PhotoListFragment;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue I: device photos, picked in the album screens, become an mp4 made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateVideoTest {

    @Test
    public void photosBecomeAnMp4() throws Exception {
        AlbumListActivity albums = choose(start(), 0, 3);
        RecyclerView banner = (RecyclerView) ((ViewGroup) albums.findViewById(R.id.recycler)).getChildAt(0);
        run(() -> banner.getChildCount() == 3);
        banner.getChildAt(1).findViewById(R.id.deleteimagebanner).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> banner.getChildCount() == 2);
        VideoMakerActivity maker = preview(albums);
        assertTrue(new File(app(), "QyzxcTmp/frame_00002.jpg").exists());
        assertFalse(new File(app(), "QyzxcTmp/frame_00003.jpg").exists());

        Intent render = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ImageCreatorService> service = Robolectric.buildService(ImageCreatorService.class, render).create().startCommand(0, 0);
        run(() -> shadowOf(service.get()).isStoppedBySelf());

        maker.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edStoryName)).setText("Our day");
        save.findViewById(R.id.tvSave).performClick();
        File mp4 = new File(app(), "Square/Our day.mp4");
        // Stops once the mp4 is scanned: the player opens 2 s later, then the app ends its process.
        run(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));

        // two photos: one transition of 30 frames at 15 a second
        String[] video = probe(mp4).split(",");
        int side = PreferenceManager.getSquareWidth();
        assertEquals(side + "," + side, video[0] + "," + video[1]);
        assertEquals(2.0, Double.parseDouble(video[2]), 0.1);
    }

    @Test
    public void refusesFewPhotosAndEmptyName() throws Exception {
        AlbumListActivity albums = choose(start(), 0, 1);
        albums.findViewById(R.id.ivBtnNextforsave).performClick();
        assertEquals("Select at Least 2 images", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(albums).getNextStartedActivity());

        VideoMakerActivity maker = preview(choose(albums, 1, 2));
        maker.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edStoryName)).setText("");
        save.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        assertTrue(save.isShowing());
    }

    /** Home with three photos in the device's Camera album, then Create: the album list. */
    private static AlbumListActivity start() throws Exception {
        DeviceMedia media = DeviceMedia.install();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            media.addImage(new File(camera, i + ".jpg"), "Camera", 400, 400, colors[i], 1000L * i);
        }
        Activity home = Device.start();
        home.findViewById(R.id.ivBtnCreate).performClick();
        return next(home, AlbumListActivity.class, () -> true);
    }

    /** Opens the album, taps its photos from..to-1, and Save: the album list again, with the picks. */
    private static AlbumListActivity choose(AlbumListActivity list, int from, int to) throws Exception {
        RecyclerView albumRows = list.findViewById(R.id.rvAlbumList);
        run(() -> albumRows.getChildCount() > 0 && albumRows.getVisibility() == View.VISIBLE);
        albumRows.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity album = next(list, DisplayAlbumActivity.class, () -> true);
        RecyclerView photos = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoListFragment) {
                photos = fragment.getView().findViewById(R.id.rvAlubmPhotos);
            }
        }
        RecyclerView grid = photos;
        run(() -> grid.getChildCount() == 3);
        for (int i = from; i < to; i++) {
            grid.getChildAt(i).findViewById(R.id.ivSelection).performClick();
        }
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        AlbumListActivity withPicks = next(album, AlbumListActivity.class, () -> shadowOf(album).peekNextStartedActivity() != null);
        // the user waits while "Loading images.." shows
        run(() -> !ShadowDialog.getLatestDialog().isShowing());
        return withPicks;
    }

    /** Next on the album list: the frames, then the preview screen. */
    private static VideoMakerActivity preview(AlbumListActivity albums) throws Exception {
        albums.findViewById(R.id.ivBtnNextforsave).performClick();
        return next(albums, VideoMakerActivity.class, () -> shadowOf(albums).peekNextStartedActivity() != null);
    }

    /** Waits for what the screen starts, then opens it from the screen's own intent. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, BooleanSupplier started) throws Exception {
        run(started);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        run(() -> true);
        return opened;
    }

    /** Runs the main looper, its delayed posts and the background work until done holds. */
    private static void run(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static File app() {
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_folder_name));
    }

    /** "width,height,duration" of the video stream. */
    private static String probe(File mp4) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,duration", "-of", "csv=p=0", mp4.getPath()).start();
        try (Scanner out = new Scanner(ffprobe.getInputStream()).useDelimiter("\\A")) {
            return out.next().trim();
        }
    }
}
