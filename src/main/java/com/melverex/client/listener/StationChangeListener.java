/*
 * Callback contract that receives the id of a newly selected station.
 */
package com.melverex.client.listener;

public interface StationChangeListener {
	void onStationChanged(String stationId);
}
