/*
 * Handles the same location-update intents as LocationUpdatesBroadcastReceiver, but inside an
 * IntentService. onHandleIntent runs each queued intent one at a time on the service's worker
 * thread, so the call to Utils.sendToServer stays off the main thread. The service passes itself
 * as the context.
 */
package com.alvolio.cordovaplugins.geolocation;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import org.json.JSONException;

public class LocationUpdatesIntentService extends IntentService {
    /**
     * Same action text as the public constant in LocationUpdatesBroadcastReceiver; the two must
     * stay equal for this service to accept the same intents.
     */
    private static final String ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES";
    private static final String TAG = LocationUpdatesIntentService.class.getSimpleName();

    public LocationUpdatesIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // Returns null when the intent holds no location result, so such intents do
                // nothing.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    try {
                        Location location = result.getLastLocation();
                        Utils.sendToServer(this, location);
                    } catch (JSONException e) {
                        // Only printed; that location is dropped.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
