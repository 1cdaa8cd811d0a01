/*
 * Tests file logging, toasts, notifications and device data by calling each plugin through
 * AppHost.exec as the page would. Expected results are checked in files under external storage and
 * through Robolectric's toast, notification, telephony and permission shadows. Values such as
 * ANDROID_ID and the phone number are seeded before the calls that read them. Each test gets a
 * fresh host from @Before.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolio.flsmobile.AppHost;
import com.alvolio.flsmobile.FLSLogger;
import com.alvolio.flsmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** File logging, toasts and notification, and device data. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(AppHost.launchIntent());
    }

    private static String logFileName() {
        // Builds the name of the day's log from today's date in yyyy-MM-dd form.
        return "FLSMOBILE_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
    }

    @Test
    public void pluginAndLoggerAppendToTheDaysLog() throws Exception {
        host.exec("FileLoggerPlugin", "log", "[\"first line\"]");
        host.exec("FileLoggerPlugin", "log", "[\"second line\"]");
        // The plugin writes under the external files folder's "log" folder, one line per log call,
        // in call order.
        File pluginLog = new File(new File(host.activity.getExternalFilesDir(null), "log"), logFileName());
        assertEquals(List.of("first line", "second line"), Files.readAllLines(pluginLog.toPath()));
        // The third call in this test, so the callback id is FileLoggerPlugin3.
        assertTrue(host.exec("FileLoggerPlugin", "remove", "[]").contains("F07 FileLoggerPlugin3 s"));

        FLSLogger.log("Sync", "done");
        // FLSLogger writes to the "log" folder under the external storage root, a different file
        // from the plugin's. The test expects exactly one line there.
        List<String> lines = Files.readAllLines(new File(new File(Environment.getExternalStorageDirectory(), "log"), logFileName()).toPath());
        assertEquals(1, lines.size());
        // Each line must be a timestamp with milliseconds, then the tag in "[ ... ]", then the
        // message.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[ Sync \\] done"));
    }

    /** Calls showNotification from a thread of its own, as the page's JavaScript bridge does. */
    private void showNotificationFromBridgeThread(String message, String type) throws InterruptedException {
        // Runs exec on its own thread; join waits for it to return, and idle then runs whatever it
        // posted to the main looper.
        Thread bridge = new Thread(() -> host.exec("LocalNotificationPlugin", "showNotification",
                "[{\"message\":\"" + message + "\",\"type\":\"" + type + "\"}]"));
        bridge.start();
        bridge.join();
        AppHost.idle();
    }

    @Test
    public void plainAndCustomToasts() throws Exception {
        // An empty type must give a plain toast carrying only the message text.
        showNotificationFromBridgeThread("plain", "");
        assertEquals("plain", ShadowToast.getTextOfLatestToast());

        String[] types = { "success", "error", "warning" };
        // Icons match types by index: success, error and warning.
        int[] icons = { R.drawable.icon_success, R.drawable.icon_error, R.drawable.icon_warning };
        for (int i = 0; i < types.length; i++) {
            showNotificationFromBridgeThread(types[i] + " text", types[i]);
            View view = ShadowToast.getLatestToast().getView();
            assertEquals(types[i] + " text", ((TextView) view.findViewById(R.id.toastTitle)).getText().toString());
            // getCreatedFromResId shows which drawable resource the toast's image was created
            // from.
            assertEquals(icons[i], shadowOf(((ImageView) view.findViewById(R.id.toastImage)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void localNotificationWithCustomViewAndSound() {
        assertTrue(host.exec("LocalNotificationPlugin", "showLocalNotification", "[{\"message\":\"New job\",\"title\":\"Dispatch\"}]")
                .contains("S01 LocalNotificationPlugin1 sNotification delivered"));
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        // The sound URI is built from the package name and the raw resource id of the alarm sound.
        assertEquals("android.resource://com.alvolio.flsmobile/" + R.raw.alarm, notification.sound.toString());
        // Android 8.0 and later post a notification only on a channel, which plays its sound
        assertEquals(notification.sound, manager.getNotificationChannel(notification.getChannelId()).getSound());
        // contentView is a RemoteViews object; apply inflates it so its title and text can be
        // read.
        View view = notification.contentView.apply(host.activity.getApplicationContext(), new FrameLayout(host.activity.getApplicationContext()));
        assertEquals("Dispatch", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("New job", ((TextView) view.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void deviceDataWithoutAndWithPhonePermission() {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setLine1Number("+49891234");

        // Without the phone permission the plugin must answer "N/A" and request READ_PHONE_STATE.
        assertTrue(host.exec("DeviceIdentifierPlugin", "get", "[]").contains("S01 DeviceIdentifierPlugin1 sN/A"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // After the grant, the page must get a call that chains getMobilePhoneNumber with
        // getDeviceIdentifier bound to the seeded id.
        host.answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(host.awaitMessage("Core.").contains("Core.getMobilePhoneNumber(Core.getDeviceIdentifier.bind(Core,'a1b2c3'))"));

        // Callback ids keep counting within the test, so these calls answer as
        // DeviceIdentifierPlugin2, 3 and 4.
        assertTrue(host.exec("DeviceIdentifierPlugin", "get", "[]").contains("S01 DeviceIdentifierPlugin2 sa1b2c3"));
        assertTrue(host.exec("DeviceIdentifierPlugin", "getMobilePhoneNumber", "[]").contains("S01 DeviceIdentifierPlugin3 s+49891234"));
        assertTrue(host.exec("DeviceIdentifierPlugin", "getPackageVersionNumber", "[]").contains("S01 DeviceIdentifierPlugin4 s7030.1010.1000.6369"));
    }
}
