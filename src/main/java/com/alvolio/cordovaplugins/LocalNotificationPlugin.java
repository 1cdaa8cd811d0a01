/*
 * Cordova plugin that serves two JavaScript actions: one shows a toast, plain or with a custom
 * layout and an icon picked by a type string; the other posts a system notification with a custom
 * layout, a bundled sound and vibration. execute reads fields from the first argument object,
 * dispatches on the action name, then replies on the callback with OK or INVALID_ACTION. It
 * returns true for every action, so unknown actions are reported only through the result status.
 */
package com.alvolio.cordovaplugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.alvolio.flsmobile.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationPlugin extends CordovaPlugin {
	private final boolean debug = true;
	private final String TAG = "LocalNotificationPlugin"; 
	/**
	 * The builder and the channel must use this same id so that the notification is posted on the
	 * channel created for it.
	 */
	private static final String CHANNEL_ID = "local_notifications";
		
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "Notification delivered";
		AppCompatActivity activity = cordova.getActivity();
		
		if (action.equals("showNotification")) { 
			String message = "";
			String type = "";
			Log.i(TAG, "arguments: " + args);
			try {
			    // If a key is missing or the first argument is not an object, the fields not yet
			    // read stay empty. For example, a message with no "type" leaves type as "", which
			    // gives a basic toast.
			    JSONObject obj = args.getJSONObject(0);
			    message = obj.getString("message");
			    type = obj.getString("type");
			}
			catch(JSONException jse) {
				Log.i(TAG, "got JSONException when parsing: " + args);
			}
			Log.i(TAG, "got message: " + message + "; type: " + type);
			// execute runs on the bridge's thread; toasts need the UI thread
			String toastMessage = message, toastType = type;
			// The lambda can capture only effectively final values, hence the copies above. The
			// result is sent before the toast appears.
			activity.runOnUiThread(() -> showNotification(activity, toastMessage, toastType));
		}
		else if (action.equals("showLocalNotification")) {
			String message = "";
			String title = "";
			Log.i(TAG, "arguments: " + args);
			try {
			    JSONObject obj = args.getJSONObject(0);
			    message = obj.getString("message");
			    title = obj.getString("title");
			}
			catch(JSONException jse) {
				Log.i(TAG, "got JSONException when parsing: " + args);
			}
			Log.i(TAG, "got message: " + message + "; title: " + title);
			// Unlike the toast, this runs directly on the calling thread.
			showLocalNotification(activity, title, message);
		} else {
			result = "ERROR";
			status = PluginResult.Status.INVALID_ACTION;
		}
		
		// This is sent even after a parse failure, so "Notification delivered" is reported
		// whenever the action name matched.
		callbackContext.sendPluginResult(new PluginResult(status, result));
        return true;
	}
	
	private void showNotification(Context context, String message, String type) {
		
		// Only an empty type gives the plain toast. Any other value, known or not, uses the custom
		// layout.
		if("".equalsIgnoreCase(type)) {
			Log.i(TAG, "Showing basic toast view");
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		else {
			Log.i(TAG, "Showing custom toast view");
			AppCompatActivity activity = cordova.getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			View customToastView = inflater.inflate(R.layout.custom_toast_layout, activity.findViewById(R.id.toastLayout));

			// set the toast text
			TextView text = customToastView.findViewById(R.id.toastTitle);
			text.setText(message);

			// set the image based on the type
			ImageView image = customToastView.findViewById(R.id.toastImage);
			
			// determine resource id based on type
			int resourceId = 0;
			if("success".equalsIgnoreCase(type)) {
				resourceId = R.drawable.icon_success;
			}
			else if("error".equalsIgnoreCase(type)) {
				resourceId = R.drawable.icon_error;
			}
			else if("warning".equalsIgnoreCase(type)) {
				resourceId = R.drawable.icon_warning;
			}
			// A type other than success, error or warning leaves resourceId at 0, so none of the
			// three icons is set.
			image.setImageResource(resourceId);

			// show custom toast message
			Toast toast = new Toast(activity);
			toast.setView(customToastView);
			toast.show();
		}
		
	}
	
	private void showLocalNotification(Context context, String title, String message)  {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_activity);
		remoteViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
		remoteViews.setTextViewText(R.id.title, title);
		remoteViews.setTextViewText(R.id.text, message);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContent(remoteViews);

		// get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		// Build the notification and issue it with the notification manager.
		Notification notification = builder.build();
		// With this flag the system removes the notification once the user clicks it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The sound is addressed by its raw resource id. Before Android 8.0 notification.sound
		// plays it; from 8.0 the channel's sound is used instead.
		String uriPath = "android.resource://"
				+ context.getPackageName() + "/" + R.raw.alarm;
		Uri soundUri = Uri.parse(uriPath);
		notification.sound = soundUri;
		// From Android 8.0 a notification is only posted on a channel, which also holds its sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			// Creating a channel whose id already exists does not change its sound or importance,
			// so those values take effect only the first time.
			notificationManager.createNotificationChannel(channel);
		}
		
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(1, notification);
	}


}
