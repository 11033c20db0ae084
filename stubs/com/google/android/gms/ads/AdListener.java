// Stand-in for Google Mobile Ads (not served here): receives the outcome of a banner load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
