package com.facebook;

import android.content.Context;

/**
 * Stands in for the Facebook SDK's FacebookSdk (facebook-core), which needs Facebook's servers
 * and app. The stand-in login and Graph requests need no app id or settings, so there is nothing
 * to set up.
 */
public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
