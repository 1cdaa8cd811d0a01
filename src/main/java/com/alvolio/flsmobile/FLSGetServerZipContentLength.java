/*
 * Sends an HTTP HEAD request to a URL and records the Content-Length the server reports, to be
 * read later through getContentLength. The request applies the given connect and read timeout and
 * the SMP headers from AppSettings. Any timeout or other exception leaves 0 as the result.
 */
package com.alvolio.flsmobile;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FLSGetServerZipContentLength implements Runnable {
    private static final String TAG = "FLSGetServerVersion";
    private final AppSettings appSettings;
    private final String zipUrl;
    private final int timeout;
    /**
     * Remains 0 until run succeeds, and is also 0 after any failure.
     */
    private int contentLength = 0;

    public FLSGetServerZipContentLength(AppSettings as, String url, int tOut) {
        appSettings = as;
        zipUrl = url;
        timeout = tOut;
    }

    public void run() {
        // headers-only request to read the size of the remote file
        HttpURLConnection httpUrlConnection;
        Log.i(TAG, "Starting HEAD request: " + zipUrl);
        try {
            URL url = new URL(zipUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(timeout);
            httpUrlConnection.setReadTimeout(timeout);
            appSettings.setSMPHeadersForRequest(httpUrlConnection);
            // HEAD fetches only the headers, so the file body is never downloaded.
            httpUrlConnection.setRequestMethod("HEAD");

            // getContentLength returns -1 when the header is absent or does not fit in an int, so
            // a successful request can still yield -1, distinct from the 0 used for failures.
            contentLength = httpUrlConnection.getContentLength();
            httpUrlConnection.disconnect();

        } catch (SocketTimeoutException e) {
            // The timeout is in milliseconds; the log shows whole seconds.
            Log.i(TAG, "SocketTimeoutException: server did not respond within " + timeout / 1000 + " seconds; URL was: " + zipUrl);
            contentLength = 0;
        } catch (Exception e) {
            Log.i(TAG, "Exception while getting filesize for update: " + e.toString());
            contentLength = 0;
        }
    }

    /**
     * @return the content-length of the remote file (in the webserver)
     */
    public int getContentLength() {
        return contentLength;
    }
}
