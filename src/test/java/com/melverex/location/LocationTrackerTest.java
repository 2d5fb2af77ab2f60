/*
 * Checks that LocationTracker reports only a single fix. Both location permissions are granted and
 * the network and GPS providers enabled. Four fixes are then simulated, two per provider, and the
 * notifier is expected to have received just the first, at latitude 51.5.
 */
package com.melverex.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationTrackerTest {

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void deliversOneFixAndThenStopsListening() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and enabled providers are set up before startTracking, so they are already
        // in place when tracking begins.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final List<Location> fixes = new ArrayList<Location>();

        LocationTracker.startTracking(app, new LocationTracker.LocationNotifier() {
            @Override
            public void onLocationChanged(Location loc) {
                fixes.add(loc);
            }
        });
        // Network comes first, so its 51.5 fix is the one expected; every later fix, from either
        // provider, must go unreported.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            shadowOf(lm).simulateLocation(fix(provider, 51.5, -0.12));
            // Idling the main looper after each fix lets queued listener callbacks run before the
            // next fix is sent.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(lm).simulateLocation(fix(provider, 48.8, 2.35));
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, fixes.size());
        assertEquals(51.5, fixes.get(0).getLatitude(), 1e-9);
    }
}
