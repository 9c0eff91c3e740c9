/*
 * Drives the home screen under Robolectric: Device.start brings up MainActivity, finishTasks
 * drains the AsyncTasks that startup queues, and each test then clicks a view or menu item and
 * reads the activity started next through next. The first-start test plants stale files and then
 * checks what startup leaves behind: the bundled binary, the copied assets, the removed temp
 * folder, the stored screen sizes and version, and a daily alarm. The drawer test sends the app's
 * plain-HTTP traffic to a local ContentServer through the http.proxyHost and http.proxyPort system
 * properties. It clears them in a finally block so that later tests reach no proxy.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import contentserver.ContentServer;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.DraftActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SettingsActivity;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.mycreation;
import top.app.moviemaker.anniversaryvideomaker.schedular.SAlarmReceiver;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs: the first start, Create, My creations, the toolbar menu and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Lets the AsyncTasks started so far finish, then runs what they post to the main looper. */
    static void finishTasks() throws InterruptedException {
        // The first idle lets steps already posted to the main thread run, so any task they start
        // is queued before the marker below.
        Device.idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every task queued before it; await blocks until then.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // The second idle delivers what the finished tasks posted back to the main looper, such as
        // their onPostExecute results.
        Device.idle();
    }

    /**
     * Pops the next intent the activity started, or null when none is left; each call consumes
     * one, so a test calls it once per expected start.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartPreparesTheApp() throws Exception {
        // Stale frame and image files are planted in the app folder before start, so the
        // assertions below can show that first start removes them.
        Context app = RuntimeEnvironment.getApplication();
        File oldFrame = new File(Device.appFolder(), "QyzxcTmp/frame_00001.jpg");
        oldFrame.getParentFile().mkdirs();
        Files.write(oldFrame.toPath(), new byte[1]);
        File oldImage = new File(Device.appFolder(), "old.jpg");
        Files.write(oldImage.toPath(), new byte[1]);

        Device.start();
        // Startup work runs in background tasks, so nothing is checked until they and their posted
        // results have finished.
        finishTasks();

        File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
        // Exit code 0 from running the copied binary with -version shows it was written whole and
        // can run.
        assertEquals(0, new ProcessBuilder(ffmpeg.getPath(), "-version").start().waitFor());
        assertFalse(VideoMakerApplication.fbInterstitialThree.isAdLoaded());
        // Only the first music asset is checked, whereas every theme asset must appear under
        // Themes.
        assertTrue(new File(Device.appFolder(), "music/" + app.getAssets().list("music")[0]).isFile());
        for (String theme : app.getAssets().list("themes")) {
            assertTrue(theme, new File(Device.appFolder(), "Themes/" + theme).isFile());
        }
        // The whole QyzxcTmp folder must be gone, not just its frame, and the loose image at the
        // folder root must be deleted too.
        assertFalse(oldFrame.getParentFile().exists());
        assertFalse(oldImage.exists());
        // The stored sizes must be set: a positive square width, and a portrait height greater
        // than the portrait width.
        assertTrue(PreferenceManager.getSquareWidth() > 0);
        assertTrue(PreferenceManager.getPortraitWidth() < PreferenceManager.getPortraitHeight());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, PreferenceManager.getVersionCode());
        // The alarm set at startup must repeat once a day and fire SAlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(SAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionSetsNothingUp() {
        // MainActivity is built directly, not through Device.start, so the permission result can
        // be fed in by hand.
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 201 with every requested storage permission denied is the refusal case.
        asking.onRequestPermissionsResult(201, Device.STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("Permission not granted...", ShadowToast.getTextOfLatestToast());
        // The refusal asks again: the only started intent is a new permission request, and the
        // null that follows proves nothing else was opened.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(asking).getAction());
        assertNull(next(asking));
        // None of the first-start work ran: no app folder, sizes and version still 0, and no
        // alarm.
        assertFalse(Device.appFolder().exists());
        assertEquals(0, PreferenceManager.getSquareWidth());
        assertEquals(0, PreferenceManager.getVersionCode());
        assertNull(shadowOf((AlarmManager) asking.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void createAndMyCreationsOpenTheirScreens() {
        MainActivity home = Device.start();

        home.findViewById(R.id.ivBtnCreate).performClick();
        Intent albums = Device.open(home, AlbumListActivity.class).getIntent();
        // The Create intent must carry a two-int reveal_start_location array and instaidx 0; the
        // -1 default makes a missing extra fail.
        assertEquals(2, albums.getIntArrayExtra("reveal_start_location").length);
        assertEquals(0, albums.getIntExtra("instaidx", -1));

        home.findViewById(R.id.mycreation).performClick();
        Device.open(home, mycreation.class);
    }

    @Test
    public void toolbarMenuOpensSettingsAndTellsAFriend() {
        MainActivity home = Device.start();
        Toolbar toolbar = home.findViewById(R.id.maintoolbar);

        // performIdentifierAction returns true only when the item was handled, so this also checks
        // that the settings item is wired.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Device.open(home, SettingsActivity.class);

        toolbar.getMenu().performIdentifierAction(R.id.action_tellasfriend, 0);
        // Tell a friend starts a chooser whose EXTRA_INTENT holds the ACTION_SEND; the shared text
        // must end with this package's id.
        Intent share = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + home.getPackageName()));
    }

    @Test
    public void drawerOpensItsItemsAndThePromotedApps() throws Exception {
        // A temp folder holds apps.txt with one package,name line; ContentServer serves it on a
        // free port, chosen by passing 0.
        File content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "apps.txt").toPath(), "com.example.promoted,Promoted App\n".getBytes());
        HttpServer server = ContentServer.start(0, content);
        // With these properties HttpURLConnection sends every plain-HTTP request to the local
        // server, whatever host the URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            MainActivity home = Device.start();
            // Lets the promoted-app list load before the drawer is opened.
            finishTasks();
            // The DrawerLayout is the first child of the content frame.
            DrawerLayout drawer = (DrawerLayout) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
            Toolbar toolbar = home.findViewById(R.id.maintoolbar);
            // The navigation toggle has no id, so every ImageButton child of the toolbar is
            // clicked to open the drawer.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            // Idling 1000 ms lets the open animation run; one draw pass and another idle let
            // drawing-driven steps settle before isDrawerOpen is read.
            Device.idle(1000);
            home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            Device.idle();
            assertTrue(drawer.isDrawerOpen(Gravity.START));

            // Each drawer row starts one activity, and next is read straight after each click so
            // the intents match in order.
            home.findViewById(R.id.lldraft).performClick();
            assertEquals(DraftActivity.class.getName(), next(home).getComponent().getClassName());
            home.findViewById(R.id.lltellafriend).performClick();
            assertEquals(Intent.ACTION_SEND, next(home).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
            home.findViewById(R.id.llrateus).performClick();
            assertEquals("market://details?id=top.app.moviemaker.anniversaryvideomaker", next(home).getDataString());
            home.findViewById(R.id.llmorebydeveloper).performClick();
            assertEquals("market://details?id=" + home.getPackageName(), next(home).getDataString());

            // The drawer list is the grandparent of the draft row; its adapter must hold two
            // entries, the second being the promoted app from apps.txt.
            ListView menu = (ListView) home.findViewById(R.id.lldraft).getParent().getParent();
            assertEquals(2, menu.getAdapter().getCount());
            // getView builds row 1 afresh; clicking its llGroup must open the store page of the
            // promoted package.
            menu.getAdapter().getView(1, null, menu).findViewById(R.id.llGroup).performClick();
            assertEquals("market://details?id=com.example.promoted", next(home).getDataString());
            // Lets the background click-count request finish before the count is queried.
            finishTasks();
            // The count is read back with a SOAP call that the proxy settings route to the local
            // ContentServer; for this package it must read 2.
            HttpURLConnection call = (HttpURLConnection) new URL("http://www.apps-catalog.example/vm/ws_songlist.asmx").openConnection();
            call.setDoOutput(true);
            call.getOutputStream().write(("<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body><clickcount_bypackagename"
                    + " xmlns='ns_songlist'><packagename>com.example.promoted</packagename></clickcount_bypackagename></Body></Envelope>").getBytes());
            assertTrue(new String(call.getInputStream().readAllBytes()).contains("Result>2<"));
        } finally {
            // Cleared in finally so that a failed assertion does not leave later tests sending
            // HTTP to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
