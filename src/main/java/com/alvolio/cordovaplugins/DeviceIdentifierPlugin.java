/*
 * Answers three Cordova actions: "get" returns a device identifier, "getMobilePhoneNumber" the
 * line-1 phone number, and "getPackageVersionNumber" the app's version name. The first two need
 * READ_PHONE_STATE. Without it, execute requests the permission, answers "N/A" at once and stops.
 * When the grant arrives, onRequestPermissionResult computes the device ID and posts a script to
 * the web view that calls back into the page's Core object. A null or empty answer is sent as
 * "N/A", and an unknown action gets INVALID_ACTION with "ERROR".
 */
package com.alvolio.cordovaplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DeviceIdentifierPlugin extends CordovaPlugin {
    private static final String ERROR = "ERROR";

    private static final String NOT_AVAILABLE = "N/A";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult.Status status = PluginResult.Status.OK;
        String result = null;

        Activity activity = cordova.getActivity();

        // Only these two actions go through the permission check; the version-number action reads
        // the package info without it.
        boolean requestDeviceOrPackageData = action.equals("get") || action.equals("getMobilePhoneNumber");

        String errorResult = null;

        TelephonyManager telephonyManager = null;

        if (requestDeviceOrPackageData) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            else {
                // Request code 0; the user's answer comes back later through
                // onRequestPermissionResult, not through this call.
                PermissionHelper.requestPermissions(this, 0, new String[] {
                        Manifest.permission.READ_PHONE_STATE
                });
                // The callback still gets OK with "N/A" so the JavaScript side is answered before
                // execute returns false.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NOT_AVAILABLE));
                return false;
            }
        }

        if (errorResult == null) {
            switch (action) {
                case "get":
                    result = getMobileDeviceId(activity, telephonyManager);
                    break;

                case "getMobilePhoneNumber":
                    // getSystemService can return null, in which case result stays null and
                    // becomes "N/A" below. A SecurityException has the same outcome.
                    if(telephonyManager != null) {
                        try {
                            result = telephonyManager.getLine1Number();
                        } catch (SecurityException e) {
                            // leave result unchanged
                        }
                    }
                    break;

                case "getPackageVersionNumber":
                    PackageManager pManager = activity.getPackageManager();
                    if (pManager != null) {
                        try {
                            result = pManager.getPackageInfo(activity.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            // result stays null and falls back to N/A below
                        }
                    }
                    break;

                default:
                    status = PluginResult.Status.INVALID_ACTION;
                    errorResult = ERROR;
            }
        }

        if (errorResult != null) {
            result = errorResult;
        } else {
            // For example, getLine1Number returning "" is sent as "N/A", the same as a null.
            if (result == null || result.isEmpty()) {
                result = NOT_AVAILABLE;
            }
        }
        callbackContext.sendPluginResult(new PluginResult(status, result));

        return true;
    }

    /**
     * Below API 26 (O) the ID comes from TelephonyManager.getDeviceId; from O on it is the
     * ANDROID_ID secure setting. A null manager is fetched again here, so the permission callback
     * can pass null. A SecurityException leaves the "N/A" default in place.
     */
    private String getMobileDeviceId(Activity activity, TelephonyManager telephonyManager) {
        String mobileDeviceId = NOT_AVAILABLE;

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        }

        try {
            mobileDeviceId = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? telephonyManager != null ? telephonyManager.getDeviceId() : null
                    : Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (SecurityException ignore) {}
        return mobileDeviceId;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // grantResults is read in step with permissions, so this index must advance on every loop
        // pass, matched or not.
        int grantResultsIndex = 0;

        for(String permission : permissions)
        {
            switch (permission)
            {
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults[grantResultsIndex] == PackageManager.PERMISSION_GRANTED) {
                        // Builds
                        // Core.getMobilePhoneNumber(Core.getDeviceIdentifier.bind(Core,'<id>')):
                        // the ID is bound as the first argument of getDeviceIdentifier, placed
                        // between single quotes.
                        String script = String.format("Core.getMobilePhoneNumber(" +
                                "Core.getDeviceIdentifier.bind(Core,'%s'))",
                                getMobileDeviceId(cordova.getActivity(), null));

                        sendJavascript(webView, script);
                    }

                    break;
            }

            grantResultsIndex++;
        }
    }

    private void sendJavascript(final CordovaWebView webView, final String scriptFunctionString) {
        // post queues the script on the view's message queue, so it runs later on that thread
        // rather than inside this call.
        webView.getView().post(new Runnable() {
            @Override
            public void run() {
                webView.sendJavascript(scriptFunctionString);
            }
        });
    }
}
