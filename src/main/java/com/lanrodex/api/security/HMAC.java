/*
 * Signs request URLs with HMAC-SHA1. calculateHMAC returns a Base64 signature of a string under a
 * key, and appendHMACForURL signs a whole URL with the class's secret constant and appends the
 * result as an HMAC query parameter.
 */
package com.lanrodex.api.security;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calculates an HMAC signature for request query parameters with the API key
 */
public class HMAC {

    private final static String TAG = HMAC.class.getSimpleName();

    private final static String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    public final static String HMAC_HEADER_KEY = "HMAC";
    public final static String HMAC_SECRET_KEY = "YOUR_HMAC_SECRET_KEY";

    public static String calculateHMAC(String data, String key)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        // Key and data both become bytes in the platform default charset, so a verifier must
        // encode them the same way.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
        mac.init(secret);
        return Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
    }


    public static String appendHMACForURL(String baseUrl) {
        try {
            // The signature covers the URL exactly as passed, and "&" assumes it already has a
            // query string; on any failure the unsigned URL is returned.
            return baseUrl + "&" + HMAC_HEADER_KEY + "=" + calculateHMAC(baseUrl, HMAC_SECRET_KEY);
        } catch (Exception e) {
            Log.e(TAG, "Error computing HMAC", e);
        }
        return baseUrl;
    }

}
