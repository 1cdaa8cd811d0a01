/*
 * Appends text lines or flattened stack traces to a per-day log file in a "log" folder under
 * external storage. Each log call builds the day's file name from the current date, makes sure the
 * folder exists, opens the file for appending and closes it after that single write. Write
 * failures are reported to the Android log instead of being thrown. The one-argument overload only
 * supplies a fixed tag to the tag-and-message overload.
 */
package com.alvolio.flsmobile;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FLSLogger {

	private static final String TAG_DEFAULT = "FLSLogger";

	public static void log( String logString ) {

		FLSLogger.log( TAG_DEFAULT, logString );

	} // end log

	public static void log( String TAG, String logString ) {

		// The file name and the line timestamp read the clock separately, so an entry written
		// across midnight can carry the next day's timestamp in the previous day's file.
		String fileName = generateFilename();
		File logDirectory = getLogDirectory();

		try {

			File file = new File( logDirectory, fileName );
			// The true flag appends to an existing file or creates a new one; try-with-resources
			// flushes and closes the writer on every call.
			try ( BufferedWriter bufWriter = new BufferedWriter(new FileWriter( file, true ) ) ) {

				String timestampString = getTimestampString();

				// Produces "timestamp [ TAG ] message" followed by a newline.
				String status = timestampString + " [ " + TAG + " ] " + logString + "\n";

				bufWriter.write( status );
			}

		} catch ( IOException e ) {

			// The entry is dropped; only this logcat message, under the caller's tag, remains.
			Log.i( TAG, "IOException while logging to file: " + e.getMessage() );

		} // end try-catch

	} // end log

	public static void log( String TAG, StackTraceElement[] stackTraceArr ) {

		String fileName 	= generateFilename();
		File logDirectory 	= getLogDirectory();

		try {

			File file 			= new File( logDirectory, fileName );
			try ( BufferedWriter bufWriter = new BufferedWriter(new FileWriter( file, true ) ) ) {

				// All frames go on one line, each followed by "; ", with no timestamp or tag; an
				// empty array writes just a newline.
				for( StackTraceElement entry : stackTraceArr ) {

					bufWriter.write( entry.toString() + "; ");

				} // end for each

				bufWriter.write( "\n" );
			}

		} catch ( IOException e ) {

			Log.i( TAG, "IOException while logging to file: " + e.getMessage() );

		} // end try-catch

	} // end log

	private static File getLogDirectory() {

		String logBasePath 	= Environment.getExternalStorageDirectory().getAbsolutePath();
		String logSubfolder = "/log";

		File logDirectory = new File( logBasePath + logSubfolder );

		// The mkdir result is ignored; if the folder can't be created, opening the writer fails
		// and the IOException handler reports it.
		if ( !logDirectory.isDirectory() ) {

			logDirectory.mkdir();

		} // end if

		return logDirectory;

	} // end getLogDirectory

	private static String generateFilename() {

		String filename;
		String filenamePrefix 	= "FLSMOBILE";
		String filenameSuffix 	= ".log";

		Calendar calendar 	= Calendar.getInstance();

		int year 			= calendar.get(Calendar.YEAR);
		int month 			= calendar.get(Calendar.MONTH);
		// Calendar.MONTH counts from zero, so January becomes 1 here.
		month += 1;
		int day 			= calendar.get(Calendar.DAY_OF_MONTH);

		// Month and day are padded to two digits, for example month 3 becomes "03".
		String timeString 	= "" + year + "-" + ( month < 10 ? "0" + month : month ) + "-" +
				( day < 10 ? "0" + day : day );

		filename = filenamePrefix + "_" + timeString + filenameSuffix;

		return filename;

	} // end generateFilename

	private static String getTimestampString() {

		Calendar calendar 	= Calendar.getInstance();
		String timestampString = "";

		int year 			= calendar.get(Calendar.YEAR);
		int month 			= calendar.get(Calendar.MONTH);
		month += 1;
		int day 			= calendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay 		= calendar.get(Calendar.HOUR_OF_DAY);
		int minute 			= calendar.get(Calendar.MINUTE);
		int second 			= calendar.get(Calendar.SECOND);
		int millisecond 	= calendar.get(Calendar.MILLISECOND);

		timestampString += year;
		timestampString += "-";
		timestampString += fillToDoubleDigits( month );
		timestampString += "-";
		timestampString += fillToDoubleDigits( day );
		timestampString += " ";
		timestampString += fillToDoubleDigits( hourOfDay );
		timestampString += ":";
		timestampString += fillToDoubleDigits( minute );
		timestampString += ":";
		timestampString += fillToDoubleDigits( second );
		timestampString += ".";
		timestampString += fillToTripleDigits( millisecond );

		return timestampString;

	} // end getTimestampString

	private static String fillToDoubleDigits( int timeIdentifier ) {

		// Values below 10 get one leading zero, so 7 gives "07" and 12 stays "12".
		return "" + ( timeIdentifier < 10 ? "0" + timeIdentifier : timeIdentifier );

	} // end fillToDoubleDigits

	private static String fillToTripleDigits( int timeIdentifier ) {

		// Pads milliseconds to three digits: 5 gives "005", 42 gives "042" and 123 stays "123".
		return "" + ( timeIdentifier < 10 ? "00" + timeIdentifier : ( timeIdentifier >= 100 ? timeIdentifier : "0" + timeIdentifier) );

	} // end fillToTripleDigits

} // end FLSLogger
