/*
 * One finished stroke: its color, a copy of its path, and both widths.
 */
package com.sydevo.editpack;

import android.graphics.Path;

public class StrokePath {
    public int color;
    public Path path;
    public int strokeWidth;
    public int eraserWidth;
}
