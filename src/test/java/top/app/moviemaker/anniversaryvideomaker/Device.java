/*
 * Shared helpers that drive the app like a device under Robolectric. start() takes a fresh launch
 * through the storage permission grant to the home screen that MainActivity restarts. open()
 * follows each started-activity intent, builds the named screen and records its controller in the
 * static screens map, so a screen that later finishes can be torn down. idle and waitFor advance
 * the main looper. The remaining helpers read results: a tab's laid-out list, the app's storage
 * folder, and a video's stream facts or pixel colours, taken from the host's ffprobe and ffmpeg.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the device does at the start: launches the LAUNCHER activity and grants what it asks. */
public class Device {
    /**
     * The two storage permissions, both granted to the application and reported back as the answer
     * to MainActivity's request.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Controllers keyed by the activity they built, so open() can pause, stop and destroy a screen
     * that has finished. start() empties the map for each run.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Launches MainActivity, lets the user grant the storage permission, and returns the home screen it restarts. */
    public static MainActivity start() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy(); // a fresh process: no image loader set up by an earlier run
        }
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The grant is delivered as the permission result MainActivity asked for, with one
        // PERMISSION_GRANTED per entry in STORAGE order; the home screen it then starts is picked
        // up by open().
        asking.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        screens.clear();
        MainActivity home = open(asking, MainActivity.class);
        // Intents queued during launch are cleared so callers only see the screens their own
        // actions start.
        shadowOf(home).clearNextStartedActivities();
        idle();
        return home;
    }

    /** Lets the main looper and the background tasks it waits on run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and what it posts for the next millis of the clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its delayed posts and the background work, 20 ms at a time, until done holds (a minute at most). */
    public static void waitFor(BooleanSupplier done) {
        // The wall-clock deadline is 60000 ms. Each pass runs 20 ms of looper time, checks done,
        // then parks 10,000,000 ns (10 ms) so background threads can progress. Because done is
        // tested only after an idle, at least one idle always runs, even when done already holds.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; LockSupport.parkNanos(10000000)) {
            idle(20);
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits for the screen from starts (the permission request, which names none, is passed over) and opens it;
     * a screen that is finishing is destroyed first, as the device does.
     */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Only screens built here are destroyed; the first MainActivity from start() is not in the
        // map and is left as it is.
        if (from.isFinishing() && screens.containsKey(from)) {
            screens.remove(from).pause().stop().destroy();
        }
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents without a component
        // (the permission request) are consumed and skipped until a screen intent arrives.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent[0]).setup();
        screens.put(controller.get(), controller);
        // A condition that is always true runs exactly one 20 ms idle, so work posted during setup
        // gets to run before the screen is returned.
        waitFor(() -> true);
        return controller.get();
    }

    /** The laid-out list of the tab that fragment class tab shows. */
    public static RecyclerView list(FragmentActivity screen, Class<? extends Fragment> tab) {
        RecyclerView[] found = new RecyclerView[1];
        // The fragments are scanned on every pass because the tab's view may appear later. The
        // wait ends only once the list has laid out at least one child.
        waitFor(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment.getView().findViewById(R.id.rvAlubmPhotos);
                }
            }
            return found[0] != null && found[0].getChildCount() > 0;
        });
        return found[0];
    }

    /** The app's folder on the device's storage. */
    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_folder_name));
    }

    /** ffprobe's entries (e.g. "stream=duration") for the streams of one type ("v", "a", "v:0"), comma-separated. */
    public static String probe(File mp4, String streams, String entries) throws Exception {
        // csv=p=0 prints bare values without a section name, one line per selected stream; the
        // output is trimmed of its trailing newline.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", streams, "-show_entries", entries,
                "-of", "csv=p=0", mp4.getPath()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** The colour of the video at time t, at a point given as fractions of its width and height. */
    public static int[] rgb(File mp4, double t, double x, double y) throws Exception {
        // Placing -ss before -i seeks in the input, and the filter crops a 1x1 pixel at the
        // fractional position (x=0.5 on a 720-wide video crops at 360), converted to rgb24. Raw
        // output to stdout is therefore three bytes.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + t, "-i", mp4.getPath(), "-frames:v", "1",
                "-vf", "format=rgb24,crop=1:1:iw*" + x + ":ih*" + y, "-f", "rawvideo", "-").start();
        byte[] b = p.getInputStream().readAllBytes();
        // The & 255 turns Java's signed bytes into 0..255; a byte of -1 becomes 255.
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }
}
