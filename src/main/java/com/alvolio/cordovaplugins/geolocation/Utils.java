/*
 * Collects the settings and helpers for background tracking. One private preferences file holds
 * the requesting flag and the server settings that BackgroundTracking.startTracking writes.
 * sendToServer reads those settings again on every call, so the latest start applies to the next
 * fix. Sends run on one static background thread and go out one at a time, in the order they were
 * queued. The text helpers format a location for logs and a title.
 */
package com.alvolio.cordovaplugins.geolocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.alvolio.flsmobile.R;
import com.alvolio.util.ServerHeaderHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and helpers shared by the background tracking service, receiver and intent service.
 */
public class Utils {

    private static final String TAG = "GeolocationUtils";

    /**
     * The names are package-private so BackgroundTracking can write the same keys.
     */
    static final String PREFS_NAME = "BackgroundTracking";
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requestingLocationUpdates";
    static final String KEY_SERVER_URL = "serverUrl";
    static final String KEY_HEADERS = "headers";
    static final String KEY_FM_EXT_ID = "fmExtId";

    /**
     * One thread shared by every caller in the process.
     */
    private static final Executor sendExecutor = Executors.newSingleThreadExecutor();

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        getPreferences(context).edit().putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }

    public static String getLocationText(Location location) {
        // Latitude comes before longitude, for example "(52.5, 13.4)"; null gives "Unknown
        // location".
        return location == null ? "Unknown location" : "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    public static String getLocationTitle(Context context) {
        // The current time is formatted in the default locale and inserted into the
        // location_updated string.
        return context.getString(R.string.location_updated, DateFormat.getDateTimeInstance().format(new Date()));
    }

    /**
     * POSTs {fmExtId, latitude, longitude, timestamp} with the stored headers to the server URL
     * that BackgroundTracking.startTracking stored, off the calling thread.
     */
    public static void sendToServer(Context context, Location location) throws JSONException {
        SharedPreferences preferences = getPreferences(context);
        // With nothing stored the URL is "", so new URL throws MalformedURLException on the send
        // thread, where it is only logged.
        String serverUrl = preferences.getString(KEY_SERVER_URL, "");
        // The default "{}" yields no extra headers. Stored text that is not valid JSON throws
        // JSONException to the caller before anything is queued.
        JSONObject headers = new JSONObject(preferences.getString(KEY_HEADERS, "{}"));
        ServerHeaderHelper.ServerHeaderLists headerLists = ServerHeaderHelper.getServerHeaderListsFromJsonObject(headers);

        // The body is built on the calling thread, so it holds the values as they were at call
        // time, even if settings change before it is sent.
        JSONObject body = new JSONObject();
        body.put("fmExtId", preferences.getString(KEY_FM_EXT_ID, ""));
        body.put("latitude", location.getLatitude());
        body.put("longitude", location.getLongitude());
        // Location.getTime is in milliseconds since the epoch, in UTC.
        body.put("timestamp", location.getTime());

        sendExecutor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Content-Type is set before the stored headers, so a stored header with the same
                // name replaces it.
                connection.setRequestProperty("Content-Type", "application/json");
                for (int i = 0; i < headerLists.headerKeyList.length; i++) {
                    connection.setRequestProperty(headerLists.headerKeyList[i], headerLists.headerValueList[i]);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the request. The code is only logged, and
                // nothing is retried.
                Log.i(TAG, "Location sent to " + serverUrl + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Log.i(TAG, "Could not send location to " + serverUrl + ": " + e.getMessage());
            }
        });
    }
}
