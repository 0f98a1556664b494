/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, which cannot be had. Its callbacks do
 * nothing; the stand-in AdView only ever calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
