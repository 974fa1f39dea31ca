package com.lu.smartHD.sdk.location;

import com.google.android.gms.common.ConnectionResult;

import compat.NotificationChannelFactory;

import app.log.Logger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.server.ServerInterface;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.PreferenceSettings;

public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationProvider {

    private static final String TAG = "LocationService";

    LocationRequest locationRequest;
    LocationListener locationCallback;

    GoogleApiClient apiClient;
    LocationUpdateListener locationListener;
    // Binder given to clients
    IBinder binder = new LocationBinder();

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendLastLocation() {
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        sendLocationAsync(location);
    }

    private void sendLocation(Location location) {
        if (location != null) {
            String longService = "off";
            if (isServiceRunning(LiveUSdkService.class)) {
                longService = "on";
            }
            //send location every time we have a change in the location/activity.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String serverAddress = PreferenceSettings.getCompleteBossId(sharedPreferences);
            Logger.info(TAG, "Send geolocation: location " + location.getLatitude() + " , " +
                    location.getLongitude() + " ,appStatus " + longService + " , appActivity " + "idle");
            ServerInterface.sendLocation(location, serverAddress, sharedPreferences);
        }
    }

    private void sendLocationAsync(Location location) {
        new AsyncTask<Location, Void, Void>() {
            @Override
            protected Void doInBackground(Location... locations) {
                sendLocation(locations[0]);
                return null;
            }
        }.execute(location);

    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.info(TAG, "Connection suspended");
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.info(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    public class LocationBinder extends Binder {
        public LocationProvider getService() {
            // Return this instance so clients can call public methods
            return LocationService.this;
        }
    }

    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "Connected to GoogleApiClient");
        sendLastLocation();
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    protected void createLocationCallback() {
        locationCallback = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sendLocationAsync(location);
                if (locationListener != null) {
                    locationListener.onLocationUpdate(location);
                }
            }
        };

    }

    protected void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(180000);//180 seconds, 3 minutes.
        locationRequest.setFastestInterval(60000);//60 seconds, 1 minute.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public Location getLastLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    @Override
    public void addLocationListener(LocationUpdateListener listener) {
        locationListener = listener;
    }

    @Override
    public void removeLocationListener(LocationUpdateListener listener) {
        locationListener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = NotificationChannelFactory.create("location_channel","Getting location", NotificationManager.IMPORTANCE_NONE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this, "location_channel")
                    .setContentTitle("")
                    .setOngoing(true)
                    .setSound(null)
                    .setContentText("")
                    .build();
            startForeground(1, notification);
        }

        Logger.info("LocationService", "service created");
        buildApiClient();
        createLocationRequest();
        createLocationCallback();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        super.onDestroy();
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "on startCommand");
        if (apiClient.isConnected()) {
            sendLastLocation();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }
}
