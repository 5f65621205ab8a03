/*
 * Keeps one shared fix. startLocating seeds it with the newest last-known fix of each enabled
 * provider and registers a listener that overwrites it on every update, and getLocation formats
 * whatever fix is current.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * The last known position, "latitude,longitude", sent with every request. Locating needs
 * ACCESS_FINE_LOCATION, which the callers check first.
 */
public class LocationUtils {
    /**
     * volatile because the main-looper listener writes it while request threads read it.
     */
    private static volatile Location location;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void startLocating(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the newest fix across providers, judged by fix time.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // Updates come at most every 10 minutes (600,000 ms) and after 1,000 m of
                // movement, delivered on the main looper so the calling thread needs no looper of
                // its own.
                manager.requestLocationUpdates(provider, 10 * 60 * 1000L, 1000f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // permission withdrawn: no position
        }
    }

    public static String getLocation() {
        Location current = location;
        // Read once into current so both numbers come from one fix; Locale.US keeps the decimal
        // point, and %f gives six decimals: 12.5 and 3.25 give "12.500000,3.250000".
        return current == null ? "" : String.format(Locale.US, "%f,%f", current.getLatitude(), current.getLongitude());
    }
}
