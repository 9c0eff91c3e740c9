package com.sydevo.editpack;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * Editor snapshot. matrix and textItems start null; saturation starts at 256.
 */
public class EditorState {
    public int brightness = 0;
    public int contrast = 0;
    public Matrix matrix = null;
    public int saturation = 256;
    public ArrayList<StrokePath> paths;
    public ArrayList<TextItem> textItems = null;
}
