/*
 * Gets one device location fix, copies its coordinates and the geocoded country into the UtmApp
 * application object, and then stops itself. On each start command it first seeds UtmApp with the
 * first non-null last-known location it finds across all providers. It then picks an enabled
 * provider and registers LocationTracker for updates. The first non-null update calls
 * updateLocation and stopSelf, and onDestroy then unregisters the listener. If no network or GPS
 * provider is enabled, the service stops right away.
 */
package com.melverex.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melverex.client.UtmApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class OnetimeLocationService extends Service {
	public static final String TAG = OnetimeLocationService.class.getName();
	/**
	 * Listener currently registered with mlocManager; it is replaced on every start command, so
	 * only one is active at a time.
	 */
	LocationTracker mlocListener;
	LocationManager mlocManager;
	UtmApp utmApp;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service; clients cannot bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast needs the manifest's application class to be UtmApp; setLocationCoordinates and
		// updateLocation write through this reference.
		utmApp = (UtmApp) getApplication();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Stopping the location service");

		// mlocManager is null if the service is destroyed before any start command, in which case
		// there is nothing to unregister.
		if (mlocManager != null) {
			mlocManager.removeUpdates(mlocListener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Starting location service");

		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Unregisters the previous listener so that a repeated start does not leave two listeners
		// receiving updates.
		if (mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
		}
		mlocListener = new LocationTracker();

		// get last known location from providers
		List<String> providers = mlocManager.getAllProviders();
		for (String provider : providers) {
			// Providers are checked in the order getAllProviders returns them, and the loop stops
			// at the first one with a cached fix, even a stale one.
			Location loc = mlocManager.getLastKnownLocation(provider);
			if (loc != null) {
				Log.d(TAG, "Updating with last known location");
				setLocationCoordinates(loc);
				break;
			}
		}

		// check for available providers
		String available_provider = null;
		for (String provider : mlocManager.getAllProviders()) {
			try {
				if (mlocManager.isProviderEnabled(provider)) {
					// Network wins and ends the loop; gps is only remembered, so a network
					// provider found later still replaces it.
					if (provider.equalsIgnoreCase("network")) {
						available_provider = LocationManager.NETWORK_PROVIDER;
						break;
					} else {
						if (provider.equalsIgnoreCase("gps")) {
							available_provider = LocationManager.GPS_PROVIDER;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error finding the provider");
			}
		}
		if (available_provider != null) {
			Log.d(TAG, "available provider : " + available_provider);
			// A minimum time and distance of 0 asks for updates as often as possible; the listener
			// stops the service after the first one anyway.
			mlocManager.requestLocationUpdates(available_provider, 0, 0, mlocListener);
		} else {
			Log.w(TAG, "No provider found. Stopping service");
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void setLocationCoordinates(Location location) {
		// Any failure while writing to UtmApp is logged, not thrown, so a bad fix cannot crash the
		// caller.
		try {
			Log.i(TAG, "Location : lat -> " + location.getLatitude());
			Log.i(TAG, "Location : lon -> " + location.getLongitude());
			utmApp.setLocationLatitude(location.getLatitude());
			utmApp.setLocationLongitude(location.getLongitude());
		} catch (Exception e) {
			Log.e(TAG, "unable to set location to UtmApp : " + e.toString());
			e.printStackTrace();
		}
	}

	public void updateLocation(Location location) throws IOException {

		if (location != null) {
			setLocationCoordinates(location);
			try {
				Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
				if (gc != null) {
					// Asks for at most one address; an empty result leaves the country name in
					// UtmApp unchanged.
					List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

					if (addresses.size() > 0) {

						Address address = addresses.get(0);
						String countryName = address.getCountryName();
						utmApp.setCountryName(countryName);
						Log.i(TAG, "Location : country -> " + countryName);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "unable to retrive address : " + e.toString());
			}
		}

	}

	public class LocationTracker implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			Log.d(TAG, "Updating exact coordinates");
			if (loc != null) {
				try {
					updateLocation(loc);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Stopping after the first fix makes this a one-shot service, and onDestroy then
				// removes the updates.
				stopSelf();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Disabling any provider stops the service, even one that is not the provider in use.
			stopSelf();
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

}
