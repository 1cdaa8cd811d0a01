/*
 * Hosts a Cordova web application inside an Android activity. At start it obtains storage
 * permission and copies settings from the launching intent (config link data, share actions, push
 * extras) into AppSettings. Then, on one background thread, it compares the web app version
 * bundled in the assets, the installed version and the update server's version. From that
 * comparison it re-extracts the bundled app and platform plugins, offers to download and unpack a
 * newer ZIP, and finally loads www/index.html with settings as query parameters. The fields
 * holding versions, update URL, ZIP size and unzip state are written by these background steps in
 * order and read by dialogs on the UI thread. Afterwards it relays activity results, share
 * intents, orientation changes and photo picker selections to the page as JavaScript strings and,
 * through cbContext, as PluginResults.
 */
package com.alvolio.flsmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.adobe.phonegap.push.PushPlugin;
import com.alvolio.util.Base64;
import com.alvolio.util.PathHelper;
import com.alvolio.util.StorageAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on CordovaActivity, which supplies init(), loadUrl(), appView, pluginEntries and
 * cordovaInterface. What this class adds is the start-up version and update flow and the bridges
 * that turn native results into JavaScript calls.
 */
public class MainActivity extends CordovaActivity 
{
    // local variables
    private StorageAccess storageAccess;
    /**
     * Shared settings object. The three intent checks in onCreateCallback fill it and write it
     * out, and loadApplicationAfterUpdateFinished later reads Locale, CustomizationId and
     * DeviceType from it for the start URL.
     */
    public AppSettings appSettings;
    /**
     * Runs the blocking HTTP queries for the server version string and the ZIP size, using the
     * same timeout as the ZIP download.
     */
    private FLSThreadHelper threadHelper;

    // declared here for easier access from threads
    ProgressDialog progressDialog;
    /**
     * Size of the update ZIP in bytes. The server size query sets it first, the download response
     * header overwrites it, and getContentLengthMb and the update decision read it.
     */
    private int contentLength;
    /**
     * Static, so it can be read without an activity reference; it is true only between onStart and
     * onStop.
     */
    public static boolean active;

    /**
     * These statics are filled from string resources in onCreate and stay empty until then, so
     * anything logged before that uses an empty TAG.
     */
    public static String PACKAGE_NAME = "";
    public static String CONFIG_LINK_PACKAGE_NAME = "";
    public static String TAG = "";
    private static String SERVER_TITLE = "";
    private static String TITLE = "";
    private static String APPLICATIONSTRING = "";
    /**
     * onCreate appends "/#" to the resource value, so link prefixes are only recognised when they
     * include that fragment marker.
     */
    private static String APP_URL = "";

    /** represents the version available on the update server */
    private String serverVersionStr = "";
    /** represents the version which is read from www/version.txt in the assets */
    private String assetVersionStr = "";
    /** represents the version which is read from www/version.txt in the data directory */
    private String clientVersionStr = "";
    /** represents the lowest version of FLSWebCore which is compatible with Native Hull */
    private String lowestWebCoreVersionStr = "";
    /**
     * The server directory chosen by checkForUpdateFromServer, named after either the package
     * version or "fallback". doUpdateFromServer reuses it to build the ZIP path, so a download
     * must always follow a check.
     */
    private String updateUrl = "";
    /**
     * Name of the marker file that records that platform_www.zip has been unpacked over the web
     * app.
     */
    private static final String cordovaOverridden = ".overridden";
    /**
     * Connect and read timeout in milliseconds, so 10 seconds, used for both the version query and
     * the ZIP download.
     */
    private static final int VISITOUR_SERVER_TIMEOUT = 10000;

    /** Represents whether the app is started the first time - currently when no version.txt file exists */
    private boolean appFirstRun = false;

    /**
     * Registered in onCreate. The permission results arrive in the callback built by
     * createRequestPermissionLauncher.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher;

    /**
     * One worker thread, so submitted tasks run strictly one after another. That ordering is what
     * keeps version reading, unpacking, plugin overriding and the update check in sequence without
     * extra locking between them.
     */
    Executor singleThreadExecutor;

    /**
     * Set from outside this class. The barcode and photo picker paths send their PluginResult
     * through cbContext, so it must be set before those results return.
     */
    public CordovaPlugin cbPlugin = null;
    public CallbackContext cbContext = null;

    /**
     * Set to true while the storage permission request is pending and cleared again once
     * onCreateCallback runs.
     */
    private boolean awaitPermission = false;

    /**
     * Written by checkForUnzipLocalApplication on the worker thread; read there, by the UI dialog
     * that follows, and by doUnzipLocalApplicationIfNecessary.
     */
    private UnzipLocalApplicationState unzipLocalApplicationState;
    /**
     * OVERWRITE means the bundled app must replace whatever is installed. INCOMPATIBLE means the
     * installed version is below the hull's minimum and differs from the bundled one, so it is
     * replaced after user confirmation. CONTINUE keeps the installed files.
     */
    private enum UnzipLocalApplicationState {
        OVERWRITE,
        INCOMPATIBLE,
        CONTINUE
    }

