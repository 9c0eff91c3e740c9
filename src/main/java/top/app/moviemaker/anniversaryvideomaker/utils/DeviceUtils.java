/*
 * Keeps process-wide state in public static fields (selection lists, albums, media and effect
 * items, bitmaps, paths, timers, counters) that any class can read or write, along with helpers
 * for connectivity and screen size. Nothing here clears or guards the fields, so their contents
 * last until a caller resets them or the process ends. The screen helpers read the system-wide
 * display metrics rather than those of an activity or its configuration.
 */
package top.app.moviemaker.anniversaryvideomaker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import com.sydevo.editpack.EditorState;
import top.app.moviemaker.anniversaryvideomaker.theme.EffectItem;
import top.app.moviemaker.anniversaryvideomaker.facebook.FacebookItem;
import top.app.moviemaker.anniversaryvideomaker.models.Album;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.selection.SelectedPhoto;

public class DeviceUtils {
    /**
     * Each list is created once when the class loads and is shared by every caller, so clearing or
     * replacing it affects every class that uses it.
     */
    public static ArrayList<Integer> selectedIds = new ArrayList<>();
    public static ArrayList<FacebookItem> facebookItems = new ArrayList<>();
    public static ArrayList<Object> cachedObjects = new ArrayList<>();
    public static ArrayList<String> pathList = new ArrayList<>();
    public static ArrayList<EffectItem> effectItems = new ArrayList<>();
    public static ArrayList<EditorState> editItems = new ArrayList<>();
    public static int selectedPhotoCount = 0;
    public static Bitmap previewBitmap = null;
    public static boolean firstRun;
    public static long endTime;
    public static Bitmap backgroundBitmap = null;
    public static String ideaType;
    public static ArrayList<Album> albums = new ArrayList<>();
    /**
     * Starts at -1, which is outside any valid list index.
     */
    public static int filterIndex = -1;
    public static ArrayList<SelectedPhoto> selectedPhotos = new ArrayList<>();
    public static long startTime;
    public static String cachePath = null;
    public static String themeThumbPath = null;
    public static int retryCount = 0;
    public static ArrayList<MediaItem> mediaItems = new ArrayList<>();
    public static String themePath = null;
    public static String selectedThemeTitle = null;
    public static String imagePath = null;
    public static String notificationMessage = null;

    static {
        // Without this, firstRun would keep the default false, so it reads true from when the
        // class first loads until a caller sets it.
        DeviceUtils.firstRun = true;
    }

    /**
     * Checks the mobile network first and then Wi-Fi, counting a connection still being set up as
     * available. A missing connectivity service or any exception gives false, so callers get a
     * plain boolean and no error.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
                    return true;
                }
                return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidth() {
        // Comes from Resources.getSystem(), so it is the device display's size in pixels, not the
        // size of an app window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(final int dp) {
        // The cast truncates toward zero: 10 dp at density 1.5 gives 15, while 3 dp at density
        // 1.75 gives 5.25 and returns 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
