/*
 * Drives a fingerprint prompt's icon and message text from the platform's authentication callbacks
 * and forwards the outcome to a Callback. A builder holds the Context and FingerprintManager and
 * creates one helper per icon, text view and callback; startListening begins a scan and
 * stopListening cancels it. Success, errors and too many failed attempts first update the views,
 * then post the Callback call on the icon after a delay, so the user sees the state before the
 * caller acts. Drawables, colours and strings are looked up by name in the package held in
 * FingerprintAuth.packageName.
 */
package com.alvolio.cordovaplugins;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A helper class to manage the interaction of UI widgets with fingerprint auth.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * How long an error or help message stays before the hint returns, and how long a terminal
     * error shows before Callback.onError runs.
     */
    static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Delay between showing the success state and calling Callback.onAuthenticated.
     */
    static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    /**
     * Created fresh by each startListening and cleared by stopListening; null means there is no
     * scan this helper can cancel.
     */
    private CancellationSignal mCancellationSignal;
    private final Context mContext;


    /**
     * Set by stopListening before it cancels and cleared by startListening, so an error that
     * follows our own cancel is neither shown nor forwarded.
     */
    boolean mSelfCancelled;

    /**
     * Failed matches counted by onAuthenticationFailed; startListening leaves it unchanged.
     */
    private int mAttempts = 0;

    /**
     * Static, so shared by every instance; the delayed success runnable reads it when it runs
     * rather than keeping the result it was given.
     */
    private static FingerprintManager.AuthenticationResult fingerprintResult;

    /**
     * Keeps the Context and FingerprintManager so several helpers can be built for different views
     * and callbacks.
     */
    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerPrintManager;
        private final Context mContext;

        public FingerprintUiHelperBuilder(Context context, FingerprintManager fingerprintManager) {
            this.mFingerPrintManager = fingerprintManager;
            this.mContext = context;
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
            return new FingerprintUiHelper(mContext, mFingerPrintManager, icon, errorTextView, callback);
        }
    }

    /**
     * Constructor for {@link FingerprintUiHelper}. This method is expected to be called from
     * only the {@link FingerprintUiHelperBuilder} class.
     */

    private FingerprintUiHelper(Context context, FingerprintManager fingerprintManager,
                                ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
        mContext = context;
    }

    /**
     * Needs both sensor hardware and at least one enrolled fingerprint; startListening returns
     * without scanning unless both hold.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal per scan, since a cancelled CancellationSignal stays cancelled.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

        // Flags 0 and a null handler; results come back through this object's overridden
        // callbacks.
        mFingerprintManager
                    .authenticate(cryptoObject, mCancellationSignal,0, this, null);

        int icon = mContext.getResources().getIdentifier("ic_fp_40px","drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(icon);
    }

    public void stopListening() {
        // Does nothing when not listening; nulling the signal makes a second call do nothing too.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Errors after stopListening are dropped; others show at once and reach the Callback 1600
        // ms later.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(errString);
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text uses the error styling and reset timer but is not forwarded to the Callback.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        mAttempts++;
        int not_recognized = mContext.getResources().getIdentifier("fingerprint_not_recognized","string", FingerprintAuth.packageName);
        final int too_many_attempts = mContext.getResources().getIdentifier("fingerprint_too_many_attempts","string", FingerprintAuth.packageName);
        final String too_many_attempts_string = mIcon.getResources().getString(too_many_attempts);
        // Example with FingerprintAuth.mMaxAttempts at 3: failures one to three show the
        // not-recognized text, while the fourth and every later one shows the too-many-attempts
        // text and calls onError 1600 ms after.
        if(mAttempts > FingerprintAuth.mMaxAttempts){
            showError(too_many_attempts_string);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(too_many_attempts_string);
                }
            }, ERROR_TIMEOUT_MILLIS);
        }else {
            showError(mIcon.getResources().getString(not_recognized));
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        fingerprintResult = result;
        // Cancels a pending hint reset so it cannot overwrite the success text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        int ic_success = mContext.getResources().getIdentifier("ic_fingerprint_success","drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(ic_success);
        int success_color = mContext.getResources().getIdentifier("success_color","color", FingerprintAuth.packageName);
        mErrorTextView.setTextColor( mErrorTextView.getResources().getColor(success_color,null));
        int fingerprint_success = mContext.getResources().getIdentifier("fingerprint_success","string", FingerprintAuth.packageName);
        mErrorTextView.setText(mErrorTextView.getResources().getString(fingerprint_success));
        // The Callback hears of success 1300 ms after the views change.
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated(fingerprintResult);
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /**
     * Restores the hint colour, hint text and idle icon; posted by showError and removed on
     * success.
     */
    Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            int hint_color = mContext.getResources().getIdentifier("hint_color","color", FingerprintAuth.packageName);
            mErrorTextView.setTextColor( mErrorTextView.getResources().getColor(hint_color,null));
            int fingerprint_hint = mContext.getResources().getIdentifier("fingerprint_hint","string", FingerprintAuth.packageName);
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(fingerprint_hint));
            int ic_fp_40px = mContext.getResources().getIdentifier("ic_fp_40px","drawable", FingerprintAuth.packageName);
            mIcon.setImageResource(ic_fp_40px);
        }
    };

    /**
     * Shows the message in warning colour with the error icon; removing the pending reset before
     * posting a new one makes the hint return 1600 ms after the latest message, not an earlier
     * one.
     */
    private void showError(CharSequence error) {
        int ic_fingerprint_error = mContext.getResources().getIdentifier("ic_fingerprint_error","drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(ic_fingerprint_error);
        mErrorTextView.setText(error);
        int warning_color = mContext.getResources().getIdentifier("warning_color","color", FingerprintAuth.packageName);
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(warning_color, null));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Each method is run through the icon's postDelayed, so on the UI thread, after the delays
     * above.
     */
    public interface Callback {

        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError(CharSequence errString);
    }

}
