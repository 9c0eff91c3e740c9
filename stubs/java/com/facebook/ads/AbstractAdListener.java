// Stand-in for Audience Network's AbstractAdListener: told of the no-fill error; never of a shown ad.
package com.facebook.ads;

public abstract class AbstractAdListener {
    public void onError(Ad ad, AdError adError) {
    }

    public void onInterstitialDismissed(Ad ad) {
    }
}
