/*
 * Robolectric tests that drive the video preview screen's tools (slide time, filter, transition,
 * theme, music) by clicks, then save a video and check the file with Device.probe and Device.rgb.
 * open and preview write one solid-colour JPEG per photo, fill the static path lists in
 * VideoMakerApplication and DeviceUtils, start VideoMakerActivity and run the services it started.
 * services runs each started ImageCreatorService until it stops itself, and rendered waits for
 * frames made again after a tool changes them. save can only follow a finished run of those
 * services, because it asserts ImageCreatorService.finished. content starts an HTTP server and
 * sets the proxy properties, and stopServer undoes both after each test.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import contentserver.ContentServer;
import top.app.moviemaker.anniversaryvideomaker.activity.AudioSelectActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.ThemeTabActivity;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview's tools, each followed into the saved video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h400dp-mdpi")
public class PreviewToolsTest {
    /**
     * Opaque ARGB colours for the test photos; dominant gives 0, 1 or 2 for a red, green or blue
     * pixel, so the asserts compare against those channel indexes.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /**
     * Set only by content, so it stays null in tests that use no online content.
     */
    HttpServer server;

    @After
    public void stopServer() {
        // The proxy properties are set only together with the server, so they are cleared only
        // then; system properties outlive the test, so leaving them set would send later HTTP
        // traffic to a stopped port.
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void slideTimeStaysWhenThePanelReopensAndSetsTheVideoLength() throws Exception {
        VideoMakerActivity preview = open(RED, GREEN, BLUE);
        preview.findViewById(R.id.ivbtn_preview_time).performClick();
        preview.findViewById(R.id.tv_sec_four).performClick();
        // Reopening the panel must keep the chosen four seconds shown on the label checked next.
        preview.findViewById(R.id.ivbtn_preview_time).performClick();
        assertEquals("00:08", ((TextView) preview.findViewById(R.id.tv_seek_player)).getText().toString());
        // The test expects 8 s for three photos at four seconds, the same figure as the label,
        // within 0.2 s of tolerance.
        assertEquals(8.0, Double.parseDouble(Device.probe(save(preview, "time"), "v", "stream=duration")), 0.2);
    }

    @Test
    public void saveTappedWhileTheFramesAreMadeWaitsForThem() throws Exception {
        VideoMakerActivity preview = open(RED, GREEN, BLUE);
        // the transition frames are being made again (the service's worker held) when the user taps Save
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCreatorService.class);
        // A separate service instance, built but not yet started, whose worker the test can hold.
        ServiceController<ImageCreatorService> render = Robolectric.buildService(ImageCreatorService.class, intent).create();
        // The private field mServiceLooper is read by reflection to reach the looper the service's
        // work runs on; pausing it holds any queued work.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(render.get(), "mServiceLooper"));
        worker.pause();
        // With the worker paused this command is queued but not run, so the frames stay unfinished
        // while Save is tapped.
        render.startCommand(0, 0);
        preview.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText("busy");
        dialog.findViewById(R.id.tvSave).performClick();
        // The dialog must stay open while the frames are still pending.
        assertTrue(dialog.isShowing());
        // Releasing the worker runs the queued frame work, after which the save can go ahead.
        worker.unPause();
        File mp4 = new File(Device.appFolder(), "Square/busy.mp4");
        // The media scanner being told of the file is the same end signal that save uses.
        Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        // Three photos at the default slide time are expected to give a 4 s video.
        assertEquals(4.0, Double.parseDouble(Device.probe(mp4, "v", "stream=duration")), 0.2);
    }

    @Test
    public void customTimeRefusesAnEmptyOrZeroEntryAndItsPanelCloses() throws Exception {
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_time).performClick();
        preview.findViewById(R.id.tv_sec_custom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping Save with the field still empty must give the empty-entry toast.
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        // Both "0" and "." are expected to be refused with the minimum-value toast, and the dialog
        // must stay open so the user can retry.
        for (String entry : new String[]{"0", "."}) {
            ((EditText) dialog.findViewById(R.id.edSlideTime)).setText(entry);
            dialog.findViewById(R.id.tvSave).performClick();
            assertEquals("Minimum value Exceed.", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        ((EditText) dialog.findViewById(R.id.edSlideTime)).setText("3");
        dialog.findViewById(R.id.tvSave).performClick();
        // Across the tests the expected lengths fit one slide time per gap between photos: two
        // photos at 3 s give 00:03, and three at 4 s give 00:08.
        assertEquals("00:03", ((TextView) preview.findViewById(R.id.tv_seek_player)).getText().toString());
        // the panel's own minimize closes it, so Back then leaves the preview
        ((View) preview.findViewById(R.id.ll_sub_menu)).findViewById(R.id.ivbtn_minimize).performClick();
        preview.onBackPressed();
        // Back starting SelectImageActivity shows the panel was already closed; with the panel
        // open, Back only closes it, as in the transition test.
        assertEquals(SelectImageActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterColoursEveryFrameOfTheVideo() throws Exception {
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_filter).performClick();
        ViewGroup thumbs = preview.findViewById(R.id.ll_hs_container);
        // Nine filter thumbnails are expected; child 1 is the second one.
        assertEquals(9, thumbs.getChildCount());
        thumbs.getChildAt(1).findViewById(R.id.llThumb).performClick();
        // Two photos, so the wait is for the second re-rendered frame.
        rendered(2);
        int[] pixel = Device.rgb(save(preview, "filter"), 0.2, 0.5, 0.5);
        // Only a near-grey pixel passes, with each channel within 20 of the next, so the second
        // filter must take out the red and green; on failure the message gives the three channel
        // values.
        assertTrue(pixel[0] + "," + pixel[1] + "," + pixel[2], Math.abs(pixel[0] - pixel[1]) < 20 && Math.abs(pixel[1] - pixel[2]) < 20);
    }

    @Test
    public void chosenTransitionIsTheOneTheVideoShows() throws Exception {
        VideoMakerActivity preview = open(RED, GREEN, BLUE);
        preview.findViewById(R.id.ivbtn_preview_time).performClick();
        preview.onBackPressed(); // closes the panel, and keeps the photos
        preview.findViewById(R.id.ivbtn_preview_effect).performClick();
        row(preview.findViewById(R.id.recycler_theme), 1).findViewById(R.id.image_effect).performClick();
        // Idling first lets the screen react to the pick before the services it started are run to
        // remake the frames.
        Device.idle(100);
        services();
        File mp4 = save(preview, "wipe");
        // wipes to the left from red to green, then upwards from green to blue
        assertEquals(0, dominant(Device.rgb(mp4, 1.0, 0.2, 0.5)));
        assertEquals(1, dominant(Device.rgb(mp4, 1.0, 0.8, 0.5)));
        assertEquals(1, dominant(Device.rgb(mp4, 3.0, 0.5, 0.2)));
        assertEquals(2, dominant(Device.rgb(mp4, 3.0, 0.5, 0.8)));
    }

    @Test
    public void backStopsARunningPreviewAndKeepsThePhotos() throws Exception {
        // Every song is given a 60 s length; Robolectric's media player rejects a data source that
        // has no media info registered, so without this the preview could not play.
        ShadowMediaPlayer.setMediaInfoProvider(song -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview).performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.fl_preview).getVisibility());
        preview.onBackPressed();
        assertEquals(View.GONE, preview.findViewById(R.id.fl_preview).getVisibility());
        // Both photo paths must still be in the shared list after Back.
        assertEquals(2, VideoMakerApplication.mediaPaths.size());
    }

    @Test
    public void onlineThemeIsDownloadedAndFramesTheVideo() throws Exception {
        File themes = content("themes");
        // A 240 px blue square with a 160 px fully transparent hole from (40, 40) to (200, 200);
        // the all-zero pixel array sets the hole's pixels.
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BLUE);
        frame.setPixels(new int[160 * 160], 0, 160, 40, 40, 160, 160);
        // The same image serves as the theme and as its card thumbnail on the server.
        for (String name : new String[]{"n_stars.png", "n_thumb_stars.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(themes, name))) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_theme).performClick();
        ThemeTabActivity tabs = Device.open(preview, ThemeTabActivity.class);
        RecyclerView cards = tabs.findViewById(R.id.rvAlubmPhotos);
        Device.waitFor(() -> cards.getAdapter().getItemCount() == 3);
        // The first tap on the online card downloads it, with a progress dialog that closes when
        // done.
        row(cards, 2).findViewById(R.id.ivCard).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Device.waitFor(() -> !progress.isShowing());
        assertTrue(new File(Device.appFolder(), "Themes/n_stars.png").exists());
        // A second tap on the card, now downloaded, chooses it.
        row(cards, 2).findViewById(R.id.ivCard).performClick();
        // The tab screen's result is handed to the preview by hand, as if it had returned.
        shadowOf(preview).receiveResult(tabs.getIntent(), shadowOf(tabs).getResultCode(), null);
        rendered(2);
        File mp4 = save(preview, "framed");
        // At 0 s, 0.15 across falls in the 40 px blue border (40 / 240 ≈ 0.167), while 0.3 falls
        // inside the hole, where the red first photo shows through.
        assertEquals(2, dominant(Device.rgb(mp4, 0, 0.15, 0.35)));
        assertEquals(0, dominant(Device.rgb(mp4, 0, 0.3, 0.35)));
    }

    @Test
    public void aTapOnAnotherThemeCardChoosesItInPlaceOfTheChosenOne() throws Exception {
        content("themes");
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_theme).performClick();
        row(Device.open(preview, ThemeTabActivity.class).findViewById(R.id.rvAlubmPhotos), 0).findViewById(R.id.ivCard).performClick();
        String first = DeviceUtils.themePath;
        preview.findViewById(R.id.ivbtn_preview_theme).performClick();
        ThemeTabActivity tabs = Device.open(preview, ThemeTabActivity.class);
        RecyclerView cards = tabs.findViewById(R.id.rvAlubmPhotos);
        // ivSelection marks the card already chosen on the earlier visit.
        assertEquals(View.VISIBLE, row(cards, 0).findViewById(R.id.ivSelection).getVisibility());
        row(cards, 1).findViewById(R.id.ivCard).performClick();
        // Tapping a different card must finish the tab screen right away and switch the theme path
        // to an existing file.
        assertTrue(tabs.isFinishing());
        assertTrue(new File(DeviceUtils.themePath).exists());
        assertNotEquals(first, DeviceUtils.themePath);
    }

    @Test
    public void landscapeThemesAreNarrowedByTheNameChosenInTheSpinner() throws Exception {
        content("themes");
        // preview is called here rather than open, so that Device.start runs before the landscape
        // preference is set and is not run again after it.
        Device.start();
        PreferenceManager.setImageMode("landscape");
        VideoMakerActivity preview = preview(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_theme).performClick();
        ThemeTabActivity tabs = Device.open(preview, ThemeTabActivity.class);
        RecyclerView cards = tabs.findViewById(R.id.rvAlubmPhotos);
        Spinner names = tabs.findViewById(R.id.spinnerZ);
        Device.idle(100);
        // Three names are expected in the spinner and two landscape cards before narrowing; the
        // third name leaves one.
        assertEquals(3, names.getCount());
        assertEquals(2, cards.getAdapter().getItemCount());
        names.setSelection(2);
        Device.idle(100);
        assertEquals(1, cards.getAdapter().getItemCount());
    }

    @Test
    public void onlineSongIsDownloadedAndIsTheSoundOfTheVideo() throws Exception {
        // ffmpeg makes a 1.5 s sine tone into the songs folder; waitFor makes sure the file is
        // written before the song list is fetched.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1.5",
                new File(content("songs"), "tune.mp3").getPath()).start().waitFor();
        VideoMakerActivity preview = open(RED, GREEN, BLUE);
        preview.findViewById(R.id.ivbtn_preview_music).performClick();
        preview.findViewById(R.id.ivbtn_preview_music_online).performClick();
        AudioSelectActivity songs = Device.open(preview, AudioSelectActivity.class);
        RecyclerView rows = songs.findViewById(R.id.rvAlubmPhotos);
        Device.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // The second row is downloaded first; the tap on rlGridCell after the progress dialog
        // closes chooses it.
        row(rows, 1).findViewById(R.id.ivBtnDownload).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Device.waitFor(() -> !progress.isShowing());
        row(rows, 1).findViewById(R.id.rlGridCell).performClick();
        shadowOf(preview).receiveResult(songs.getIntent(), shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
        File mp4 = save(preview, "song");
        // The audio stream must last the tone's 1.5 s, within 0.3 s.
        assertEquals(1.5, Double.parseDouble(Device.probe(mp4, "a", "stream=duration")), 0.3);
    }

    @Test
    public void deviceSongIsFoundBySearchAndRemovingItLeavesTheVideoSilent() throws Exception {
        DeviceMedia.install();
        for (String title : new String[]{"Birthday", "Wedding March"}) {
            ContentValues row = new ContentValues();
            row.put("title", title);
            row.put("_data", "/sdcard/Music/" + title + ".mp3");
            // Rows with only a title and a path, inserted into the audio content provider the song
            // list reads.
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        VideoMakerActivity preview = open(RED, GREEN);
        preview.findViewById(R.id.ivbtn_preview_music).performClick();
        preview.findViewById(R.id.ivbtn_preview_music_offline).performClick();
        AudioSelectActivity songs = Device.open(preview, AudioSelectActivity.class);
        RecyclerView rows = songs.findViewById(R.id.rvAlubmPhotos);
        assertEquals(2, rows.getAdapter().getItemCount());
        Toolbar toolbar = songs.findViewById(R.id.toolbar);
        // The search action is expanded first, so its SearchView exists for the query.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("wed", false);
        Device.idle(100);
        // The query "wed" must leave only "Wedding March".
        assertEquals(1, rows.getAdapter().getItemCount());
        row(rows, 0).findViewById(R.id.rlGridCell).performClick();
        Intent song = shadowOf(songs).getResultIntent();
        assertEquals("Wedding March", song.getStringExtra("audioname"));
        // RESULT_OK is passed explicitly, together with the chosen song's intent.
        shadowOf(preview).receiveResult(songs.getIntent(), Activity.RESULT_OK, song);
        preview.findViewById(R.id.btn_remove_music).performClick();
        // An empty codec_type answer means the saved video has no audio stream.
        assertEquals("", Device.probe(save(preview, "silent"), "a", "stream=codec_type"));
    }

    @Test
    public void musicFlagLeftWithoutASongGivesASilentVideo() throws Exception {
        Device.start();
        // With the default song's file deleted but the music flag still on, saving must still give
        // a video, only without sound.
        new File(Device.appFolder(), "music/anniversary1.mp3").delete();
        PreferenceManager.setMusic(true);
        assertEquals("", Device.probe(save(preview(RED, GREEN), "flag"), "a", "stream=codec_type"));
    }

    /** The home screen, then the preview as the album screen's Next leaves it: the frames, their paths and the photos. */
    VideoMakerActivity open(int... colors) throws Exception {
        Device.start();
        return preview(colors);
    }

    VideoMakerActivity preview(int... colors) throws Exception {
        // Frames go to QyzxcTmp as frame_00001.jpg, frame_00002.jpg and so on, one per colour.
        File frames = new File(Device.appFolder(), "QyzxcTmp");
        frames.mkdirs();
        // Static lists and fields are shared by all code in the process, so they are reset here
        // before the new photos are added.
        VideoMakerApplication.mediaPaths.clear();
        VideoMakerApplication.savedPaths.clear();
        DeviceUtils.filterIndex = -1;
        DeviceUtils.themePath = null;
        DeviceUtils.selectedThemeTitle = null;
        // Frames are made at the square width kept in preferences, so they match the size the app
        // expects.
        int side = PreferenceManager.getSquareWidth();
        for (int i = 0; i < colors.length; i++) {
            File frame = new File(frames, String.format("frame_%05d.jpg", i + 1));
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(frame)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            MediaItem item = new MediaItem();
            item.path = frame.getPath();
            item.isLocalFile = true;
            DeviceUtils.mediaItems.add(item);
            VideoMakerApplication.mediaPaths.add(frame.getPath());
            VideoMakerApplication.savedPaths.add(frame.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMakerActivity.class).putExtra("instaidx", 0);
        // setup takes the activity through create, start and resume; services then runs the frame
        // work it started.
        VideoMakerActivity preview = Robolectric.buildActivity(VideoMakerActivity.class, intent).setup().get();
        services();
        return preview;
    }

    /** A folder of the content server, which the app reaches through the proxy properties. */
    File content(String folder) throws Exception {
        File content = new File(RuntimeEnvironment.getApplication().getCacheDir(), "content");
        new File(content, folder).mkdirs();
        // Port 0 lets the system pick a free port, read back from the server's address for the
        // proxy port.
        server = ContentServer.start(0, content);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return new File(content, folder);
    }

    static View row(RecyclerView list, int position) {
        // A view holder exists only for a position that is laid out, so the list is scrolled there
        // and idled first; otherwise the lookup gives null.
        list.scrollToPosition(position);
        Device.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the re-rendered frames, then for the screen to restart the transition frames. */
    void rendered(int count) throws Exception {
        // The re-rendered frames are named frame123_ with a five-digit number, so the frame
        // numbered count is the last of them.
        File last = new File(Device.appFolder(), String.format("QyzxcTmp/frame123_%05d.jpg", count));
        Device.waitFor(last::exists);
        Device.idle(100);
        services();
    }

    /** Runs the services the screen started, as the device does, until each stops itself. */
    static void services() throws Exception {
        Intent intent;
        // Each getNextStartedService call takes one intent off the queue, so the loop ends once
        // every started service has run, including any started while it ran.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ImageCreatorService service = Robolectric.buildService(ImageCreatorService.class, intent).create().startCommand(0, 0).get();
            // Each intent runs in its own ImageCreatorService, which must stop itself before the
            // next one starts.
            Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** Saves under the name and waits for ffmpeg, stopping before the screen moves on (and ends the process). */
    File save(VideoMakerActivity preview, String name) throws Exception {
        // Saving needs finished frames, so services or rendered must have run first.
        assertTrue(ImageCreatorService.finished);
        preview.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText(name);
        dialog.findViewById(R.id.tvSave).performClick();
        File mp4 = new File(Device.appFolder(), "Square/" + name + ".mp4");
        // The file counts as complete once the media scanner has been told of its path.
        Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        return mp4;
    }

    static int dominant(int[] rgb) {
        // Ties fall through to the later channel: (200, 200, 0) gives 1, and (0, 100, 100) gives
        // 2.
        return rgb[0] > rgb[1] && rgb[0] > rgb[2] ? 0 : rgb[1] > rgb[2] ? 1 : 2;
    }
}
