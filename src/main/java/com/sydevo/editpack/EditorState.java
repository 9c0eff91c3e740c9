package com.sydevo.editpack;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * Editor snapshot. matrix and textItems start null; alpha starts at 256.
 */
public class EditorState {
    public int offsetX = 0;
    public int offsetY = 0;
    public Matrix matrix = null;
    public int alpha = 256;
    public ArrayList<StrokePath> paths;
    public ArrayList<TextItem> textItems = null;
}
