// Stand-in for Play services' fused location provider (part of the on-device Google Play services
// program, which can't run here): it serves the fixes that Android's LocationManager has, from its
// GPS and network providers.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = "LocationServices.API";

    public static final FusedLocation FusedLocationApi = new FusedLocation();

    @SuppressLint("MissingPermission")
    public static class FusedLocation {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return client.getContext().getSystemService(LocationManager.class);
        }

        /** The newer of the providers' last fixes, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location gps = manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return network;
            }
            return gps;
        }

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener updates = listener::onLocationChanged;
            listeners.put(listener, updates);
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                manager(client).requestLocationUpdates(provider, request.getFastestInterval(), 0f, updates, Looper.getMainLooper());
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener updates = listeners.remove(listener);
            if (updates != null) {
                manager(client).removeUpdates(updates);
            }
        }
    }
}
