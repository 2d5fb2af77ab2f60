/*
 * Loads one user's station list from the REST client on a loader background thread, then hands
 * back its stations. The fetch is tried at most twice, and any exception is logged and swallowed
 * so that the second attempt can run. Every start of the loader forces a fresh load, so no earlier
 * result is reused.
 */
package com.melverex.client.rest;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.melverex.domain.SimpleStation;
import com.melverex.domain.SimpleStationList;
import com.melverex.rest.RestClient;

import java.util.List;

public class SimpleStationListRestLoader extends AsyncTaskLoader<List<SimpleStation>> {
	public static final String TAG = SimpleStationListRestLoader.class.getName();
	private Context context;
	private String userId;
	private RestClient melverexServerService;
	
	public SimpleStationListRestLoader(Context context, RestClient melverexServerService,String userId) {
		super(context);
		this.context = context;
		this.userId = userId;
		this.melverexServerService = melverexServerService;
	}

	@Override
	public List<SimpleStation> loadInBackground() {
		Log.d(TAG,"FavouriteStationListRestLoader.loadInBackground(): loading stations with the user favourites");
		boolean isStationsLoaded = false;
		int loadingAttempt = 0;
		SimpleStationList stationList = new SimpleStationList();
		// Stops after the first success or after two attempts; for example, a first call that
		// throws and a second that succeeds ends with loadingAttempt at 2.
		while (!isStationsLoaded && loadingAttempt < 2){
			loadingAttempt++;

			try {
				stationList = melverexServerService.getSimpleStationsForUser(userId);
				isStationsLoaded = true;
				Log.d(TAG,"stationList with user favourites : " + stationList.getSimpleStations().size());
			} catch (Exception ex) {
				Log.d(TAG,"ex: " + ex.toString());
			}
		}

		return stationList.getSimpleStations();
	}

   @Override protected void onStartLoading() {
       // Without forceLoad an AsyncTaskLoader never calls loadInBackground on start, so each start
       // triggers a new network fetch.
       forceLoad();
 	
   }

    
}
