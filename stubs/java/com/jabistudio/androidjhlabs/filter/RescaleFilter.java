// Replacement for the AndroidJhlabs RescaleFilter: multiplies every channel by a scale.
package com.jabistudio.androidjhlabs.filter;

public class RescaleFilter extends TransferFilter {

    private float scale;

    public RescaleFilter(float scale) {
        this.scale = scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    protected float transfer(int channel, float value) {
        return value * scale;
    }
}
