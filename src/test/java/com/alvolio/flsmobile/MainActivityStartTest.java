/*
 * Starts MainActivity through AppHost and inspects the www folder under the app's files directory.
 * A clean start must unpack the bundled web app, write its version and marker files and load
 * index.html with locale and device query parameters. A second start with the same version must
 * leave the unpacked files untouched. An older unpacked version must wait for the user to confirm
 * a dialog before being replaced.
 */
package com.alvolio.flsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The start unpacks the bundled web app when needed and loads it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Reads with the platform default charset; the compared texts are ASCII.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cleanStartUnpacksBundledAppAndLoadsIt() throws Exception {
        AppHost host = new AppHost(AppHost.launchIntent());
        File www = new File(host.activity.getFilesDir(), "www");
        String url = host.awaitLoadedUrl("index.html");

        // The load URL carries query parameters: Locale gb, an empty CustomizationId and
        // DeviceType Phone.
        assertEquals("file://" + www + "/index.html?Locale=gb&CustomizationId=&DeviceType=Phone", url);
        assertEquals("2.0.0.1", read(new File(www, "version.txt")));
        assertTrue(read(new File(www, "index.html")).contains("cordova.js"));
        assertTrue(new File(www, "cordova.js").length() > 0);
        // The .overridden marker must exist after unpacking.
        assertTrue(new File(www, ".overridden").exists());
    }

    /** Starts the app once; returns the folder it unpacked the web app into. */
    private static File firstStart() {
        new AppHost(AppHost.launchIntent()).awaitLoadedUrl("index.html");
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
    }

    @Test
    public void secondStartWithSameVersionUnpacksNothing() throws Exception {
        File www = firstStart();
        // Overwriting both files with kept shows whether a second start unpacks again.
        Files.write(new File(www, "index.html").toPath(), "kept".getBytes());
        Files.write(new File(www, "cordova.js").toPath(), "kept".getBytes());

        new AppHost(AppHost.launchIntent()).awaitLoadedUrl("index.html");

        assertEquals("kept", read(new File(www, "index.html")));
        assertEquals("kept", read(new File(www, "cordova.js")));
    }

    @Test
    public void incompatibleVersionIsReplacedAfterConfirmation() throws Exception {
        File www = firstStart();
        Files.write(new File(www, "version.txt").toPath(), "1.9.0.0".getBytes());
        Files.write(new File(www, "index.html").toPath(), "old".getBytes());

        AppHost host = new AppHost(AppHost.launchIntent());
        AlertDialog dialog = AppHost.awaitDialog("Version incompatible");
        // Until the user confirms, the old files must stay as they are.
        assertEquals("old", read(new File(www, "index.html")));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitLoadedUrl("index.html");

        assertEquals("2.0.0.1", read(new File(www, "version.txt")));
        assertFalse(read(new File(www, "index.html")).equals("old"));
    }
}
