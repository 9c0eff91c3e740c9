/*
 * Holds one text sticker's rotation, font asset path, text, color and placement.
 */
package com.sydevo.editpack;

import android.widget.FrameLayout;

public class TextItem {
    public float rotation = 0.f;
    public String fontPath;
    public String text;
    public int color;
    public FrameLayout.LayoutParams layoutParams;
}
