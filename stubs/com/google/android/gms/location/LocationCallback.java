package com.google.android.gms.location;

/**
 * Stand-in: receives the fixes of FusedLocationProviderClient.requestLocationUpdates.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
