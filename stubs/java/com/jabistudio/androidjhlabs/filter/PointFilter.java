// Replacement for the AndroidJhlabs PointFilter base: maps each ARGB pixel of an int[] image on its own.
package com.jabistudio.androidjhlabs.filter;

public abstract class PointFilter {

    public int[] filter(int[] src, int width, int height) {
        int[] dst = new int[width * height];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = filterRGB(src[i]);
        }
        return dst;
    }

    protected abstract int filterRGB(int argb);
}
