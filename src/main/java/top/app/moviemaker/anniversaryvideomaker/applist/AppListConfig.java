package top.app.moviemaker.anniversaryvideomaker.applist;

import com.c.a.b.d_2;

/**
 * Shared static state for the app list. Set appPackageName before fetching.
 */
public class AppListConfig {

    public static d_2 imageLoader = d_2.a();

    /**
     * This is store app list
     */
    public static String[] appList;

    /**
     * Package name sent to the server when requesting the app list.
     */
    public static String appPackageName;
}
