// Replacement for the AndroidJhlabs Curve: points x (input) to y (output) in 0..1, joined by straight lines.
package com.jabistudio.androidjhlabs.filter;

public class Curve {

    public float[] x = {0, 1};
    public float[] y = {0, 1};

    /**
     * Joins the points with straight lines here; the JH Labs Curve fits a smooth spline through
     * them.
     */
    float eval(float v) {
        if (v <= x[0]) {
            return y[0];
        }
        for (int i = 1; i < x.length; i++) {
            if (v <= x[i]) {
                return y[i - 1] + (y[i] - y[i - 1]) * (v - x[i - 1]) / (x[i] - x[i - 1]);
            }
        }
        return y[y.length - 1];
    }
}
