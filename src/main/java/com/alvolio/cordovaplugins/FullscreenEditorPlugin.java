/*
 * Cordova entry point that opens the full-screen editor from JavaScript. The openEditor action
 * reads its JSON argument, registers this plugin's web view with MainActivity, and starts the
 * editor activity for a result with the values as string extras; the edited text comes back later
 * through MainActivity, not through this call. The callback gets an immediate OK with "N/A" once
 * the activity is launched, or INVALID_ACTION with "ERROR" for any other action.
 */
package com.alvolio.cordovaplugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alvolio.flsmobile.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenEditorPlugin extends CordovaPlugin {

    private final boolean debug = true;
    private final String TAG = "FullscreenEditorPlugin";

    // HELPER SECTION
    // ============================================================================================
    private void log(String message) {

        if (debug) {

            Log.i(TAG, message);
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

        // Defaults for the immediate reply; changed only for an unknown action.
        String strMsg = "N/A";
        PluginResult.Status pluginStatus = PluginResult.Status.OK;
        Activity activity = this.cordova.getActivity();

        if (action.equals("openEditor")) {

            String strText = "";
            String strTargetElementId = "";
            String strConfirmYes = "";
            String strConfirmNo = "";
            String strConfirmCancel = "";
            String strConfirmMessage = "";
            String strConfirmTitle = "";
            String strReset = "";
            String strMaxLen = "";

            // Parsing stops at the first missing key and later fields stay "". The optional maxLen
            // reads as "" when missing, and the editor then uses its default length.
            try {

                // Expects data[0] as an object with text, targetElementId, optional maxLen, and a
                // locKeys object holding six strings.
                JSONObject receivedData = data.getJSONObject(0);
                strText = receivedData.getString("text");
                strTargetElementId = receivedData.getString("targetElementId");
                strMaxLen = receivedData.optString("maxLen");

                JSONObject locKeys = receivedData.getJSONObject("locKeys");
                strConfirmNo = locKeys.getString("confirmNo");
                strConfirmYes = locKeys.getString("confirmYes");
                strConfirmCancel = locKeys.getString("confirmCancel");
                strConfirmTitle = locKeys.getString("confirmTitle");
                strConfirmMessage = locKeys.getString("confirmMessage");
                strReset = locKeys.getString("reset");
            } catch (JSONException e) {
                // Handle all exceptions there
                log("JSONException: " + e.getMessage());
            }

            // set references necessary for returning the result to javascript world
            ((MainActivity)activity).setWebViewReference(this.webView);

            // set up intent and call it
            Intent intent = new Intent("alvolio.ACTION_OPENEDITOR");
            intent.putExtra("text", strText);
            intent.putExtra("targetElementId", strTargetElementId);
            intent.putExtra("confirmNo", strConfirmNo);
            intent.putExtra("confirmYes", strConfirmYes);
            intent.putExtra("confirmCancel", strConfirmCancel);
            intent.putExtra("confirmTitle", strConfirmTitle);
            intent.putExtra("confirmMessage", strConfirmMessage);
            intent.putExtra("reset", strReset);
            intent.putExtra("maxLen", strMaxLen);
            intent.setPackage(activity.getPackageName());
            // Started from the activity itself, so the result arrives in that activity's
            // onActivityResult with the request code FULLSCREENEDITOR.
            activity.startActivityForResult(intent, MainActivity.ActivityRequestCode.FULLSCREENEDITOR);
        } else {
            strMsg = "ERROR";
            pluginStatus = PluginResult.Status.INVALID_ACTION;
        }

        // Sent right after launch, so it confirms only that the editor was started.
        PluginResult result = new PluginResult(pluginStatus, strMsg);
        callbackContext.sendPluginResult(result);

        // true even for an unknown action, since INVALID_ACTION has already been sent.
        return true;
    }
}
