// Replacement for the AndroidJhlabs PosterizeFilter: rounds every channel to a few evenly spaced levels.
package com.jabistudio.androidjhlabs.filter;

public class PosterizeFilter extends TransferFilter {

    private int numLevels = 6;

    public void setNumLevels(int numLevels) {
        this.numLevels = numLevels;
    }

    @Override
    protected float transfer(int channel, float value) {
        return Math.round(value * (numLevels - 1)) / (float) (numLevels - 1);
    }
}
