/*
 * Binding starts in initialize, and the service arrives later in onServiceConnected. startTracking
 * stores the server URL, headers and fmExtId in preferences, where Utils.sendToServer reads them.
 * It then asks the service for updates at once or parks the interval until the connection arrives.
 * resume and pause register and unregister a local-broadcast receiver that logs each location it
 * gets.
 */
package com.alvolio.cordovaplugins.geolocation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Binds LocationUpdatesService and has it track the device, each fix going to the server.
 */
public class BackgroundTracking {

    private static final String TAG = "BackgroundTracking";

    private LocationUpdatesService service;
    /**
     * True means bindService accepted the request, not that service is set yet.
     */
    private boolean bound = false;
    /** interval of a start that came before the service was bound, else null */
    private Integer pendingIntervalInSeconds;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's LocalBinder, or this cast throws.
            service = ((LocationUpdatesService.LocalBinder) binder).getService();
            if (pendingIntervalInSeconds != null) {
                // Only the latest parked interval is applied: startTracking with 30 and then 60
                // before the connection arrives requests 60.
                service.requestLocationUpdates(pendingIntervalInSeconds);
                pendingIntervalInSeconds = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true here, so initialize does not bind again; a later startTracking
            // parks its interval until the service reconnects.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getParcelableExtra can return null, which getLocationText prints as "Unknown
            // location".
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            Log.i(TAG, "New location: " + Utils.getLocationText(location));
        }
    };

    public boolean isInitialized() {
        return bound;
    }

    public void initialize(Context context) {
        if (!bound) {
            // If bindService returns false, bound stays false and a later initialize tries again.
            bound = context.bindService(new Intent(context, LocationUpdatesService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop(Context context) {
        if (bound) {
            // pendingIntervalInSeconds is kept, so a start parked before stop is applied once a
            // later initialize binds again.
            context.unbindService(connection);
            bound = false;
            service = null;
        }
    }

    public void startTracking(Context context, int intervalInSeconds, String serverUrl, JSONObject headers, String fmExtId) {
        // apply writes to disk in the background, but the new values are visible at once to
        // readers in the same process. The headers object is stored as JSON text, which Utils
        // parses back.
        Utils.getPreferences(context).edit()
                .putString(Utils.KEY_SERVER_URL, serverUrl)
                .putString(Utils.KEY_HEADERS, headers.toString())
                .putString(Utils.KEY_FM_EXT_ID, fmExtId)
                .apply();
        if (service != null) {
            service.requestLocationUpdates(intervalInSeconds);
        } else {
            pendingIntervalInSeconds = intervalInSeconds;
        }
    }

    public void stopTracking(Context context) {
        // Clearing the parked interval keeps a connection that arrives later from starting
        // tracking that was already stopped.
        pendingIntervalInSeconds = null;
        if (service != null) {
            service.removeLocationUpdates();
        }
    }

    public void pause(Context context) {
        // pause and resume are meant to be paired, registering the receiver on resume and removing
        // it on pause.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void resume(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
    }
}
