// Stand-in for Google Mobile Ads' MobileAds: nothing to set up, no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts itself up.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
