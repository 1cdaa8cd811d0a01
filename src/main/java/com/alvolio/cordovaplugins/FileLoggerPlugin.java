/*
 * Appends a text line supplied by the JavaScript side to a per-day log file in a "log" folder
 * under the app's external data directory. The "log" action is the only one handled; any other
 * gets INVALID_ACTION. The first time external storage is found unmounted, a flag turns logging
 * off for the rest of this plugin instance's life.
 */
package com.alvolio.cordovaplugins;

import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alvolio.util.PathHelper;
import com.alvolio.util.StorageAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class FileLoggerPlugin extends CordovaPlugin {

    /**
     * Starts true and is only ever set to false, never back, so one unmounted check stops all
     * later writes.
     */
    private boolean canLogToExternalDirectory = true;
    private StorageAccess storageAccess;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        final AppCompatActivity activity = this.cordova.getActivity();
        storageAccess = new StorageAccess(activity);

        PluginResult.Status status = PluginResult.Status.OK;
        String message = "";

        if(action.equals("log")){
            // Still sends an OK result, but returns false, which Cordova treats as an unhandled
            // action.
            if(!canLogToExternalDirectory){
                callbackContext.sendPluginResult(new PluginResult(status,message));
                return false;
            }

            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                String fileName = getFileName();
                File logFolder = getLogDirectory();
                if (!logFolder.isDirectory()) {
                    // mkdir creates only the last path segment; a failure is just logged, and the
                    // write below then fails into the ignored catch.
                    if (!logFolder.mkdir()) {
                        Log.e("FileLoggerPlugin", "Failed to create log directory!");
                    }
                }
                File outputFile = new File(logFolder, fileName);
                // The append flag adds to an existing file for the same day instead of truncating
                // it.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true)))
                {
                    bw.write(args.getString(0) + "\n");
                } catch (IOException|JSONException e) {
                    // write failures are silently ignored
                }
            }
            else{
                canLogToExternalDirectory = false;
            }
        }
        else {
            status = PluginResult.Status.INVALID_ACTION;
        }

        callbackContext.sendPluginResult(new PluginResult(status,message));
        return true;
    }

    private File getLogDirectory(){
        return PathHelper.filepath(storageAccess.getExternalDataDir().getPath(), "log");
    }

    private String getFileName() {
        Calendar c= Calendar.getInstance();
        int y=c.get(Calendar.YEAR);
        int m=c.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so January (0) becomes 1.
        m=m+1;
        int d=c.get(Calendar.DAY_OF_MONTH);
        // Pads to two digits, e.g. month 3 and day 5 give "03" and "05".
        String month = m < 10 ? "0" + m : m + "";
        String day = d < 10 ? "0" + d : d + "";

        return "FLSMOBILE_" + y + "-" + month + "-" + day + ".log";
    }
}
