package com.google.android.gms.common;

/**
 * Stand-in for ConnectionResult of Google Play services (play-services-basement): the outcome of
 * a failed connection. The GoogleApiClient stand-in never fails, so none is ever made.
 */
public class ConnectionResult {
}
