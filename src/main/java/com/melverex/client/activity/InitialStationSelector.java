/*
 * Queries every station from the content provider with the grid adapter's projection and binds the
 * cursor to a grid. On a tap it reads the station id from the tapped view's tag, stores it as the
 * app's current station id, opens PlayActivity with that id and closes itself.
 */
package com.melverex.client.activity;

import static com.melverex.util.LogUtils.LOGD;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.adapter.StationGridAdapter;
import com.melverex.provider.RadioStationsContract;
import com.melverex.util.LogUtils;

/**
 * Lets the user pick a station from a grid and opens it for playback.
 */
public class InitialStationSelector extends Activity {
    private static final String TAG = LogUtils.makeLogTag(InitialStationSelector.class);

    private void onStationSelected(final String stationId) {
        LOGD(TAG, "Station #" + stationId + " has been selected");

        UtmApp.getInstance().setCurrentStationId(stationId);

        Intent intent = new Intent(InitialStationSelector.this, PlayActivity.class);
        intent.putExtra("com.melverex.extra.STATION_ID", stationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the selector, so back from playback does not return to it.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD(TAG, "onCreate()");

        setContentView(R.layout.initial_station_selector);

        GridView grid = (GridView) findViewById(R.id.station_grid);

        Cursor cursor = RadioStationsContract.Stations.query(
                getContentResolver(), StationGridAdapter.Query.PROJECTION,
                null, null);
        // Writes every row of the cursor to the log.
        DatabaseUtils.dumpCursor(cursor);

        grid.setAdapter(new StationGridAdapter(this, cursor));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LOGD(TAG, "onItemClick()");
                // The tag must be a String station id; any other type makes this cast throw
                // ClassCastException.
                String stationId = (String) view.getTag();
                onStationSelected(stationId);
            }
        });
    }
}
