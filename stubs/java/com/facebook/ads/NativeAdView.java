// Stand-in for Audience Network's NativeAdView: render gives an empty view (never reached, no ad fills).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public static View render(Context context, NativeAd nativeAd, NativeAdViewAttributes attributes) {
        // A blank view here, unlike the SDK, which builds the ad's template view.
        return new View(context);
    }
}
