/*
 * Uploads a log file or a copy of the app database to a server with an HTTP PUT, optionally zipped
 * first, and reports progress and the outcome to the JavaScript side. execute rebuilds the storage
 * paths and a fresh single-thread executor on every call, then either starts an upload or raises
 * the shared cancel flag. An upload resolves and checks the local file on the calling thread. It
 * then reads the file, sends it and waits for the response on the executor thread, writing any
 * failure code into the transfer data. The result is sent on the UI thread, after which matching
 * files in the zip folder are deleted.
 */
package com.alvolio.cordovaplugins;

import android.app.Activity;
import android.util.Log;

import com.alvolio.util.PathHelper;
import com.alvolio.util.ServerHeaderHelper;
import com.alvolio.util.StorageAccess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLSUploader extends CordovaPlugin {

    private static final String TAG = "FLSUploader";
    private StorageAccess storageAccess;
    Activity contextActivity;

    /**
     * Replaced by a new executor in every execute call, a cancel call included.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Log sources are read from dirLogs; dirZipLogs, a subfolder of it, holds zips and database
     * copies and is the only folder cleanup deletes from.
     */
    private File dirLogs;
    private File dirZipLogs;
    /**
     * Chunk size for copying the database, for zipping, and for each write and progress step of
     * the upload.
     */
    private final static int BUFFER_SIZE = 1024;

    public static final String DB_FILE_NAME = "FLSMOBILE.db";

    /**
     * Values of the type option; any value other than 1 is handled as a log upload by
     * getLocalFile.
     */
    private final static int UPLOAD_TYPE_LOG = 0;
    private final static int UPLOAD_TYPE_DB = 1;

    /**
     * Written by the thread running execute and read by the upload thread in its write loop and by
     * the result sender; volatile makes a cancel visible to the running loop without locking.
     */
    private volatile boolean requestHasBeenCancelled = false;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Everything below is rebuilt on every call, before the action is looked at.
        contextActivity = this.cordova.getActivity();

        storageAccess = new StorageAccess(contextActivity);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        dirLogs = PathHelper.filepath(storageAccess.getExternalDataDir().getPath(),"log");
        dirZipLogs = PathHelper.filepath(dirLogs.getPath(), "zip");

        // mkdirs also creates the log folder if it is missing, so later writes into dirZipLogs
        // find it in place.
        checkForZipDirectory();

        if (action.equalsIgnoreCase("uploadFile")) {
            handleActionUploadFile(args, callbackContext, contextActivity);
        } else if (action.equalsIgnoreCase("cancelUpload")) {
            // Sends no result on this call's own callback; the running upload's callback later
            // reports CANCEL.
            handleActionCancelUpload();
        } else {
            callbackContext.sendPluginResult(new PluginResult( PluginResult.Status.INVALID_ACTION, "ERR_INVALID_ACTION" ));
        }

        // true is returned even for an unknown action, whose failure reaches JavaScript through
        // the INVALID_ACTION result instead.
        return true;
    }

    private void handleActionUploadFile(JSONArray args, CallbackContext callbackContext, Activity contextActivity) {
        // Cleared at the start so a cancel left over from an earlier upload does not stop this
        // one.
        requestHasBeenCancelled = false;

        try {
            Log.i( TAG, "Parsing input parameters" );

            // Missing or mistyped keys throw JSONException, answered with ERR_JSONEXCEPTION below.
            JSONObject options = args.getJSONObject(0);
            int type = options.getInt("type");                       // 0: transfer log file, 1: transfer database file
            String localFilename = options.getString("localFilename"); // exclude path
            String remoteFilename = options.getString("remoteFilename"); // exclude path
            boolean useCompression = options.getBoolean("useCompression"); // if true, file will be zipped and send as zip

            String strServerUrl = options.getString("ServerUrl");
            JSONObject headers = options.getJSONObject("Headers");

                boolean errorCopyingDatabase = false;

                // For a database upload the caller's localFilename is ignored: the database file
                // is copied into dirZipLogs and that copy is what gets sent.
                if (type == UPLOAD_TYPE_DB) {
                    if (copyDatabase( contextActivity.getDatabasePath(DB_FILE_NAME), dirZipLogs + File.separator + DB_FILE_NAME )) {
                        localFilename = DB_FILE_NAME;
                    } else {
                        Log.i(TAG, "Failed to copy database file.");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_COPYDATABASE"));
                        errorCopyingDatabase = true;
                    }
                }

                if (!errorCopyingDatabase) {
                    // May throw IOException from the folder check or from zipping, both reported
                    // as ERR_ZIPFILE.
                    File localFile = getLocalFile(type, localFilename, useCompression);

                    // Example: ServerUrl S and remoteFilename a.zip give S/upload/a.zip; the name
                    // is appended as given, without encoding.
                    String url = strServerUrl + "/upload/" + remoteFilename;
                    Log.i(TAG, "Server URL built: " + url);

                    ServerHeaderHelper.ServerHeaderLists headerLists = ServerHeaderHelper.getServerHeaderListsFromJsonObject(headers);

                    Log.i(TAG, "uploadFile( cbContext, localFile = " + localFile
                            + ", strServerUrl = " + url
                            + ", headerKeyList = " + Arrays.toString(headerLists.headerKeyList)
                            + ")"
                    );

                    // Returns at once; the transfer and its result happen on the executor thread.
                    uploadFile(
                            new FLSUploaderTransferData(
                                    this.webView,
                                    callbackContext,
                                    localFile,
                                    url,
                                    headerLists.headerKeyList,
                                    headerLists.headerValueList,
                                    this
                            )
                    );
                }
        } catch (JSONException ex) {
            Log.i(TAG, "got JSON exception: " + ex.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_JSONEXCEPTION"));
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while building ZIP file: " + e.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_ZIPFILE"));
        }
    }

    private File getLocalFile(int type, String localFilename, boolean useCompression) throws IOException {
        // Log files are read from dirLogs, the database copy from dirZipLogs.
        String localFileName = type != UPLOAD_TYPE_DB ? dirLogs + File.separator + localFilename : dirZipLogs + File.separator +  localFilename;
        // Rejects names such as ../x that resolve outside the source folder.
        requireInsideDirectory(type != UPLOAD_TYPE_DB ? dirLogs : dirZipLogs, localFileName);
        File localFile;
        if (useCompression) {
            // A log name is cut at its last dot, so app.log becomes dirZipLogs/app.zip and a log
            // name must contain a dot; the database copy keeps its extension and becomes
            // FLSMOBILE.db.zip.
            String zipFileName = (type != UPLOAD_TYPE_DB ? dirZipLogs + File.separator + localFilename.substring(0, localFilename.lastIndexOf(".")) + ".zip" : dirZipLogs + File.separator + localFilename + ".zip");
            requireInsideDirectory(dirZipLogs, zipFileName);

            Log.i(TAG, "Compression activated; building ZIP file at " + zipFileName);
            zipFile(localFileName, zipFileName);
            localFile = new File(zipFileName);
        } else {
            localFile = new File(localFileName);
        }
        return localFile;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. The base path plus
     * a separator is matched, so with base /a/log the name /a/log2/x is rejected, and so is the
     * base folder itself.
     */
    private static void requireInsideDirectory(File baseDir, String fileName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = new File(fileName).getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("File " + fileName + " is not inside " + baseDir);
        }
    }

    private void handleActionCancelUpload() {
        Log.i(TAG, "Got cancel request");
        requestHasBeenCancelled = true;
    }

    private void checkForZipDirectory() {
        if (!dirZipLogs.exists()) {
            Log.i(TAG, "Creating directory " + dirZipLogs + ": " + dirZipLogs.mkdirs());
        }
    }

    /**
     * Overwrites any file at fileName. Any IOException, a missing database file included, is
     * logged and turned into false, which the caller reports as ERR_COPYDATABASE.
     */
    private boolean copyDatabase(File databaseFile, String fileName) {
        try (InputStream in = new FileInputStream(databaseFile)) {
            try (OutputStream out = new FileOutputStream(fileName)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while copying database file: " + e.getMessage());
        }
        return false;
    }

    /**
     * The ZIP holds one entry named after the part of fileName after its last slash, so
     * dirLogs/app.log is stored as app.log with no folders; with no slash the whole name is used.
     */
    private void zipFile(String fileName, String zipFileName) throws IOException {
        // The ZipOutputStream closes last, after the input streams, which finishes the entry and
        // writes the archive directory.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)))) {
            byte[] data = new byte[BUFFER_SIZE];

            try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream( fileInputStream, BUFFER_SIZE)) {
                    ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
                    zip.putNextEntry(entry);

                    int count;
                    while ((count = bufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                        zip.write(data, 0, count);
                    }
                }
            }
        } finally {
            // Logs on success and on failure alike; an exception still reaches the caller.
            Log.i(TAG, "Zip file created at " + zipFileName);
        }
    }

    /**
     * Deletes this upload's files in dirZipLogs: the uploaded zip or database copy, and the
     * database copy a zip was made from. Another upload's files stay. It runs after every
     * result, including cancel and error.
     */
    private void cleanup(File uploadedFile) {
        // listFiles returns null when the folder is missing or unreadable, in which case nothing
        // is deleted.
        File[] filesInZipLogsDirectory = dirZipLogs.listFiles();
        if (filesInZipLogsDirectory != null) {
            for ( File f : filesInZipLogsDirectory ) {
                // A file is deleted when its name is a prefix of the uploaded name: for
                // FLSMOBILE.db.zip both FLSMOBILE.db and FLSMOBILE.db.zip match.
                if (uploadedFile.getName().startsWith(f.getName())) {
                    Log.i(TAG, "Deleting entry "  + f + " => " + f.delete() );
                }
            }
        }
    }

    /**
     * Called from the upload thread; posting to the WebView's own view moves the script call onto
     * its UI thread.
     */
    private void sendJavascript(CordovaWebView webView, String strJavascript) {
        webView.getView().post(() -> {
            Log.i(TAG, "using sendJavascript(): " + strJavascript);
            webView.sendJavascript(strJavascript);
        });
    }

    private void uploadFile(FLSUploaderTransferData alvoLioUploadTransferData) {
        // The result is posted only after doUploadFile returns, so it sees every error the upload
        // recorded.
        singleThreadExecutor.execute(() -> {
            doUploadFile(alvoLioUploadTransferData);
            this.cordova.getActivity().runOnUiThread(() -> sendPluginResultAfterUpload(alvoLioUploadTransferData));
        });
        // each upload has an executor of its own, whose thread ends after this upload
        singleThreadExecutor.shutdown();
    }

    /**
     * Each step records an error code in the transfer data and returns early on failure, which the
     * result sender then reports; an empty error after all steps means success. The whole file is
     * held in memory so its length is known before the connection is set up.
     */
    private void doUploadFile(FLSUploaderTransferData alvoLioUploadTransferData) {
        Log.i(TAG, "Reading file contents to byte array...");
        byte[] fileContentByteArray = getByteArrayFromLocalFile(alvoLioUploadTransferData);
        if (fileContentByteArray == null) return;

        Log.i(TAG, "Creating connection");
        HttpURLConnection alvoLioHttpUrlConnection = getHttpURLConnectionFromTransferData(alvoLioUploadTransferData, fileContentByteArray);
        if (alvoLioHttpUrlConnection == null) return;

        Log.i(TAG, "Getting output stream");
        OutputStream alvoLioHttpUrlConnectionOutputStream = getOutputStreamFromTransferData(alvoLioUploadTransferData, alvoLioHttpUrlConnection);
        if (alvoLioHttpUrlConnectionOutputStream == null) return;

        Log.i(TAG, "Got output stream: " + alvoLioHttpUrlConnectionOutputStream);
        Log.i(TAG, "writing " + fileContentByteArray.length + " bytes to outputstream..." );

        // -1 forces the 0% notice on the first pass.
        int lastPushedProgress = -1;
        int myProgress = 0;
        int indexRead = 0;

        try {
            // A cancel stops the loop before the next chunk; the method still closes the stream
            // and asks for the response, but sendPluginResultAfterUpload reports CANCEL whatever
            // error that leaves.
            while (indexRead < fileContentByteArray.length && !alvoLioUploadTransferData.uploaderPlugin.requestHasBeenCancelled) {
                // Percentage of bytes written before this chunk, sent only when it changes. For
                // 2500 bytes: 0 gives 0, 1024 gives 41 (40.96 rounded), 2048 gives 82; the final
                // 100 comes after the loop.
                int myPercentage = Math.round( (float) myProgress / fileContentByteArray.length * 100.0f );

                if (myPercentage != lastPushedProgress) {
                    lastPushedProgress = myPercentage;
                    sendJavascript( alvoLioUploadTransferData.webView, "window.plugins.FLSUploader.uploadProgressFn( " + lastPushedProgress + " );" );
                }

                // Full chunks are 1024 bytes and the tail is smaller, so 2500 bytes go as 1024,
                // 1024 and 452. indexRead passes the length after the tail, which just ends the
                // loop.
                if (fileContentByteArray.length - indexRead >= BUFFER_SIZE) {
                    myProgress = myProgress + BUFFER_SIZE;
                    alvoLioHttpUrlConnectionOutputStream.write(fileContentByteArray, indexRead, BUFFER_SIZE);
                } else {
                    myProgress = myProgress + (fileContentByteArray.length - indexRead);
                    alvoLioHttpUrlConnectionOutputStream.write(fileContentByteArray, indexRead, (fileContentByteArray.length - indexRead));
                }
                indexRead += BUFFER_SIZE;
            }
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while writing to outputstream: " + e.getMessage());
            alvoLioUploadTransferData.error = "ERR_WRITEOUTPUT";
            alvoLioHttpUrlConnection.disconnect();
            return;
        }

        // Also reached after a cancel and for an empty file, where the loop never runs.
        sendJavascript( alvoLioUploadTransferData.webView, "window.plugins.FLSUploader.uploadProgressFn( 100 );" );

        try {
            // Closing ends the fixed-length body before the response is read.
            alvoLioHttpUrlConnectionOutputStream.close();
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while closing outputstream: " + e.getMessage());
            alvoLioUploadTransferData.error = "ERR_CLOSINGOUTPUT";
            alvoLioHttpUrlConnection.disconnect();
            return;
        }

        // Asking for the response code sends the request and waits for the reply. Result keeps
        // the server's code; a status outside 2xx is a rejected upload.
        try {
            alvoLioUploadTransferData.Result = alvoLioHttpUrlConnection.getResponseCode();
            Log.i(TAG, "responseCode: " + alvoLioUploadTransferData.Result);
            Log.i(TAG, "responseMessage: " + alvoLioHttpUrlConnection.getResponseMessage());
            // Integer division keeps the hundreds digit: 204 gives 2, 302 gives 3.
            if (alvoLioUploadTransferData.Result / 100 != 2) {
                alvoLioUploadTransferData.error = "ERR_RESPONSECODE";
            }
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while getting response code: " + e.getMessage());
            alvoLioUploadTransferData.error = "ERR_RESPONSECODE";
        }
    }

    /**
     * Asking for the output stream opens the connection, so connection failures can surface here
     * as ERR_OUTPUTSTREAM; null tells the caller to stop.
     */
    private OutputStream getOutputStreamFromTransferData(FLSUploaderTransferData alvoLioUploadTransferData, HttpURLConnection alvoLioHttpUrlConnection) {
        OutputStream alvoLioHttpUrlConnectionOutputStream = null;
        try {
            alvoLioHttpUrlConnectionOutputStream = alvoLioHttpUrlConnection.getOutputStream();
        } catch (IOException e) {
            Log.i(TAG, "Got IOException while getting output stream");
            alvoLioUploadTransferData.error = "ERR_OUTPUTSTREAM";
        }
        return alvoLioHttpUrlConnectionOutputStream;
    }

    /**
     * fileContentByteArray is used only for its length.
     */
    private HttpURLConnection getHttpURLConnectionFromTransferData(FLSUploaderTransferData alvoLioUploadTransferData,
        byte[] fileContentByteArray) {
            HttpURLConnection alvoLioHttpUrlConnection = null;
            URL AlvoLioUrl = getUrlFromTransferData(alvoLioUploadTransferData);
            if (AlvoLioUrl == null) return null;

            try {
                alvoLioHttpUrlConnection = (HttpURLConnection) AlvoLioUrl.openConnection();
                alvoLioHttpUrlConnection.setRequestMethod("PUT");
                // Declares the exact body length, so the body is streamed with that Content-Length
                // and the bytes written must match it.
                alvoLioHttpUrlConnection.setFixedLengthStreamingMode(fileContentByteArray.length);
                alvoLioHttpUrlConnection.setDoInput(true);
                alvoLioHttpUrlConnection.setDoOutput(true);
                // Caller headers are set after this, so one with the same name replaces it, since
                // setRequestProperty overwrites.
                alvoLioHttpUrlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                // Keys and values are matched by index; the value list must be at least as long as
                // the key list.
                for (int i = 0; i < alvoLioUploadTransferData.ServerHeadersKeyList.length; i++) {
                    Log.i(TAG, "Setting header: " + alvoLioUploadTransferData.ServerHeadersKeyList[i]);
                    alvoLioHttpUrlConnection.setRequestProperty(alvoLioUploadTransferData.ServerHeadersKeyList[i], alvoLioUploadTransferData.ServerHeadersValueList[i]);
                }
            } catch (ProtocolException e) {
                Log.i(TAG, "Got ProtocolException while opening connection: " + e.getMessage());
                alvoLioUploadTransferData.error = "ERR_BADPROTOCOL";
            } catch (IOException e) {
                Log.i(TAG, "Got IOException while opening connection: " + e.getMessage());
                alvoLioUploadTransferData.error = "ERR_OPENINGCONNECTION";
            }
        return alvoLioHttpUrlConnection;
    }

    /**
     * A ServerUrl that java.net.URL cannot parse, such as one without a scheme, is recorded as
     * ERR_BADURL and null is returned.
     */
    private URL getUrlFromTransferData(FLSUploaderTransferData alvoLioUploadTransferData) {
        URL url = null;
        try {
            url = new URL(alvoLioUploadTransferData.ServerURI);
        } catch (MalformedURLException e) {
            Log.i(TAG, "Got MalformedURLException while building server URL: " + e.getMessage());
            alvoLioUploadTransferData.error = "ERR_BADURL";
        }
        return url;
    }

    /**
     * Reads in 8192-byte blocks into memory. A missing file gives ERR_FILENOTFOUND, any other read
     * failure ERR_READINGFILE, and both return null.
     */
    private byte[] getByteArrayFromLocalFile(FLSUploaderTransferData alvoLioUploadTransferData) {
        byte[] fileContentByteArray = null;
        try (InputStream inputStream = new FileInputStream(alvoLioUploadTransferData.FileLocal)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[8192];

            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            fileContentByteArray = buffer.toByteArray();
        } catch (FileNotFoundException ex) {
            Log.i(TAG, "FileNotFoundException: " + ex.getMessage());
            alvoLioUploadTransferData.error = "ERR_FILENOTFOUND";
        } catch (IOException ex) {
            Log.i(TAG, "Got IOException while reading file to byte array: " + ex.getMessage());
            alvoLioUploadTransferData.error = "ERR_READINGFILE";
        }
        return fileContentByteArray;
    }

    /**
     * Runs on the UI thread. The cancel flag is checked before the error, and the error string
     * means success only when it is empty.
     */
    private void sendPluginResultAfterUpload(FLSUploaderTransferData alvoLioUploadTransferData) {
        if (alvoLioUploadTransferData.uploaderPlugin.requestHasBeenCancelled) {
            Log.i(TAG, "sending cbContext PluginResult: CANCEL");
            alvoLioUploadTransferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "CANCEL"));
        } else {
            boolean success = alvoLioUploadTransferData.error.equalsIgnoreCase("");
            Log.i(TAG, "onPostExecute( " + success + " )");
            if (success) {
                Log.i(TAG, "sending cbContext PluginResult: OK");
                alvoLioUploadTransferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
            } else {
                Log.i(TAG, "sending cbContext PluginResult: " + alvoLioUploadTransferData.error);
                alvoLioUploadTransferData.cbContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, alvoLioUploadTransferData.error));
            }
        }
        this.cleanup(alvoLioUploadTransferData.FileLocal);
    }
}