    /** Maximum number of images the photo picker lets the user select. */
    private static final int maxNumberOfImagesInGallery = 10;
    /** ActivityResultCallback will be called with a List<Uri>. */
    public ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(maxNumberOfImagesInGallery),
            this::onPhotoPickerImagesSelected);

    private CordovaWebView webView; // set via setWebViewReference()
    /**
     * Only the first reference is kept. Later calls are logged and ignored, so the webView used by
     * sendJavascriptCustom cannot be swapped once set.
     */
    public void setWebViewReference(CordovaWebView webView) {
        if(this.webView == null) {
            Log.i(TAG, "Setting reference to webView");
            this.webView = webView;
        } else {
            Log.i(TAG, "Reference for webView is already set");
        }
    }

    /**
     * Called from onCreate because activity result launchers must be registered before the
     * activity is started.
     */
    private ActivityResultLauncher<String[]> createRequestPermissionLauncher() {
        return registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
            // Collects every permission the user did not grant. A single denial is enough to stop
            // start-up from continuing.
            List<String> nonGrantedList = new ArrayList<>();
            for (String key : isGranted.keySet()){
                if (!isGranted.get(key)){
                    nonGrantedList.add(key);
                }
            }
            // Start-up continues only when all requested permissions are granted. Otherwise the
            // user is asked again.
            if (nonGrantedList.isEmpty()) {
                onCreateCallback();
            } else {
                showPermissionAlertDialog(nonGrantedList.toArray(new String[0]));
            }
        });
    }

    // Permission denied / cancelled/ closed, show a dialog to question if it is ok to close the app.
    private void showPermissionAlertDialog(String[] permissions) {
        // Not cancelable, so the user must pick a button. OK requests only the still-denied
        // permissions again, and that result comes back into the same launcher callback, so this
        // can repeat until everything is granted or the user picks Abort, which finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage(TITLE + " can't run without permission to access filesystem")
                .setPositiveButton("OK", (dialogInterface, i) -> requestPermissions(permissions))
                .setNegativeButton("Abort", (dialogInterface, i) -> finish())
                .show();
    }

    /**
     * Checks one permission against the current grant state through ContextCompat, which also
     * works on older API levels.
     */
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty list returns true, which is how the storage check is skipped on API 33 and above.
     */
    private boolean hasAllPermissions(ArrayList<String> permissions) {
        for(String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions(String[] permissions) {
        requestPermissionLauncher.launch(permissions);
    }

    // Shows the progress dialog from any thread
    private void initProgressDialogFromThread( final String message, final String title )
    {
        // The dialog is configured and shown on the UI thread because these helpers are called
        // from the worker thread. The null check covers calls made before onCreate creates the
        // dialog.
        runOnUiThread( () -> {
            if ( progressDialog != null ) {
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setProgress(0);
                progressDialog.show();

            }
        });
    }

    /**
     * The text changes only while the dialog is showing. Messages sent before init or after hide
     * are dropped.
     */
    private void updateProgressDialogFromThread( final String message )
    {
        runOnUiThread( () -> {
            if ( progressDialog != null ) {
                if(progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    private void hideProgressDialogFromThread()
    {
        // Dismisses only a showing dialog, so repeated hide calls from consecutive steps are
        // harmless.
        runOnUiThread( () -> {
            if ( progressDialog != null ) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // Returns the download size in MB, rounded to two decimals
    private float getContentLengthMb()
    {
        // Works in hundredths of a megabyte and divides by 100 afterwards. For example, 1,500,000
        // bytes gives 143.05, which rounds to 143 and yields 1.43 MB.
        float downloadContentLengthMb = Math.round( contentLength * 100.0F / 1024.0F / 1024.0F );
        downloadContentLengthMb /= 100;
        return downloadContentLengthMb;
    }

    // Tracks whether the activity is visible
    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

// This runs once in the beginning of the app, called onCreate.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.init() is called before anything else so the Cordova web view and plugins exist
        // before the settings and start-up flow are set up.
        super.onCreate(savedInstanceState);

        super.init();

        // The package name and resource strings are stored in statics so static helpers and the
        // link parsing can use them.
        PACKAGE_NAME = this.getPackageName();
        Resources resources = getResources();
        CONFIG_LINK_PACKAGE_NAME = resources.getString(R.string.config_link_package_name);
        TAG = resources.getString(R.string.tag_name);
        SERVER_TITLE = resources.getString( R.string.server_name );
        TITLE = resources.getString( R.string.app_title );
        APPLICATIONSTRING = resources.getString( R.string.app_string );
        APP_URL = resources.getString(R.string.app_url) + "/#";

        appSettings = new AppSettings( this );

        storageAccess = new StorageAccess(getApplicationContext());

        // The helper gets the settings and the shared timeout.
        threadHelper = new FLSThreadHelper(appSettings,VISITOUR_SERVER_TIMEOUT);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        // Created here, but shown only later through initProgressDialogFromThread.
        progressDialog = new ProgressDialog(MainActivity.this);

        // Must be registered here, before the activity reaches the started state, otherwise
        // launching it fails.
        requestPermissionLauncher = createRequestPermissionLauncher();
        ArrayList<String> permissionsList = new ArrayList<>();
        // Below API 33 the app asks for WRITE_EXTERNAL_STORAGE. On API 33 and above the list stays
        // empty, hasAllPermissions returns true and onCreateCallback runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasAllPermissions(permissionsList)) {
            // Start-up then pauses here and continues from the launcher callback once every
            // permission is granted.
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]));
            awaitPermission = true;
        } else {
            onCreateCallback();
        }
    }

    private void onCreateCallback() {
        // The notification permission is requested without waiting for the answer. Its result is
        // only logged, so start-up never depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (awaitPermission) {
            awaitPermission = false;
        }

        // check for custom URL data on first app load
        Intent intentOnCreate = getIntent();

        // Each of the three intent checks writes the settings file. They run before the intent is
        // replaced further down, because that replacement discards the data they read.
        checkIntentForCustomUrlDataAndUpdateAppSettings( intentOnCreate );

        checkIntentForActionAndUpdateAppSettings( intentOnCreate );

        String externalStorageState = Environment.getExternalStorageState();
        // Only a removed storage medium stops the start. Every other storage state continues into
        // the version and unpack flow.
        if ( externalStorageState.equalsIgnoreCase( Environment.MEDIA_REMOVED ) )
        {
            Log.i( TAG, "Showing dialog" );
            new AlertDialog.Builder(this)
                    .setTitle( "Error" )
                    .setMessage( TITLE + " could not be started. No mounted storage device could be found." )
                    .setNeutralButton( "Close", (paramDialogInterface, paramInt) -> {
                        Log.i(TAG, "Closing application");
                        finish();
                    })
                    .show();
        }
        else
        {
            Log.i( TAG, "internalDataDir: " + storageAccess.getInternalDataDir() );

            // Read Extras from push notification
            checkIntentForPushMessageAndUpdateAppSettings( intentOnCreate );

            // reset intent; an empty one, as plugins such as NativeNavigationPlugin read it
            this.setIntent( new Intent() );

            // Version reading and the unzip decision run on the worker thread because they touch
            // files. Only the confirmation dialog or the next step is posted back to the UI
            // thread.
            singleThreadExecutor.execute(() -> {
                updateVersionsAndStartUnzipCheck();

                checkForUnzipLocalApplication();

                runOnUiThread( () -> {
                    // An incompatible install is replaced only after the user confirms. Every
                    // other state goes straight to doUnzipLocalApplicationIfNecessary, which does
                    // nothing destructive for CONTINUE.
                    if ( unzipLocalApplicationState == UnzipLocalApplicationState.INCOMPATIBLE ) {
                        Log.i( TAG, "Showing 'Version incompatible' alert." );
                        new AlertDialog.Builder( this )
                                .setTitle( "Version incompatible" )
                                .setMessage( String.format( "'%s' is not compatible!\nCompatible version '%s' will be installed after confirmation.",
                                        clientVersionStr,
                                        assetVersionStr ) )
                                .setIcon( android.R.drawable.ic_dialog_alert )
                                .setPositiveButton( android.R.string.ok, ( paramDialog, paramInt ) -> {
                                    doUnzipLocalApplicationIfNecessary();
                                } ).show();
                    } else {
                        doUnzipLocalApplicationIfNecessary();
                    }
                });
            });
        }
    }

    /**
     * Runs on the worker thread. It fills assetVersionStr, lowestWebCoreVersionStr and
     * clientVersionStr, which every later step of the start-up flow compares.
     */
    private void updateVersionsAndStartUnzipCheck() {
        // show the progress dialog while the versions are read
        initProgressDialogFromThread("Initialising application...", TITLE );

        // read the versions shipped in the asset folder
        assetVersionStr = readVersion( PathHelper.path("www","version.txt"), true);
        // The minimum web core version this native hull accepts. Installed and server versions
        // below it are treated as incompatible.
        lowestWebCoreVersionStr = readVersion( PathHelper.path("www","lowestWebCoreVersion.txt"), true);

        // read the installed version from the data directory; it is empty when the app is started the first time
        clientVersionStr = readVersion( PathHelper.path("www","version.txt"), false);

        // readVersion returns an empty string when the data copy of version.txt cannot be read, so
        // a missing file counts as a first run.
        if ( clientVersionStr.equalsIgnoreCase("") )
            appFirstRun = true;

        Log.i( TAG, "assetVersionStr: " + assetVersionStr );
        Log.i( TAG, "lowestWebCoreVersionStr: " + lowestWebCoreVersionStr );
        Log.i( TAG, "clientVersionStr: " + clientVersionStr );
        Log.i( TAG, "appFirstRun: " + appFirstRun );
    }

    private void checkForUnzipLocalApplication() {
        // read the application folder, if its not completely there, unzip the assets copy.
        File appFolder = storageAccess.getInternalAppDataDir();
        // the installed version can be kept if it is compatible with the native hull or the app runs for the first time
        boolean clientVersionUsable = isVersionCompatible( lowestWebCoreVersionStr, clientVersionStr ) || appFirstRun;
        // unzip the whole application if the folder does not exist
        // or the asset version is testing
        // or the client version is testing
        boolean unzipTotalApp = !appFolder.exists()
                        || assetVersionStr.equalsIgnoreCase( "testing" )
                        || clientVersionStr.equalsIgnoreCase( "testing" );

        // Compared case-sensitively, unlike the "testing" checks above.
        boolean versionMismatch = !assetVersionStr.equals(clientVersionStr);

        if ( unzipTotalApp ) {
            unzipLocalApplicationState = UnzipLocalApplicationState.OVERWRITE;
        } else {
            // A usable client wins over a version mismatch, so a newer installed web app that was
            // downloaded earlier is kept even though it differs from the bundled one.
            if (clientVersionUsable) {
                unzipLocalApplicationState = UnzipLocalApplicationState.CONTINUE;
            } else if(versionMismatch) {
                unzipLocalApplicationState = UnzipLocalApplicationState.INCOMPATIBLE;
            } else {
                unzipLocalApplicationState = UnzipLocalApplicationState.CONTINUE;
            }
        }
    }

    /**
     * Queued on the single worker thread, so it runs after the tasks already submitted. Its steps
     * run in order: bundled app, then plugins over it, then the server check.
     */
    private void doUnzipLocalApplicationIfNecessary() {
        singleThreadExecutor.execute(() -> {
            if (unzipLocalApplicationState != UnzipLocalApplicationState.CONTINUE) {
                unpackAppFromAssets();
            }

            // The plugins are unpacked after a full overwrite, or whenever the marker file is
            // missing. This covers installs whose web app was replaced without the plugin files
            // being unpacked over it.
            if (unzipLocalApplicationState == UnzipLocalApplicationState.OVERWRITE || !cordovaAlreadyOverridden()) {
                overridePlatformPluginsFromShell();
            }

            // The progress dialog shown by updateVersionsAndStartUnzipCheck stays visible until
            // this check hides it.
            checkForUpdateFromServer();
        });
    }

    // Checks the server for another compatible web application version and asks the user to download it
    private void checkForUpdateFromServer() {
        /** a pattern for version strings like "1.5.2.38", "testing" or "4162.4162.4162.4162" */
        Pattern semanticVersionRegexPattern = Pattern.compile( "(\\d{1,4}.\\d{1,4}.\\d{1,4}.\\d{1,4})|testing" );
        // The app's versionName selects the server directory, so each native release asks for its
        // own web app build.
        String packageVersion = getPackageVersion( getBaseContext() );
        String url = appSettings.getServerURL();
        /** only perform the update check if the app is not in 'testing' mode */
        if ( assetVersionStr.equalsIgnoreCase("testing") ) {
            Log.i( TAG, "checkForUpdateFromServer(): testing, skipping update check" );
        } else if ( url.equalsIgnoreCase( "http://:80" ) ) {
            /** no server url has been configured */
            Log.i( TAG, "checkForUpdateFromServer(): no server defined, skipping update check" );
        } else {
            updateProgressDialogFromThread( "Checking for updates..." );

            Log.i( TAG, "getting server version info from " + url );
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if ( networkInfo != null && networkInfo.isConnected() ) {
                updateUrl = String.format( "%s/update/%s/%s", url, APPLICATIONSTRING, packageVersion );
                String serverVersionURL = String.format("%s/version.txt", updateUrl);

                // The following if-logic will ensure that the fallback directory is used,
                // which contains the mandated Native App Hull compatible FLSWebCore version
                // 1) if no version.txt can be retrieved from server -> triggered by return string
                // 2) if the version on server is not at least Native Hull compatible

                serverVersionStr = threadHelper.getServerVersionString( serverVersionURL );

                // The fallback directory is tried when the helper reports failure with
                // "tryFallback", or when the offered version is below the hull's minimum. Both
                // updateUrl and serverVersionStr are then replaced by the fallback's values.
                if ( serverVersionStr.equals( "tryFallback" ) ||
                     !isVersionCompatible( lowestWebCoreVersionStr, serverVersionStr ) ){

                    //retrieve from 'fallback' directory
                    Log.i(TAG, "Trying fallback directory");
                    updateUrl = String.format( "%s/update/%s/%s", url, APPLICATIONSTRING, "fallback" );
                    serverVersionURL = String.format("%s/version.txt", updateUrl);
                    // No further fallback follows. If this answer is also unusable, the pattern
                    // check below clears it.
                    serverVersionStr = threadHelper.getServerVersionString( serverVersionURL );
                }
                
                // Version Strings are like "1.5.2.38", "testing" or "4162.4162.4162.4162" and will be checked here.
                if (!semanticVersionRegexPattern.matcher( serverVersionStr ).matches())
                    serverVersionStr = "";

                Log.i( TAG, "got server version: " + serverVersionStr );

                // In case of successful retrieval of the version information, and versions are mismatch,
                // do a get request to the server, to check the content length of the ZIP file only, and don't store anything
                if ( !serverVersionStr.equalsIgnoreCase( "" ) && !clientVersionStr.equalsIgnoreCase( serverVersionStr ) ) {
                    //perform the update check to get the file length and display an alert with this information, if needed.
                    String zipFilePath = String.format("%s/%s-%s-android.zip", updateUrl, APPLICATIONSTRING, serverVersionStr );
                    // Nothing is stored here; only the size is used, both for the prompt text and
                    // as part of the update decision.
                    contentLength = threadHelper.getServerVersionContentLength( zipFilePath );
                    Log.i( TAG, "Got zip size from server: " + contentLength );
                }
            } else {
                Log.i( TAG, "no internet connection available" );
            }
        }
        // indicate whether the download prompt needs to be displayed
        // this is the case, if the update check was successful and the client's current version
        // does not match the version on the server, indicated by a contentLength greater 0
        boolean update = isVersionCompatible( lowestWebCoreVersionStr, serverVersionStr ) && !serverVersionStr.equalsIgnoreCase( "" ) && contentLength > 0;

        // hide the progress dialog, the update check is done
        hideProgressDialogFromThread();

        // An update is offered only when the server version is non-empty, compatible with the
        // minimum, and the ZIP size is above zero. Without confirmation the page loads from the
        // installed files. With confirmation the download runs first and the page loads
        // afterwards.
        runOnUiThread( () -> {
            if ( update ) {
                new AlertDialog.Builder( MainActivity.this )
                    .setTitle( TITLE )
                    .setMessage( TITLE + " needs to download data (" + getContentLengthMb() + "MB) from your " + SERVER_TITLE + " server to ensure stability.\nTap the button to start the download. Otherwise, please quit the application." )
                    .setIcon( android.R.drawable.ic_dialog_alert )
                    .setPositiveButton( android.R.string.ok, (paramDialog, paramInt) -> downloadAndApplyUpdateFromServer() )
                    .show();
            } else {
                loadApplicationAfterUpdateFinished();
            }
        });
    }

    /**
     * Runs on the worker thread because the download and unpacking block. The page is loaded on
     * the UI thread after the update attempt, whether it succeeded or not.
     */
    private void downloadAndApplyUpdateFromServer() {
        singleThreadExecutor.execute(() -> {
            initProgressDialogFromThread( "Updating version...", TITLE + " update" );
            doUpdateFromServer();
            hideProgressDialogFromThread();
            runOnUiThread( MainActivity.this::loadApplicationAfterUpdateFinished );
        });
    }

    // Downloads the ZIP file from the server into a temporary directory and unpacks it.
    private void doUpdateFromServer() {
        String zipFileName = String.format("%s-%s-android.zip", APPLICATIONSTRING, serverVersionStr );
        String zipFilePath = String.format( "%s/%s", updateUrl, zipFileName );
        File internalDataDirRoot = storageAccess.getInternalDataDir();
        // The ZIP is downloaded into a temp folder under the internal data root rather than into
        // www, so a broken download does not touch the installed files.
        File zipFileDir = PathHelper.filepath( internalDataDirRoot.toString(), "temp" );

        try {
            // Any exception here skips the version write and the unpack. The old version.txt
            // stays, so the next start sees the mismatch and offers the update again.
            downloadUpdateZipToTempDirectory( zipFilePath, zipFileName, zipFileDir );

            // writing the new version into local filesystem - just to be sure that it is there, before unpacking the ZIP.
            updateProgressDialogFromThread( "Writing version..." );
            // version.txt is written before the unpack. readVersion reads this copy at the next
            // start as the installed version.
            File filePath = PathHelper.filepath( internalDataDirRoot.toString(), "www", "version.txt" );
            Log.i( TAG, "writing new version ( " + serverVersionStr + " ) to file " + filePath );
            storageAccess.writeToExistingFile( filePath, serverVersionStr );

            // unpack the downloaded ZIP file into the www directory
            updateProgressDialogFromThread( "Unpacking update..." );
            String tmpFilename = PathHelper.path( zipFileDir.getAbsolutePath(), zipFileName );
            String wwwDir = PathHelper.path( storageAccess.getInternalDataDir().toString(), "www" );

            try {
                // After the ZIP is unpacked into www, platform_www.zip is unpacked over it again.
                storageAccess.unpackZipToTargetDir( tmpFilename, wwwDir );
                // after unzip, the platform_www content must be available again, else plugins go missing.
                overridePlatformPluginsFromShell();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i( TAG, "unpacking failed!" );
                // www was already emptied and may hold the new version file: put the local copy back, so the update is offered again
                unpackAppFromAssets();
                overridePlatformPluginsFromShell();
            }
        } catch(SocketTimeoutException se) {
            // No connection -> do nothing
            Log.i( TAG,"SocketTimeoutException while getting ZIP file from " + zipFilePath + "; message: " + se.getMessage());
        } catch (Exception e) {
            // This catch comes after the SocketTimeoutException one; Java requires the more
            // specific catch first, since Exception would otherwise handle the timeout too.
            Log.i( TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Streams the ZIP to zipFileDir/zipFileName and throws an IOException for an incomplete or
     * failed transfer. Callers rely on a normal return meaning the whole announced length arrived.
     */
    private void downloadUpdateZipToTempDirectory(String zipFilePath, String zipFileName, File zipFileDir) throws IOException {
        updateProgressDialogFromThread( "Downloading update..." );

        URL url = new URL(zipFilePath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The same request headers as the other server calls are applied before connecting.
        appSettings.setSMPHeadersForRequest(connection);
        connection.setConnectTimeout(VISITOUR_SERVER_TIMEOUT);
        connection.setReadTimeout(VISITOUR_SERVER_TIMEOUT);

        InputStream input = null;
        OutputStream output = null;
        // Copies in 1 KB chunks and counts the bytes so the total can be checked against the
        // announced length.
        byte[] bs = new byte[1024];
        int readLength;
        long readTotal = 0;

        try {
            input = connection.getInputStream();

            if ( !zipFileDir.exists() )
                zipFileDir.mkdirs();
            File zipFile = new File( zipFileDir, zipFileName );
            output = new FileOutputStream( zipFile );
            // The size check uses the length announced for this download. HttpURLConnection
            // reports -1 when no length header is present.
            contentLength = connection.getContentLength();

            // read returns -1 at the end of the stream. Each chunk is written and flushed before
            // the next read.
            while ( ( readLength = input.read( bs ) ) != -1 ) {
                output.write( bs, 0, readLength );
                output.flush();
                readTotal += readLength;
            }
            // a dropped connection can end the stream before all announced bytes came
            if ( contentLength >= 0 && readTotal != contentLength )
                throw new IOException( "update archive incomplete: " + readTotal + " of " + contentLength + " bytes" );
        } catch ( IOException e ) {
            // The exception is logged here and rethrown, so doUpdateFromServer skips writing the
            // version.
            e.printStackTrace();
            throw e;
        } finally {
            // The output is closed before the input, and the connection is released in every case,
            // including after the incomplete-length exception.
            if ( output != null )
                output.close();
            if ( input != null )
                input.close();
            connection.disconnect();
        }
    }

    /**
     * Checks whether the prefix length of the dataStr parameter in combination with the
     * packageName parameter would make sense (to store this length in dataStrPrefixLength)
     *
     * @param dataStr The data string from the intent
     * @param packageName The package name or config link package name
     * @return The prefix length, be zero if dataStr did not start with package ID.
     */
    private int getConfigLinkPrefixLength(String dataStr, String packageName) {
        int dataStrPrefixLength = 0;

        if ( dataStr.startsWith( packageName + "://" ) ) {
            dataStrPrefixLength = (packageName + "://").length();
        } else if ( dataStr.startsWith( "http://" + packageName + "/" ) ) {
            dataStrPrefixLength = ("http://" + packageName + "/").length();
            String dataStrWithoutPrefix = dataStr.substring(dataStrPrefixLength);
            // A second slash after the host is skipped too, so both one and two slashes lead to
            // the same payload.
            if (dataStrWithoutPrefix.startsWith("/")) {
                // the path starts with a double slash
                dataStrWithoutPrefix = dataStr.substring(dataStrPrefixLength + 1);
                dataStrPrefixLength += 1;
            }

            // 12 is the length of "AppSettings?", so the returned length points at the encoded
            // payload after it.
            if (dataStrWithoutPrefix.startsWith("AppSettings?")) {
                dataStrPrefixLength += 12;
            }
        }
        return dataStrPrefixLength;
    }

// Reads AppSettings from the custom URL data of the intent and writes them to the AppSettings file.
    private void checkIntentForCustomUrlDataAndUpdateAppSettings(Intent intent) {
        // A null intent, missing data and blank data all take the "no data" branch, which marks
        // the config as not applied.
        String dataStr = (intent != null) ? intent.getDataString() : null;
        if ( dataStr != null && !dataStr.trim().isEmpty() ) {
            Log.i( TAG, "dataStr: " + dataStr );

            // The config link package name is tried first, then the app's own package name, then
            // the web app URL forms. Each later form is tried only when every earlier one found no
            // prefix.
            int dataStrPrefixLength = getConfigLinkPrefixLength(dataStr, CONFIG_LINK_PACKAGE_NAME);

            if (dataStrPrefixLength == 0) {
                dataStrPrefixLength = getConfigLinkPrefixLength(dataStr, PACKAGE_NAME);
            }

            if (dataStrPrefixLength == 0 && dataStr.contains(APP_URL)) {
                if(dataStr.startsWith("https://" + APP_URL) ) {
                    dataStrPrefixLength = ("https://" + APP_URL).length();
                } else if(dataStr.startsWith("https://www." + APP_URL) ) {
                    dataStrPrefixLength = ("https://www." + APP_URL).length();
                } else if(dataStr.startsWith(APP_URL) ) {
                    dataStrPrefixLength = APP_URL.length();
                } else if(dataStr.startsWith("www." + APP_URL) ) {
                    dataStrPrefixLength = ("www." + APP_URL).length();
                }
            }

            // again, cutting away data prefix, up to appSettings. No checking for URL, this is supposed to be done already.
            String dataStrWithoutPrefix = dataStr.substring( dataStrPrefixLength );
            byte[] decodedData = Base64.decode(dataStrWithoutPrefix);
            String decodedStr = "";
            if (decodedData != null) {
                decodedStr = new String(decodedData);
            }

            Log.i( TAG, "decodedStr: " + decodedStr );

            Uri decodedURI = Uri.parse( "http://" + decodedStr );

            // Settings are taken only when the decoded text contains "AppSettings". Any other
            // payload counts as not applied.
            if (decodedURI.toString().contains( "AppSettings" ))
                appSettings.readFromURI( decodedURI ); // overwrite current appsettings by the settings from the URI.
            else {
                Log.i( TAG, "no appsettings in extras" );
                appSettings.ConfigAppliedFromURL = "false";
            }

        } else {
            Log.i( TAG, "got no data from intent" );
            appSettings.ConfigAppliedFromURL = "false";
        }

        Log.i( TAG, "writing appsettings: " + appSettings.toString()  );
        // Writes in every branch, so a launch without link data also persists ConfigAppliedFromURL
        // as "false".
        appSettings.writeSettings();
    }

// Sets the attachment manager startup data depending on the action and type of the intent and writes the AppSettings file.
    private void checkIntentForActionAndUpdateAppSettings(Intent intent) {
        // With no intent, the action is an empty string and the type null, so the branch below
        // falls through to clearing the startup data.
        boolean hasIntent = intent != null;
        String intentAction = hasIntent ? intent.getAction() : "";
        String intentType = hasIntent ? intent.getType() : null;

        // Handle file sent via share intent
        if (Intent.ACTION_SEND.equals( intentAction ) && intentType != null) {
            Log.i( TAG, "Intent action: " + intentAction + ", type: " + intentType );

            // A shared PDF at launch has no attachment context yet, so the web app receives
            // ERR_NORECENTATTACHMENT as startup data. Any other shared type clears the startup
            // data.
            if ( intentType.equalsIgnoreCase( "application/pdf" ) ) {
                Log.i( TAG, "Activity received file of type PDF, but no recent attachment has been set" );
                appSettings.StartupDataAttachmentManager = "{ \"ErrorKey\": \"ERR_NORECENTATTACHMENT\" }";
            } else {
                appSettings.StartupDataAttachmentManager = "";
            }
        } else {
            appSettings.StartupDataAttachmentManager = "";
        }

        Log.i( TAG, "writing appsettings: " + appSettings.toString()  );
        // Written even when nothing changed, so startup data left from an earlier launch is always
        // replaced.
        appSettings.writeSettings();
    }

    // Writes AppSettings received in Extras from a push notification, either from the intent or cached by the PushPlugin.
    private void checkIntentForPushMessageAndUpdateAppSettings(Intent intent) {

        boolean hasIntent = intent != null;
        Bundle extras = hasIntent ? intent.getExtras(): null;
        // Intent extras count only when a "message" extra is present. Extras without it are
        // ignored in favour of the PushPlugin cache.
        boolean hasExtras = hasIntent && intent.hasExtra("message");
        // The cache holds extras stored by PushPlugin.
        Bundle extras2 = PushPlugin.getCachedExtras();
        boolean hasExtras2 = extras2 != null;

        if ( hasExtras || hasExtras2 ) {
            appSettings.DidReceiveNotification = "1";
            // Intent extras take precedence. Only when the intent has no "message" extra is the
            // cache read, and in that case it is cleared so the same notification is not applied
            // again on the next launch.
            if ( !hasExtras ) {
                Log.i( TAG, "got extras from PushPlugin: " + extras2 );
                appSettings.PushCode = getExtrasInt( extras2, "PushCode" );
                appSettings.DataOne = getExtrasInt( extras2, "DataOne" );
                appSettings.DataTwo = extras2.getString( "DataTwo" );
                appSettings.DataThree = extras2.getString( "DataThree" );
                PushPlugin.setCachedExtras( null );
            } else {
                Log.i( TAG, "got extras from intent: " + extras );
                appSettings.PushCode = getExtrasInt( extras, "PushCode" );
                appSettings.DataOne = getExtrasInt( extras, "DataOne" );
                appSettings.DataTwo = extras.getString( "DataTwo" );
                appSettings.DataThree = extras.getString( "DataThree" );
            }
            Log.i( TAG, "got notification data: PushCode " + appSettings.PushCode + ", DataOne " + appSettings.DataOne + ", DataTwo " + appSettings.DataTwo + ", DataThree " + appSettings.DataThree );
        } else {
            // Without any notification, the fields are reset to their neutral values (PushCode -1,
            // DataOne 0, empty strings), so data from an earlier notification is not passed on.
            appSettings.DidReceiveNotification = "0";
            appSettings.PushCode = -1;
            appSettings.DataOne = 0;
            appSettings.DataTwo = "";
            appSettings.DataThree = "";
        }

        Log.i(TAG, "writing appsettings: " + appSettings.toString());
        appSettings.writeSettings();

        // The "message" extra is removed only after the settings are written, so a later check of
        // this intent finds no notification.
        if ( hasExtras ) {
            intent.removeExtra( "message" );
        }

        Log.i( TAG, "Registering for push notifications happens inside initialize method of PushPlugin" );

    }

    /**
     * Accepts a number stored as a String or as an int. For example, "42" gives 42 and "abc" gives
     * 0 because the parse failure is swallowed. A missing key or an empty string falls back to
     * getInt, which gives 0 when the key has no int value.
     */
    private int getExtrasInt(Bundle extras, String extraKey) {
        String possibleStringValue = extras.getString( extraKey, null );
        int intValue = 0;
        if (possibleStringValue != null && !possibleStringValue.isEmpty()) {
            try {
                intValue = Integer.parseInt( possibleStringValue );
            } catch (Exception e) {
                // do nothing
            }
        } else {
            intValue = extras.getInt(extraKey);
        }
        return intValue;
    }

    @Override
    public void onPause() {
        Log.i( TAG, "updateActivityState( background )" );
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i( TAG, "updateActivityState( active )" );
        super.onResume();
    }

    /**
     * Left empty so the back key neither closes the activity nor navigates the web view.
     */
    @Override
    public void onBackPressed() {
        // stub - prevents the default behaviour of the back key from being triggered
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i( TAG, "onConfigurationChanged()" );

        super.onConfigurationChanged( newConfig );

        // Only landscape and portrait raise the event. Other orientation values are passed to the
        // base class and nothing more.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            String newOrientation = "";

            if ( newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ) {
                newOrientation = "landscape";
            } else if ( newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ) {
                newOrientation = "portrait";
            }

            try {
                JSONObject eventData = new JSONObject().put( "newOrientation", newOrientation );
                // Fires a document event, for example with {"newOrientation":"landscape"}, so the
                // web app can react without polling.
                String jsStr = "cordova.fireDocumentEvent( 'androidorientationchange', " + eventData.toString() + ", true );";

                sendJavascriptCustom( webView, jsStr );
            } catch ( JSONException jse ) {
                Log.i( TAG, "JSONException: " + jse.getMessage() );
            }
        }
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        // Only ACTION_SEND intents are handled here, split by MIME type into CSV barcode lists and
        // PDF attachments. Every other action goes to the Cordova base class.
        if ( Intent.ACTION_SEND.equalsIgnoreCase( intent.getAction() ) )
        {
            //FullTextScanner handling
            if ( "text/csv".equalsIgnoreCase( intent.getType() ) ) {
                // The stream extra is turned into a Uri, and any null along the chain leads to
                // ERR_BARCODEREADER_FILENOTFOUND instead of an exception.
                Bundle extras = intent.getExtras();
                Object stream = extras != null ? extras.get( Intent.EXTRA_STREAM ) : null;
                String streamString = stream != null ? stream.toString() : null;
                Uri streamUri = streamString != null ? Uri.parse( streamString ) : null;
                String path = streamUri != null ? streamUri.getPath() : null;
                File file = null;
                String result = "OK";
                InputStream fis = null;
                JSONArray codeList = new JSONArray();

                if ( path != null ) {
                    file = new File( path );

                    try {
                        fis = getContentResolver().openInputStream( streamUri );
                    } catch ( FileNotFoundException e ) {
                        result = "ERR_BARCODEREADER_FILENOTFOUND";
                        Log.i( TAG, "FileNotFoundException when creating FileInputStream for file at " + file.toString() );
                    }
                } else {
                    result = "ERR_BARCODEREADER_FILENOTFOUND";
                }

                // The file is read only if the stream opened. A read error keeps the codes read so
                // far but changes the result, so the page then receives only the error key.
                if ( "OK".equalsIgnoreCase( result ) ) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    String line = null;

                    try {
                        while ( ( line = br.readLine() ) != null ) {
                            // Only the first comma-separated column is kept, with all double
                            // quotes removed. For example, the line "123",Box A yields 123.
                            String[] lineData = line.split( "," );
                            String code = lineData[0].replaceAll( "\"", "" );

                            codeList.put( code );
                        }
                    } catch ( IOException e ) {
                        result = "ERR_BARCODEREADER_CSVFILEREADERROR";
                        Log.i( TAG, "IOException when reading CSV file at " + file.toString() );
                    }

                    try {
                        br.close();
                    } catch ( IOException e ) {
                        Log.i( TAG, "IOException while closing BufferedReader for file at " + file.toString() );
                    }
                }

                Log.i( TAG, "result: " + result + "; codeList.length(): " + codeList.length() );

                String jsStr;
                // On success the page receives 'OK' plus the code array. On failure it receives
                // the error key alone.
                if ( "OK".equals( result ) ) {
                    // pass those barcodes to web app directly
                    jsStr = "window.plugins.BarcodeScannerPlugin.handleCallback( '" + result + "', " + codeList.toString() + " );";

                    sendJavascriptCustom( webView, jsStr );
                } else {
                    jsStr = "window.plugins.BarcodeScannerPlugin.handleCallback( '" + result + "' );";

                    sendJavascriptCustom( webView, jsStr );
                }
            }
            //FilePickerManager handling
            else if ( "application/pdf".equalsIgnoreCase(intent.getType()) ) {
                Log.i( TAG, "Received file of type application/pdf" );

                // Read app settings file
                AppSettings appSettings = new AppSettings(this);

                // Only the first ClipData item's URI is used. An intent without ClipData items
                // sends nothing to the page.
                ClipData clipData = intent.getClipData();
                int itemCount = clipData != null ? clipData.getItemCount() : 0;
                if (itemCount != 0) {
                    Log.i( TAG, "Got " + itemCount + " items in Intent.ClipData" );
                    Uri fileUri = clipData.getItemAt(0).getUri();
                    Log.i(TAG, "Got uri: " + fileUri);

                    String attachmentId = "";
                    String attachmentModified = "";
                    String jsStr = "false, { ErrorKey: 'ERR_NORECENTATTACHMENT' }";
                    // The page is told about the file only when a RecentAttachment JSON with both
                    // id and Modified was stored earlier. Otherwise it receives the
                    // ERR_NORECENTATTACHMENT object.
                    boolean hasAttachmentManagerContext = !"".equalsIgnoreCase( appSettings.RecentAttachment );

                    if ( hasAttachmentManagerContext ) {
                        try {
                            JSONObject attachment = new JSONObject( appSettings.RecentAttachment );
                            attachmentId = attachment.getString( "id" );
                            attachmentModified = attachment.getString( "Modified" );
                        } catch (JSONException jse) {
                            Log.i(TAG, "Got JSONException: " + jse.getMessage());
                        }

                        // reset appSettings.RecentAttachment
                            appSettings.RecentAttachment = "";
                            // RecentAttachment is used once: it is cleared and saved whether or
                            // not its JSON could be parsed.
                            appSettings.writeSettings();

                        // The file URI is escaped for JavaScript because it is embedded inside a
                        // single-quoted string literal.
                        if ( !"".equals(attachmentId) && !"".equalsIgnoreCase(attachmentModified) ) {
                            jsStr = "true, { id: '" + attachmentId + "', ModificationTimestamp: '" +
                                    attachmentModified + "', modifiedFilePath :'" +
                                    StringEscapeUtils.escapeEcmaScript( String.valueOf( fileUri ) ) + "' }";
                        }
                    }

                        // When the app is already running, onNewIntent is called
                    sendJavascriptCustom( webView,"handleModifiedAttachment( " + jsStr + " )" );
                } else {
                    Log.i( TAG, "No items in Intent.ClipData" );
                }
            }
        } else {
            super.onNewIntent( intent );
        }
    }

    /**
     * Request codes that onActivityResult treats specially: 0 for the barcode scanner and 300 for
     * the fullscreen editor.
     */
    public interface ActivityRequestCode
    {
        int BARCODESCANNER = 0;
        int FULLSCREENEDITOR = 300;
    }

// interface onActivityResult for the launcher , e.g. for BarCodeScanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.i( TAG, "onActivityResult( requestCode = " + requestCode + ", resultCode = " + resultCode + " )" );

        // For these two codes the Cordova activity result callback is cleared before the base
        // class runs, so the result is not handed to a plugin callback but to the handlers below.
        if ( requestCode == ActivityRequestCode.BARCODESCANNER || requestCode == ActivityRequestCode.FULLSCREENEDITOR ) {
            cordovaInterface.setActivityResultCallback(null);
        }

        super.onActivityResult( requestCode, resultCode, intent );

        // The handlers run after the base class has processed the result.
        if ( requestCode == ActivityRequestCode.BARCODESCANNER ) {// request code of the barcode scanner
            onBarcodeScannerCallback( requestCode, resultCode, intent );
        } else if ( requestCode == ActivityRequestCode.FULLSCREENEDITOR ) {
            onFullscreenEditorCallback( requestCode, resultCode, intent );
        }
    }

    /**
     * Sends the edited text back to the page's FullscreenEditorPlugin. A missing or cancelled
     * result leaves targetElementId null, and nothing is sent.
     */
    private void onFullscreenEditorCallback(final int requestCode, final int resultCode, final Intent intent)
    {
        Log.i( TAG, "resultCode: " + resultCode );

        String targetElementId = null;
        String text = null;

        // A null intent makes getStringExtra throw, which is caught below. escapeEcmaScript
        // returns null for null, so a missing text extra leads to the unchanged branch.
        try { /* only triggers upon actual return */
            targetElementId = intent.getStringExtra( "targetElementId" );
            text = intent.getStringExtra( "text" );
            text = StringEscapeUtils.escapeEcmaScript(text);
        }
        catch( NullPointerException e ) {
            /* exception -> did not call callback when initiating fullscreen editor */
        }

        if (targetElementId != null) {
            String jsStr;

            // The text is escaped above because it is placed in a single-quoted JavaScript string.
            if (text != null) {
                jsStr = "window.plugins.FullscreenEditorPlugin.closeEditor( '" + targetElementId + "', '" + text + "', valueChanged = true );";
            } else {
                jsStr = "window.plugins.FullscreenEditorPlugin.closeEditor( '" + targetElementId + "', false, valueChanged = false );";
            }

            Log.i( TAG, "Sending JavaScript: " + jsStr );
            sendJavascriptCustom( webView, jsStr );
        }
    }

    /**
     * Collapses each run of whitespace characters into a single space and replaces
     * non-breaking spaces by spaces. Leading and trailing spaces will be removed.
     * @param scanResult the scanned text
     * @return the cleaned text, empty if the input only consists of whitespace
     */
    private String parseEscapeCharacters(String scanResult)
    {
        if (scanResult.isEmpty()) {
            return scanResult;
        }

        char[] output = new char[scanResult.length()];
        int newLength = 0;
        int spaceCounter = 0;
        boolean onlyWhitespace = true;

        // Example: "  a \t b  " skips the leading whitespace, writes one space for the run between
        // a and b, and adds one space for the trailing run, giving "a b " before the final cut.
        for(int i = 0; i < scanResult.length(); i++) {
            if (Character.isWhitespace( scanResult.charAt( i ) )) {
                // Only the first whitespace character of a run writes a space, and none is written
                // before the first visible character, so leading whitespace vanishes.
                if (spaceCounter == 0 && !onlyWhitespace) {
                    output[newLength] = ' ';
                    newLength += 1;
                }
                spaceCounter += 1;

            } else {
                onlyWhitespace = false;
                spaceCounter = 0;

                char c = scanResult.charAt( i );
                // Character.isWhitespace is false for the non-breaking space, so it reaches this
                // branch and is turned into a normal space here.
                if (c == '\u00A0') {
                    c = ' ';
                }
                output[newLength] = c;
                newLength += 1;
            }
        }

        if (onlyWhitespace) {
            return "";
        }

        // When the input ends in whitespace, the single space written for that final run is cut
        // off, and trim removes any space that remains from a converted non-breaking space.
        return (new String( output ).substring( 0, newLength - ( spaceCounter > 0 ?  " ".length() : 0 ) )).trim();
    }

// onActivityResult for the BarCodeScanner plugin, sending the handleCallback
    private void onBarcodeScannerCallback(int requestCode, int resultCode, Intent intent)
    {
        // A cancelled scan sends ERR_CANCELLED with an empty list, both to the page as JavaScript
        // and to cbContext as a PluginResult.
        if ( resultCode == Activity.RESULT_CANCELED ) { // result code 0
            Log.i( TAG, "sending javascript: window.plugins.BarcodeScannerPlugin.handleCallback( 'ERR_CANCELLED', [] );" );
            sendJavascriptCustom( webView, "window.plugins.BarcodeScannerPlugin.handleCallback( 'ERR_CANCELLED', [] );" );

            Log.i( TAG, "Creating PluginResult" );
            final PluginResult pr = new PluginResult( PluginResult.Status.OK, "window.plugins.BarcodeScannerPlugin.handleCallback( 'ERR_CANCELLED', [] );" );
            Log.i( TAG, "Sending PluginResult: window.plugins.BarcodeScannerPlugin.handleCallback( 'ERR_CANCELLED', [] );" );
            // cbContext must have been set by the plugin that started the scan, because it is used
            // here without a check.
            cbContext.sendPluginResult( pr );
        } else if ( resultCode == Activity.RESULT_OK ) { // -1
            // The scanned text is normalised by parseEscapeCharacters and then escaped, because it
            // is placed inside a single-quoted array element. A null result becomes an empty
            // string.
            String result = intent.getStringExtra( "SCAN_RESULT" );
            String jsStr  = "window.plugins.BarcodeScannerPlugin.handleCallback( 'OK', [ '" + (result != null ? StringEscapeUtils.escapeEcmaScript( parseEscapeCharacters( result ) ) : "") + "' ] );";

            Log.i( TAG, "sending javascript: " + jsStr );
            sendJavascriptCustom( webView, jsStr );

            Log.i( TAG, "Creating PluginResult" );
            final PluginResult pr = new PluginResult( PluginResult.Status.OK, jsStr );
            Log.i( TAG, "Sending PluginResult: " + jsStr );
            cbContext.sendPluginResult( pr );
        }
    }
/////////////////////////////// FilePickerManager (multi)photo picker //////////////////////////
    // Requests the permission to post notifications.
    ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // Registered as a field initializer, so it exists before the activity
                        // starts. A denial is only logged and does not stop the app.
                        if (!isGranted) {
                            Log.i( TAG, "No push notification permissions granted" );
                        }
                    }
            );


    /**
     * An empty list means the picker was closed without a selection, which is reported as
     * cancelled. An IOException while reading images is reported through the error handler.
     */
    private void onPhotoPickerImagesSelected(List<Uri> uriList) {
        // Callback is invoked after the user selects media items or closes the
        // photo picker.
        if (!uriList.isEmpty()) {
            Log.d( "PhotoPicker", "Number of items selected: " + uriList.size() );

            try {
                multiImagePickerSendImages( uriList );
            } catch (IOException e) {
                multiImagePickerError( e.getMessage() );
            }
        } else {
            Log.d( "PhotoPicker", "No media selected" );
            multiImagePickerCancelled();
        }
    }

    private interface MultiImagePickerResult
    {
        String ERR_CANCELLED = "ERR_CANCELLED";
    }

    /**
     * Uses NO_RESULT as the plugin status, unlike the success and error paths, which use OK.
     */
    private void multiImagePickerCancelled()
    {
        String jsStr = "window.plugins.AttachmentManager.multiImagePickerErrorHandler( '" + MultiImagePickerResult.ERR_CANCELLED + "' );";

        Log.i( TAG, "creating jsStr" );
        sendJavascriptCustom( webView, jsStr );

        Log.i( TAG, "Creating PluginResult" );
        final PluginResult pr = new PluginResult( PluginResult.Status.NO_RESULT, jsStr );
        Log.i( TAG, "Sending PluginResult" );
        cbContext.sendPluginResult( pr );
    }

    /**
     * Builds one JSON object per selected image with name, URI, size, MIME type and pixel size,
     * and passes the array to the page and to cbContext. An IOException while opening an image
     * aborts the whole call.
     */
    private void multiImagePickerSendImages(List<Uri> uriList) throws IOException {
        JSONArray jsonArray = new JSONArray();
        if (uriList != null) {
            for (int i = 0; i < uriList.size(); i++) {
                JSONObject imgInfo;
                Uri uri = uriList.get(i);
                String path = uri.getPath();
                int width = 0;
                int height = 0;
                String fileName = "";
                String filesize = "";
                String mimetype = "";

                // A URI without a path ends the loop, so it and every later selection are left
                // out, while earlier ones are still sent.
                if (path == null) {
                    Log.i(TAG, "i: " + i + "; uri: " + uri + "; Path not found");
                    break;
                } else {
                    File file = new File(path);
                    Log.i(TAG, "i: " + i + "; path: " + path + "; uri: " + uri);
                    InputStream inputStream = getContentResolver().openInputStream(uri);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes BitmapFactory read only the image header, filling
                    // outWidth, outHeight and outMimeType without loading the pixels into memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    width = options.outWidth;
                    height = options.outHeight;
                    mimetype = options.outMimeType;

                    // The name and size taken from the path are only fallbacks. When a cursor
                    // comes back, the display name and size columns replace them, or become empty
                    // strings when a column is missing.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    fileName = file.getName();
                    filesize = String.valueOf(file.length());

                    if (cursor != null) {
                        int fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int fileSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                        // The values are read from the first row of the result.
                        cursor.moveToFirst();

                        fileName = fileNameIndex >= 0 ? cursor.getString(fileNameIndex) : "";
                        filesize = fileSizeIndex >= 0 ? cursor.getString(fileSizeIndex) : "";
                        cursor.close();
                    }
                }

                try {
                    // JSONObject.quote escapes the file name. The URI and MIME type are placed in
                    // single quotes, and size, width and height are inserted as bare numbers.
                    imgInfo = new JSONObject( "{ filename: " + JSONObject.quote( fileName ) + ", uri: '" + uri.toString() +
                            "', thumbnail_uri: '" + uri.toString() + "', size: " + filesize + ", mimetype: '" +
                            mimetype + "', width: " + width + ", height: " + height + "}");
                    // Putting at index i keeps each image at its selection position. If an earlier
                    // item failed to parse, org.json fills that index with null.
                    jsonArray.put(i, imgInfo);
                } catch (JSONException jse) {
                    Log.i( TAG, "Got JSONException: " + jse.getMessage() );
                }
            }
        }

        Log.i( TAG, "creating jsStr" );
        String jsStr = "window.plugins.AttachmentManager.multiImagePickerCallbackFn( " + jsonArray.toString() + " );";

        sendJavascriptCustom( webView, jsStr );

        Log.i( TAG, "Creating PluginResult" );
        final PluginResult pr = new PluginResult( PluginResult.Status.OK, jsStr );
        Log.i( TAG, "Sending PluginResult: " + jsStr );
        cbContext.sendPluginResult( pr );
    }

    void multiImagePickerError(String exceptionMessage)
    {
        Log.i( TAG, "creating jsStr" );

        // The exception message is inserted into a single-quoted JavaScript string.
        String jsStr = "window.plugins.AttachmentManager.multiImagePickerErrorHandler( '" + exceptionMessage + "' );";

        sendJavascriptCustom( webView,jsStr );

        Log.i( TAG, "Creating PluginResult" );
        final PluginResult pr = new PluginResult( PluginResult.Status.OK, jsStr );
        Log.i( TAG, "Sending PluginResult: " + jsStr );
        cbContext.sendPluginResult( pr );
    }

    /**
     * The webView parameter shadows the field of the same name. When it is null, the activity's
     * appView is used both to post the task and to run the script.
     */
    private void sendJavascriptCustom(CordovaWebView webView, String jsStr) {
        Runnable myRunnable = () -> {
                Log.i(TAG, "using webView.sendJavascript(): " + jsStr);

                // The null check is repeated inside the task because the task can also run after
                // being posted through appView.
                if (webView == null) {
                    Log.i( TAG, "webView has not been set, trying appView" );
                    if (appView != null) {
                        appView.sendJavascript(jsStr); //executes all WebView methods in on UiThread
                    } else {
                        Log.i( TAG, "appView is null, skipping sending of JavaScript string" );
                    }
                } else {
                    webView.sendJavascript(jsStr); //executes all WebView methods in on UiThread
                }
        };

        // Posting to the view's message queue makes the script run on the UI thread even when this
        // is called from the worker thread or a result callback.
        if (webView != null) {
            webView.getView().post( myRunnable );
        } else {
            Log.i( TAG, "webView is null, checking appView" );
            if (appView != null) {
                appView.getView().post( myRunnable );
            } else {
                Log.i( TAG, "appView is null too, skipping sending of JavaScript string" );
            }
        }
    }

    // Restarts the application after the given delay in milliseconds
    public void restartApplication( final int millis )
    {
        // Negative and zero delays are raised to 1 ms so the alarm is always set in the future.
        int delay = millis;
        if( delay <= 0 )
            delay = 1;

        Log.e( "", "restarting app" );

        Intent mStartActivity = this.getPackageManager().getLaunchIntentForPackage( this.getPackageName() );

        if ( mStartActivity != null ) {
            // CLEAR_TASK is added to REORDER_TO_FRONT so the scheduled launch starts with a fresh
            // task.
            mStartActivity.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            // clear the app state so the start is treated like a brand new app launch
            mStartActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );

            int mPendingIntentId = 0;
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            // CANCEL_CURRENT replaces any restart intent scheduled earlier.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this,
                    mPendingIntentId,
                    mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            if ( mgr != null ) {
                // The alarm fires the launch intent after the delay. It is set before the process
                // is killed below.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
            }
        }
        // The process always exits, even when no launch intent or AlarmManager was available. In
        // that case the app closes without restarting.
        System.exit( 0 );
    }

    /**
     * Reads from the APK assets or the data directory and returns an empty string when the file is
     * missing or unreadable. Callers treat an empty string as no version.
     */
    private String readVersion(String versionFile, boolean fromAssests) {
        String versionStr = "";

        try {
            if (fromAssests) {
                versionStr = storageAccess.readStringFromAssets(versionFile);
            } else {
                versionStr = storageAccess.readString(versionFile);
            }
        } catch (FileNotFoundException e) {
            Log.i( TAG, String.format( "readVersion(): '%s' not found in applications %s directory", versionFile, fromAssests ? "assets" : "data" ) );
        } catch (IOException e) {
            Log.i( TAG, String.format( "readAssetVersion(): IOException - %s", e.getMessage() ) );
        }

        Log.i( TAG, String.format( "readVersion(): got version '%s' from %s in applications %s directory", versionStr, versionFile, fromAssests ? "assets" : "data" ) );

        return versionStr;
    }

    // Unpacks the platform plugins from the assets over the installed web application
    private void overridePlatformPluginsFromShell() {
        // The plugin files from the assets are unpacked over the installed web app, since a web
        // app taken from the bundle or from the server ZIP needs them.
        updateProgressDialogFromThread( "Unpacking plugins..." );

        try {
            storageAccess.unpackZipFromAssetsWWW( "platform_www.zip" );
        } catch (IOException e) {
            Log.i( TAG,"Exception");
            Log.i( TAG, "e.getMessage(): " + e.getMessage() );
        }

        // The marker is written after the unpack attempt whether or not it succeeded.
        markCordovaVersionOverridden();
    }

    // Replaces the installed web application with the copy from the assets.
    public void unpackAppFromAssets() {
        // The existing app directory is deleted and recreated empty before the bundled ZIP is
        // unpacked, so no files from an older version remain.
        updateProgressDialogFromThread( "Unpacking local version..." );

        String zipFileName = APPLICATIONSTRING + ".zip";

        File internalAppDataDir = storageAccess.getInternalAppDataDir();
        if(internalAppDataDir.exists()) {
            // Remove old web application
            storageAccess.deleteDirectory(internalAppDataDir);
        }

        internalAppDataDir.mkdirs();

        try {
            storageAccess.unpackZipFromAssetsWWW(zipFileName);
        } catch (IOException e) {
            Log.i( TAG,"Exception");
            Log.i( TAG, "e.getMessage(): " + e.getMessage() );
        }
        // After this the installed version counts as the bundled version for the rest of the
        // start-up, so the server check compares against it.
        clientVersionStr = this.assetVersionStr;
    }

    /**
     * The final start-up step. It builds the file URL of the local index.html with up to three
     * settings as query parameters and loads it on the UI thread.
     */
    private void loadApplicationAfterUpdateFinished()
    {
        File dataDir = storageAccess.getInternalDataDir();
        Log.i( TAG, "dataDir: " + dataDir );
        String indexFile = "";

        if ( dataDir.toString().charAt( 0 ) == '/' )
            indexFile = PathHelper.path( "file://" + dataDir, "www", "index.html" );
        else
            indexFile = PathHelper.path( "file:///" + dataDir, "www", "index.html" );

        // There are three slots, one each for Locale, CustomizationId and DeviceType. Each present
        // value goes into the next free slot, so skipped settings leave no gaps.
        String[] indexFileParameters = new String[3];
        int indexFileParamsCount = 0;

        if (appSettings.Locale != null){
            Log.i( TAG, "adding Locale: " + appSettings.Locale );
            indexFileParameters[0] = "Locale=" + appSettings.Locale;
            indexFileParamsCount = 1;
        } else {
            Log.i( TAG, "skipping Locale, not found in AppSettings" );
        }

        if (appSettings.CustomizationId != null){
            Log.i( TAG, "adding CustomizationId: " + appSettings.CustomizationId );
            indexFileParameters[indexFileParamsCount] = "CustomizationId=" + appSettings.CustomizationId;
            indexFileParamsCount += 1;
        } else {
            Log.i( TAG, "skipping CustomizationId, not found in AppSettings" );
        }
        
        if (appSettings.DeviceType != null){
            Log.i( TAG, "adding DeviceType: " + appSettings.DeviceType );
            indexFileParameters[(indexFileParamsCount)] = "DeviceType=" + appSettings.DeviceType;
            indexFileParamsCount += 1;
        } else {
            Log.i( TAG, "skipping DeviceType, not found in AppSettings" );
        }

        // Example: Locale de and DeviceType phone, without CustomizationId, give
        // "?Locale=de&DeviceType=phone". With no parameters at all, no question mark is added.
        if (indexFileParamsCount != 0) { // call with only uri and without question mark
            String params = TextUtils.join("&", Arrays.copyOf(indexFileParameters, indexFileParamsCount));

            // note: indexFile is NOT %-encoded
            indexFile = indexFile + "?" + params;
        }

        Log.i( TAG, "indexFile: " + indexFile );

        Log.i( TAG, "updateActivityState( forceactive )" );

        String finalIndexFile = indexFile;
        // loadUrl is posted to the UI thread because this method is called from both the worker
        // thread and the UI thread.
        runOnUiThread( () -> {
            Log.i( TAG, "loadUrl: " + finalIndexFile );
            loadUrl( finalIndexFile );
        });
    }

    /*
        Reports an arbitrary message from plugin back to the Activity.
        @param id The message id
        @param data The message data
        @return Object Optional return object
     */
    @Override
    public Object onMessage(String id, Object data) {
        // callback to body onLoad
        if (id.equalsIgnoreCase( "onPageFinished" )) {
            // create a window.cordovaHasPlugin method that plugins can use to determine if a service is available.
            StringBuilder sb = new StringBuilder();
            // The javascript: prefix makes loadUrl run the code in the current page instead of
            // navigating away.
            sb.append("javascript:");
            sb.append("window.cordovaHasPlugin = function(s){ return [");
            int size = pluginEntries.size();
            int i = 0;

            for (PluginEntry pluginEntry : pluginEntries) {
                // Example: services Device and Camera produce ["device","camera"]. A comma is
                // added after every entry except the last, and the lookup is case-insensitive
                // because both sides are lowercased.
                sb.append("\"").append(pluginEntry.service.toLowerCase()).append("\"").append(i < size-1 ? "," : "");
                i++;
            }
            sb.append("].indexOf( s.toLowerCase() ) != -1; };");

            Log.i( TAG, "loadUrl: " + sb );
            loadUrl(sb.toString());

            // Build values are inserted into single-quoted JavaScript strings as they are.
            String deviceInfoJs = "javascript:window.PlatformSystemInfo = { " +
                    "platform: 'android', " +
                    "manufacturer: '" + Build.MANUFACTURER + "', " +
                    "model: '" + Build.MODEL + "', " +
                    "device: '" + Build.DEVICE + "' };";

            Log.i( TAG, "device info: " + deviceInfoJs );
            loadUrl( deviceInfoJs );
        }

        // Every message, including onPageFinished, is still passed to the base class, so Cordova's
        // own handling is unchanged.
        return super.onMessage(id, data);
    }

    /**
     * Indicates that the cordova version has been overridden with a download.
     */
    private void markCordovaVersionOverridden() {
        try {
            // The marker is an empty file in the app data directory. Its modification time is set
            // to the time of the last plugin unpack.
            File marker = PathHelper.filepath( storageAccess.getInternalAppDataDir().toString(), cordovaOverridden );
            storageAccess.createFileAndParent(marker);
            // A failed timestamp update is turned into an IOException so it is logged the same way
            // as a failed creation.
            if (!marker.setLastModified( System.currentTimeMillis() )) {
                throw new IOException( "Unable to set the last modification time for " + marker );
            }
        } catch (IOException ioe) {
            Log.i( TAG, "Couldn't mark cordova version as overridden: " + ioe.getMessage() );
        }
    }

    /**
     * Checks for the marker inside the www folder under the internal data directory. If it exists,
     * doUnzipLocalApplicationIfNecessary skips the plugin unpack unless the state is OVERWRITE.
     */
    private boolean cordovaAlreadyOverridden() {
        return PathHelper.filepath( storageAccess.getInternalDataDir().toString(), "www", cordovaOverridden ).exists();
    }

    /**
     * Returns the versionName of the running package, or null when the context, package manager or
     * package info is unavailable.
     */
    public static String getPackageVersion(Context ctx) {
        if (ctx == null) {
            return null;
        }

        PackageManager pkgm = ctx.getPackageManager();

        String pkgName = pkgm != null ? ctx.getPackageName() : null;
        PackageInfo pkgi = null;

        if (pkgm != null) {
            try {
                pkgi = pkgm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
                // the own package always exists
            }
        }

        return pkgi != null ? pkgi.versionName : null;
    }

    // Returns true if compareToVersion is newer than version, or if either of them is "testing"
    private boolean isVersionNewerOrTesting( String version, String compareToVersion )
    {
        // "testing" is treated as compatible with everything
        if ( version.equalsIgnoreCase( "testing" ) || compareToVersion.equalsIgnoreCase( "testing" ) )
            return true;

        String[] version1StrArr = version.split( "\\." );
        String[] version2StrArr = compareToVersion.split( "\\." );

        // number of digits per version number to support
        int nrTerms = 4;
        int[] version1IntArr = new int[nrTerms];
        int[] version2IntArr = new int[nrTerms];

        for ( int i = 0; i < version1StrArr.length && i < nrTerms; i++ ) {
            try {
                version1IntArr[i] = Integer.parseInt( version1StrArr[i] );
            } catch (NumberFormatException e) {
                Log.i(TAG, String.format("Could not parse versions to integer" +
                        " minVersionStrArr[%d] = [%s]", i, version1StrArr[i]));
            }
        }

        for ( int i = 0; i < version2StrArr.length && i < nrTerms; i++ ) {
            try {
                version2IntArr[i] = Integer.parseInt( version2StrArr[i] );
            } catch (NumberFormatException e) {
                Log.i(TAG, String.format("Could not parse versions to integer" +
                        " serverVersionStrArr[%d] = [%s]", i, version2StrArr[i]));
            }
        }

        // Equal versions reach the final else and return false. isVersionCompatible adds the
        // equality case separately.
        if ( version2IntArr[0] > version1IntArr[0] ) {
            return true;
        } else if ( version2IntArr[0] < version1IntArr[0] ) {
            return false;
        } else if ( version2IntArr[1] > version1IntArr[1] ) {
            return true;
        } else if ( version2IntArr[1] < version1IntArr[1] ) {
            return false;
        } else if ( version2IntArr[2] > version1IntArr[2] ) {
            return true;
        } else if ( version2IntArr[2] < version1IntArr[2] ) {
            return false;
        } else if ( version2IntArr[3] > version1IntArr[3] ) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isVersionCompatible(String minVersion, String version){
        boolean isCompatible = isVersionNewerOrTesting(minVersion, version) ||
                minVersion.equalsIgnoreCase( version );

        if (!isCompatible) {
            Log.i(TAG, String.format("Version [%s] is not compatible with native hull", version));
        }
        return isCompatible;
    }
}
