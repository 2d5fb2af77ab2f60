/*
 * Looks up a station's display name by station id through the stations content provider.
 */
package com.melverex.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.melverex.provider.RadioStationsContract;

public final class StationUtils {
	
	public static String getName(Context context, String stationId){
		 String stationName="";
		 
		 ContentResolver resolver = context.getContentResolver();
		 String[] projection = { "station_id", "name" };
		 Cursor c = RadioStationsContract.Stations.query(resolver, projection, "station_id=?",
				 new String[] {stationId});
		 
		 // Column 1 is "name" from the projection; when no row matches, the empty string is
		 // returned.
		 if (c.moveToFirst()) {
			 stationName = c.getString(1);
		 }
		 c.close();
		 
		 return stationName;
	}

}
