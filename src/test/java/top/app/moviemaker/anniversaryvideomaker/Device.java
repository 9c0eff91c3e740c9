package top.app.moviemaker.anniversaryvideomaker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** What the device does at the start: launches the LAUNCHER activity and grants what it asks. */
public class Device {
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Launches MainActivity, lets the user grant the storage permission, and returns the home screen it restarts. */
    public static MainActivity start() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy(); // a fresh process: no image loader set up by an earlier run
        }
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        asking.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent restart = shadowOf(asking).getNextStartedActivity();
        while (restart.getComponent() == null) {
            restart = shadowOf(asking).getNextStartedActivity(); // the permission request comes first
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(home).clearNextStartedActivities();
        idle();
        return home;
    }

    /** Lets the main looper and the background tasks it waits on run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
