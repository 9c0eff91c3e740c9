/*
 * Typed static getters and setters over one private SharedPreferences file named settings, reached
 * through the application singleton. VideoMakerApplication must therefore exist before any call.
 * Every setter saves with apply, which updates the in-memory values at once and writes to disk in
 * the background. Each getter supplies its own default, so an unset key reads as 0, false, the
 * empty string or the noted fallback. Frame sizes written together by setFrameSizes are read back
 * per image mode by getFrameSize.
 */
package top.app.moviemaker.anniversaryvideomaker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;

/**
 * App settings and counters, kept in the application's SharedPreferences.
 */
public class PreferenceManager {

    private static SharedPreferences prefs() {
        // Looked up on every call rather than cached. The platform returns the same instance for
        // the same name, so reads always see the latest apply.
        return VideoMakerApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private static String getString(String key) {
        // An unset string reads as the empty string, never null.
        return prefs().getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * "square", "portrait" or "landscape".
     */
    public static String getImageMode() {
        // Unlike the other string getters this one has its own default, so a fresh install starts
        // in square mode.
        return prefs().getString("image_mode", "square");
    }

    public static void setImageMode(String mode) {
        putString("image_mode", mode);
    }

    /**
     * Reads 0 until setFrameSizes has run once, and the same holds for the two portrait values
     * below.
     */
    public static int getSquareWidth() {
        return getInt("square_width", 0);
    }

    public static int getPortraitWidth() {
        return getInt("portrait_width", 0);
    }

    public static int getPortraitHeight() {
        return getInt("portrait_height", 0);
    }

    /**
     * The width and height of the frames in the current image mode.
     */
    public static int[] getFrameSize() {
        // Any other mode string, including an unexpected one, falls through to square. With 890 x
        // 1584 stored, portrait gives 890 x 1584 and landscape gives 1584 x 890.
        String mode = getImageMode();
        if (mode.equals("portrait")) {
            return new int[]{getPortraitWidth(), getPortraitHeight()};
        } else if (mode.equals("landscape")) {
            // Landscape reuses the portrait pair swapped; no landscape keys exist.
            return new int[]{getPortraitHeight(), getPortraitWidth()};
        }
        return new int[]{getSquareWidth(), getSquareWidth()};
    }

    /**
     * Landscape frames are the portrait size turned on its side.
     */
    public static void setFrameSizes(int squareWidth, int portraitWidth, int portraitHeight) {
        // One editor writes all three keys, so they are applied together and a reader never sees a
        // mix of old and new sizes.
        prefs().edit().putInt("square_width", squareWidth).putInt("portrait_width", portraitWidth)
                .putInt("portrait_height", portraitHeight).apply();
    }

    /**
     * The version code the app last started with.
     */
    public static int getVersionCode() {
        // Reads 0 until setVersionCode has been called once.
        return getInt("version_code", 0);
    }

    public static void setVersionCode(int versionCode) {
        putInt("version_code", versionCode);
    }

    /**
     * The running selection order.
     */
    public static int getCounter() {
        return getInt("counter", 0);
    }

    public static void setCounter(int counter) {
        putInt("counter", counter);
    }

    public static void setCropIndex(int index) {
        putInt("crop_index", index);
    }

    /**
     * The running id of the chosen media items.
     */
    public static int getIndexId() {
        return getInt("index_id", 0);
    }

    public static void setIndexId(int id) {
        putInt("index_id", id);
    }

    public static boolean getMusic() {
        return prefs().getBoolean("music", false);
    }

    public static void setMusic(boolean music) {
        prefs().edit().putBoolean("music", music).apply();
    }

    public static int getAlbumState() {
        return getInt("album_state", 0);
    }

    public static void setAlbumState(int state) {
        putInt("album_state", state);
    }

    public static int getVideoCounter() {
        return getInt("video_counter", 0);
    }

    public static void setVideoCounter(int counter) {
        putInt("video_counter", counter);
    }

    public static int getRateCounter() {
        return getInt("rate_counter", 0);
    }

    public static void setRateCounter(int counter) {
        putInt("rate_counter", counter);
    }

    public static int getRateYesCounter() {
        return getInt("rate_yes_counter", 0);
    }

    public static void setRateYesCounter(int counter) {
        putInt("rate_yes_counter", counter);
    }

    public static void setShowcase(int showcase) {
        putInt("showcase", showcase);
    }

    /**
     * Color.BLACK or Color.WHITE.
     */
    public static int getBackgroundColor() {
        // Black when never set.
        return getInt("background_color", Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        putInt("background_color", color);
    }

    /**
     * Returned as a boxed Boolean but never null, because getBoolean yields a primitive with false
     * as its default.
     */
    public static Boolean getDropboxLogin() {
        return prefs().getBoolean("dropbox_login", false);
    }

    public static void setDropboxLogin(Boolean login) {
        // login must not be null: it is unboxed for putBoolean, and a null would throw a
        // NullPointerException.
        prefs().edit().putBoolean("dropbox_login", login).apply();
    }

    public static String getDropboxUserName() {
        return getString("dropbox_user_name");
    }

    public static void setDropboxUserName(String name) {
        putString("dropbox_user_name", name);
    }

    public static void setDropboxToken(String token) {
        putString("dropbox_token", token);
    }

    /**
     * "" while logged out of Facebook.
     */
    public static String getFacebookUserName() {
        return getString("facebook_user_name");
    }

    public static void setFacebookUserName(String name) {
        putString("facebook_user_name", name);
    }

    public static String getInstagramUserName() {
        return getString("instagram_user_name");
    }
}
