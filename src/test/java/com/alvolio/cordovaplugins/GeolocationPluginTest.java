/*
 * Tests GeolocationPlugin's permission request, single location fixes and background tracking
 * under Robolectric. Location permissions are granted through the application, or answered through
 * the host, and fixes are fed in through the shadowed LocationManager. For tracking, startTracking
 * binds the app's LocationUpdatesService. A LocalServer records each posted fix as a line of a
 * "track" file under the temporary folder, and awaitTrackedLines reads those lines back. Callback
 * numbers count each host's calls, so the n-th call answers as GeolocationPlugin followed by n.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvolio.cordovaplugins.geolocation.LocationUpdatesBroadcastReceiver;
import com.alvolio.cordovaplugins.geolocation.LocationUpdatesIntentService;
import com.alvolio.cordovaplugins.geolocation.LocationUpdatesService;
import com.alvolio.flsmobile.AppHost;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Permission and single fix, background tracking, and location intents. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Robolectric's application; permissions granted on it are the ones the plugin's checks see.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(AppHost.launchIntent());
    }

    /**
     * Builds a GPS fix; time is in epoch milliseconds and reappears as the timestamp the plugin
     * reports.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void permissionGrantedDeniedOrCancelled() {
        // The three answers are both permissions granted, one denied, and an empty array, which
        // answerPermissionRequest sends as a cancelled request.
        int[][] answers = { { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED },
                { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }, {} };
        // Only granting both counts as success; a partial grant and a cancel fail alike.
        String[] expected = { "S01 GeolocationPlugin1 ", "F03 GeolocationPlugin2 ", "F03 GeolocationPlugin3 " };
        for (int i = 0; i < answers.length; i++) {
            host.exec("GeolocationPlugin", "getPermission", "[]");
            host.answerPermissionRequest(answers[i]);
            // Each loop pass is the host's next call, so pass i answers as number i + 1.
            assertTrue(expected[i], host.awaitMessage("GeolocationPlugin" + (i + 1)).contains(expected[i]));
        }
    }

    @Test
    public void singleFixLocationOffAndTimeout() {
        grantLocation();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location must be switched on and the GPS provider enabled, or the request fails at once,
        // as the last step of this test shows.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        host.exec("GeolocationPlugin", "getLocation", "[{\"timeout\":1000,\"enableHighAccuracy\":true}]");
        shadowOf(locationManager).simulateLocation(fix(48.12345, 11.39, 1700000000000L));
        String messages = host.awaitMessage("GeolocationPlugin1");
        // Latitude, longitude and fix time are passed through unchanged as JSON.
        assertTrue(messages, messages.contains("S01 GeolocationPlugin1 {\"latitude\":48.12345,\"longitude\":11.39,\"timestamp\":1700000000000}"));
        // the timeout of the delivered fix leaves the next request alone
        host.exec("GeolocationPlugin", "getLocation", "[{\"timeout\":5000,\"enableHighAccuracy\":true}]");
        // 1500 ms runs past the 1000 ms timeout of the first, already answered request, while the
        // new request waits up to 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(locationManager).simulateLocation(fix(48.2, 11.4, 1700000002000L));
        assertTrue(host.awaitMessage("GeolocationPlugin2").contains("S01 GeolocationPlugin2 {\"latitude\":48.2,"));

        // a request replaced by a later one times out; its timeout leaves the later request alone
        host.exec("GeolocationPlugin", "getLocation", "[{\"timeout\":100,\"enableHighAccuracy\":true}]");
        host.exec("GeolocationPlugin", "getLocation", "[{\"timeout\":5000,\"enableHighAccuracy\":true}]");
        // 200 ms passes the 100 ms timeout of the third call but not the 5000 ms of the fourth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(host.awaitMessage("GeolocationPlugin3").contains("F09 GeolocationPlugin3 {\"code\":6,\"message\":\"Location unavailable\"}"));
        shadowOf(locationManager).simulateLocation(fix(48.3, 11.5, 1700000004000L));
        assertTrue(host.awaitMessage("GeolocationPlugin4").contains("S01 GeolocationPlugin4 {\"latitude\":48.3,"));

        shadowOf(locationManager).setLocationEnabled(false);
        // With location switched off, the failure comes in exec's own answer, so nothing is
        // awaited.
        assertTrue(host.exec("GeolocationPlugin", "getLocation", "[{\"timeout\":100,\"enableHighAccuracy\":false}]")
                .contains("F09 GeolocationPlugin5 {\"code\":5,\"message\":\"Location disabled\"}"));
    }

    /** Lets Android bind the app's LocationUpdatesService, then starts tracking through the plugin. */
    private LocalServer startTracking() throws Exception {
        // Location must be granted before the plugin starts tracking.
        grantLocation();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        // Makes bindService for the service's component hand back the binder of this
        // Robolectric-created instance, so the plugin reaches the service the test set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                service.onBind(new Intent(app, LocationUpdatesService.class)));
        LocalServer server = new LocalServer(0, folder.getRoot());
        // Asks for a report every second for fmExtId tech7, sent to /track on the local server
        // with an X-Token header.
        JSONObject options = new JSONObject().put("intervalInSeconds", 1).put("fmExtId", "tech7")
                .put("serverUrl", "http://127.0.0.1:" + server.getPort() + "/track")
                .put("headers", new JSONObject().put("X-Token", "t2"));
        host.exec("GeolocationPlugin", "startBackgroundTracking", new JSONArray().put(options).toString());
        // Runs the main looper so that binding and the start of tracking finish before any fix
        // arrives.
        AppHost.idle();
        return server;
    }

    private List<String> awaitTrackedLines(int count) {
        File track = new File(folder.getRoot(), "track");
        // Returns the lines once there are at least count of them; if await's ten seconds pass
        // first, it returns null.
        return AppHost.await(() -> {
            List<String> lines = track.exists() ? Files.readAllLines(track.toPath()) : null;
            return lines != null && lines.size() >= count ? lines : null;
        });
    }

    @Test
    public void backgroundTrackingSendsEachFixUntilStopped() throws Exception {
        LocalServer server = startTracking();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5, 1700000000000L));

        // Each posted body is one JSON object per fix, carrying fmExtId, the coordinates and the
        // fix time.
        JSONObject sent = new JSONObject(awaitTrackedLines(1).get(0));
        assertEquals("tech7", sent.getString("fmExtId"));
        assertEquals(48.1, sent.getDouble("latitude"), 0);
        assertEquals(11.5, sent.getDouble("longitude"), 0);
        assertEquals(1700000000000L, sent.getLong("timestamp"));
        // Tracking sends a POST rather than a PUT and uses the headers from the options.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST /track") && server.requests.get(0).contains("X-token=[t2]"));

        assertTrue(host.exec("GeolocationPlugin", "stopLocation", "[]").contains("S01 GeolocationPlugin2"));
        // Two seconds of looper time cover more than one reporting interval after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locationManager).simulateLocation(fix(48.2, 11.6, 1700000005000L));
        // Gives any late send real time to reach the server before the lines are counted; a single
        // line means the fix after stopLocation was not posted.
        Thread.sleep(300);
        assertEquals(1, Files.readAllLines(new File(folder.getRoot(), "track").toPath()).size());
        server.stop();
    }

    @Test
    public void processUpdatesIntentsReachTheServer() throws Exception {
        LocalServer server = startTracking();
        // The intent is built the way a location-manager update arrives: the receiver's action,
        // limited to this package, with the fix under KEY_LOCATION_CHANGED.
        Intent updates = new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES).setPackage(app.getPackageName())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(47.0, 8.0, 1700000001000L));
        app.sendBroadcast(updates);
        assertEquals(47.0, new JSONObject(awaitTrackedLines(1).get(0)).getDouble("latitude"), 0);

        // Copies the same intent with a second fix and has the intent service handle it directly,
        // without a broadcast.
        Robolectric.buildIntentService(LocationUpdatesIntentService.class,
                new Intent(updates).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(46.0, 7.0, 1700000002000L))).handleIntent();
        // The second line holds the second fix, so both paths post to the tracking server.
        assertEquals(46.0, new JSONObject(awaitTrackedLines(2).get(1)).getDouble("latitude"), 0);
        server.stop();
    }
}
