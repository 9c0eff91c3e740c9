/*
 * Robolectric tests with native graphics for the edit-photos grid (SelectImageActivity), drafts
 * (DraftActivity and DraftListFragment) and the mycreation screen. Most tests start from
 * Device.start and fill a DeviceMedia store with one-colour photos taken from COLORS. Results are
 * checked by decoding the frame JPEGs the screens write and mapping each centre pixel back to a
 * colour with colorOf. The frame number, as in frame_00001, gives a photo's position. The touch,
 * started and answer helpers stand in for a finger, the next screen launched and a tap on the
 * latest alert dialog.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.animoto.android.views.DraggableGridView;
import com.sydevo.tovideo.encoder.VideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DraftActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.VideoViewActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.DraftListFragment;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.mycreation;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit-photos grid, the drafts and My creations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditPhotosTest {
    /**
     * Three distinct pure colours, so each photo can be identified from its frame alone; index i
     * is also the photo's place in the initial selection.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** As an ideas screen does: stores the chosen photos and opens the edit-photos screen. */
    private SelectImageActivity openEditPhotos() throws Exception {
        MainActivity home = Device.start();
        DeviceMedia media = DeviceMedia.install();
        VideoEncoder store = new VideoEncoder(home);
        // prepare() empties the store before this test's items are added, as DataRulesTest
        // expects.
        store.prepare();
        DeviceUtils.mediaItems.clear();
        for (int i = 0; i < COLORS.length; i++) {
            MediaItem item = new MediaItem();
            // The item's path is the content URI of the new media row, not the file path; each
            // photo is 400x400 with dateTaken i.
            item.path = media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".jpg"),
                    "DCIM", 400, 400, COLORS[i], i).toString();
            // The order comes from the shared counter, which is then advanced; starting from 0,
            // the photos get orders 0, 1 and 2 and the counter is left at 3.
            item.selectionOrder = PreferenceManager.getCounter();
            PreferenceManager.setCounter(item.selectionOrder + 1);
            store.addItem(item);
            // The item is also added to the static list the screen reads when it builds the grid.
            DeviceUtils.mediaItems.add(item);
        }
        SelectImageActivity screen = Robolectric.buildActivity(SelectImageActivity.class,
                new Intent(home, SelectImageActivity.class)).setup().get();
        // gridView is a static field, so the wait ends once the new screen's grid holds all three
        // tiles.
        Device.waitFor(() -> SelectImageActivity.gridView.getChildCount() == COLORS.length);
        shadowOf(screen).clearNextStartedActivities();
        return screen;
    }

    /** A finger put down on the view at (x, y) and lifted at (x2, y2). */
    static void touch(View view, float x, float y, float x2, float y2) {
        // Event times are 0, 10 and 20 ms, with a single move straight to the end point;
        // coordinates are relative to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent, so a second call sees the next screen; tests
        // peek first when they still need the intent's extras.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    static void answer(int button) {
        // After the click, the looper is idled so the button's handler and anything it posts have
        // run before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Device.idle();
    }

    /** Which of COLORS a JPEG shows. */
    static int colorOf(File jpeg) throws Exception {
        // Channels above 200 count as set, to absorb JPEG error; anything not red or green is
        // taken as blue. Decoded pure red, about (254,0,0), maps to RED.
        Bitmap bitmap = BitmapFactory.decodeByteArray(Files.readAllBytes(jpeg.toPath()), 0, (int) jpeg.length());
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(c) > 200 ? Color.RED : Color.green(c) > 200 ? Color.GREEN : Color.BLUE;
    }

    @Test
    public void draggedAndDeletedPhotosShapeTheVideo() throws Exception {
        SelectImageActivity screen = openEditPhotos();
        DraggableGridView grid = SelectImageActivity.gridView;
        View blue = grid.getChildAt(2);
        // Dragging from inside the third (blue) tile to (60,60), which is inside the first tile,
        // moves blue to the front, giving the order blue, red, green.
        touch(grid, blue.getLeft() + 60, blue.getTop() + 60, 60, 60);
        assertEquals(blue, grid.getChildAt(0));
        Device.idle();

        // corner is 5 px in from a tile's far edge, so the tap without movement at (5, corner)
        // lands near the bottom-left of the first tile and opens its editor with position 0.
        int corner = blue.getWidth() - 5;
        touch(grid, 5, corner, 5, corner);
        assertEquals(0, shadowOf(screen).peekNextStartedActivity().getIntExtra("position", -1));
        assertTrue(started(screen).endsWith("PhotoEditorActivity"));
        View green = grid.getChildAt(2);
        // A tap near the bottom-right of the third tile, now green, asks to delete it; the
        // positive answer leaves two tiles.
        touch(grid, green.getLeft() + corner, corner, green.getLeft() + corner, corner);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, grid.getChildCount());

        // the insert button opens the album list; coming back without photos rebuilds the grid
        ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(3).performClick();
        Intent insert = shadowOf(screen).peekNextStartedActivity();
        assertTrue(started(screen).endsWith("AlbumListActivity"));
        // Cancelling the album list with no photos must leave the grid rebuilt with the same two
        // tiles.
        shadowOf(screen).receiveResult(insert, Activity.RESULT_CANCELED, null);
        Device.waitFor(() -> grid.getChildCount() == 2);

        // Next writes the frames into the QyzxcTmp folder in grid order: blue, then red, with no
        // third frame because green was deleted.
        screen.findViewById(R.id.ivBtnNext).performClick();
        Device.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(started(screen).endsWith("VideoMakerActivity"));
        File frames = new File(Device.appFolder(), "QyzxcTmp");
        assertEquals(Color.BLUE, colorOf(new File(frames, "frame_00001.jpg")));
        assertEquals(Color.RED, colorOf(new File(frames, "frame_00002.jpg")));
        assertFalse(new File(frames, "frame_00003.jpg").exists());
        // A further second on the clock must start no second screen.
        Device.idle(1000);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // a photo added after the drag comes after the user's order, which stays
        ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(3).performClick();
        AlbumListActivity added = CreateVideoTest.choose(Device.open(screen, AlbumListActivity.class), 1, 2);
        added.findViewById(R.id.ivBtnNextforsave).performClick();
        Device.waitFor(() -> shadowOf(added).peekNextStartedActivity() != null);
        assertTrue(started(added).endsWith("VideoMakerActivity"));
        // The green photo picked from the album list is appended as frame 3, and blue and red keep
        // the dragged order.
        assertEquals(Color.BLUE, colorOf(new File(frames, "frame_00001.jpg")));
        assertEquals(Color.RED, colorOf(new File(frames, "frame_00002.jpg")));
        assertEquals(Color.GREEN, colorOf(new File(frames, "frame_00003.jpg")));
    }

    @Test
    public void aPhotoGoneFromTheDeviceIsLeftOut() throws Exception {
        SelectImageActivity screen = openEditPhotos();
        // Only the file is deleted; its media row remains, yet red must be missing from the
        // frames, leaving green and blue as frames 1 and 2.
        new File(Environment.getExternalStorageDirectory(), "DCIM/p0.jpg").delete();
        screen.findViewById(R.id.ivBtnNext).performClick();
        Device.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(started(screen).endsWith("VideoMakerActivity"));
        File frames = new File(Device.appFolder(), "QyzxcTmp");
        assertEquals(Color.GREEN, colorOf(new File(frames, "frame_00001.jpg")));
        assertEquals(Color.BLUE, colorOf(new File(frames, "frame_00002.jpg")));
        assertFalse(new File(frames, "frame_00003.jpg").exists());
    }

    @Test
    public void draftNameMustBeGivenAndNew() throws Exception {
        SelectImageActivity screen = openEditPhotos();
        File app = Device.appFolder();
        // An existing folder named Trip makes that draft name taken.
        new File(app, "Trip").mkdirs();
        // Back opens the save-draft dialog instead of leaving the screen.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edDraftName);
        name.setText("");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        name.setText("Trip");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // The rejected name writes nothing, so the existing Trip folder stays empty.
        assertEquals(0, new File(app, "Trip").list().length);

        // A new name writes the frames into a folder of that name in selection order and goes back
        // to MainActivity.
        name.setText("Walk");
        dialog.findViewById(R.id.tvSave).performClick();
        Device.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(started(screen).endsWith("MainActivity"));
        for (int i = 0; i < COLORS.length; i++) {
            // The "frame_0000" + (i + 1) names only hold for up to nine frames; three are used
            // here.
            assertEquals(COLORS[i], colorOf(new File(app, "Walk/frame_0000" + (i + 1) + ".jpg")));
        }
    }

    @Test
    public void draftsShowOpenAndDelete() throws Exception {
        MainActivity home = Device.start();
        File app = Device.appFolder();
        // Each draft folder holds three 64x64 frames, red, green and blue, named like the frames
        // the app writes.
        for (String draft : new String[]{"Trip", "Walk"}) {
            new File(app, draft).mkdirs();
            for (int i = 0; i < COLORS.length; i++) {
                Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                frame.eraseColor(COLORS[i]);
                try (FileOutputStream out = new FileOutputStream(new File(app, draft + "/frame_0000" + (i + 1) + ".jpg"))) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
        // An empty folder must not be listed; the list shows two drafts, and opening the screen
        // deletes it.
        new File(app, "Half").mkdirs();
        home.findViewById(R.id.lldraft).performClick();
        DraftActivity drafts = Device.open(home, DraftActivity.class);
        shadowOf(drafts).clearNextStartedActivities();
        RecyclerView list = drafts.findViewById(R.id.rvAlubmPhotos);
        assertEquals(2, list.getChildCount());
        assertFalse(new File(app, "Half").exists());
        // The thumbnail loads asynchronously, so the wait ends when the first card's image is set.
        Device.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.ivVideoThumb)).getDrawable() != null);

        // draftFolders is the static list behind the cards; the sticky switch is expected to
        // delete the first draft.
        String deleted = DraftListFragment.draftFolders.get(0), kept = DraftListFragment.draftFolders.get(1);
        drafts.findViewById(R.id.sticky_switch).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app, deleted).exists());
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.ivVideoThumb).performClick();
        Device.waitFor(() -> shadowOf(drafts).peekNextStartedActivity() != null);
        assertEquals(kept, shadowOf(drafts).peekNextStartedActivity().getStringExtra("foldername"));
        // Each open descriptor in /proc/self/fd is resolved to its canonical path and compared
        // with the tmp folder, so no copied frame may still be open.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the copied frames are closed
            assertFalse(fd.getCanonicalPath().startsWith(new File(app, "tmp").getCanonicalPath()));
        }
        assertTrue(started(drafts).endsWith("SelectImageActivity"));
        // Opening a draft reloads its frames as media items in frame order, red, green then blue.
        assertEquals(COLORS.length, DeviceUtils.mediaItems.size());
        for (int i = 0; i < COLORS.length; i++) {
            assertEquals(COLORS[i], colorOf(new File(DeviceUtils.mediaItems.get(i).path)));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void lastDraftDeletedOnANarrowScreenLeavesTheEmptyNote() throws Exception {
        MainActivity home = Device.start();
        for (String draft : new String[]{"Trip", "Walk"}) {
            new File(Device.appFolder(), draft).mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(Device.appFolder(), draft + "/frame_00001.jpg"))) {
                // Frame content does not matter here, so a blank bitmap is enough.
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        home.findViewById(R.id.lldraft).performClick();
        DraftActivity drafts = Device.open(home, DraftActivity.class);
        RecyclerView list = drafts.findViewById(R.id.rvAlubmPhotos);
        // the card's and the switch's delete dialogs keep 8dp of the 320px screen at their side
        list.getChildAt(0).findViewById(R.id.ivBtnDelete).performClick();
        assertEquals(8 / 320f, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().horizontalMargin, 1e-4);
        answer(DialogInterface.BUTTON_POSITIVE);
        drafts.findViewById(R.id.sticky_switch).performClick();
        assertEquals(8 / 320f, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().horizontalMargin, 1e-4);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the last draft is gone, the list is empty, the sticky switch is hidden and the
        // empty note is shown.
        assertEquals(0, list.getChildCount());
        assertEquals(View.GONE, drafts.findViewById(R.id.sticky_switch).getVisibility());
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.textview1).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void myCreationsPlayShareAndDelete() throws Exception {
        MainActivity home = Device.start();
        DeviceMedia.install();
        File walk = new File(Device.appFolder(), "Square/Walk.mp4"), video = new File(Device.appFolder(), "Square/Trip.mp4");
        File[] files = {walk, video};
        Uri uri = null;
        // datetaken is 0 for Walk and 1 for Trip; uri ends up holding the last row inserted, which
        // is Trip's.
        for (int i = 0; i < files.length; i++) { // Trip, taken last, is listed first
            files[i].getParentFile().mkdirs();
            // Empty files are enough, since only their existence and rows are checked.
            files[i].createNewFile();
            ContentValues row = new ContentValues();
            row.put("_data", files[i].getPath());
            row.put("_display_name", files[i].getName());
            row.put("datetaken", i);
            uri = home.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }

        home.findViewById(R.id.mycreation).performClick();
        mycreation screen = Device.open(home, mycreation.class);
        RecyclerView cards = screen.findViewById(R.id.rvAlubmPhotos);
        // the card's delete icon removes its video (the first card is followed by a blank ad slot)
        assertEquals("Walk", ((TextView) cards.getChildAt(2).findViewById(R.id.tvVideoTitle)).getText().toString());
        cards.getChildAt(2).findViewById(R.id.ivBtnDelete).performClick();
        // the delete dialogs keep 8dp of the 320px screen at their side
        assertEquals(8 / 320f, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().horizontalMargin, 1e-4);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(walk.exists());
        // Two children remain: Trip's card and the slot that follows it.
        assertEquals(2, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("Trip", ((TextView) card.findViewById(R.id.tvVideoTitle)).getText().toString());
        card.findViewById(R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        // A thumbnail tap starts VideoViewActivity with the video's file path in the videourl
        // extra.
        assertEquals(video.getPath(), play.getStringExtra("videourl"));
        assertTrue(play.getComponent().getClassName().endsWith("VideoViewActivity"));
        // WhatsApp is sent the video
        VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        viewer.findViewById(R.id.whatsapp).performClick();
        // The viewer's share button sends a file URI of the video as EXTRA_STREAM.
        assertEquals(Uri.fromFile(video), shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        View sticky = screen.findViewById(R.id.sticky_switch);
        sticky.performClick();
        // After the negative answer and a second click, the next started activity wraps a share
        // intent in EXTRA_INTENT, which carries the media-store URI of Trip's row rather than a
        // file URI.
        assertEquals(8 / 320f, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().horizontalMargin, 1e-4);
        answer(DialogInterface.BUTTON_NEGATIVE);
        sticky.performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        sticky.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A positive answer removes both the file and its media row, so querying the row's URI
        // returns no rows.
        assertFalse(video.exists());
        assertEquals(0, home.getContentResolver().query(uri, null, null, null, null).getCount());

        // The create button leads to the album list.
        screen.findViewById(R.id.ivBtnCreate).performClick();
        assertTrue(started(screen).endsWith("AlbumListActivity"));
    }
}
