// Stand-in for Google Play services' com.google.android.gms.ads.AdListener: the callback InterstitialAd calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
