/*
 * Follows the push and alarm notifications into their screens under Robolectric. ContentServer
 * serves theme PNGs through the HTTP proxy, DeviceMedia fills the media store, and the Device
 * helpers start the app, open the next activity and poll until a condition holds. The long test
 * takes a push through the theme tabs, a theme download, album and photo picks, the
 * ImageCreatorService and the save dialog, then reads a pixel of the MP4 it wrote. The other tests
 * feed the idea screens: a weekend grid from recent media, a loopback Graph server for Facebook,
 * and Instagram picks placed straight into DeviceUtils.selectedPhotos. The server field and the
 * system properties set by the tests are undone by stop after each test.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import contentserver.ContentServer;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DisplayAlbumActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.NotificationIdeasActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.PhotoListFragment;
import top.app.moviemaker.anniversaryvideomaker.ideas.FbMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.ideas.InstaMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.ideas.WeekMovieActivity;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import top.app.moviemaker.anniversaryvideomaker.notify.LandscapeThemeFragment;
import top.app.moviemaker.anniversaryvideomaker.notify.NotifyThemeListActivity;
import top.app.moviemaker.anniversaryvideomaker.notify.SquareThemeFragment;
import top.app.moviemaker.anniversaryvideomaker.selection.SelectedPhoto;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push opens the themes screen, whose chosen theme frames the video; the alarm opens the story ideas. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * Set only by tests that start a server, so stop can shut it down; it stays null in the
     * others.
     */
    private HttpServer server;

    @After
    public void stop() {
        // Clearing the proxy, the Graph URL and the signed-in token keeps one test's network and
        // sign-in state out of the next.
        System.clearProperty("http.proxyHost");
        System.clearProperty("facebook.graph.url");
        AccessToken.setCurrentAccessToken(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void pushOpensThemesAndTheChosenThemeFramesTheVideo() throws Exception {
        // Four frame PNGs go into the served themes folder: three birthday ones with n, p and l
        // prefixes and one wedding one, so a birthday push should list exactly three themes.
        File content = new File(Environment.getExternalStorageDirectory().getParentFile(), "content");
        for (String name : new String[]{"n_birthday_frame", "p_birthday_tall", "l_birthday_wide", "n_wedding_rings"}) {
            frame(new File(content, "themes/" + name + ".png"));
        }
        server = ContentServer.start(0, content);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // Two 400x400 green images in DCIM give the album list one folder holding two photos to
        // pick.
        DeviceMedia media = DeviceMedia.install();
        for (int i = 0; i < 2; i++) {
            media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + i + ".jpg"), "DCIM", 400, 400, Color.GREEN, i);
        }
        Device.start();

        // The push goes through the app's receiver; notification 100 carries the intent that the
        // themes screen is built from.
        push("Create story with birthday themes");
        Intent open = shadowOf(notifications().getNotification(100).contentIntent).getSavedIntent();
        NotifyThemeListActivity themes = Robolectric.buildActivity(NotifyThemeListActivity.class, open).setup().get();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // "Loading..." keeps the tabs from the user
        // The third tab is opened first so its list loads a single card, while themeList must hold
        // all three birthday themes.
        themes.findViewById(R.id.tvTabThird).performClick();
        RecyclerView landscape = Device.list(themes, LandscapeThemeFragment.class);
        Device.waitFor(() -> landscape.getChildCount() == 1);
        assertEquals(3, NotifyThemeListActivity.themeList.size());
        // On the first tab, the single square card's download button is tapped; the wait ends when
        // its button row hides, and the progress dialog must then stand at 100.
        themes.findViewById(R.id.tvTabFirst).performClick();
        RecyclerView cards = Device.list(themes, SquareThemeFragment.class);
        Device.waitFor(() -> cards.getChildCount() == 1);
        cards.getChildAt(0).findViewById(R.id.ivBtnCard).performClick();
        Device.waitFor(() -> cards.getChildAt(0).findViewById(R.id.llBtnCard).getVisibility() != View.VISIBLE);
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // Choosing the card and pressing Next carries the theme into the album flow.
        cards.getChildAt(0).findViewById(R.id.ivCard).performClick();
        themes.findViewById(R.id.ivBtnNext).performClick();

        // the album list and the create flow
        AlbumListActivity list = Device.open(themes, AlbumListActivity.class);
        RecyclerView albumRows = list.findViewById(R.id.rvAlbumList);
        Device.waitFor(() -> albumRows.getChildCount() > 0);
        // The only album row is the DCIM folder; both of its photos are selected before the pick
        // is saved.
        albumRows.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity album = Device.open(list, DisplayAlbumActivity.class);
        RecyclerView photos = Device.list(album, PhotoListFragment.class);
        Device.waitFor(() -> photos.getChildCount() == 2);
        photos.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        photos.getChildAt(1).findViewById(R.id.ivSelection).performClick();
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        AlbumListActivity picked = Device.open(album, AlbumListActivity.class);
        picked.findViewById(R.id.ivBtnNextforsave).performClick();
        VideoMakerActivity maker = Device.open(picked, VideoMakerActivity.class);
        // Robolectric only records started services, so the ImageCreatorService intent from the
        // maker is taken and run by hand until it stops itself.
        Intent render = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ImageCreatorService> service = Robolectric.buildService(ImageCreatorService.class, render).create().startCommand(0, 0);
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Saving under the name Birthday should write Square/Birthday.mp4; its path reaching the
        // media scanner is the sign that writing finished.
        maker.findViewById(R.id.ivBtnNextforsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edStoryName)).setText("Birthday");
        save.findViewById(R.id.tvSave).performClick();
        File mp4 = new File(Device.appFolder(), "Square/Birthday.mp4");
        Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        // the first frame's corner is the theme's magenta border
        int[] corner = Device.rgb(mp4, 0, 0, 0);
        // The thresholds allow for video compression: pure magenta is 255, 0, 255, so red and blue
        // must stay above 200 and green below 60.
        assertTrue(corner[0] > 200 && corner[1] < 60 && corner[2] > 200);
    }

    @Test
    public void themesOfAOneWordMessageHearNoDownloadOnceClosed() throws Exception {
        File content = new File(Environment.getExternalStorageDirectory().getParentFile(), "content");
        // Three thumb_tulips frames, one per prefix, are what the one-word message Tulips should
        // find.
        for (String name : new String[]{"n_thumb_tulips", "p_thumb_tulips", "l_thumb_tulips"}) {
            frame(new File(content, "themes/" + name + ".png"));
        }
        server = ContentServer.start(0, content);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Device.start();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NotifyThemeListActivity.class);
        ActivityController<NotifyThemeListActivity> themes = Robolectric.buildActivity(NotifyThemeListActivity.class,
                new Intent(open).putExtra("message", "Tulips")).setup();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        themes.get().findViewById(R.id.tvTabThird).performClick();
        Device.list(themes.get(), LandscapeThemeFragment.class);
        assertEquals(3, NotifyThemeListActivity.themeList.size());
        // The screen is destroyed before the broadcasts arrive; each action is built from the
        // theme name's first letter plus refreshadapter, and with the receivers gone no theme may
        // lose needsDownload.
        themes.pause().stop().destroy();
        for (ThemeItem theme : NotifyThemeListActivity.themeList) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent(theme.themeName.charAt(0) + "refreshadapter")
                    .putExtra("themeurl", theme.thumbPath));
            assertTrue(theme.needsDownload);
        }
        // extras without a message open the birthday themes
        Robolectric.buildActivity(NotifyThemeListActivity.class, new Intent(open).putExtra("com.parse.Data", "{}")).setup();
        // The fallback text must match exactly, including the two spaces after Create.
        assertEquals("Create  story with birthday themes", DeviceUtils.notificationMessage);
    }

    @Test
    public void pushWithoutTextPostsNothing() {
        Device.start();
        // An empty alert must post nothing, so notification 100 stays absent.
        push("");
        assertNull(notifications().getNotification(100));
    }

    @Test
    public void alarmPostsTheIdeaThatOpensItsScreen() throws Exception {
        Device.start();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sending the scheduled alarm's PendingIntent runs its receiver as the alarm would; the
        // msg extra of the posted notification says which idea was chosen.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Device.idle();
        Intent open = shadowOf(notifications().getNotification(100).contentIntent).getSavedIntent();
        String idea = open.getStringExtra("msg");
        NotificationIdeasActivity ideas = Robolectric.buildActivity(NotificationIdeasActivity.class, open).setup().get();
        ideas.findViewById(R.id.llHSView).performClick();
        // weekend maps to WeekMovieActivity, fbmovie to FbMovieMakerActivity, and any other idea
        // to InstaMovieMakerActivity.
        Class<?> screen = idea.equals("weekend") ? WeekMovieActivity.class
                : idea.equals("fbmovie") ? FbMovieMakerActivity.class : InstaMovieMakerActivity.class;
        assertEquals(screen.getName(), shadowOf(ideas).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weekPhotosPickedGoToEditPhotos() throws Exception {
        DeviceMedia media = DeviceMedia.install();
        // Two images from the last second and one from eight days back (8 * 86400000 ms), so only
        // the two inside the week should fill the grid.
        long now = System.currentTimeMillis();
        String picked = media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), "DCIM", 300, 300, Color.RED, now).toString();
        media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg"), "DCIM", 300, 300, Color.RED, now - 1000);
        media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/old.jpg"), "DCIM", 300, 300, Color.RED, now - 8 * 86400000L);
        Device.start();
        WeekMovieActivity week = Device.open(idea("weekend"), WeekMovieActivity.class);
        RecyclerView grid = week.findViewById(R.id.rvAlbumList);
        Device.waitFor(() -> grid.getChildCount() == 2);
        // Tapping the first cell's selection leaves one photo picked, and after Next its path must
        // be that of a.jpg, the newest image.
        grid.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        Device.idle();
        week.findViewById(R.id.ivBtnNext).performClick();
        Device.open(week, SelectImageActivity.class);
        Device.waitFor(() -> SelectImageActivity.gridView.getChildCount() == 1);
        assertEquals(picked, DeviceUtils.mediaItems.get(0).path);
    }

    @Test
    public void facebookPhotosPickedGoToEditPhotosAndLoad() throws Exception {
        // A loopback server stands in for the Graph API: /me/photos/uploaded returns the photo
        // list, and every other path returns the same 300x300 JPEG.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String graph = "http://localhost:" + server.getAddress().getPort();
        // The timestamp uses the Graph form with a numeric zone, so the two current photos fall
        // inside the month.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
        // a.jpg has two likes, b.jpg one, old.jpg is out of the month
        String photos = ("{'data': [{'source': '" + graph + "/a.jpg', 'picture': '', 'created_time': '" + now + "', 'likes': {'data': [{}, {}]}},"
                + " {'source': '" + graph + "/b.jpg', 'picture': '', 'created_time': '" + now + "', 'likes': {'data': [{}]}},"
                + " {'source': '" + graph + "/old.jpg', 'picture': '', 'created_time': '2001-01-01T10:00:00+0000'}]}").replace('\'', '"');
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/me/photos/uploaded") ? photos.getBytes() : jpeg.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property hands the loopback address to the app before start; stop clears it.
        System.setProperty("facebook.graph.url", graph);
        Device.start();
        FbMovieMakerActivity fb = Device.open(idea("fbmovie"), FbMovieMakerActivity.class);
        RecyclerView grid = fb.findViewById(R.id.rvAlbumList);
        Device.waitFor(() -> grid.getChildCount() == 2);
        // both come picked, fewest likes first: the user drops b.jpg
        grid.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        fb.findViewById(R.id.ivBtnNext).performClick();
        Device.open(fb, SelectImageActivity.class);
        Device.waitFor(() -> SelectImageActivity.gridView.getChildCount() == 1);
        // Only a.jpg, with two likes, remains, and it reaches DeviceUtils.mediaItems by its source
        // URL.
        assertEquals(graph + "/a.jpg", DeviceUtils.mediaItems.get(0).path);
    }

    @Test
    public void facebookSignInWithoutPhotosFreesTheScreen() {
        Device.start();
        // A token granting only public_profile and email has no photo permission, so the screen
        // must toast and close its progress dialog.
        AccessToken.setCurrentAccessToken(new AccessToken("token", Arrays.asList("public_profile", "email")));
        Device.open(idea("fbmovie"), FbMovieMakerActivity.class);
        assertEquals("permission not authorized", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void instagramHandsOnWhatIsPicked() throws Exception {
        Device.start();
        InstaMovieMakerActivity insta = Device.open(idea("instagram"), InstaMovieMakerActivity.class);
        insta.findViewById(R.id.ivBtnNext).performClick();
        // Pressing Next with nothing picked only toasts and opens nothing.
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) {
            SelectedPhoto photo = new SelectedPhoto();
            photo.sourceUrl = "http://www.content-host.example/" + i + ".jpg";
            // The orders are -1 and 0; only 1.jpg, with order 0, is handed on, so a negative order
            // counts as not picked.
            photo.order = i - 1;
            DeviceUtils.selectedPhotos.add(photo);
        }
        insta.findViewById(R.id.ivBtnNext).performClick();
        Device.open(insta, SelectImageActivity.class);
        assertEquals(1, DeviceUtils.mediaItems.size());
        assertEquals("http://www.content-host.example/1.jpg", DeviceUtils.mediaItems.get(0).path);
    }

    /** The story-idea screen for an idea, tapped. */
    private static NotificationIdeasActivity idea(String msg) {
        // Builds the idea screen for the given msg and taps its llHSView card, the same tap the
        // alarm test makes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationIdeasActivity.class).putExtra("msg", msg);
        NotificationIdeasActivity ideas = Robolectric.buildActivity(NotificationIdeasActivity.class, intent).setup().get();
        ideas.findViewById(R.id.llHSView).performClick();
        return ideas;
    }

    private static void push(String alert) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to this package, and the alert is pasted raw into the JSON, so
        // it must not contain quotes or backslashes.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\": \"" + alert + "\"}"));
        // Idling lets the receiver post its notification before the caller looks.
        Device.idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A theme frame: an opaque magenta border round a clear middle. */
    private static void frame(File png) throws Exception {
        png.getParentFile().mkdirs();
        // The bitmap starts fully magenta, and the loop clears a 60x60 square: i=0 is (20,20) and
        // i=3599 is (79,79), leaving a 20 px border on every side.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        for (int i = 0; i < 3600; i++) {
            bitmap.setPixel(20 + i % 60, 20 + i / 60, Color.TRANSPARENT);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG keeps the alpha, so the clear middle survives into the served file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
