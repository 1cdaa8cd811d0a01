package com.alvolio.cordovaplugins;

import android.content.Intent;
import android.util.Log;

import com.alvolio.flsmobile.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Starts the barcode scanner app for the "scan" action. MainActivity receives the scan in
 * onActivityResult and answers on the callback stored here.
 */
public class BarcodeScannerPlugin extends CordovaPlugin {

    private static final String TAG = "BarcodeScannerPlugin";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (!action.equals("scan")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "ERR_INVALID_ACTION"));
            return true;
        }

        // set references necessary for returning the result to javascript world
        MainActivity activity = (MainActivity) this.cordova.getActivity();
        activity.cbPlugin = this;
        activity.cbContext = callbackContext;
        activity.setWebViewReference(this.webView);

        Log.i(TAG, "Starting the barcode scanner");
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        activity.startActivityForResult(intent, MainActivity.ActivityRequestCode.BARCODESCANNER);
        return true;
    }
}
