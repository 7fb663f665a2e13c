/*
 * Stores two debug overrides in Global's shared preferences: a flag for a static purchased in-app
 * billing response and a forced payment method code. Global.init must have run first, since every
 * getter and setter goes through its preferences.
 */
package com.lanrodex.common;

import android.content.SharedPreferences;

public class DebugMode {
    /**
     * Left uninitialised, so this code is 0.
     */
    public static int PAYMENT_METHOD_FORCED_ETHIO_TELE;
    public static int PAYMENT_METHOD_FORCED_GOOGLE_PLAY = 1;
    public static int PAYMENT_METHOD_FORCE_DISABLED = -1;
    private static final String
            DEBUG_MODE_FORCED_PAYMENT_METHOD = "debug_mode_forced_payment_method",
            DEBUG_MODE_IAB_STATIC_RESPONSE_PURCHASED = "debug_mode_iab_static_response_purcahsed";

    public static void setIabStaticResponsePurcahsedEnabled(final boolean enabled) {
        Global.editPreferences(new Global.SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(DEBUG_MODE_IAB_STATIC_RESPONSE_PURCHASED, enabled);
            }
        });
    }

    public static boolean isIabStaticResponsePurcahsedEnabled() {
        return Global.getPreferences().getBoolean(DEBUG_MODE_IAB_STATIC_RESPONSE_PURCHASED, false);
    }

    public static void setForcePaymentMethod(final int method) {
        Global.editPreferences(new Global.SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putInt(DEBUG_MODE_FORCED_PAYMENT_METHOD, method);
            }
        });
    }

    /**
     * Returns PAYMENT_METHOD_FORCE_DISABLED, which is -1, until a method has been stored.
     */
    public static int forcedPaymentMethodForced() {
        return Global.getPreferences().getInt(DEBUG_MODE_FORCED_PAYMENT_METHOD, PAYMENT_METHOD_FORCE_DISABLED);
    }
}
