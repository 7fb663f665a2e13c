package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for FusedLocationProviderApi of Google Play services (play-services-location): see
 * LocationServices.
 */
public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
