/*
 * Tests the attachment plugin through AppHost.exec, calling it as the page would. Results are read
 * back from the bridge messages the host captures, from the shadow activity's started intents,
 * from shared preferences, and from a LocalServer serving the temporary folder. Each test gets a
 * fresh host from @Before. Callback ids in the expected messages count up per call within a test,
 * for example AttachmentManagerPlugin1, 2 and 3.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alvolio.flsmobile.AppHost;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

/** The image picker, opening an attachment and getting it back edited, and attachment transfer. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentManagerPluginTest {

    /**
     * Holds the test images and the server's root, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(AppHost.launchIntent());
    }

    /**
     * Writes a real PNG of the given size, so the picker handling can report width, height, byte
     * size and type.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedImagesOrNoneReachThePage() throws Exception {
        File first = image("first.png", 3, 2);
        File second = image("second.png", 4, 5);
        host.exec("AttachmentManagerPlugin", "multiImagePicker", "[]");
        // Runs the UI-thread launch the plugin posted, so the started picker intent exists before
        // it is read.
        AppHost.idle();
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        Intent picked = new Intent().setData(Uri.fromFile(first));
        // Both images are in the ClipData and the data URI also names the first. The test expects
        // two entries, not three.
        picked.setClipData(ClipData.newRawUri("images", Uri.fromFile(first)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(second)));
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        String messages = host.awaitMessage("multiImagePickerCallbackFn");
        // 28 is the length of "multiImagePickerCallbackFn( " (26 letters plus "( "), so the
        // substring starts at the JSON array and ends before " );".
        String json = messages.substring(messages.indexOf("multiImagePickerCallbackFn( ") + 28, messages.indexOf(" );"));
        JSONArray images = new JSONArray(json);
        assertEquals(2, images.length());
        // Each row holds a file with the width and height that image() gave it.
        Object[][] expected = { { first, 3, 2 }, { second, 4, 5 } };
        for (int i = 0; i < 2; i++) {
            JSONObject image = images.getJSONObject(i);
            File file = (File) expected[i][0];
            assertEquals(file.getName(), image.getString("filename"));
            assertEquals(file.length(), image.getLong("size"));
            assertEquals("image/png", image.getString("mimetype"));
            assertEquals(expected[i][1], image.getInt("width"));
            assertEquals(expected[i][2], image.getInt("height"));
        }
        assertTrue(messages.contains("S01 AttachmentManagerPlugin1 swindow.plugins.AttachmentManager.multiImagePickerCallbackFn("));

        host.exec("AttachmentManagerPlugin", "multiImagePicker", "[]");
        AppHost.idle();
        picker = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled picker with no data must reach the page's error handler with ERR_CANCELLED.
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.awaitMessage("multiImagePickerErrorHandler").contains("window.plugins.AttachmentManager.multiImagePickerErrorHandler( 'ERR_CANCELLED' );"));
    }

    @Test
    public void openedAttachmentComesBackEdited() throws Exception {
        byte[] pdf = "%PDF-1.4 attachment".getBytes();
        JSONObject attachment = new JSONObject().put("id", "A1").put("Modified", "2026-12-01T10:00:00").put("fileName", "doc.pdf")
                .put("fileContentType", "application/pdf").put("fileData", Base64.getEncoder().encodeToString(pdf));
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which drives the ERR_NOVIEWER path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(host.exec("AttachmentManagerPlugin", "openAttachment", new JSONArray().put(attachment).toString()).contains("sERR_NOVIEWER"));
        // An empty string is expected, not the attachment's JSON, since RecentAttachment changes
        // only after a viewer starts.
        assertEquals("an attachment no viewer opened is not recent", "",
                host.activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("RecentAttachment", null));

        // Checking is turned off so the viewer intent is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        host.exec("AttachmentManagerPlugin", "openAttachment", new JSONArray().put(attachment).toString());

        Intent viewer = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The URI joins the package authority, the provider's "attachments" path and the file
        // name.
        assertEquals("content://com.alvolio.flsmobile.cdv.core.file.provider/attachments/doc.pdf", viewer.getData().toString());
        assertArrayEquals(pdf, Files.readAllBytes(new File(host.activity.getExternalFilesDir(null), "doc.pdf").toPath()));
        assertEquals("{\"id\":\"A1\",\"Modified\":\"2026-12-01T10:00:00\"}",
                host.activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("RecentAttachment", null));

        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        share.setClipData(ClipData.newRawUri("pdf", Uri.parse("content://viewer/edited.pdf")));
        // A share intent stands for the viewer sending the edited file back. The page must get the
        // id and Modified recorded earlier, with the shared URI's slashes escaped.
        host.controller.newIntent(share);
        assertTrue(host.awaitMessage("handleModifiedAttachment").contains(
                "handleModifiedAttachment( true, { id: 'A1', ModificationTimestamp: '2026-12-01T10:00:00', modifiedFilePath :'content:\\/\\/viewer\\/edited.pdf' } )"));
    }

    /**
     * Sends one transfer with fixed metadata and an X-Token header. It returns the plugin's next
     * message, waiting because the answer arrives after the background thread finishes.
     */
    private String transfer(String mode, String url, String fileData) throws Exception {
        host.exec("AttachmentManagerPlugin", "transferAttachment", new JSONArray().put(new JSONObject()
                .put("fileData", fileData).put("fileName", "photo.jpg").put("fileSize", 0).put("fileContentType", "image/jpeg")
                .put("transferMode", mode).put("vtid", "V7").put("source", 2).put("ServerUrl", url)
                .put("Headers", new JSONObject().put("X-Token", "t1"))).toString());
        return host.awaitMessage("AttachmentManagerPlugin");
    }

    @Test
    public void attachmentUploadDownloadAndServerError() throws Exception {
        // Port 0 lets the server choose a free port, and the temporary folder is its root for
        // stored and served files.
        LocalServer server = new LocalServer(0, folder.getRoot());
        String base = "http://127.0.0.1:" + server.getPort();
        byte[] photo = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new java.util.Random(3).nextBytes(photo);
        String photoBase64 = Base64.getEncoder().encodeToString(photo);
        try {
            String upload = transfer("upload", base + "/att/photo.jpg", photoBase64);
            assertArrayEquals(photo, Files.readAllBytes(new File(folder.getRoot(), "att/photo.jpg").toPath()));
            // The server records header names in its own capitalisation, so the check looks for
            // "Content-type" and "X-token".
            assertTrue(server.requests.get(0), server.requests.get(0).contains("Content-type=[image/jpeg]") && server.requests.get(0).contains("X-token=[t1]"));
            // 29 is the length of "S01 AttachmentManagerPlugin1 ", so parsing starts at the
            // outcome JSON.
            JSONObject outcome = new JSONObject(upload.substring(upload.indexOf("S01 AttachmentManagerPlugin1 ") + 29));
            assertEquals(200, outcome.getInt("result"));
            assertEquals("V7", outcome.getString("vtid"));
            assertEquals(2, outcome.getInt("source"));

            String download = transfer("download", base + "/att/photo.jpg", "");
            // The download must return the uploaded bytes as the same Base64 text. Its fileSize
            // must be 3000, although the request sent 0.
            outcome = new JSONObject(download.substring(download.indexOf("S01 AttachmentManagerPlugin2 ") + 29));
            assertEquals(photoBase64, outcome.getString("fileData"));
            assertEquals(3000, outcome.getInt("fileSize"));

            // Creates a plain file named "blocked" at the root, so the upload under blocked/ does
            // not get a 2xx answer and the page gets ERR_RESPONSECODE.
            Files.write(folder.newFile("blocked").toPath(), new byte[0]);
            assertTrue(transfer("upload", base + "/blocked/photo.jpg", photoBase64)
                    .contains("F09 AttachmentManagerPlugin3 sERR_RESPONSECODE"));
        } finally {
            // Stopping in finally also frees the server when an assertion fails.
            server.stop();
        }
    }
}
