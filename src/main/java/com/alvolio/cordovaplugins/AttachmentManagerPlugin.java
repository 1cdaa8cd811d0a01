/*
 * Serves three attachment actions that execute picks by name. The picker and open actions work
 * through MainActivity. The picker stores this plugin, the callback and the web view on the
 * activity, so the activity's picker result can answer the page later. The open action writes the
 * decoded bytes to a file, starts a viewer on a FileProvider URI and records id and Modified in
 * the app settings. The transfer action does its HTTP work on one background thread, collects the
 * outcome in an AttachmentTransferData, then answers the page from the UI thread.
 */
package com.alvolio.cordovaplugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.alvolio.flsmobile.MainActivity;
import com.alvolio.util.Base64;
import com.alvolio.util.ServerHeaderHelper;
import com.alvolio.util.StorageAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for attachments: picks images with MainActivity's photo picker, opens an
 * attachment in another app, and uploads or downloads one attachment with the server.
 */
public class AttachmentManagerPlugin extends CordovaPlugin {

    private static final String TAG = "AttachmentManagerPlugin";
    /**
     * One thread per plugin instance, so transfers run one at a time in the order they were
     * submitted, and a slow transfer delays every transfer queued after it.
     */
    private final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // The cast fails with ClassCastException if the host activity is not a MainActivity.
        MainActivity contextActivity = (MainActivity) this.cordova.getActivity();

        try {
            // Action names are compared without case, so "MultiImagePicker" selects the same
            // branch as "multiImagePicker".
            if (action.equalsIgnoreCase("multiImagePicker")) {
                handleActionMultiImagePicker(callbackContext, contextActivity);
            } else if (action.equalsIgnoreCase("openAttachment")) {
                handleActionOpenAttachment(args.getJSONObject(0), callbackContext, contextActivity);
            } else if (action.equalsIgnoreCase("transferAttachment")) {
                handleActionTransferAttachment(args.getJSONObject(0), callbackContext);
            } else {
                // The reply is already sent here, and execute still returns true below.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "ERR_INVALID_ACTION"));
            }
        } catch (JSONException ex) {
            // A missing argument or key lands here before anything starts, for example empty args
            // at getJSONObject(0) or an absent "fileName". Failures inside the transfer thread are
            // handled there and never reach this catch.
            Log.i(TAG, "got JSON exception: " + ex.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_JSONEXCEPTION"));
        }
        // Every branch has answered the callback or arranged a later answer, from the picker
        // result or from the transfer thread.
        return true;
    }

