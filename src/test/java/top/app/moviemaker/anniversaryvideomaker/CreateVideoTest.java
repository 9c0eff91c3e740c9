/*
 * Robolectric tests of the path from device photos to a saved video. start seeds three 400 x 400
 * Camera photos and opens the album list. choose picks a range of grid cells and saves back to the
 * list. preview presses Next to reach the preview screen. The tests cover rendering and saving an
 * mp4, leaving out a photo deleted before Next, the player's cancelled delete and error path, and
 * the refusals of too few photos and an empty story name.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sydevo.editpack.PhotoEditorActivity;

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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DisplayAlbumActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.VideoViewActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.PhotoListFragment;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device photos, picked in the album screens, become an mp4 made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateVideoTest {

    @Test
    public void photosBecomeAnMp4() throws Exception {
        // Picks cells 0 to 2, newest first (blue, green, red), so the banner starts with three
        // items.
        AlbumListActivity albums = choose(start(), 0, 3);
        RecyclerView banner = (RecyclerView) ((ViewGroup) albums.findViewById(R.id.recycler)).getChildAt(0);
        Device.waitFor(() -> banner.getChildCount() == 3);
        // Removes the middle banner item, green, once the dialog is confirmed, leaving blue then
        // red.
        banner.getChildAt(1).findViewById(R.id.deleteimagebanner).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> banner.getChildCount() == 2);
        // the first photo zoomed out in the editor, with white chosen in the settings
        PreferenceManager.setBackgroundColor(Color.WHITE);
        banner.getChildAt(0).findViewById(R.id.editimagebanner).performClick();
        PhotoEditorActivity editor = Device.open(albums, PhotoEditorActivity.class);
        ImageView photo = editor.findViewById(R.id.iv_matrix);
        Device.waitFor(() -> photo.getDrawable() != null);
        PhotoEditorTest.touch(photo, PhotoEditorTest.DOWN, 100, 100);
        // A second finger goes down 200 px from the first, then moves to 50 px away: a pinch that
        // shrinks the photo.
        PhotoEditorTest.touch(photo, PhotoEditorTest.DOWN2, 100, 100, 300, 100);
        PhotoEditorTest.touch(photo, PhotoEditorTest.MOVE, 100, 100, 150, 100);
        PhotoEditorTest.touch(photo, PhotoEditorTest.UP2, 100, 100, 150, 100);
        PhotoEditorTest.touch(photo, PhotoEditorTest.UP, 100, 100);
        editor.findViewById(R.id.ll_edit_menu).findViewById(R.id.ivbtn_done).performClick();
        VideoMakerActivity maker = preview(albums);
        // One frame file per remaining photo: frame_00002 exists and frame_00003 does not,
        // matching the two photos left.
        assertTrue(new File(Device.appFolder(), "QyzxcTmp/frame_00002.jpg").exists());
        assertFalse(new File(Device.appFolder(), "QyzxcTmp/frame_00003.jpg").exists());

        Intent render = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services without running them, so the service the preview
        // asked for is created and run here directly.
        ServiceController<ImageCreatorService> service = Robolectric.buildService(ImageCreatorService.class, render).create().startCommand(0, 0);
        // Rendering is complete once the service has stopped itself.
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        maker.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edStoryName)).setText("Our day");
        save.findViewById(R.id.tvSave).performClick();
        // Square is the folder of the default square mode, and the typed story name becomes the
        // file name.
        File mp4 = new File(Device.appFolder(), "Square/Our day.mp4");
        // Stops once the mp4 is scanned: the player opens 2 s later, then the app ends its process.
        Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));

        // two photos: one transition of 30 frames at 15 a second
        String[] video = Device.probe(mp4, "v:0", "stream=width,height,duration").split(",");
        int side = PreferenceManager.getSquareWidth();
        assertEquals(side + "," + side, video[0] + "," + video[1]);
        // 30 frames at 15 per second make 2 s, allowed 0.1 s either way.
        assertEquals(2.0, Double.parseDouble(video[2]), 0.1);
        // away from where any transition has begun at the first frame
        int[] around = Device.rgb(mp4, 0, 0.85, 0.85);
        // All three channels above 240 count as white, leaving room for compression error.
        assertTrue(around[0] > 240 && around[1] > 240 && around[2] > 240);
    }

    @Test
    public void aPhotoGoneFromTheDeviceIsLeftOut() throws Exception {
        AlbumListActivity albums = choose(start(), 0, 3);
        // the first pick, the newest photo (blue), is deleted before Next
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/2.jpg").delete();
        preview(albums);
        File frames = new File(Device.appFolder(), "QyzxcTmp");
        // With blue gone, green moves up to frame 1 and red to frame 2.
        assertEquals(Color.GREEN, EditPhotosTest.colorOf(new File(frames, "frame_00001.jpg")));
        assertEquals(Color.RED, EditPhotosTest.colorOf(new File(frames, "frame_00002.jpg")));
        assertFalse(new File(frames, "frame_00003.jpg").exists());
    }

    @Test
    public void playerKeepsACancelledDeleteAndLeavesAVideoThatCannotPlay() throws Exception {
        Activity home = Device.start();
        File mp4 = new File(Device.appFolder(), "Square/Our day.mp4");
        mp4.getParentFile().mkdirs();
        // An empty file, enough for the player to open with a path that exists.
        mp4.createNewFile();
        Intent play = new Intent(home, VideoViewActivity.class).putExtra("videourl", mp4.getPath()).putExtra("fromactivity", "vmaker");
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.vvScreen);
        player.findViewById(R.id.ivBtnDelete).performClick();
        // Answering No keeps the file and resumes the video.
        EditPhotosTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mp4.exists());
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());

        // the player cannot play the file: Back leaves for the home screen
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back after the error starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesFewPhotosAndEmptyName() throws Exception {
        // Only cell 0 is picked: a single photo.
        AlbumListActivity albums = choose(start(), 0, 1);
        albums.findViewById(R.id.ivBtnNextforsave).performClick();
        assertEquals("Select at Least 2 images", ShadowToast.getTextOfLatestToast());
        // The refusal starts no activity.
        assertNull(shadowOf(albums).getNextStartedActivity());

        // Adding cell 1 gives two picks, the minimum that passes.
        VideoMakerActivity maker = preview(choose(albums, 1, 2));
        maker.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edStoryName)).setText("");
        save.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after an empty name, so a name can still be typed.
        assertTrue(save.isShowing());
    }

    /** Home with three photos in the device's Camera album, then Create: the album list. */
    private static AlbumListActivity start() throws Exception {
        DeviceMedia media = DeviceMedia.install();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Dates 0, 1000 and 2000 ms make 2.jpg (blue) the newest, so the grid reads blue,
            // green, red.
            media.addImage(new File(camera, i + ".jpg"), "Camera", 400, 400, colors[i], 1000L * i);
        }
        Activity home = Device.start();
        home.findViewById(R.id.ivBtnCreate).performClick();
        return Device.open(home, AlbumListActivity.class);
    }

    /** Opens the album, taps its photos from..to-1, and Save: the album list again, with the picks. */
    static AlbumListActivity choose(AlbumListActivity list, int from, int to) throws Exception {
        RecyclerView albumRows = list.findViewById(R.id.rvAlbumList);
        Device.waitFor(() -> albumRows.getChildCount() > 0 && albumRows.getVisibility() == View.VISIBLE);
        albumRows.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity album = Device.open(list, DisplayAlbumActivity.class);
        RecyclerView grid = Device.list(album, PhotoListFragment.class);
        // The grid is used only once all three cells exist.
        Device.waitFor(() -> grid.getChildCount() == 3);
        // to is exclusive: choose(list, 0, 3) taps cells 0, 1 and 2.
        for (int i = from; i < to; i++) {
            grid.getChildAt(i).findViewById(R.id.ivSelection).performClick();
        }
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        // Save on the album opens a new album list that holds the picks.
        AlbumListActivity withPicks = Device.open(album, AlbumListActivity.class);
        // the user waits while "Loading images.." shows
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return withPicks;
    }

    /** Next on the album list: the frames, then the preview screen. */
    private static VideoMakerActivity preview(AlbumListActivity albums) throws Exception {
        albums.findViewById(R.id.ivBtnNextforsave).performClick();
        return Device.open(albums, VideoMakerActivity.class);
    }
}
