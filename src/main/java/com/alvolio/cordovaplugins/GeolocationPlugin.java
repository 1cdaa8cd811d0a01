/*
 * Cordova plugin for location: it checks and requests location permission, answers a one-off
 * position request through the fused location provider, and starts or stops periodic background
 * tracking handled by BackgroundTracking. getLocation checks Google Play Services (error code 4)
 * and whether location is on (code 5), then asks for a single fix and answers with whichever comes
 * first, that fix or its timeout (code 6 if no location). Activity lifecycle events are forwarded
 * to BackgroundTracking with the application context. Only one fix request is live per plugin: a
 * new getLocation call drops the pending one.
 */
package com.alvolio.cordovaplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import com.alvolio.cordovaplugins.geolocation.BackgroundTracking;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationPlugin extends CordovaPlugin {

    String TAG = "GeolocationPlugin";
    /**
     * Callback of the latest getPermission call; onRequestPermissionResult answers it.
     */
    CallbackContext context;
    /**
     * Both coarse and fine location are requested, and hasPermisssion needs both.
     */
    String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Replaced on each getLocation call.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Non-null only while a one-off fix is pending; clearLocationUpdates resets it.
     */
    private LocationCallback locationCallback;

    /**
     * One tracker per plugin instance, shared by the actions and lifecycle methods below.
     */
    private final BackgroundTracking backgroundTracking = new BackgroundTracking();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LOG.d(TAG, "We are entering execute");

        switch (action) {
            case "getPermission":
                // Kept for onRequestPermissionResult, so a later call of another action does not take the answer.
                context = callbackContext;
                if (hasPermisssion()) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    context.sendPluginResult(result);
                } else {
                    // Request code 0; the answer arrives in onRequestPermissionResult.
                    PermissionHelper.requestPermissions(this, 0, permissions);
                }
                return true;
            case "getLocation":
                // If data[0] or timeout is missing, timeout stays 0 and high accuracy off; a
                // present timeout is kept even if enableHighAccuracy is missing, since getInt runs
                // first.
                int timeout = 0;
                boolean enableHighAccuracy = false;
                try {
                    JSONObject receivedData = data.getJSONObject(0);
                    timeout = receivedData.getInt("timeout");
                    enableHighAccuracy = receivedData.getBoolean("enableHighAccuracy");
                } catch (JSONException e) {
                    // Handle all exceptions there
                    Log.i(TAG, "JSONException: " + e.getMessage());
                }
                getLocation(callbackContext, timeout, enableHighAccuracy);
                return true;
            case "startBackgroundTracking":
                JSONObject headers = new JSONObject();
                String serverUrl = "";
                // Defaults are 120 seconds, empty id and URL, and empty headers. Keys are read in
                // the order intervalInSeconds, fmExtId, serverUrl, headers, so the first missing
                // one leaves itself and those after it at their defaults.
                int intervalInSeconds = 60 * 2;
                String fmExtId = "";
                try {
                    JSONObject receivedData = data.getJSONObject(0);
                    intervalInSeconds = receivedData.getInt("intervalInSeconds");
                    fmExtId = receivedData.getString("fmExtId");
                    serverUrl = receivedData.getString("serverUrl");
                    headers = receivedData.getJSONObject("headers");
                } catch (JSONException e) {
                    // Handle all exceptions there
                    Log.i(TAG, "JSONException: " + e.getMessage());
                }
                Context appContext = getContext();
                // Initialized here only when needed; onStart calls initialize without this check.
                if (!backgroundTracking.isInitialized()) {
                    backgroundTracking.initialize(appContext);
                }
                // No plugin result is sent for this action.
                backgroundTracking.startTracking(appContext, intervalInSeconds, serverUrl, headers, fmExtId);
                return true;
            // Stops background tracking only; a pending one-off fix is not affected.
            case "stopLocation":
                backgroundTracking.stopTracking(getContext());
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(result);
                return true;
        }

        // false lets Cordova report the action as invalid.
        return false;
    }

    /**
     * Pause and resume are forwarded to the tracker.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        backgroundTracking.pause(getContext());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        backgroundTracking.resume(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        backgroundTracking.initialize(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        backgroundTracking.stop(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tracking is stopped before the tracker itself.
        backgroundTracking.stopTracking(getContext());
        backgroundTracking.stop(getContext());
    }

    private Context getContext() {

        // Application context rather than the activity, so the tracker holds no activity
        // reference.
        return this.cordova.getActivity().getApplicationContext();
    }

    private JSONObject getLocationErrorDetails(int errorCode, String message) {

        // Error object {code, message} passed to the JavaScript error callback.
        JSONObject errorDetails = new JSONObject();

        try {
            errorDetails.put("code", errorCode);
            errorDetails.put("message", message);
        } catch (JSONException e) {
            /* do nothing */
        }

        return errorDetails;
    }

    private void clearLocationUpdates() {

        // Only acts while a request is pending; nulling the field makes a repeat call do nothing.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    public void getLocation(final CallbackContext callbackContext, int timeout, final boolean enableHighAccuracy) {

        final Activity activity = this.cordova.getActivity();

        // Google Play Services not installed or not supported -> report error
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS){

            callbackContext.error(getLocationErrorDetails(
                4,
                "Google Play Services not available"
            ));
            return;
        }

        // Location disabled
        clearLocationUpdates();
        // The clearLocationUpdates call above drops an earlier pending fix before a new client is
        // made; that earlier caller then hears only from its own timeout.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        LocationManager locationManager = (LocationManager)activity.getSystemService(
            Context.LOCATION_SERVICE
        );
        // Code 5 when location services are off as a whole.
        if(!LocationManagerCompat.isLocationEnabled(locationManager)){

            callbackContext.error(getLocationErrorDetails(
                5,
                "Location disabled"
            ));
            return;
        }

        // Request Location Updates
        boolean isNetworkEnabled = false;
        try {
            // The network provider state only chooses the priority below; any exception leaves it
            // false.
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            /* leave isNetworkEnabled = false */
        }

        // One update, max wait equal to the timeout, 1000 ms intervals. Priority:
        // enableHighAccuracy true gives HIGH_ACCURACY; false with the network provider on gives
        // BALANCED_POWER_ACCURACY; false with it off gives LOW_POWER.
        LocationRequest request = new LocationRequest();
        request.setMaxWaitTime(timeout);
        request.setInterval(1000);
        request.setFastestInterval(1000);
        request.setNumUpdates(1);
        request.setPriority((
            enableHighAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY :
            isNetworkEnabled ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY :
            LocationRequest.PRIORITY_LOW_POWER
        ));

        // A one-element array, so the callback and the timeout lambda can share a mutable flag
        // that a captured local boolean could not be.
        final boolean[] answered = { false };
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult result) {

                // Marked before anything else so the pending timeout does nothing, even if the
                // location turns out null.
                answered[0] = true;
                clearLocationUpdates();
                // The most recent fix in the result; no fix gives code 6, the same as a timeout.
                Location location = result != null ? result.getLastLocation() : null;

                if (location == null) {

                    callbackContext.error(getLocationErrorDetails(
                        6,
                        "Location unavailable"
                    ));
                    return;
                }

                // Success payload: latitude and longitude in degrees, timestamp in milliseconds
                // since the epoch.
                JSONObject data = new JSONObject();

                try {
                    data.put("latitude", location.getLatitude());
                    data.put("longitude", location.getLongitude());
                    data.put("timestamp", location.getTime());
                } catch (JSONException e) {
                    /* do nothing */
                }

                callbackContext.success(data);
            }
        };

        fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
        // Captured so the timeout can tell whether this request is still the current one.
        final LocationCallback requestCallback = locationCallback;

        // Reject GPS location after timeout
        new Handler().postDelayed(() -> {

            // Once the location was delivered, the timeout does nothing.
            if (answered[0]) {
                return;
            }
            // A later call may have replaced this request; its request stays.
            if (locationCallback == requestCallback) {
                clearLocationUpdates();
            }
            // Example: with timeout 5000 and no fix by then, the caller gets code 6 after 5 s;
            // timeout 0 queues this check with no delay.
            callbackContext.error(getLocationErrorDetails(
                6,
                "Location unavailable"
            ));
        }, timeout);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignored if getPermission never ran. One denial, or an empty grantResults array (a cancelled
        // request), gives ILLEGAL_ACCESS_EXCEPTION.
        if (context != null) {
            for (int r : grantResults.length == 0 ? new int[] { PackageManager.PERMISSION_DENIED } : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    LOG.d(TAG, "Permission Denied!");

                    PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    context.sendPluginResult(result);
                    return;
                }
            }
            // OK only when every entry in grantResults is granted.
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            context.sendPluginResult(result);
        }
    }

    @Override
    public boolean hasPermisssion() {
        // The first permission not yet granted returns false; true needs every entry granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        // Requests the same two permissions under the given code.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
}
