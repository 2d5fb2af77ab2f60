/*
 * Shows preset stations from a StationList as grid cells with name and icon, and makes the tapped
 * station current. On a tap, onClick records the station in UtmApp with the current time and
 * broadcasts the change through StationChangeCallback. It then logs a starred station-change event
 * and brings up PlayActivity. onClick casts the context to SlidingFragmentActivity, so the adapter
 * must be hosted by one.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.event.Events;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.domain.Station;
import com.melverex.domain.StationList;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class PresetsFragmentAdapter extends BaseAdapter implements ListOnClickManager.OnClickItemListener<Station> {

	public static final String TAG = PresetsFragmentAdapter.class.getName();

	private ListOnClickManager<Station> itemManager = new ListOnClickManager<Station>();

	private Context context;
	private StationList list;
	private LayoutInflater inflater;
	UtmApp utmApp;

	public PresetsFragmentAdapter(Context context, StationList pstList) {
		this.context = context;
		list = pstList;
		inflater = LayoutInflater.from(context);
		itemManager.setOnClickListener(this);
		// Takes UtmApp from the application context, while onClick uses UtmApp.getInstance().
		utmApp = (UtmApp) context.getApplicationContext();
	}

	public View getView(int position, View view, ViewGroup parent) {
		view = inflater.inflate(R.layout.menu_channel_box, parent, false);
		Station station = list.getStations().get(position);

		TextView stationText = (TextView) view.findViewById(R.id.channel_radio_title);
		ImageView stationImage = (ImageView) view.findViewById(R.id.channel_radio_logo);
		stationText.setText(station.getName());

		try {
			// A failure while resolving the icon URL, such as a station without an icon, is caught
			// and logged and leaves the logo as inflated.
			Picasso.with(context).load(station.getIcon().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl()).fit().centerCrop().into(stationImage);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}

		view.setOnClickListener(itemManager);
		itemManager.add(view, station);
		return view;
	}

	@Override
	public void onClick(Station station, View v) {

		Log.d(TAG, "changing currentStation to: " + station.getId().toString());

		UtmApp util = UtmApp.getInstance();
		// setCurrentStation runs before the event below, so util.getCurrentStation() there already
		// returns the tapped station.
		util.updateStationInfo(station.getId().toString(), new Date().getTime());
		util.setCurrentStation(station);


		Log.d(TAG, "broadcasting station change event: stationId: " + station.getId());

		StationChangeCallback.broadcast(((SlidingFragmentActivity)context), station.getId().toString());
		// Add event

		Events.addEvent(context, EventTypeEnum.CHANGING_STATIONS_INTERACTION,
				        ContextEnum.STARRED, null, util.getCurrentStation(), station);

		Intent i = new Intent(context, PlayActivity.class);
		// CLEAR_TOP finishes any activities above an existing PlayActivity in the task so it comes
		// to the front. NEW_TASK lets the start succeed from a non-activity context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);

	}

	@Override
	public int getCount() {
		return list.getStations().size();
	}




	@Override
	public Object getItem(int position) {
		return null;
	}




	@Override
	public long getItemId(int position) {
		return 0;
	}




}
