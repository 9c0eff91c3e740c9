// Replacement for the AndroidJhlabs SolarizeFilter: the tones above the middle are inverted.
package com.jabistudio.androidjhlabs.filter;

public class SolarizeFilter extends TransferFilter {

    @Override
    protected float transfer(int channel, float value) {
        return value > 0.5f ? 1 - value : value;
    }
}
