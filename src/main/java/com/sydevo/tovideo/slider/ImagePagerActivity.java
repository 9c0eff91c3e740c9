package com.sydevo.tovideo.slider;

import android.app.Activity;

/**
 * Named by SettingsActivity's image-pick listener, which no view is given; the screen has no
 * content of its own.
 */
public class ImagePagerActivity extends Activity {
}
