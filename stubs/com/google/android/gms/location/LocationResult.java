package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in: the fix handed to a LocationCallback, or carried by an intent the way
 * LocationManager delivers it (extra LocationManager.KEY_LOCATION_CHANGED).
 */
public class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }

    /**
     * @return the fix the intent carries, or null when it carries none
     */
    public static LocationResult extractResult(Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location != null ? new LocationResult(location) : null;
    }
}
