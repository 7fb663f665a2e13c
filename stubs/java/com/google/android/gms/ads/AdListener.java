package com.google.android.gms.ads;

/**
 * Stand-in for AdListener of Google's ads SDK (play-services-ads): the ad lifecycle callbacks,
 * all empty by default. The stand-ins call them on the main thread.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClicked() {
    }
}
