package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for MobileAds of Google's ads SDK (play-services-ads), which needs Google's ad servers
 * and the Google Play services app. Every ad request of these stand-ins is filled on the device
 * with a plain placeholder ad, so there is nothing to initialize.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
