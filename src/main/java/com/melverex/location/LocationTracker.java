/*
 * Obtains a device location and hands it to a caller-supplied notifier, keeping all state in
 * static fields so only one tracking session exists at a time. startTracking stops any earlier
 * listener and stores a new notifier, manager and listener. It then reports the first non-null
 * last-known location, and requests live updates from at most one provider, chosen by an emulator
 * check, permissions and provider state. The listener passes the first non-null live fix through
 * updateLocation and then removes itself, so the notifier can be called once for the last-known
 * location and once more for a live fix.
 */
package com.melverex.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class LocationTracker {
    public static final String TAG = LocationTracker.class.getName();

    /**
     * Static, so every caller shares these fields; each startTracking call overwrites them.
     */
    private static LocationManager mLocationManager;
    private static LocationMaster mLocationListener;
    private static LocationNotifier mLocationNotifier;

    public interface LocationNotifier {
        void onLocationChanged(Location loc);
    }

    public static class LocationMaster implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Stop getting location data once a location is received.
            if (loc != null) {
                System.err.print(loc.getLatitude());
                LocationTracker.updateLocation(loc);
                // Removing updates after the first fix makes each session deliver at most one live
                // location.
                LocationTracker.stopTracking();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Losing the provider ends the session, and startTracking must be called again to
            // resume.
            LocationTracker.stopTracking();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    public static void startTracking(Context context, LocationNotifier notifier) {
        // Runs before the static fields are overwritten; otherwise the old listener would stay
        // registered and keep calling updateLocation, which now reaches the new notifier.
        LocationTracker.stopTracking();
        mLocationNotifier = notifier;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationMaster();

        // Last-known locations are read only with fine permission; providers are tried in
        // getAllProviders order and the first non-null one wins.
        if((context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            List<String> providers = mLocationManager.getAllProviders();
            Location loc = null;

            for (String provider : providers) {
                loc = mLocationManager.getLastKnownLocation(provider);
                if (loc != null) {
                    updateLocation(loc);
                    break;
                }
            }
        }

        // On emulators GPS is requested without checking whether that provider is enabled.
        // Elsewhere the network provider is preferred whenever coarse permission is granted and it
        // is enabled, and GPS is the fallback.
        if (Build.FINGERPRINT.contains("generic") &&
               (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            /* Hack To force GPS Coordinates imitate on emulated Android versions */
            Log.w(TAG, "App running on emulator; Send fake GPS values");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
        } else if((context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
               mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
        } else if((context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
               mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
        } else {
            Log.w(TAG, "No Location provider enabled/Permission not provided in AndroidManifest.xml");
            // No live updates are requested here, but a last-known location may already have been
            // delivered above.
            LocationTracker.stopTracking();
        }
    }

    /**
     * Null locations are dropped; the notifier stored by startTracking is called directly, so
     * startTracking must run first.
     */
    public static void updateLocation(Location loc) {
        if (loc != null) {
            mLocationNotifier.onLocationChanged(loc);
        }
    }
    
    public static void stopTracking() {
        // The null checks let this run before any startTracking; the references are kept
        // afterwards, so repeated calls remove the same listener again.
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
}
