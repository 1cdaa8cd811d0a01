/*
 * Fetches a short text from a URL on whatever thread runs it and keeps the result for a later
 * getServerVersionStr call. The request uses the given timeout for connect and read and adds the
 * SMP headers from AppSettings. Failure is encoded in the result: an empty string after a timeout
 * or any other exception, and "tryFallback" after any other I/O error.
 */
package com.alvolio.flsmobile;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Runnable class to load the fls-version from the server
 */
public class FLSGetServerVersion implements Runnable {
    private static final String TAG = "FLSGetServerVersion";
    private final AppSettings appSettings;
    private final String versionUrl;
    private final int timeout;
    /**
     * Stays "" until run finishes, so the getter is only meaningful after run has returned.
     */
    private String serverVersionStr = "";

    public FLSGetServerVersion(AppSettings as, String url, int tOut) {
        appSettings = as;
        versionUrl = url;
        timeout = tOut;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        InputStream in;
        BufferedReader reader;
        StringWriter writer;

        String line;

        try {
            conn = (HttpURLConnection) (new URL(versionUrl)).openConnection();
            // Timeouts are in milliseconds; the log divides by 1000, so 5000 is reported as 5
            // seconds.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            appSettings.setSMPHeadersForRequest(conn);
            in = conn.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in));
            writer = new StringWriter();

            // readLine strips line breaks, so the lines are joined with nothing between them
            // before trimming; for example, "7.1\n" becomes "7.1".
            while ((line = reader.readLine()) != null) {
                writer.write(line);
            }

            reader.close();
            writer.close();
            in.close();
            serverVersionStr = writer.toString().trim();
        } catch (SocketTimeoutException e) {
            Log.i(TAG, "SocketTimeoutException: server did not respond within " + timeout / 1000 + " seconds");
            serverVersionStr = "";
        } catch (IOException e) {
            Log.i(TAG, "IOException: could not obtain version information from server with URL " + versionUrl + "; message: " + e.getMessage());
            // The only outcome that yields this marker rather than an empty string.
            serverVersionStr = "tryFallback";
        } catch (Exception e) {
            Log.i(TAG, "Exception while reading server version information from " + versionUrl);
            serverVersionStr = "";
        } finally {
            if (conn != null) {
                // Runs on every path, including errors after the connection was opened.
                conn.disconnect();
            }
        }
    }

    /**
     * @return the string containing the server version information
     */
    public String getServerVersionStr() {
        return serverVersionStr;
    }
}
