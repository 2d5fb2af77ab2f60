/*
 * Callback contract that receives a refreshed Station object.
 */
package com.melverex.client.listener;

import com.melverex.domain.Station;

public interface StationRefreshListener {
	void onStationRefresh(Station station);
}