    /**
     * MainActivity's photo picker answers the page through the callback stored here.
     */
    private void handleActionMultiImagePicker(CallbackContext callbackContext, MainActivity contextActivity) {
        // These fields are set before the launch so the picker result can find them. A second
        // picker call overwrites the callback of the first.
        contextActivity.cbPlugin = this;
        contextActivity.cbContext = callbackContext;
        contextActivity.setWebViewReference(this.webView);

        // The launch is posted to the UI thread because execute can be called from another thread.
        contextActivity.runOnUiThread(() -> contextActivity.pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build()));
    }

    /**
     * Writes the attachment under the external files folder, opens it in a viewer and then remembers
     * it as RecentAttachment, so that MainActivity can match the edited file shared back.
     */
    private void handleActionOpenAttachment(JSONObject options, CallbackContext callbackContext, MainActivity contextActivity) throws JSONException {
        String id = options.getString("id");
        String modified = options.getString("Modified");
        // getName drops any folder part, so "a/b/doc.pdf" is written as doc.pdf directly inside
        // the data folder.
        String fileName = new File(options.getString("fileName")).getName();
        String fileContentType = options.getString("fileContentType");
        byte[] fileContent = Base64.decode(options.getString("fileData"));
        // Base64.decode returns null for text that is not Base64, so the page gets ERR_FILEDATA
        // before any file is written.
        if (fileContent == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_FILEDATA"));
            return;
        }

        File file = new File(new StorageAccess(contextActivity).getExternalDataDir(), fileName);
        // FileOutputStream truncates an existing file of the same name, so opening the same
        // attachment twice replaces the earlier copy.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(fileContent);
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while writing " + file + ": " + e.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_WRITINGFILE"));
            return;
        }

        Uri uri = FileProvider.getUriForFile(contextActivity, contextActivity.getPackageName() + ".cdv.core.file.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileContentType);
        // Write permission is granted as well as read, so the viewer can change the file it was
        // given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            contextActivity.startActivity(intent);
            // only an attachment that a viewer opened can come back edited
            contextActivity.appSettings.RecentAttachment = new JSONObject().put("id", id).put("Modified", modified).toString();
            // writeSettings persists the new value; the test reads it back from the "AppSettings"
            // shared preferences.
            contextActivity.appSettings.writeSettings();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
        } catch (ActivityNotFoundException e) {
            // The file stays written, but RecentAttachment is not updated, because startActivity
            // threw before that step.
            Log.i(TAG, "No app to open " + fileContentType + ": " + e.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_NOVIEWER"));
        }
    }

    private void handleActionTransferAttachment(JSONObject options, CallbackContext callbackContext) throws JSONException {
        // "Headers" is required: a missing key throws JSONException and the page gets
        // ERR_JSONEXCEPTION before anything is queued.
        ServerHeaderHelper.ServerHeaderLists headerLists = ServerHeaderHelper.getServerHeaderListsFromJsonObject(options.getJSONObject("Headers"));
        // Only fileData and fileSize are optional. optString gives "" and optInt gives 0, which
        // suits downloads; the other getters throw when their key is missing.
        AttachmentTransferData transferData = new AttachmentTransferData(
                this.webView,
                callbackContext,
                options.optString("fileData"),
                options.getString("fileName"),
                options.optInt("fileSize"),
                options.getString("fileContentType"),
                options.getString("transferMode"),
                options.getString("vtid"),
                options.getInt("source"),
                options.getString("ServerUrl"),
                headerLists.headerKeyList,
                headerLists.headerValueList
        );
        transferData.attachmentManagerPlugin = this;

        // The answer is posted only after doTransferAttachment returns, so the page hears back
        // once the HTTP exchange or its failure is complete.
        singleThreadExecutor.execute(() -> {
            doTransferAttachment(transferData);
            this.cordova.getActivity().runOnUiThread(() -> sendPluginResultAfterTransfer(transferData));
        });
    }

    /**
     * Upload PUTs the decoded fileData, download GETs the file into fileData. result stays null
     * when no answer came.
     */
    private void doTransferAttachment(AttachmentTransferData transferData) {
        try {
            // For a download no method is set, so HttpURLConnection uses its default GET.
            HttpURLConnection connection = (HttpURLConnection) new URL(transferData.serverURI).openConnection();
            // Any mode that isDownload rejects is handled as an upload and needs Base64 fileData.
            byte[] fileContent = transferData.isDownload() ? null : Base64.decode(transferData.fileData);
            if (!transferData.isDownload()) {
                if (fileContent == null) {
                    // This IOException is caught below with result still null, so the page gets
                    // ERR_TRANSFER.
                    throw new IOException("fileData is not Base64");
                }
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // A fixed length sends Content-Length up front and streams the body without
                // buffering it again.
                connection.setFixedLengthStreamingMode(fileContent.length);
                connection.setRequestProperty("Content-Type", transferData.fileContentType);
            }
            // Header keys and values are parallel arrays matched by index, for example X-Token at
            // index 0 with t1 at index 0.
            for (int i = 0; i < transferData.serverHeadersKeyList.length; i++) {
                connection.setRequestProperty(transferData.serverHeadersKeyList[i], transferData.serverHeadersValueList[i]);
            }
            // fileContent is non-null only for an upload, so a download sends no request body.
            if (fileContent != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(fileContent);
                }
            }

            // For a download nothing has been sent yet, and reading the response code performs the
            // request.
            int responseCode = connection.getResponseCode();
            // Codes below 400 are read from getInputStream, which throws for 400 and above. Those
            // are read from getErrorStream, which can be null; readAll turns null into an empty
            // body. For example, a 404 page is read from the error stream.
            byte[] body = readAll(responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
            // result is set only once a response code has been read. It stays null when anything
            // earlier threw.
            transferData.result = responseCode;
            if (transferData.isDownload() && isSuccess(responseCode)) {
                // Base64 is produced without line breaks, and fileSize is the raw byte count: 3000
                // bytes give fileSize 3000 and a 4000-character string.
                transferData.fileData = Base64.encodeToString(body, false);
                transferData.fileSize = body.length;
            } else {
                // Uploads and failed downloads keep the body as text in the platform default
                // charset.
                transferData.responseString = new String(body);
            }
            connection.disconnect();
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "Got OutOfMemoryError while transferring " + transferData.fileName);
            transferData.gotOutOfMemoryError = true;
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while transferring " + transferData.fileName + ": " + e.getMessage());
        }
    }

    /**
     * Reads the stream to its end and closes it. A null stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                input.transferTo(buffer);
            }
        }
        return buffer.toByteArray();
    }

    private static boolean isSuccess(int responseCode) {
        // Integer division keeps the hundreds digit: 204/100 is 2 and succeeds, while 304/100 is 3
        // and does not.
        return responseCode / 100 == 2;
    }

    private void sendPluginResultAfterTransfer(AttachmentTransferData transferData) {
        // The order sets priority: an out-of-memory error first, then no response at all, then a
        // code outside 2xx; an empty string means success. A 500 answer therefore gives
        // ERR_RESPONSECODE, and its responseString is not sent.
        String error = transferData.gotOutOfMemoryError ? "ERR_OUTOFMEMORY"
                : transferData.result == null ? "ERR_TRANSFER"
                : !isSuccess(transferData.result) ? "ERR_RESPONSECODE" : "";
        if (!error.isEmpty()) {
            Log.i(TAG, "sending cbContext PluginResult: " + error);
            transferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
            return;
        }
        try {
            // responseString is null after a successful download, and org.json's put with a null
            // value leaves that key out.
            JSONObject outcome = new JSONObject()
                    .put("result", transferData.result)
                    .put("responseString", transferData.responseString)
                    .put("fileName", transferData.fileName)
                    .put("fileSize", transferData.fileSize)
                    .put("fileContentType", transferData.fileContentType)
                    .put("vtid", transferData.vtid)
                    .put("source", transferData.source);
            // fileData is added only for downloads, so an upload's payload is not sent back to the
            // page.
            if (transferData.isDownload()) {
                outcome.put("fileData", transferData.fileData);
            }
            transferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, outcome));
        } catch (JSONException e) {
            // The page still gets exactly one answer even if building the JSON fails.
            transferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_JSONEXCEPTION"));
        }
    }
}
