/*
 * Keeps a fused-location subscription running as a service that is both bound and started, and
 * holds foreground status while updates flow. A client binds through LocalBinder and calls
 * requestLocationUpdates. That call sets the shared requesting flag in Utils, starts the service,
 * subscribes mLocationCallback and posts the foreground notification; removeLocationUpdates undoes
 * the same steps. Each result first goes to onNewLocation, which caches it in mLocation,
 * rebroadcasts it in-process and refreshes the notification. The result is then handed to
 * Utils.sendToServer. mLocation also supplies the notification text that getNotification builds.
 */
package com.alvolio.cordovaplugins.geolocation;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvolio.flsmobile.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;

public class LocationUpdatesService extends Service {

    private static final String PACKAGE_NAME = "com.alvolio.cordovaplugins.geolocation";
    /**
     * Used both when creating the channel in onCreate and in setChannelId, so the two must match.
     */
    private static final String CHANNEL_ID = "channel_01";
    /**
     * Listeners register for this action on LocalBroadcastManager and read the Location under
     * EXTRA_LOCATION; the broadcast never leaves the app process.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    /**
     * A start intent carrying this extra as true makes onStartCommand remove updates and stop the
     * service.
     */
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    private static final String TAG = LocationUpdatesService.class.getSimpleName();
    /**
     * startForeground and notify share this id, so each refresh replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 12345678;

    private final IBinder mBinder = new LocalBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private Handler mServiceHandler;
    /**
     * Latest known fix, or null until getLastLocation completes or the first update arrives;
     * getNotification passes it to Utils.getLocationText as it is.
     */
    private Location mLocation;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The cache and broadcast are updated before the send, so a JSON failure in
                // sendToServer cannot stop listeners from seeing the fix.
                onNewLocation(locationResult.getLastLocation());
                try {
                    Utils.sendToServer(LocationUpdatesService.this.getApplicationContext(), locationResult.getLastLocation());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Asynchronous; it only seeds mLocation so the notification has text before the first
        // update arrives.
        getLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The looper of this thread is quit in onDestroy, so the thread does not outlive the
        // service.
        mServiceHandler = new Handler(handlerThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; posting on CHANNEL_ID needs the
        // channel to be created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // The intent is read without a null check, and START_NOT_STICKY means the system does not
        // recreate the service after killing it, so it receives no null restart intent.
        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION,
                false);
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Pending messages are cleared first, then quitSafely lets the looper finish what is
        // already due and ends the thread.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quitSafely();
    }

    /**
     * interval is in seconds. For example, 5 gives a 5000 ms interval and a 4000 ms fastest
     * interval, while 2 or less gives the same value for both (2 gives 2000 and 2000).
     */
    public void requestLocationUpdates(int interval) {
        Log.i(TAG, "Requesting location updates");
        // Set before subscribing and set back to false in the catch, so the stored flag matches
        // whether the request succeeded.
        Utils.setRequestingLocationUpdates(this, true);
        Intent intent = new Intent(getApplicationContext(), LocationUpdatesService.class);
        // Starting the service, not only binding it, keeps it alive after the last client unbinds.
        startService(intent);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval * 1000);
        locationRequest.setFastestInterval(interval > 2 ? interval * 1000 - 1000 : interval * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Results are delivered on the caller's looper. Foreground status is entered only
            // after the subscription call returns without a SecurityException.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
            startForeground(NOTIFICATION_ID, getNotification());
        } catch (SecurityException unlikely) {
            Utils.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            // Passing true also removes the notification. The flag is cleared only after
            // unsubscribing succeeds, so the stored flag stays correct if permission is lost.
            stopForeground(true);
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Utils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            // The subscription is still active when removal fails, so the flag goes back to true.
            Utils.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    private Notification getNotification() {
        Intent intent = new Intent(this, LocationUpdatesService.class);
        final String text = Utils.getLocationText(mLocation);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        // setChannelId supplies the channel that this builder constructor omits, and
        // setOnlyAlertOnce keeps the repeated refreshes from onNewLocation from alerting again.
        return new NotificationCompat.Builder(this)
                .setContentTitle(Utils.getLocationTitle(this))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setChannelId(CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setVibrate(null)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setTicker(text)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                // A successful task can still return a null location when no fix exists yet, so
                // null leaves mLocation unchanged.
                if (task.isSuccessful() && task.getResult() != null) {
                    mLocation = task.getResult();
                } else {
                    Log.w(TAG, "Failed to get location.");
                }
            });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void onNewLocation(Location location) {
        mLocation = location;

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The notification is refreshed only while the service is in the foreground; otherwise
        // notify would post a notification on its own outside startForeground.
        if (serviceIsRunningInForeground(this))
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
    }

    /**
     * Gives clients in the same process a direct reference to the service, so they can call
     * requestLocationUpdates and removeLocationUpdates.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    /**
     * Scans the running services for one with this class's name and returns true only if that
     * entry has the foreground flag set.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
