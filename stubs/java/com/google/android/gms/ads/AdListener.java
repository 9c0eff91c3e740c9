// Stand-in for Google Mobile Ads' AdListener: told of the no-fill error; never of a closed ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
