/*
 * Runs FingerprintAuth's authenticate action in a Robolectric host whose fingerprint manager is
 * shadowed, with hardware present and one finger enrolled. authenticate opens the plugin's dialog
 * and returns its status text view. The tests then make the shadow report successes or failures,
 * and advance the main looper to release the result the plugin holds back. Each host's first call
 * answers as FingerprintAuth1.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.alvolio.flsmobile.AppHost;
import com.alvolio.flsmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** Fingerprint authentication through FingerprintAuth and FingerprintUiHelper. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthTest {

    private AppHost host;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void start() {
        host = new AppHost(AppHost.launchIntent());
        fingerprints = Shadow.extract(host.activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    /**
     * maxAttempts is the only option sent; the returned status view is found inside the dialog
     * whose title or message mentions "Fingerprint".
     */
    private TextView authenticate(int maxAttempts) {
        host.exec("FingerprintAuth", "authenticate", "[{\"maxAttempts\":" + maxAttempts + "}]");
        AlertDialog dialog = AppHost.awaitDialog("Fingerprint");
        return dialog.findViewById(R.id.fingerprint_status);
    }

    @Test
    public void recognisedFingerGivesOk() {
        TextView status = authenticate(3);
        fingerprints.authenticationSucceeds();
        assertEquals("Fingerprint recognized", status.getText().toString());
        // Right after recognition only the status text has changed; the success result waits until
        // SUCCESS_DELAY_MILLIS of main-looper time has passed.
        assertFalse(host.poll().contains("FingerprintAuth1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FingerprintUiHelper.SUCCESS_DELAY_MILLIS));
        assertTrue(host.poll().contains("S01 FingerprintAuth1"));
    }

    @Test
    public void tooManyFailedFingersGiveError() {
        TextView status = authenticate(2);
        fingerprints.authenticationFails();
        fingerprints.authenticationFails();
        assertEquals("Fingerprint not recognized. Try again", status.getText().toString());
        fingerprints.authenticationFails();
        // With maxAttempts 2, the first two failures ask to try again, and the third turns the
        // status into the lockout text.
        assertEquals("Too many attempts. Try again later", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FingerprintUiHelper.ERROR_TIMEOUT_MILLIS));
        // The failure result carries the status text and is only posted after
        // ERROR_TIMEOUT_MILLIS.
        assertTrue(host.poll().contains("F09 FingerprintAuth1 sToo many attempts. Try again later"));
        assertThrows("the closed dialog stopped listening", IllegalStateException.class, fingerprints::authenticationSucceeds);
    }

    @Test
    public void noEnrolledFingerGivesErrorAtOnce() {
        fingerprints.setDefaultFingerprints(0);
        // With no finger enrolled, the failure is already in exec's immediate answer, so no dialog
        // is awaited.
        assertTrue(host.exec("FingerprintAuth", "authenticate", "[{\"maxAttempts\":3}]").contains("F09 FingerprintAuth1 sERR_NO_FINGERPRINT_ENROLLED"));
    }
}
