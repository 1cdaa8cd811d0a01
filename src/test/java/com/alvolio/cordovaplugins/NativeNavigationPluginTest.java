/*
 * Calls NativeNavigationPlugin actions through an AppHost and checks the URI or component of the
 * activity each action starts. Addresses are JSON objects whose Latitude and Longitude are scaled
 * integers, as the asserted URIs show: 4812345 and 1139000 come out as 48.12345 and 11.39.
 * startedUri consumes the next started activity, so a final null shows that the rejected calls
 * started nothing. Callback numbers count each host's calls from 1.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolio.flsmobile.AppHost;
import com.alvolio.flsmobile.R;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Navigation apps started through NativeNavigationPlugin. */
@RunWith(RobolectricTestRunner.class)
public class NativeNavigationPluginTest {

    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(AppHost.launchIntent());
    }

    /** Calls action; returns what the plugin answered. */
    private String navigate(String action, JSONObject address) {
        // A null address sends an empty argument array.
        return host.exec("NativeNavigationPlugin", action, address == null ? "[]" : new JSONArray().put(address).toString());
    }

    private static JSONObject coordinates(double latitude, double longitude) throws Exception {
        return new JSONObject().put("Latitude", latitude).put("Longitude", longitude);
    }

    private NativeNavigationPlugin plugin() {
        // Reaches the plugin instance through MainActivity's private appView field and its plugin
        // manager.
        return (NativeNavigationPlugin) ((CordovaWebView) ReflectionHelpers.getField(host.activity, "appView"))
                .getPluginManager().getPlugin("NativeNavigationPlugin");
    }

    private String startedUri() {
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void sygicByAddressOrCoordinates() throws Exception {
        JSONObject full = coordinates(4812345, 1139000).put("Name", "Job").put("HouseNo", "12").put("Street", "Hauptstrasse")
                .put("Zip", "80331").put("City", "Muenchen").put("Country", "DE");
        assertTrue(navigate("openSygic", full).contains("S01 NativeNavigationPlugin1 sNATIVE_NAVIGATION_STARTING"));
        // A full address becomes Country, City, Zip, Street and HouseNo joined by bars; the Name
        // is left out.
        assertEquals("com.sygic.aura://address|DE|Muenchen|80331|Hauptstrasse|12|drive", startedUri());

        navigate("openSygic", coordinates(4812345, 1139000));
        // Without address parts the coordinates are used, with longitude before latitude.
        assertEquals("com.sygic.aura://coordinate|11.39|48.12345|drive", startedUri());

        // Zero coordinates and a missing pair are both rejected before any activity starts.
        assertTrue(navigate("openSygic", coordinates(0, 0)).contains("F09 NativeNavigationPlugin3 sERR_INVALID_COORDS"));
        assertTrue(navigate("openSygic", new JSONObject()).contains("F09 NativeNavigationPlugin4 sERR_INVALID_COORDS"));
        assertNull(startedUri());
    }

    @Test
    public void mapsNavigonAndUnknownAction() throws Exception {
        navigate("openNativeMapsApp", coordinates(4812345, 1139000));
        // The maps URI puts latitude first and adds driving mode.
        assertEquals("google.navigation:ll=48.12345,11.39&mode=d", startedUri());
        // 9100000 scales to a latitude of 91, which the test expects to be rejected.
        assertTrue(navigate("openNativeMapsApp", coordinates(9100000, 1139000)).contains("F09 NativeNavigationPlugin2 sERR_INVALID_COORDS"));
        assertTrue(navigate("openNativeMapsApp", new JSONObject()).contains("F09 NativeNavigationPlugin3 sERR_INVALID_COORDS"));
        assertNull(startedUri());

        assertTrue(navigate("openNavigon", coordinates(4812345, 1139000)).contains("F09 NativeNavigationPlugin4 sERR_UNSUPPORTED"));
        // An unknown action gets its own failure even with no address sent.
        assertTrue(navigate("openTomTom", null).contains("F07 NativeNavigationPlugin5 sERR_INVALID_ACTION"));
    }

    @Test
    public void coPilotMissingInstalledOrInvalid() throws Exception {
        JSONObject address = coordinates(4812345, 1139000).put("Name", "Job").put("HouseNo", "1").put("Street", "Marktplatz")
                .put("Zip", "80331").put("City", "\u00c4hren").put("Country", "DE");
        // The exec answer is the same whether or not CoPilot is installed; without it, a dialog
        // says so.
        assertTrue(navigate("openCoPilot", address).contains("S01 NativeNavigationPlugin1 sCOPILOT_STARTING"));
        AppHost.awaitDialog("CoPilot is not installed");

        PackageInfo coPilot = new PackageInfo();
        coPilot.packageName = "com.alk.copilot.eu";
        // Registers a package under CoPilot's name in the shadowed package manager so the plugin
        // finds it.
        shadowOf(host.activity.getPackageManager()).installPackage(coPilot);
        // Geocoding reports later, so the immediate answer and the next poll are read together.
        String answers = navigate("openCoPilot", address) + host.poll();
        assertTrue(answers.contains("S01 NativeNavigationPlugin2 sCOPILOT_STARTING"));
        assertTrue(answers.contains("NativeNavigationPlugin: GEOCODE_SUCCESS"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.alk.copilot.eu", started.getComponent().getPackageName());
        assertEquals("com.alk.copilot.Copilot", started.getComponent().getClassName());
        // The message logged under AlkMsg lists one stop with Name, Street, City and Country, and
        // the city's Ä is written as Ae.
        assertTrue(ShadowLog.getLogsForTag("AlkMsg").get(0).msg.endsWith("1 stop(s): Job, Marktplatz, Aehren, DE"));

        // put changes the address in place, so only Street is blanked for this call.
        answers = navigate("openCoPilot", address.put("Street", "")) + host.poll();
        assertTrue(answers.contains("NativeNavigationPlugin: ERR_GEOCODE_FAILED"));
        assertFalse("a new request is not geocoded yet", answers.contains("GEOCODE_SUCCESS"));
        assertEquals("Geocoding failed.\nPlease enter the address manually.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString());
        // There is still one AlkMsg entry, so nothing was logged for CoPilot after the failed
        // geocoding.
        assertEquals(1, ShadowLog.getLogsForTag("AlkMsg").size());

        // With no address at all, the call fails as invalid coordinates.
        assertTrue(navigate("openCoPilot", null).contains("F09 NativeNavigationPlugin4 sERR_INVALID_COORDS"));
    }

    @Test
    public void messageShowsCustomToast() throws Exception {
        // showMessage is public and is called directly with a message and the type "error".
        plugin().showMessage(host.activity, "Geocoding failed.", "error");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Geocoding failed.", ((TextView) toast.getView().findViewById(R.id.toastTitle)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }
}
