/*
 * Carries station changes between components. The static broadcast method sends an intent with the
 * station id, and any registered receiver passes that id to the StationChangeListener it was built
 * with. Filter is a shared static filter that matches only the station-change action and is used
 * when registering the receiver.
 */
package com.melverex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melverex.client.AppConstants;
import com.melverex.client.listener.StationChangeListener;

public class StationChangeCallback extends BroadcastReceiver {
	
	private StationChangeListener listener;
	public static final IntentFilter Filter = new IntentFilter();
	private static final String TAG = StationChangeCallback.class.getName();
	
	static {
		Filter.addAction(AppConstants.EVENT_STATION_CHANGE);
	}

	public StationChangeCallback(StationChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppConstants.EVENT_STATION_CHANGE.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			// getExtras() is dereferenced directly, so the intent must carry extras; a missing
			// station_id is passed on as null.
			listener.onStationChanged(bundle.getString("station_id"));
		}
	}
	
	/**
	 * Sends a normal system-wide broadcast, so every receiver registered for this action can get
	 * it, not only instances of this class.
	 */
	public static void broadcast(final FragmentActivity context, final String stationId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(AppConstants.EVENT_STATION_CHANGE);
		broadcast.putExtra("station_id", stationId);
		context.sendBroadcast(broadcast);
	}
}
