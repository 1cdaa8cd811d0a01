/*
 * Offers fingerprint authentication for the "authenticate" action. It first checks for the sensor
 * and an enrolled finger, then builds a non-cancelable dialog on the UI thread and wires it to a
 * FingerprintUiHelper. The helper's success or error callback dismisses the dialog and answers the
 * page, and every dismissal stops the sensor. The two static fields pass the package name and the
 * attempt limit to the helper. initialize must run before execute, and each authenticate call
 * overwrites the limit for every helper in the process.
 */
package com.alvolio.cordovaplugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.alvolio.flsmobile.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fingerprint authentication for the "authenticate" action: a dialog driven by
 * FingerprintUiHelper answers OK on a recognised finger, ERROR on an error, too many attempts or
 * cancel.
 */
public class FingerprintAuth extends CordovaPlugin {

    /** the package whose resources FingerprintUiHelper looks up by name */
    public static String packageName;
    /** failed attempts FingerprintUiHelper allows before it reports an error */
    public static int mMaxAttempts;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Set once per initialize and kept in a static field that every instance shares.
        packageName = cordova.getActivity().getPackageName();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!action.equals("authenticate")) {
            // Returning false leaves the reply for an unknown action to Cordova.
            return false;
        }
        // The limit is stored before the dialog exists so the helper can read it. A missing
        // "maxAttempts" throws JSONException out of execute.
        mMaxAttempts = args.getJSONObject(0).getInt("maxAttempts");

        Activity activity = this.cordova.getActivity();
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        // getSystemService returns null when the device offers no fingerprint service, and that
        // case is reported like missing hardware.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            callbackContext.error("ERR_NO_HARDWARE");
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            callbackContext.error("ERR_NO_FINGERPRINT_ENROLLED");
        } else {
            // The dialog is built on the UI thread because execute can run on another thread.
            activity.runOnUiThread(() -> showDialog(activity, fingerprintManager, callbackContext));
        }
        return true;
    }

    private void showDialog(Activity activity, FingerprintManager fingerprintManager, CallbackContext callbackContext) {
        View content = activity.getLayoutInflater().inflate(R.layout.fingerprint_dialog_content, null);
        // A one-element array lets the callbacks below refer to a dialog that is only created
        // after the helper. dialog[0] stays null until the builder's show() returns.
        AlertDialog[] dialog = new AlertDialog[1];
        FingerprintUiHelper helper = new FingerprintUiHelper.FingerprintUiHelperBuilder(activity, fingerprintManager).build(
                content.findViewById(R.id.fingerprint_icon),
                content.findViewById(R.id.fingerprint_status),
                new FingerprintUiHelper.Callback() {
                    @Override
                    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
                        dialog[0].dismiss();
                        callbackContext.success();
                    }

                    @Override
                    public void onError(CharSequence errString) {
                        dialog[0].dismiss();
                        callbackContext.error(errString.toString());
                    }
                });
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(R.string.fingerprint_auth_dialog_title)
                .setView(content)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, which) -> callbackContext.error("ERR_CANCELLED"))
                // however the dialog closes, the sensor stops listening
                .setOnDismissListener(d -> helper.stopListening())
                .show();
        // Listening starts only after dialog[0] is assigned, so a callback can never find the
        // dialog null.
        helper.startListening(null);
    }
}
