// Stand-in for Audience Network's AudienceNetworkAds: nothing to set up, no ad ever fills.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here, unlike the SDK, which starts Audience Network up.
     */
    public static void initialize(Context context) {
    }
}
