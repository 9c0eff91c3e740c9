package top.app.moviemaker.anniversaryvideomaker.applist;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

/**
 * Requests the app list from the server.
 */


@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AppListFetcher {

    /**
     * This is thread policy for send networking request from main thread
     */
    static StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();

    /**
     * Runs the request on the calling thread instead of through execute(). Returns null on
     * failure.
     */
    public String[] fetchAppList() {
        return new AppListTask().requestAppList();
    }

}
