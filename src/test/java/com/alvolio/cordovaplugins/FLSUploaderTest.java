/*
 * Drives the FLSUploader plugin from a Robolectric host and checks what a local HTTP server
 * receives. Before each test, a seeded 2500-byte app.log is written into the activity's external
 * files "log" folder, and a LocalServer is started that keeps uploads beneath a temporary folder.
 * uploadFile is then called through AppHost.exec with the options built by upload. Results come
 * back as page messages, which the test awaits by part of their text. Callback numbers count this
 * host's calls, so the first upload answers as FLSUploader1 and the second as FLSUploader2, and
 * the server is stopped after every test.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvolio.flsmobile.AppHost;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Uploads of a log file or the database through FLSUploader. */
@RunWith(RobolectricTestRunner.class)
public class FLSUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private AppHost host;
    private byte[] log;

    @Before
    public void setUp() throws Exception {
        // The server is built with 0 and the temporary root, and its real port is read back with
        // getPort for each URL.
        server = new LocalServer(0, folder.getRoot());
        host = new AppHost(AppHost.launchIntent());
        File logDir = new File(host.activity.getExternalFilesDir(null), "log");
        logDir.mkdirs();
        log = new byte[2500];
        // Seed 2 makes the log bytes the same on every run, so they can be compared byte for byte
        // after the upload.
        new Random(2).nextBytes(log);
        Files.write(new File(logDir, "app.log").toPath(), log);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Type 0 sends the named log file and type 1 sends the database, whose local name the test
     * then ignores; serverPath is appended to the server URL.
     */
    private String upload(int type, String localFilename, boolean useCompression, String serverPath) throws Exception {
        JSONObject options = new JSONObject().put("type", type).put("localFilename", localFilename)
                .put("remoteFilename", "remote.bin").put("useCompression", useCompression)
                .put("ServerUrl", "http://127.0.0.1:" + server.getPort() + serverPath)
                .put("Headers", new JSONObject().put("X-Token", "abc"));
        return host.exec("FLSUploader", "uploadFile", new JSONArray().put(options).toString());
    }

    private byte[] uploaded() throws Exception {
        // The request path is /upload/remote.bin, and the body is read back from that same path
        // under the temporary folder.
        return Files.readAllBytes(new File(folder.getRoot(), "upload/remote.bin").toPath());
    }

    @Test
    public void logPlainAndZippedAndDatabaseReachTheServer() throws Exception {
        upload(0, "app.log", false, "");
        String messages = host.awaitMessage(" sOK");
        assertTrue(messages, messages.contains("S01 FLSUploader1 sOK"));
        // Besides the final 100, the test expects one intermediate progress report of 41 to be
        // pushed to the page as JavaScript.
        assertTrue(messages.contains("window.plugins.FLSUploader.uploadProgressFn( 41 );"));
        assertTrue(messages.contains("window.plugins.FLSUploader.uploadProgressFn( 100 );"));
        assertArrayEquals(log, uploaded());
        // The first recorded request must be a PUT to the remote name and must carry the X-Token
        // header as the server records it.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("PUT /upload/remote.bin") && server.requests.get(0).contains("X-token=[abc]"));

        upload(0, "app.log", true, "");
        assertTrue(host.awaitMessage(" sOK").contains("S01 FLSUploader2 sOK"));
        // With compression on, the body is a zip whose first entry is named after the local file
        // and holds the unchanged log bytes.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(uploaded()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("app.log", entry.getName());
            assertArrayEquals(log, zip.readAllBytes());
        }

        File database = host.activity.getDatabasePath(FLSUploader.DB_FILE_NAME);
        database.getParentFile().mkdirs();
        Files.write(database.toPath(), "database".getBytes());
        // Each upload writes to the same remote.bin, so each check reads only the newest body.
        upload(1, "ignored", false, "");
        assertTrue(host.awaitMessage(" sOK").contains("S01 FLSUploader3 sOK"));
        assertEquals("database", new String(uploaded()));
    }

    @Test
    public void missingFileRejectedUploadAndCancel() throws Exception {
        upload(0, "missing.log", false, "");
        // The test waits on the callback name rather than " sOK", so a failure also ends the wait.
        assertTrue(host.awaitMessage("FLSUploader1").contains("F09 FLSUploader1 sERR_FILENOTFOUND"));

        // the server can't store below a plain file and answers 500
        Files.write(folder.newFile("blocked").toPath(), new byte[0]);
        upload(0, "app.log", false, "/blocked");
        assertTrue(host.awaitMessage("FLSUploader2").contains("F09 FLSUploader2 sERR_RESPONSECODE"));

        upload(0, "app.log", false, "");
        // cancelUpload is sent right after the third upload starts and is itself the host's fourth
        // call; the cancelled upload answers sCANCEL as a success under its own number.
        host.exec("FLSUploader", "cancelUpload", "[]");
        assertTrue(host.awaitMessage("FLSUploader3").contains("S01 FLSUploader3 sCANCEL"));
    }
}
