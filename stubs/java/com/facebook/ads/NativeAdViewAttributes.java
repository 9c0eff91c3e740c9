// Stand-in for Audience Network's NativeAdViewAttributes: the colour setters chain and are otherwise ignored.
package com.facebook.ads;

public class NativeAdViewAttributes {
    /**
     * Every setter here only returns this; the SDK keeps the colour for rendering.
     */
    public NativeAdViewAttributes setBackgroundColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        return this;
    }
}
