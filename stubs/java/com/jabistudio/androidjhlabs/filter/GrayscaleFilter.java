// Replacement for the AndroidJhlabs GrayscaleFilter: each pixel becomes its luminance, alpha kept.
package com.jabistudio.androidjhlabs.filter;

public class GrayscaleFilter extends PointFilter {

    @Override
    protected int filterRGB(int argb) {
        int luma = ((argb >> 16 & 0xff) * 299 + (argb >> 8 & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
        return argb & 0xff000000 | luma << 16 | luma << 8 | luma;
    }
}
