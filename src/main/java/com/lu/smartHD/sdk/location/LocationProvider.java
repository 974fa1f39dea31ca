package com.lu.smartHD.sdk.location;

import android.location.Location;

public interface LocationProvider {
    Location getLastLocation();
    void addLocationListener(LocationService.LocationUpdateListener listener);
    void removeLocationListener(LocationService.LocationUpdateListener listener);

}
