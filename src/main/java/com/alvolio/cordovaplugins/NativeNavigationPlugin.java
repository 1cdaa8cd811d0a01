package com.alvolio.cordovaplugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alk.sdk.AlkMsg;
import com.alvolio.flsmobile.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the Cordova Plugin used to launch the different navigation 
 * systems supported
 *
 */
public class NativeNavigationPlugin extends CordovaPlugin {

	/**
	 * Log tag
	 */
	private final String TAG = "NativeNavigationPlugin";
	
	/**
	 * Debug mode on/off
	 */
	private final boolean debug = true;
	
	/**
	 * Holds the package name of the CoPilot installation on the device
	 */
	private String cpPackageName = null;
	
	/**
	 * The trip ID when we adding a stop
	 */
	private int tripID = 0;
	
	/**
	 * How long startMessaging waits for CoPilot to connect, and then for the geocode answer
	 */
	private static final int MESSAGING_TIMEOUT_MS = 60000;
	
	/**
	 * Did the Copilot SDK geocode the address sent in the most recent request from the js side?
	 */
	public boolean isGeocoded = false;
	
	/**
	 * This class is used to load the address object from the js side and 
	 * decode any non-UTF8 characters
	 */
	private class AddressObj {
		
		/**
		 * Indicates whether the address was already geocoded<br>
		 * -1=geocoding failed, 0=not tried or trying, 1=geocoding was successful
		 */
		public volatile int geocodeStatus;

		/**
		 * If true, do not decode any non-UTF8 characters
		 */
		private boolean readRawValues = false;
		
		/**
		 * If false, we need to decode any non-UTF8 characters to properly display them
		 * @param rawValues
		 */
		public void setReadRawValues(boolean rawValues) {
			readRawValues = rawValues;
		}
		
		/**
		 * The name of the stop
		 */
		private String name;
		
		public void setName(String name) {
			if (name != null && !name.equals("null"))
				this.name = name;
			else 
				this.name = "Auftrag";
		}
		
		/**
		 * The house number
		 */
		private String houseNo;
		
