package top.app.moviemaker.anniversaryvideomaker.applist;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shared static state for the app list. Set appPackageName before fetching.
 */
public class AppListConfig {

    public static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * This is store app list
     */
    public static String[] appList;

    /**
     * Package name sent to the server when requesting the app list.
     */
    public static String appPackageName;
}
