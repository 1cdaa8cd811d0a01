/*
 * Shows a full-screen text editor for text passed in intent extras and hands the outcome back
 * through setResult. onCreate reads the extras, caps the length, fills the editor and raises the
 * keyboard. Leaving through the save icon or back key asks for confirmation when the text differs
 * from the starting text, while onPause keeps changes without asking. prepareCallbackData always
 * returns RESULT_OK with targetElementId, adding the edited text only when changes are accepted.
 */
package com.alvolio.cordovaplugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvolio.flsmobile.R;

public class FullscreenEditorActivity extends Activity {

    private final String TAG = "FullscreenEditor";
    private final boolean debug = true;

    // FIELD SECTION
    // ============================================================================================
    private static final int maxLenDefault = 4000;

    /**
     * Starting text, the baseline leaveEditing compares against.
     */
    private String strTextPrev = "";
    /**
     * Dialog captions and message supplied by the caller through extras.
     */
    private String strConfirmYes = "";
    private String strConfirmNo = "";
    private String strConfirmCancel = "";
    private String strConfirmMessage = "";
    private String strConfirmTitle = "";
    private String strReset = "";
    /**
     * Passed through unchanged into the result so it can be matched to the element the text
     * belongs to.
     */
    private String strTargetElementId;

    // HELPER SECTION
    // ============================================================================================
    private void log(String message) {

        if (debug) {

            Log.i(TAG, message);
        }
    }

    // LIFECYCLE SECTION
    // ============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fullscreeneditor);

        // get text to be edited
        Bundle extras = getIntent().getExtras();
        // 4000 characters unless a valid maxLen extra says otherwise.
        int maxLen = maxLenDefault;
        final EditText editTextEditor = findViewById(R.id.editTextEditor);
        if (extras != null) {
            // get max. text length
            try {
                // A missing or empty maxLen makes parseInt throw NumberFormatException, leaving
                // 4000; for example "250" caps the text at 250 and "abc" keeps 4000.
                maxLen = Integer.parseInt(extras.getString("maxLen"));
            } catch (NumberFormatException e) {
                // use default value
            }

            // set initial text
            if (editTextEditor != null) {
                // Any negative value, such as -1, leaves the text unlimited; 0 still installs a
                // filter that admits no characters.
                if (maxLen > -1) {
                    editTextEditor.setFilters(
                        new InputFilter[] { new InputFilter.LengthFilter(maxLen) }
                    );
                }
                editTextEditor.setText(extras.getString("text"));
            }

            // store localized strings and original values
            strTextPrev = extras.getString("text");
            strTargetElementId = extras.getString("targetElementId");
            strConfirmYes = extras.getString("confirmYes");
            strConfirmNo = extras.getString("confirmNo");
            strConfirmCancel = extras.getString("confirmCancel");
            strConfirmMessage = extras.getString("confirmMessage");
            strConfirmTitle = extras.getString("confirmTitle");
            strReset = extras.getString("reset");
        }

        // attach listeners
        ImageView imageViewSave = findViewById(R.id.imageView);
        // The save icon goes through the same confirming exit as the back key.
        imageViewSave.setOnClickListener(view -> {

            leaveEditing();
        });

        // Without the editor view there is nothing to focus, so the keyboard step is skipped.
        if (editTextEditor == null) {
            return;
        }

        // show keyboard
        editTextEditor.requestFocus();
        // The keyboard request is deferred 100 ms after requestFocus instead of being made
        // directly in onCreate.
        editTextEditor.postDelayed(() -> {

            InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(editTextEditor, 0);
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // false, so any changed text is returned as accepted and the activity finishes without a
        // dialog.
        leaveEditing(false);
    }

    @Override
    public void onBackPressed() {
        leaveEditing();
    }

    // EDITOR SECTION
    // ============================================================================================
    private void leaveEditing() {
        leaveEditing(true);
    }

    private void leaveEditing(boolean answerRequired) {

        EditText editTextEditor = findViewById(R.id.editTextEditor);
        InputMethodManager keyboard = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing text extra leaves strTextPrev null, and equals(null) is false, so the text
        // then always counts as changed.
        boolean textChanged = !editTextEditor.getText().toString().equals(strTextPrev);

        // The keyboard is hidden before any dialog or finish.
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(
                editTextEditor.getWindowToken(),
                0
            );
        }

        // Three outcomes: unchanged text finishes without text; changed text with answerRequired
        // shows Yes, No and Cancel, where Cancel only closes the dialog and keeps editing; changed
        // text without answerRequired is taken as accepted.
        if (!textChanged) {
            // no changes --> leave without returning the text
            prepareCallbackData(false);
            finish();
        } else if (answerRequired) {
            // unsaved changes exist --> ask user what to do
            // set up the dialog that asks the user to confirm/reject the changes made
            new AlertDialog.Builder(this)
                .setTitle(strConfirmTitle)
                .setMessage(strConfirmMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(strConfirmYes, (dialog, which) -> {

                    // take over changes
                    prepareCallbackData(true);
                    finish();
                })
                .setNegativeButton(strConfirmNo, (dialog, which) -> {

                    // reject changes
                    prepareCallbackData(false);
                    finish();
                })
                .setNeutralButton(strConfirmCancel, (dialog, which) -> {
                    // abort leaving editor
                })
                .show();
        } else {
            // changes exist in text and answer not required -> assume it is confirmed
            prepareCallbackData(true);
            finish();
        }
    }

    private void prepareCallbackData(boolean confirmed) {

        EditText editTextEditor = findViewById(R.id.editTextEditor);
        Intent data = new Intent();

        if (confirmed) {
            // Present only when changes are accepted, so its absence marks unchanged or rejected
            // text.
            data.putExtra("text", editTextEditor.getText().toString());
        }
        data.putExtra("targetElementId", strTargetElementId);

        // RESULT_OK in every case, rejection included.
        setResult(RESULT_OK, data);
    }
}