		public void setHouseNo(String houseNo) {
			if(!readRawValues)
				try {
					houseNo = new String(houseNo.getBytes(),0,houseNo.getBytes().length,"UTF8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }

			this.houseNo = houseNo;
		}
		
		/**
		 * The name of the street
		 */
		private String street;
		
		public void setStreet(String street) {
			if(!readRawValues) {
				try {
					street = new String(street.getBytes(),0,street.getBytes().length,"UTF8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				
				// Only in non-raw mode, umlauts in the street lose their dots, e.g. "Übersee"
				// becomes "Ubersee".
				street = street.replaceAll("Ü", "U");
				street = street.replaceAll("Ä", "A");
				street = street.replaceAll("Ö", "O");
			}

			this.street = street;
		}
		
		/**
		 * The ZIP code
		 */
		private String zip;
		
		public void setZip(String zip) {
			if(!readRawValues)
				try {
					zip = new String(zip.getBytes(),0,zip.getBytes().length,"UTF8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }

			this.zip = zip;
		}
		
		/**
		 * The city name
		 */
		private String city;
		
		public void setCity(String city) {
			if(!readRawValues){
				try {
					city = new String(city.getBytes(),0,city.getBytes().length,"UTF8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }

				city = city.replaceAll("Ü", "Ue");
				city = city.replaceAll("Ä", "Ae");
			}

			this.city = city;
		}
		
		public void setCountry(String country) {
			if(!readRawValues){
				// An empty or one-character country becomes the default locale's language code in
				// upper case, e.g. "de" becomes "DE". In raw mode the value is kept as given.
				if(country.compareTo("") == 0 || country.length() < 2) {
					//fall back to the default language since no country was given
					country = Locale.getDefault().getLanguage().toUpperCase();
				}
				this.country = country;
			}else{
				this.country = country;
			}
		}
		/**
		 * The country name or 2-digit international code
		 */
		private String country;
		
		/**
		 * The WGS84 geocoordinates of Longitude x 100.000 of this address
		 */
		public double longitude;
		
		/**
		 * The WGS84 geocoordinates of Latitude x 100.000 of this address
		 */
		public double latitude;
		
		/**
		 * Sets all properties of this class according to the JSONObject
		 * @param jsonObject
		 */
		public void readFromJSONObject(JSONObject jsonObject){
			//clear geocode status
			geocodeStatus = 0;
			setName(tryToRead(jsonObject, "Name"));
			setHouseNo(tryToRead(jsonObject, "HouseNo"));
			setStreet(tryToRead(jsonObject, "Street"));
			setZip(tryToRead(jsonObject, "Zip"));
			setCity(tryToRead(jsonObject, "City"));
			setCountry(tryToRead(jsonObject, "Country"));
		    // A missing Latitude or Longitude key reads as null, so parseDouble throws.
		    // extractAddressFromJson then returns false.
		    latitude = Double.parseDouble(tryToRead(jsonObject, "Latitude"));
		    longitude = Double.parseDouble(tryToRead(jsonObject, "Longitude"));	
		}
		
		private String tryToRead(JSONObject jsonObject, String param) {
			String result;
			try {
				result = jsonObject.getString(param);
				if("null".equals(result)){
					result = null;
				}
			} catch (JSONException e1) {
				Log.e(TAG, "JSONException while reading "+ param +": " + e1.getMessage());
				// A missing key reads as null, so isAddressValid() sees the field as missing.
				result = null;
			}
			
			return result;
		}
		
		public boolean isAddressValid() {
			// All five fields must be non-null. The name is not checked.
			return country != null && city != null && zip != null && street != null && houseNo != null;
		}
		
		/**
		 * Only strictly positive values pass. A zero or negative latitude or longitude falls
		 * through to ERR_INVALID_COORDS.
		 */
		public boolean areCoordsValid() {
			return latitude > 0 && longitude > 0;
		}
		
		@Override
		public String toString() {
			return "AddressObj[ GeocodeStatus: "+ geocodeStatus +"; Street: "+ street +"; HouseNo: "+houseNo+"; City: "+city+"; Country: "+country+"]"; 
		}

		
	}
	
	/**
	 * Tries to read the AddressObj sent from the js side
	 * using a JSON object
	 * @param args The JSONArray from the js side
	 * @param rawValues If true, indicates that the data
	 * is already in UTF8, else, special characters must
	 * be decoded into UTF8 first
	 * @return true if the address was read and stored
	 */
	public boolean extractAddressFromJson(JSONArray args, boolean rawValues) {
		// A new object per request starts with geocodeStatus 0. It replaces StaticData._addressObj
		// only after a complete read.
		AddressObj addressFromJson = new AddressObj();
		//set property on AddressObj
		addressFromJson.setReadRawValues(rawValues);
		
		JSONObject jsonObject;
		try {
			// Only the first element of args is read. An empty array or a non-object entry returns
			// false.
			jsonObject = args.getJSONObject(0);
		} catch (JSONException e1) {
			Log.e(TAG, "JSONException: "+ e1.getMessage());
			return false;
		}
		
		try{
			addressFromJson.readFromJSONObject(jsonObject);
			StaticData._addressObj = addressFromJson;
		}catch(Exception ex){
			Log.e(TAG, "jsonObj Exception: "+ ex.getMessage());
			return false;
		}
		return true;
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbContext) {
		PluginResult result = null;
		
		// Check the type of navigation system to launch
		if( action.equals( "openCoPilot" ) ) {
			//Get the parameter passed from the JS Side
			
			if(!extractAddressFromJson(args, false)) {
				result = new PluginResult(PluginResult.Status.ERROR, "ERR_INVALID_COORDS");
				cbContext.sendPluginResult(result);
				sendPluginResultFailure("ERR_INVALID_COORDS");
			} else {
				// a geocode of an earlier request says nothing about this one
				isGeocoded = false;
				// These must be set before openCoPilot(), because SetCoPilotPackageName() and the
				// launch both read StaticData._contextActivity.
				StaticData._cbContext = cbContext;
				StaticData._webView = this.webView;
				StaticData._contextActivity = this.cordova.getActivity();
				StaticData._contextActivity.getIntent().addCategory(Intent.CATEGORY_LAUNCHER);
				StaticData._contextActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				StaticData._contextActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				
				// OK is sent before the launch is attempted. A failed launch is never reported
				// back through this callback.
				result = new PluginResult( PluginResult.Status.OK, "COPILOT_STARTING" );
				cbContext.sendPluginResult(result);
				openCoPilot();
				// cpPackageName stays null when no package or several packages were found. With
				// several, the dialog's choice launches the app from onClick, but messaging does
				// not start for this request. Later requests reuse the stored name.
				if(this.cpPackageName != null) {//openCoPilot() sets cpPackageName
					this.startMessaging();
				}
					
			}
		} else if (action.equals( "openNavigon" )){
			result = new PluginResult(PluginResult.Status.ERROR, "ERR_UNSUPPORTED");
			Log.e(this.TAG, "Navigation with Navigon is not supported!");
			cbContext.sendPluginResult(result);
			sendPluginResultFailure("ERR_UNSUPPORTED");
			
		} else if (action.equals( "openSygic" )){
			//Get the parameter passed from the JS Side
			boolean extracted = extractAddressFromJson(args, true);
			// The street address takes priority. Coordinates are used only when one of the five
			// address fields is null.
			if( extracted && StaticData._addressObj.isAddressValid() ) {
				String sygicURIStr = String.format("com.sygic.aura://address|%s|%s|%s|%s|%s|%s",
						StaticData._addressObj.country, StaticData._addressObj.city,
						StaticData._addressObj.zip, StaticData._addressObj.street,
						StaticData._addressObj.houseNo, "drive");
				Uri sygicURI = Uri.parse(sygicURIStr);
				Intent launchIntent = new Intent(Intent.ACTION_VIEW, sygicURI);
				
				// Launch the Sygic Application and also pass the extra parameters
				result = new PluginResult( PluginResult.Status.OK, "NATIVE_NAVIGATION_STARTING" );
				cbContext.sendPluginResult(result);
				try {
					this.cordova.getActivity().startActivity(launchIntent);
				} catch(ActivityNotFoundException e) {
					LOG.e(TAG, e.toString());
				}
			}
			else if( extracted && StaticData._addressObj.areCoordsValid() ) {
				// Longitude comes before latitude here. Both are unscaled first, e.g. 1139000
				// becomes 11.39.
				String sygicURIStr = String.format("com.sygic.aura://coordinate|%s|%s|%s",
						StaticData._addressObj.longitude/100000, StaticData._addressObj.latitude/100000,
						"drive");
				Uri sygicURI = Uri.parse(sygicURIStr);
				Intent launchIntent = new Intent(Intent.ACTION_VIEW, sygicURI);
				
				// Launch the Sygic Application and also pass the extra parameters
				result = new PluginResult( PluginResult.Status.OK, "NATIVE_NAVIGATION_STARTING" );
				cbContext.sendPluginResult(result);
				try {
					this.cordova.getActivity().startActivity(launchIntent);
				} catch(ActivityNotFoundException e) {
					LOG.e(TAG, e.toString());
				}
			} else {
				result = new PluginResult(PluginResult.Status.ERROR, "ERR_INVALID_COORDS");
				cbContext.sendPluginResult(result);
				sendPluginResultFailure("ERR_INVALID_COORDS");
			}
		} else if(action.equals("openNativeMapsApp")) {
			boolean extracted = extractAddressFromJson(args, true);
			// Coordinates arrive scaled by 100000, e.g. 4812345 becomes 48.12345 degrees before
			// the range check below.
			double latitude = extracted ? StaticData._addressObj.latitude/100000 : 0;
			double longitude = extracted ? StaticData._addressObj.longitude/100000 : 0;
			
			if(!extracted || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
				result = new PluginResult( PluginResult.Status.ERROR, "ERR_INVALID_COORDS" );
				cbContext.sendPluginResult(result);
				sendPluginResultFailure("ERR_INVALID_COORDS");
			} else {
				// %s on a double uses Double.toString, so the decimal separator is always a dot
				// whatever the default locale.
				String googleMapsURIStr = String.format("google.navigation:ll=%s,%s&mode=d", latitude, longitude);
				Uri googleMapsURI = Uri.parse(googleMapsURIStr);
				Intent launchIntent = new Intent(Intent.ACTION_VIEW, googleMapsURI);
				
				result = new PluginResult( PluginResult.Status.OK, "NATIVE_NAVIGATION_STARTING" );
				cbContext.sendPluginResult(result);
				this.cordova.getActivity().startActivity(launchIntent);
			}
		} else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, "ERR_INVALID_ACTION");
			cbContext.sendPluginResult(result);
			sendPluginResultFailure("ERR_INVALID_ACTION");
		}
		
		return true;
	}
	
	/**
	 * Logs a successful result to the JS console
	 * @param result
	 */
	private void sendPluginResultSuccess(String result) {
		if(this.debug) {
			Log.i(TAG, "sendPluginResultSuccess( result = "+ result +" )");
		}
		
		// No null check is done here. This method is only called from the geocode callback, which
		// runs after the CoPilot request has set _webView.
		StaticData._webView.sendJavascript("console.log( 'Result from "+ TAG +": "+ result +"' );");
	}
	
	/**
	 * Logs a failed result to the JS console
	 * @param result
	 */
	private void sendPluginResultFailure(String result) {
		if(this.debug) {
			Log.i(TAG, "sendPluginResultFailure( result = "+ result +" )");
		}
		
		//the web view is only known after CoPilot was requested once
		if(StaticData._webView != null) {
			StaticData._webView.sendJavascript("console.log( 'Result from "+ TAG +": "+ result +"' );");
		}
	}
	
	/**
	 * Tries to launch CoPilot using intents
	 */
	private void openCoPilot(){
		
		//Start the CoPilot Navigation Activity
		Intent myIntent = new Intent(Intent.ACTION_MAIN);
	
		//Add all the Extra parameters to get you back into your Activity after you notify the SDK
		//that Turn-By-Turn has finished.
		myIntent.putExtra("SDK_CLIENT_PACKAGE_NAME", "com.alvolio.flsmobile");
		myIntent.putExtra("SDK_CLIENT_CLASS_NAME", "com.alvolio.flsmobile.MainActivity");
		
		// This call returns at once when a package name is already known, so the first choice is
		// kept for the plugin's lifetime.
		SetCoPilotPackageName();
		
		if(cpPackageName != null) {
		    Log.i(TAG, "got package name: " + cpPackageName);
		    myIntent.setClassName(cpPackageName, "com.alk.copilot.Copilot");
		    
		    // If the first class name cannot be started, the second is tried. A failure there is
		    // not caught.
		    try {
		    	StaticData._contextActivity.startActivity(myIntent);				    	
		    	Log.i(TAG, "CoPilot activity started via com.alk.copilot.Copilot");
			} catch (Exception e) {
		    	myIntent.setClassName(cpPackageName, "com.alk.copilot.CopilotActivity");
		    	StaticData._contextActivity.startActivity(myIntent);
		    	Log.i(TAG, "CoPilot activity started via com.alk.copilot.CopilotActivity");
			}
		 }
	}
	
	public void startMessaging() {
		boolean libraryLoaded = false;
		try {
			// If the native library cannot be loaded, the error is logged and messaging is
			// skipped. The app may still have been launched.
			System.loadLibrary("alksdk");
			libraryLoaded = true;
		}
		catch(UnsatisfiedLinkError ule) {
			Log.e(TAG, ule.getMessage());
		}
		if(libraryLoaded) {
			// A non-positive result ends messaging here, before any geocode request.
			if (AlkMsg.Msg_StartUp(null, null, true, true, true, 0, null) <= 0)
			{
				Log.i(TAG, "StartUp failed");
				return;
			}
			else {
				//register OnGenericInformationReceived as callback for generic information messages
				int ret = AlkMsg.Msg_UpdateOptions(-251657947, true, false, "OnGenericInformationReceived", 0, this);
				Log.i(TAG, "resultUpdateOptions (GenericInformation): "+ ret);
			}
			int bConnected = 0;
			int waitedMillis = 0, waitInc = 100;
			//wait until CoPilot is connected, at most MESSAGING_TIMEOUT_MS
			while( bConnected == 0 && waitedMillis < MESSAGING_TIMEOUT_MS ){
				try {
					Thread.sleep(waitInc);
				} catch (InterruptedException e) {
					Log.i(TAG, "InterruptedException: "+ e.getMessage());
				}
				waitedMillis += waitInc;
				if(AlkMsg.Msg_IsConnected() == 1) {
					bConnected = 1;
				}
			}
			if(bConnected == 0) {
				Log.i(TAG, "CoPilot did not connect within "+ MESSAGING_TIMEOUT_MS/1000 +" seconds");
				return;
			}
			Log.i(TAG, "Connected after "+ (double)waitedMillis/1000 +" seconds");
			Log.i(TAG, "Geocoding AddressObj: "+ StaticData._addressObj);
			// Only street, city and country go to the geocoder. The house number and zip are not
			// sent.
			int errorCode = AlkMsg.Msg_RequestGeocode("Test", 0, StaticData._addressObj.street, StaticData._addressObj.city, StaticData._addressObj.country, null, null, -1, -1);
			Log.i(TAG, "AlkMsg.Msg_RequestGeocode => "+ errorCode);
			if(StaticData._addressObj.geocodeStatus == 0) { //Not yet geocoded
				//wait until geocoding is complete; no answer within MESSAGING_TIMEOUT_MS counts as failed
				for(int waited = 0; StaticData._addressObj.geocodeStatus == 0 && waited < MESSAGING_TIMEOUT_MS; waited += 500) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Log.i(TAG, "Thread.sleep Exception: "+ e.getMessage());
					}
				}
				this.addStopFromAddressObj();
			} else {
				Log.i(TAG, "else StaticData._addressObj.GeocodeStatus == "+ StaticData._addressObj.geocodeStatus);
				this.addStopFromAddressObj();
			}
			
		}
	}
	
	public void addStopFromAddressObj() {
		// Only a successful geocode (status 1) builds and sends a trip. Status -1, or 0 when no
		// answer came, shows an error toast instead.
		if(StaticData._addressObj.geocodeStatus == 1) {	
			tripID = AlkMsg.Msg_TripLoad(0x502, 0, -251657596 );
			Log.i(TAG, "NavigationSystemCopilot.onAddStop() name1: '"+ StaticData._addressObj.name +"'");
			Log.i(TAG, "NavigationSystemCopilot.onAddStop() street: '"+ StaticData._addressObj.street +"'");
			Log.i(TAG, "NavigationSystemCopilot.onAddStop() city: '"+ StaticData._addressObj.city +"'");
			Log.i(TAG, "NavigationSystemCopilot.onAddStop() country: '"+ StaticData._addressObj.country +"'");
			int resultCode = AlkMsg.Msg_TripAddStopWithHouseNum(tripID, StaticData._addressObj.name, null, StaticData._addressObj.street, StaticData._addressObj.city, StaticData._addressObj.country,
					null, "", 0, 0, -251657596, null, null, null, 1 );
			Log.i(TAG, "AlkMsg.Msg_TripAddStopWithHouseNum( "+ StaticData._addressObj +" ) => "+ resultCode);
			if(resultCode >= 0) {
				try {
					// This sleep blocks the calling thread for five seconds before the trip is
					// sent.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AlkMsg.Msg_SendGenericData(100, 1, -1, -1);
			
				int rslt = AlkMsg.Msg_SendTrip(tripID, -1, -1, -251657596);
				Log.i(TAG, "AlkMsg.Msg_SendTrip() => "+ rslt);
			}
		} else {
			// this runs on the bridge's thread; toasts need the UI thread
			this.cordova.getActivity().runOnUiThread(() -> showMessage( this.cordova.getActivity().getApplicationContext(), "Geocoding failed.\nPlease enter the address manually.", "error" ));
		}
		AlkMsg.Msg_ParserDelete(tripID);
	}
	
	/**
	 * This function is used to get the CoPilot package name on the device
	 */
	public void SetCoPilotPackageName()
	{	
		//Check if the cpPackageName is already set, if not, find which CoPilot package we are using
		if (cpPackageName != null)
			return;
		
		List<String> packageNames = new ArrayList<String>();		
		PackageManager packageManager = StaticData._contextActivity.getPackageManager();
		// Return a List of all packages that are installed on the device.
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
		
		// Go through the List of all Applications installed on the device and collect the packages
		// whose name contains the copilot string
		for (int i = 0; i < packages.size(); i++) {
			if (packages.get(i).packageName != null) {
				// The match is a case-insensitive substring test. Locale.US keeps lowercasing
				// independent of the device language.
				if (packages.get(i).packageName.toLowerCase(Locale.US).contains("copilot"))
					packageNames.add(packages.get(i).packageName);
			}
		}
		
		//If only one CoPilot is installed, use that one, else, display selection form
		if( packageNames.size() == 1 )
			cpPackageName = packageNames.get(0);
		else if( packageNames.size() > 1 ) {//Display selection form
			Log.i(TAG, "Multiple versions ("+ packageNames.size() +") found, displaying selection dialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(StaticData._contextActivity);
			builder.setTitle("Select CoPilot to Connect");
			//Convert List into String[]
			String[] stringArray = new String[packageNames.size()];
	        for(int i = 0; i < stringArray.length; i++) {
	        	stringArray[i] = packageNames.get(i);
	        }
			builder.setAdapter(new ArrayAdapter<String>(StaticData._contextActivity,
					android.R.layout.select_dialog_item, stringArray),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into the list shown, which has the same order as
							// packageNames.
							cpPackageName = stringArray[which];
							Log.i(TAG, "User selected option "+ which);
							openCoPilot();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {//NO copilot installed on the device
			// Create and display a dialog telling the user that CoPilot is not installed on the device
			AlertDialog.Builder builder = new AlertDialog.Builder( cordova.getActivity() );
			builder.setMessage( "CoPilot is not installed" );
			builder.setTitle( "Error" );
			builder.setNegativeButton( "close", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id )
			{ dialog.cancel(); } } );
			builder.create();
			builder.show();
		}
	}
	
	/**
	 * Called from the CoPilot SDK when the Geocoder finishes with a valid or invalid address
	 */
	public void OnGenericInformationReceived(int hMsg, int param) {
		Log.i(TAG, "OnGenericInformationReceived()");
		
		int[] identifier = new int[1];
		//second and third header values are not used
		int[] header1 = new int[1];
		int[] header2 = new int[1];
		int[] info1 = new int[1];
		int[] info2 = new int[1];
		double[] info3 = new double[1];
		double[] info4 = new double[1];
		byte[] info5 = new byte[128]; //Stopname
		byte[] info6 = new byte[128];
		
		// Each parse handle is released with Msg_ParserDelete once handling is done.
		int hParser = AlkMsg.Msg_GenericInformationParse(hMsg, param);
		AlkMsg.Msg_GenericInformationGetHeader(hParser, identifier, header1, header2);
		
		if(identifier[0] == 9) {//MSG_IDT_GEOCODE
			AlkMsg.Msg_GenericInformationGetDetails(hParser, 0, info1, info2, info3, info4, info5, info5.length, info6, info6.length);
			String stopName = "";
			try {
				// trim() also strips the trailing NUL bytes left in the 128-byte buffer by a
				// shorter stop name.
				stopName = (new String(info5, 0, info5.length, "UTF8")).trim();
				
				// A zero in either coordinate counts as a failed geocode.
				if(info1[0] != 0 && info2[0] != 0) { //if Latitude and Longitude is not 0, geocoding was successful
					// The coordinates are stored as received. Setting geocodeStatus afterwards
					// releases the wait loop in startMessaging().
					StaticData._addressObj.latitude = info1[0];
					StaticData._addressObj.longitude = info2[0];
					StaticData._addressObj.geocodeStatus = 1;
					Log.i(TAG, "Successfully geocoded! Stopname: "+ stopName +", AddressObj: "+ StaticData._addressObj);
					isGeocoded = true;
				} else {
					Log.i(TAG, "Geocoding failed!");
					StaticData._addressObj.geocodeStatus = -1;
				}
			} catch (Exception e) {
				Log.i(TAG, "Exception while parsing MSG_IDT_GEOCODE result: "+ e.getMessage());
				e.printStackTrace();
			}
			
			if(!this.isGeocoded) {
				sendPluginResultFailure("ERR_GEOCODE_FAILED");
			} else {
				sendPluginResultSuccess("GEOCODE_SUCCESS");
			}
		} else {
			String[] infos = new String[]{"identifier: "+ identifier[0], 
									"info1: "+ info1[0],
									"info2: "+ info2[0],
									"info3: "+ info3[0],
									"info4: "+ info4[0],
									null,
									null};
			try {
				infos[5] = "info5: "+ (new String(info5, 0, info5.length, "UTF8")).trim();
				infos[6] = "info6: "+ (new String(info6, 0, info6.length, "UTF8")).trim();
			} catch(Exception e) {
				Log.i(TAG, "Exception while trying to parse info: "+ e.getMessage());
			}
			Log.i(TAG, TextUtils.join("; ", infos));
		}
		AlkMsg.Msg_ParserDelete(hParser);
	}
	
	/**
	 * This method displays a message depending on the type of message being passed
	 * @param t
	 * @param message
	 * @param type
	 */
	public void showMessage(Context context, String message, String type) {
			// An empty type gives a plain short toast. Any other value takes the custom-layout
			// path, and types other than success, error or warning leave the image resource as 0.
			if ("".equalsIgnoreCase(type)) {
				Log.i(TAG, "Showing basic toast view");
				//simple toast messages needs only the text
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Log.i(TAG, "Showing custom toast view");
				final Activity _contextActivity = cordova.getActivity();
				LayoutInflater inflater = _contextActivity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast_layout,
						_contextActivity.findViewById(R.id.toastLayout));
				
				TextView text = layout.findViewById(R.id.toastTitle);
				text.setText(message);
		
				ImageView image = layout.findViewById(R.id.toastImage);
		
				// Resource id 0 is used when no known type matches.
				int tid = 0;
				if ("success".equalsIgnoreCase(type))
					tid = R.drawable.icon_success;
				else if ("error".equalsIgnoreCase(type))
					tid = R.drawable.icon_error;
				else if ("warning".equalsIgnoreCase(type))
					tid = R.drawable.icon_warning;
				
				image.setImageResource(tid);
				Toast toast = new Toast(_contextActivity);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
	}
	
	/**
	 * Shared state between execute(), the SDK callback thread and the dialog listener. Each
	 * request overwrites the previous one's address.
	 */
	public static class StaticData {
		/**
		 * The Cordova callback context
		 */
		public static CallbackContext _cbContext = null;
		
		/**
		 * Reference to the web view used to log results on the JS side
		 */
		public static CordovaWebView _webView;
		
		public static Activity _contextActivity = null;
		
		/**
		 * Holds the AddressObj of the destination to be geocoded
		 */
		public static AddressObj _addressObj = null; 
	}
}
