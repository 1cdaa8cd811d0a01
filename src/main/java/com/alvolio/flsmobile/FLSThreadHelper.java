package com.alvolio.flsmobile;

import android.util.Log;

/**
 * Runs each server request on its own thread and blocks until that thread ends.
 */
public class FLSThreadHelper {

	private static final String TAG = "FLSThreadHelper";

	private final AppSettings appSettings;
	private final int globalRequestTimeout;

	public FLSThreadHelper( AppSettings appSettings, int globalRequestTimeout ) {

		this.appSettings = appSettings;
		this.globalRequestTimeout = globalRequestTimeout;

	} // end constructor

	public String getServerVersionString( String versionUrl ) {

		String serverVersionStr;

		FLSGetServerVersion getServerVersionTask 	= new FLSGetServerVersion( appSettings, versionUrl, globalRequestTimeout );
		Thread getServerVersionThread 				= new Thread( getServerVersionTask );
		getServerVersionThread.start();

		try {

			// join makes this call synchronous, so the caller's thread waits for the whole
			// request.
			getServerVersionThread.join();
			serverVersionStr = getServerVersionTask.getServerVersionStr();

		} catch ( InterruptedException e ) {

			Log.i( TAG, "InterruptedException: Receiving version from server was interrupted!" );
			// An interrupted wait yields an empty string instead of an exception; the caller keeps its interrupt.
			Thread.currentThread().interrupt();
			serverVersionStr = "";

		} // end try-catch

		return serverVersionStr;

	} // end getServerVersionString

	public int getServerVersionContentLength( String zipUrl ) {

		int contentLength;

		FLSGetServerZipContentLength getContentLengthTask = new FLSGetServerZipContentLength( appSettings, zipUrl, globalRequestTimeout );
		Thread getContentLengthThread = new Thread( getContentLengthTask );
		getContentLengthThread.start();

		try {

			getContentLengthThread.join();

			contentLength = getContentLengthTask.getContentLength();

		} catch ( InterruptedException e ) {

			Log.i( TAG, "InterruptedException: Receiving content length from server was interrupted!" );
			// An interrupted wait yields 0, which has the same value as a reported length of 0; the caller keeps its interrupt.
			Thread.currentThread().interrupt();
			contentLength = 0;

		} // end try-catch

		return contentLength;

	} // end getServerVersionContentLength

} // end FLSThreadHelper
