// Replacement for the AndroidJhlabs ExposureFilter: film-like exposure, 1 - e^(-value * exposure).
package com.jabistudio.androidjhlabs.filter;

public class ExposureFilter extends TransferFilter {

    private float exposure = 1f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    protected float transfer(int channel, float value) {
        return (float) (1 - Math.exp(-value * exposure));
    }
}
