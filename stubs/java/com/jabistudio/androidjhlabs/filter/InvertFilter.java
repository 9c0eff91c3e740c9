// Replacement for the AndroidJhlabs InvertFilter: each colour channel becomes 255 minus itself, alpha kept.
package com.jabistudio.androidjhlabs.filter;

public class InvertFilter extends PointFilter {

    @Override
    protected int filterRGB(int argb) {
        return argb ^ 0x00ffffff;
    }
}
