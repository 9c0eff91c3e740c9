// Replacement for the AndroidJhlabs TransferFilter base: maps each colour channel through a 0..1 function, alpha kept.
package com.jabistudio.androidjhlabs.filter;

public abstract class TransferFilter extends PointFilter {

    private int[][] tables;

    @Override
    public int[] filter(int[] src, int width, int height) {
        tables = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                tables[c][v] = Math.max(0, Math.min(255, Math.round(255 * transfer(c, v / 255f))));
            }
        }
        return super.filter(src, width, height);
    }

    @Override
    protected int filterRGB(int argb) {
        return argb & 0xff000000 | tables[0][argb >> 16 & 0xff] << 16 | tables[1][argb >> 8 & 0xff] << 8 | tables[2][argb & 0xff];
    }

    /** channel 0, 1, 2 = red, green, blue; value and result in 0..1. */
    protected abstract float transfer(int channel, float value);
}
