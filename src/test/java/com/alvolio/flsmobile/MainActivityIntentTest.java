/*
 * Drives MainActivity through AppHost with crafted launch intents, intents delivered while it
 * runs, configuration changes and direct web view client callbacks. Each test then checks either
 * the values written to the AppSettings preferences or the JavaScript the activity hands to the
 * page. A recording WebView shadow, installed through the class Config, captures every loaded URL
 * so the scripts injected after a page finishes can be read back in order. The restart test
 * replaces the JVM security manager for one call and restores the previous one afterwards.
 */
package com.alvolio.flsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.adobe.phonegap.push.PushPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** What MainActivity does with the intents and events Android hands it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityIntentTest.RecordingWebView.class)
public class MainActivityIntentTest {

    /** Keeps every URL the web view loads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects URLs from every web view in the run; only
         * pageFinishedInjectsPluginListAndSystemInfo clears it before reading.
         */
        static final List<String> urls = new ArrayList<>();

        /**
         * Records before delegating to super so the shadow's own bookkeeping, such as
         * getLastLoadedUrl used by AppHost waits, keeps working.
         */
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Raw settings query before encoding; the tests expect FMExtID to land in the Username
     * setting, so tech7 becomes Username.
     */
    private static final String SETTINGS = "AppSettings?Server=127.0.0.1&Port=9&FMExtID=tech7";

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    /**
     * Encodes with the platform default charset, which is enough for the ASCII settings used here.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Setting ACTION_VIEW with data is what makes the activity treat the start as a configuration
     * link.
     */
    private static void startWithData(String data) {
        new AppHost(AppHost.launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(data)));
    }

    @Test
    public void configLinkInEachFormIsStored() {
        // The same payload arrives in three shapes: as the host of a custom scheme, as the query
        // after AppSettings? on an http link, and as the fragment of an https link.
        for (String link : new String[] {
                "fieldserviceconfig://" + base64(SETTINGS),
                "http://com.alvolio.flsmobile/AppSettings?" + base64(SETTINGS),
                "https://config.example.org/#" + base64(SETTINGS) }) {
            // Cleared for each form so a value stored by an earlier form cannot make a later one
            // pass.
            settings().edit().clear().commit();
            startWithData(link);
            assertEquals(link, "127.0.0.1", settings().getString("Server", null));
            assertEquals(link, "9", settings().getString("Port", null));
            assertEquals(link, "tech7", settings().getString("Username", null));
            assertEquals(link, "true", settings().getString("ConfigAppliedFromURL", null));
        }
    }

    @Test
    public void dataWithoutAppSettingsLeavesSettings() {
        // The decoded text lacks the AppSettings? prefix, so nothing is applied, yet the start
        // still writes defaults: an empty Server and ConfigAppliedFromURL set to false.
        startWithData("fieldserviceconfig://" + base64("Server=127.0.0.1"));
        assertEquals("", settings().getString("Server", null));
        assertEquals("false", settings().getString("ConfigAppliedFromURL", null));
    }

    @Test
    public void pushExtrasOfTheIntentAreStored() {
        // PushCode arrives as the string 12 but is read back with getInt, while DataOne arrives as
        // an int; both must end up stored as ints.
        new AppHost(AppHost.launchIntent().putExtra("message", "hello").putExtra("PushCode", "12")
                .putExtra("DataOne", 34).putExtra("DataTwo", "two").putExtra("DataThree", "three"));
        assertEquals("1", settings().getString("DidReceiveNotification", null));
        assertEquals(12, settings().getInt("PushCode", 0));
        assertEquals(34, settings().getInt("DataOne", 0));
        assertEquals("two", settings().getString("DataTwo", null));
        assertEquals("three", settings().getString("DataThree", null));
    }

    @Test
    public void pushExtrasCachedByPushPluginAreStoredOnce() {
        Bundle cached = new Bundle();
        cached.putString("PushCode", "5");
        cached.putString("DataTwo", "cached");
        // Extras cached here play a notification that came while the app was not running; the next
        // start is expected to consume them.
        PushPlugin.setCachedExtras(cached);

        new AppHost(AppHost.launchIntent());
        assertEquals("1", settings().getString("DidReceiveNotification", null));
        assertEquals(5, settings().getInt("PushCode", 0));
        assertEquals("cached", settings().getString("DataTwo", null));
        // The cache is cleared after use, so the second start below must not store the same push
        // again.
        assertNull(PushPlugin.getCachedExtras());

        // A start with no push resets every push value: DidReceiveNotification 0, PushCode -1,
        // DataOne 0 and DataTwo empty.
        new AppHost(AppHost.launchIntent());
        assertEquals("0", settings().getString("DidReceiveNotification", null));
        assertEquals(-1, settings().getInt("PushCode", 0));
        // Default 1 is passed so that reading 0 proves the key was written rather than absent.
        assertEquals(0, settings().getInt("DataOne", 1));
        assertEquals("", settings().getString("DataTwo", null));
    }

    // without a recent attachment; AttachmentManagerPluginTest sets one
    @Test
    public void pdfSharedAtStartOrWhileRunningWithoutRecentAttachment() {
        // A PDF shared at launch with no recent attachment stores the error JSON for the page to
        // pick up at startup.
        new AppHost(AppHost.launchIntent().setAction(Intent.ACTION_SEND).setType("application/pdf"));
        assertEquals("{ \"ErrorKey\": \"ERR_NORECENTATTACHMENT\" }", settings().getString("StartupDataAttachmentManager", null));

        AppHost host = new AppHost(AppHost.launchIntent());
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // While running, the shared file comes as clip data and the result is pushed to the page
        // as a handleModifiedAttachment call instead of a stored setting.
        share.setClipData(ClipData.newRawUri("pdf", Uri.parse("content://viewer/edited.pdf")));
        host.controller.newIntent(share);
        assertTrue(host.awaitMessage("handleModifiedAttachment").contains("handleModifiedAttachment( false, { ErrorKey: 'ERR_NORECENTATTACHMENT' } )"));
    }

    @Test
    public void barcodeCsvSharedWhileRunning() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "codes.csv");
        // Only the first column is kept, with its quotes stripped, so the callback lists
        // 4006381333931 and 12345.
        Files.write(csv.toPath(), "\"4006381333931\",\"first\"\n12345,second\n".getBytes());
        AppHost host = new AppHost(AppHost.launchIntent());

        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv)));
        assertTrue(host.awaitMessage("handleCallback").contains("handleCallback( 'OK', [\"4006381333931\",\"12345\"] );"));

        // a scanner app shares its file through its own content provider
        Uri shared = Uri.parse("content://com.example.scanner/codes.csv");
        // Registering the stream lets the content resolver answer for a URI of another app's
        // provider, proving content URIs are read, not just files.
        shadowOf(host.activity.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream("987,third\n".getBytes()));
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, shared));
        assertTrue(host.awaitMessage("handleCallback").contains("handleCallback( 'OK', [\"987\"] );"));

        // Appending .missing names a file that does not exist, which must produce the
        // file-not-found error code instead of OK.
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(csv + ".missing"))));
        assertTrue(host.awaitMessage("handleCallback").contains("handleCallback( 'ERR_BARCODEREADER_FILENOTFOUND' );"));
    }

    @Test
    public void orientationChangeFiresEvent() {
        AppHost host = new AppHost(AppHost.launchIntent());
        // Copies the current configuration so only the orientation differs from what the activity
        // already has.
        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.controller.configurationChange(landscape);
        assertTrue(host.awaitMessage("androidorientationchange")
                .contains("cordova.fireDocumentEvent( 'androidorientationchange', {\"newOrientation\":\"landscape\"}, true );"));
    }

    @Test
    public void pageFinishedInjectsPluginListAndSystemInfo() {
        AppHost host = new AppHost(AppHost.launchIntent());
        String page = host.awaitLoadedUrl("index.html");
        // Cleared after the first load so index 0 and 1 below are exactly the two scripts injected
        // by the onPageFinished call.
        RecordingWebView.urls.clear();

        // Calls the installed client directly, start then finish, as the web view would for a page
        // load.
        shadowOf(host.webView).getWebViewClient().onPageStarted(host.webView, page, null);
        shadowOf(host.webView).getWebViewClient().onPageFinished(host.webView, page);

        String pluginList = RecordingWebView.urls.get(0);
        assertTrue(pluginList, pluginList.startsWith("javascript:window.cordovaHasPlugin = function(s){ return ["));
        for (String plugin : new String[] { "\"fileloggerplugin\"", "\"flsuploader\"", "\"barcodescannerplugin\"", "\"attachmentmanagerplugin\"", "\"fingerprintauth\"" }) {
            assertTrue(plugin, pluginList.contains(plugin));
        }
        // The second injected script sets PlatformSystemInfo for Android, followed by the device
        // manufacturer.
        assertTrue(RecordingWebView.urls.get(1).startsWith("javascript:window.PlatformSystemInfo = { platform: 'android', manufacturer: '"));
    }

    // the test stops the process's exit, so the JVM goes on
    @Test
    public void restartSchedulesRelaunchAndExits() {
        AppHost host = new AppHost(AppHost.launchIntent());
        // Kept so the finally block can restore it for later tests.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits every other check, including the later call that puts the previous manager
            // back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception carrying the status, so the test can assert
                // that exit 0 was requested.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.activity.restartApplication(500);
            // Reached only if restartApplication returned without trying to exit.
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        // The relaunch alarm must already be scheduled by the time the exit is attempted, since
        // nothing runs after it in the app.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
