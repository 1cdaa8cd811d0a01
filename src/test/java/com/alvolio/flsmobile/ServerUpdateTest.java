package com.alvolio.flsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A newer compatible web app on the server is downloaded after the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {

    /**
     * Its root is the document root of the server, so publish lays out files by URL path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, read back later through getPort.
        server = new LocalServer(0, folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts version.txt and the zip of web app 2.0.0.2 into the server folder dir. */
    private long publish(String dir) throws Exception {
        File updateDir = new File(folder.getRoot(), dir);
        updateDir.mkdirs();
        // The trailing newline in the served version.txt must not stop the version from matching.
        Files.write(new File(updateDir, "version.txt").toPath(), "2.0.0.2\n".getBytes());
        File zip = new File(updateDir, "fieldservice-2.0.0.2-android.zip");
        // Seeded random bytes do not compress, so data.bin makes up most of the zip and
        // reproducibly holds its middle byte.
        byte[] filler = new byte[30000];
        new Random(1).nextBytes(filler);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // js/app.js comes without an entry for its directory
            String[][] entries = { { "index.html", "updated" }, { "version.txt", "2.0.0.2" }, { "js/app.js", "app" } };
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes());
            }
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(filler);
        }
        return zip.length();
    }

    private void updateAndCheck(long zipLength) throws Exception {
        AppHost host = new AppHost(AppHost.launchIntent());
        AlertDialog dialog = AppHost.awaitDialog("needs to download data");
        // Rounds to two decimals the way the dialog prints megabytes: a 31457 byte zip gives
        // 3145700 / 1048576 = 3.0, rounded to 3, then 0.03.
        float megabytes = Math.round(zipLength * 100.0F / 1024.0F / 1024.0F) / 100F;
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(message, message.contains("needs to download data (" + megabytes + "MB)"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitLoadedUrl("index.html");

        File www = new File(host.activity.getFilesDir(), "www");
        assertEquals("updated", new String(Files.readAllBytes(new File(www, "index.html").toPath())));
        assertEquals("2.0.0.2", new String(Files.readAllBytes(new File(www, "version.txt").toPath())));
        assertEquals("app", new String(Files.readAllBytes(new File(www, "js/app.js").toPath())));
        assertTrue("platform_www applied again", new File(www, "cordova.js").exists());
    }

    /**
     * Arguments are key and value pairs applied after Server and Port, so a Port pair overrides
     * the default port.
     */
    private void pointAppAtServer(String... more) {
        android.content.SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putString("Server", "127.0.0.1").putString("Port", String.valueOf(server.getPort()));
        for (int i = 0; i < more.length; i += 2) {
            settings.putString(more[i], more[i + 1]);
        }
        settings.commit();
    }

    @Test
    public void newerVersionForThisPackageVersionIsDownloaded() throws Exception {
        long zipLength = publish("update/fieldservice/7030.1010.1000.6369");
        pointAppAtServer();
        updateAndCheck(zipLength);
    }

    @Test
    public void fallbackFolderServesWhenPackageVersionHasNone() throws Exception {
        // With SMP on, the relay and connection settings appear as the first two path segments,
        // relay/conn.
        long zipLength = publish("relay/conn/update/fieldservice/fallback");
        pointAppAtServer("SMP", "1", "SMPRelay", "relay", "SMPConnection", "conn",
                "Username", "tech7", "Password", "pw", "SMPPlatform", "SMP", "SMPSecurityGroup", "group");
        updateAndCheck(zipLength);
        for (String request : server.requests) {
            // Every request, not just the first, must carry the Basic credentials and the security
            // group header.
            assertTrue(request, request.contains("Authorization=[Basic dGVjaDc6cHc=]") && request.contains("X-smp-sc=[group]"));
        }
        // The full update takes exactly four requests through this path.
        assertEquals(4, server.requests.size());
    }

    /**
     * Serves version 2.0.0.2 and its zip as zip, of which only the first sent bytes go out; with a
     * stalledUntil latch, the zip's HEAD request gets no answer until it is released.
     */
    private HttpServer faultyServer(byte[] zip, int sent, CountDownLatch stalledUntil) throws IOException {
        HttpServer faulty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool instead of the default single dispatcher lets a stalled handler wait without
        // blocking other requests.
        faulty.setExecutor(Executors.newCachedThreadPool());
        faulty.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().endsWith("version.txt")) {
                    exchange.sendResponseHeaders(200, 7);
                    exchange.getResponseBody().write("2.0.0.2".getBytes());
                } else if (stalledUntil != null) {
                    stalledUntil.await();
                } else if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                    // Length -1 sends no body, so the Content-Length set above is what announces
                    // the zip size.
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // Announces the full length but writes only sent bytes, so closing leaves the
                    // client short.
                    exchange.sendResponseHeaders(200, zip.length);
                    exchange.getResponseBody().write(zip, 0, sent);
                }
                exchange.close();
            } catch (IOException | InterruptedException e) {
                // the connection ends early, as it should
            }
        });
        faulty.start();
        return faulty;
    }

    /** Starts the app against faulty, agrees to the download and returns the web app's folder. */
    private File updateFrom(HttpServer faulty) {
        pointAppAtServer("Port", String.valueOf(faulty.getAddress().getPort()));
        AppHost host = new AppHost(AppHost.launchIntent());
        AppHost.awaitDialog("needs to download data").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitLoadedUrl("index.html");
        // Stopped only after the page loaded, so every request of the update has been answered.
        faulty.stop(0);
        return new File(host.activity.getFilesDir(), "www");
    }

    @Test
    public void brokenDownloadOrArchiveLeavesTheLocalVersion() throws Exception {
        publish("update");
        byte[] zip = Files.readAllBytes(new File(folder.getRoot(), "update/fieldservice-2.0.0.2-android.zip").toPath());

        // the connection drops before the zip's last bytes
        File www = updateFrom(faultyServer(zip, zip.length - 10, null));
        assertEquals("2.0.0.1", new String(Files.readAllBytes(new File(www, "version.txt").toPath())).trim());

        // a damaged entry after version.txt stops the unpacking
        zip[zip.length / 2] ^= 1;
        www = updateFrom(faultyServer(zip, zip.length, null));
        assertEquals("2.0.0.1", new String(Files.readAllBytes(new File(www, "version.txt").toPath())).trim());
        // The bundled index.html must still be intact after an unpacking that stopped halfway.
        assertTrue(new String(Files.readAllBytes(new File(www, "index.html").toPath())).contains("<html"));
        assertTrue("platform_www applied again", new File(www, "cordova.js").exists());
    }

    @Test
    public void serverThatNeverAnswersTheSizeRequestDoesNotHoldTheStart() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        HttpServer faulty = faultyServer(null, 0, released);
        pointAppAtServer("Port", String.valueOf(faulty.getAddress().getPort()));
        try {
            AppHost host = new AppHost(AppHost.launchIntent());
            String page = null;
            // Waits up to three times because the start goes on only after the size request times
            // out.
            for (int i = 0; i < 3 && page == null; i++) {
                page = host.awaitLoadedUrl("index.html");
            }
            assertTrue("the start goes on after the read timeout", page != null);
        } finally {
            // Released before stopping so the stalled handler thread can finish.
            released.countDown();
            faulty.stop(0);
        }
    }
}
