/*
 * Receives location broadcasts whose action matches ACTION_PROCESS_UPDATES and pulls the
 * LocationResult out of the intent. It passes the most recent fix to Utils.sendToServer with the
 * receiving context. Intents with another action, no action or no result are ignored.
 */
package com.alvolio.cordovaplugins.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import org.json.JSONException;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must equal the action set on the intent behind the location request, or onReceive drops
     * every broadcast; LocationUpdatesIntentService keeps an identical private copy.
     */
    public static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.locationupdatespendingintent.action" +
                    ".PROCESS_UPDATES";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult yields null when the intent carries no location result, which the
                // next check filters out.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    try {
                        Location location = result.getLastLocation();
                        Utils.sendToServer(context, location);
                    } catch (JSONException e) {
                        // A JSON failure while sending is only printed, so that location is not
                        // delivered and the receiver carries on.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
