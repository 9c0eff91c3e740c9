// Replacement for the AndroidJhlabs CurvesFilter: one Curve for all channels, or three for red, green and blue.
package com.jabistudio.androidjhlabs.filter;

public class CurvesFilter extends TransferFilter {

    private Curve[] curves = {new Curve()};

    public void setCurves(Curve[] curves) {
        this.curves = curves;
    }

    @Override
    protected float transfer(int channel, float value) {
        return curves[curves.length == 3 ? channel : 0].eval(value);
    }
}
