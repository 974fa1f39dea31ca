package com.lu.smartHD.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocationStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            int locationService = Integer.parseInt(sharedPreferences.getString("locationService", "0"));

            if (locationService == 1) {
                Intent qIntent = new Intent(context, LocationService.class);
                context.startService(qIntent);
            }
        } catch (Exception e) {
            Log.e("LocationStartService", "Could not start location service", e);
        }

    }


}
