/*
 * Fills a grid from a cursor laid out as Query.PROJECTION: newView inflates a cell, and bindView
 * loads the station icon with Picasso, tags the cell with the station id and underlines the cell
 * of the station set through setCurrentStationId.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.melverex.client.R;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

/**
 * Adapter to move between the cursor data
 * and views in the station grid.
 */
public class StationGridAdapter extends CursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(StationGridAdapter.class);
    private String mCurrentStationId;
    private Context mContext;


    /**
     * Column positions follow PROJECTION; index 0 is the _id column CursorAdapter requires, so ID
     * reads station_id at 1.
     */
    public interface Query {
        String[] PROJECTION = {
                "_id",
                "station_id",
                "name",
                "icon_url"
        };

        int ID = 1;
        int NAME = 2;
        int ICON_URL = 3;
    }

    public StationGridAdapter(Context context, Cursor cursor) {
        // false turns off automatic requery, so the adapter does not reload the cursor on content
        // changes.
        super(context, cursor, false);

        mContext = context;
    }

    public void setCurrentStationId(String id) {
        mCurrentStationId = id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.station_grid_item, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String id = cursor.getString(Query.ID);
        String imgUrl = cursor.getString(Query.ICON_URL);
        String name = cursor.getString(Query.NAME);

        view.setTag(id);
        LogUtils.LOGD(TAG, "Station: " + cursor.getString(0) + "/" + id + "/" + name + "/" + imgUrl);
        ImageView button = (ImageView) view.findViewById(R.id.station_icon);
        Picasso.with(mContext).load(imgUrl).fit().centerCrop().into(button);
        // With no current id set, the underline is left untouched and keeps whatever visibility
        // the view already has; otherwise only the matching station's cell shows it.
        if (mCurrentStationId != null && !mCurrentStationId.isEmpty()) {
            if (id.equals(mCurrentStationId)) {
                view.findViewById(R.id.station_underline).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.station_underline).setVisibility(View.INVISIBLE);
            }
        }
    }
}
