/*
 * Derives the square and portrait frame sizes from the screen size and the bar height. It then
 * stores them through PreferenceManager, where getFrameSize and SizedFrameLayout read them back.
 */
package top.app.moviemaker.anniversaryvideomaker.utils;

/**
 * Works out the frame sizes of the three image modes from the screen and stores them.
 */
public class ImageSizeCalculator {

    /**
     * The frame leaves room for the toolbar above and the menu bar below, each actionBarHeight
     * high (-1 when the theme has none). Portrait frames are 9:16; sizes are even, as the video
     * encoder needs.
     */
    public static void calculateSizes(int actionBarHeight) {
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getScreenHeight();
        int width = Math.min(screenWidth, screenHeight);
        int height = Math.max(screenWidth, screenHeight) - 2 * Math.max(actionBarHeight, 0);
        // & ~1 clears the lowest bit, rounding down to an even number. Example: a 1080 x 1920
        // screen with 168 px bars leaves 1080 x 1584, so the square side is 1080.
        int squareWidth = Math.min(width, height) & ~1;
        // Continuing the example: min(1584, 1080 * 16 / 9 = 1920) gives a portrait height of 1584.
        int portraitHeight = Math.min(height, width * 16 / 9) & ~1;
        // Integer division, then rounding to even: 1584 * 9 / 16 = 891 becomes 890.
        int portraitWidth = (portraitHeight * 9 / 16) & ~1;
        PreferenceManager.setFrameSizes(squareWidth, portraitWidth, portraitHeight);
    }
}
