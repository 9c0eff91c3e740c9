// Stand-in for Audience Network's NativeBannerAdView: render gives an empty view (never reached, no ad fills).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public enum Type {
        /**
         * Only HEIGHT_100 here; the SDK also has HEIGHT_50 and HEIGHT_120.
         */
        HEIGHT_100
    }

    public static View render(Context context, NativeBannerAd nativeBannerAd, Type type, NativeAdViewAttributes attributes) {
        return new View(context);
    }
}
