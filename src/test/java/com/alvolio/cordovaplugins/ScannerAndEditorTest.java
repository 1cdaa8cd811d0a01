/*
 * Checks BarcodeScannerPlugin's scan and FullscreenEditorPlugin's editor under Robolectric. Each
 * test catches the activity the plugin starts for a result and feeds a result back to
 * MainActivity. Scans go out as the ZXing SCAN intent with request code 0. The editor starts with
 * request code 300 and is run as a real FullscreenEditorActivity from a copy of that intent.
 * Results reach the page both as JavaScript and as plugin results, which the tests read by
 * polling.
 */
package com.alvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.alvolio.flsmobile.AppHost;
import com.alvolio.flsmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A barcode scan started by BarcodeScannerPlugin, and the fullscreen editor. */
@RunWith(RobolectricTestRunner.class)
public class ScannerAndEditorTest {

    @Test
    public void scanResultAndCancelReachThePage() {
        AppHost host = new AppHost(AppHost.launchIntent());
        // The raw scan " 12  34", ending in a no-break space, reaches the page as '12 34': both
        // ends are trimmed and the inner double space becomes one.
        String ok = "window.plugins.BarcodeScannerPlugin.handleCallback( 'OK', [ '12 34' ] );";
        String cancelled = "window.plugins.BarcodeScannerPlugin.handleCallback( 'ERR_CANCELLED', [] );";
        // Each row holds the result code, the result intent and the callback expected for that
        // case.
        Object[][] cases = {
                { Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 12  34\u00a0"), ok },
                { Activity.RESULT_CANCELED, null, cancelled } };
        for (int i = 0; i < cases.length; i++) {
            host.exec("BarcodeScannerPlugin", "scan", "[]");
            ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
            assertEquals(0, started.requestCode);

            // Hands the chosen result to MainActivity as Android would on return from the scanner.
            shadowOf(host.activity).receiveResult(started.intent, (Integer) cases[i][0], (Intent) cases[i][1]);
            String messages = host.awaitMessage("S01 BarcodeScannerPlugin" + (i + 1));
            // The callback must arrive both as JavaScript and as the text of the scan call's
            // success result.
            assertTrue(messages, messages.contains("J" + cases[i][2]));
            assertTrue(messages, messages.contains("S01 BarcodeScannerPlugin" + (i + 1) + " s" + cases[i][2]));
        }
    }

    /**
     * Opens the editor through the plugin, edits, leaves it and hands its result to MainActivity;
     * a null maxLen is left out.
     */
    private String edit(String text, String maxLen, String newText, boolean confirm) throws Exception {
        AppHost host = new AppHost(AppHost.launchIntent());
        JSONObject locKeys = new JSONObject().put("confirmNo", "No").put("confirmYes", "Yes").put("confirmCancel", "Cancel")
                .put("confirmTitle", "Save changes?").put("confirmMessage", "The text changed.").put("reset", "Reset");
        host.exec("FullscreenEditorPlugin", "openEditor", new JSONArray().put(new JSONObject().put("text", text)
                .put("targetElementId", "note").put("maxLen", maxLen).put("locKeys", locKeys)).toString());
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);

        // A copy of the started intent keeps the plugin's extras for the editor.
        ActivityController<FullscreenEditorActivity> editor = Robolectric.buildActivity(FullscreenEditorActivity.class, new Intent(started.intent)).setup();
        EditText editText = editor.get().findViewById(R.id.editTextEditor);
        // The editor shows the text cut to maxLen, so "0123456789" with 8 shows "01234567";
        // Math.min keeps a shorter text whole.
        assertEquals(maxLen == null ? text : text.substring(0, Math.min(text.length(), Integer.parseInt(maxLen))), editText.getText().toString());
        editText.setText(newText);
        // Clicking the image view leaves the editor; a changed text first asks for confirmation.
        editor.get().findViewById(R.id.imageView).performClick();
        if (confirm) {
            AppHost.awaitDialog("Save changes?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the handling of the positive answer run so the editor finishes.
            AppHost.idle();
        }
        assertTrue(editor.get().isFinishing());

        // The editor's result code and intent are passed back together with the original request.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
        return host.awaitMessage("closeEditor");
    }

    @Test
    public void editorReturnsConfirmedOrUnchangedText() throws Exception {
        // The apostrophe in the new text is escaped inside the JavaScript string.
        assertTrue(edit("0123456789", "8", "it's new", true)
                .contains("window.plugins.FullscreenEditorPlugin.closeEditor( 'note', 'it\\'s new', valueChanged = true );"));
        // without the optional maxLen, the dialog keeps its texts
        assertTrue(edit("old", null, "new", true)
                .contains("window.plugins.FullscreenEditorPlugin.closeEditor( 'note', 'new', valueChanged = true );"));
        // An unchanged text closes with false in place of a string and valueChanged false, and no
        // dialog is shown.
        assertTrue(edit("same", "10", "same", false)
                .contains("window.plugins.FullscreenEditorPlugin.closeEditor( 'note', false, valueChanged = false );"));
    }
}
