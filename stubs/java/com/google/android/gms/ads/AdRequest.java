package com.google.android.gms.ads;

/**
 * Stand-in for AdRequest of Google's ads SDK (play-services-ads): a request without targeting.
 * The stand-ins fill every request with a plain placeholder ad.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
