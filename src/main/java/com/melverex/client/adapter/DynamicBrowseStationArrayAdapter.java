/*
 * Builds list rows for SimpleStation items, each with its name, an optional country, an icon
 * loaded through Picasso and a star toggle whose first state comes from the flag stored by
 * addItem. Row taps go through a shared ListOnClickManager back into onClick. When favDisplay is
 * set, onClick adds the station to favourites, up to 50. Otherwise it asks the hosting
 * DynamicBrowseAndSearchActivity to change station. Star toggles go to FavoriteChangeListener,
 * which in edit mode flips the station's favourite flag and reports it to UtmApp, and otherwise
 * puts the star back to checked. Both constructors cast the context to MenuBaseActivity, so the
 * adapter must be created from one.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.FavouriteStationsListActivity;
import com.melverex.client.activity.MenuBaseActivity;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Station;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class DynamicBrowseStationArrayAdapter extends ArrayAdapter<SimpleStation> implements ListOnClickManager.OnClickItemListener<SimpleStation> {

	public static final String TAG = DynamicBrowseStationArrayAdapter.class.getName();
	private Context context;
	private LayoutInflater inflater;
	private Calendar now;
	private Calendar startTime;
	ToggleButton favToggleButton;
	public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
	public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
	public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
	private Boolean editMode = false;
	private Boolean favDisplay = false;
	private Boolean isFavorite = false;
	UtmApp utmApp;
	Boolean starEditDisabled = false;
	/**
	 * Maps each station to the star state given to addItem. getView unboxes the looked-up value,
	 * so a station shown in the list must have been added through addItem, not plain add, or the
	 * missing entry throws a NullPointerException.
	 */
	final HashMap<SimpleStation, Boolean> index = new HashMap<SimpleStation, Boolean>();
	private ListOnClickManager<SimpleStation> itemManager = new ListOnClickManager<SimpleStation>();
	/**
	 * Station ids of the current user's favourites. Only the one-argument constructor fills it,
	 * and getView checks it to show a checked star.
	 */
	private ArrayList<String> favStaionName = new ArrayList<String>();

	/**
	 * Lets the caller set favDisplay and editMode. It leaves favStaionName empty, so the stars
	 * depend only on the index map and each station's own favourite flag.
	 */
	public DynamicBrowseStationArrayAdapter(Context context, Boolean favDisplay, Boolean editMode) {
		super(context, android.R.layout.list_content);
		this.context = context;
		now = Calendar.getInstance();
		startTime = Calendar.getInstance();
		inflater = LayoutInflater.from(context);
		this.editMode = editMode;
		this.favDisplay = favDisplay;
		itemManager.setOnClickListener(this);
		utmApp = ((MenuBaseActivity) context).getUtmApp();
	}

	/**
	 * Reads the current user's station favourites once and copies their ids into favStaionName,
	 * while editMode and favDisplay keep their false defaults. The current user, their favourites
	 * and the station list must all be non-null here.
	 */
	public DynamicBrowseStationArrayAdapter(Context context) {
		super(context, android.R.layout.list_content);
		this.context = context;
		now = Calendar.getInstance();
		startTime = Calendar.getInstance();
		inflater = LayoutInflater.from(context);
		itemManager.setOnClickListener(this);
		utmApp = ((MenuBaseActivity) context).getUtmApp();
		List<Station> favStation = utmApp.getCurrentUser().getFavourites().getStationFavourites();
		for(Station station: favStation) {
			favStaionName.add(station.getId());
		}
	}

	/**
	 * Stores the star state before adding the item, so index already holds the entry when getView
	 * looks up this station.
	 */
	public void addItem(SimpleStation mStation, Boolean favInfo) {
		index.put(mStation, favInfo);
		add(mStation);
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i(TAG, "Inside getview and " + position);
		// A fresh row is inflated on every call instead of reusing convertView, so each row
		// registers its own binding in itemManager.
		convertView = inflater.inflate(R.layout.station_list_item, parent, false);
		final SimpleStation station = getItem(position);

		ImageView stationImage = (ImageView) convertView.findViewById(R.id.station_image);
		TextView stationText = (TextView) convertView.findViewById(R.id.station_name);

		final ToggleButton starButton = (ToggleButton)convertView.findViewById(R.id.deleteStationButton);

		TextView country = (TextView) convertView.findViewById(R.id.country_name);

		stationText.setText(station.getName());
		if(station.getCountry() !=null)
			country.setText(station.getCountry());

		try {
			if(station.getIcon() != null)
				Picasso.with(context).load(station.getIcon()).fit().centerCrop().into(stationImage);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}


		utmApp = ((MenuBaseActivity) context).getUtmApp();
		// The star is set in steps. First it takes the index state. It is then forced checked when
		// the station is a favourite by flag or by id in favStaionName. Failing that, it is
		// unchecked in edit mode and hidden otherwise. For example, a non-favourite station with
		// editMode false ends with the star GONE. The listener is attached before the later
		// setChecked calls, so any of those calls that changes the state fires onCheckedChanged.
		starButton.setChecked(index.get(station).booleanValue());
		starButton.setOnCheckedChangeListener(new FavoriteChangeListener(station));
		starButton.setVisibility(View.VISIBLE);
		if(station.isFavourite() || favStaionName.contains(station.getId())) {
			starButton.setChecked(true);
		} else {
			if(editMode) {
				starButton.setChecked(false);
			} else {
				starButton.setVisibility(View.GONE);
			}
		}

		if(editMode)
		{
			starButton.setClickable(true);

		}
		// Ties this row to its station in itemManager, so a tap on the row reaches onClick with
		// the right station.
		convertView.setOnClickListener(itemManager);
		itemManager.add(convertView, station);



		return convertView;
	}

	/**
	 * Picks a label by how close the time is. The same calendar day gives "Today, ...", the same
	 * week-of-year in the same year gives the weekday name, and anything else gives month and day.
	 * now is captured in the constructor, so "today" means the day the adapter was built.
	 */
	private String formatTime(long timeUtc) {
		startTime.setTimeZone(TimeZone.getDefault());
		startTime.setTimeInMillis(timeUtc);
		if(DateUtils.isSameDay(startTime, now)) {
			return todayFormat.format(startTime.getTime());
		} else if((startTime.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)) &&
				(startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR))) {
			return thisWeekFormat.format(startTime.getTime());
		} else {
			return otherFormat.format(startTime.getTime());
		}
	}

	@Override
	public void clear() {
		super.clear();
		itemManager.clear();
	}

	public class FavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {

		SimpleStation station;
		public FavoriteChangeListener(SimpleStation station) {
			this.station = station;
		}
		@Override
		public void onCheckedChanged(CompoundButton cmp, boolean arg1) {

			// Outside edit mode the star cannot be cleared. It is set back to checked, and on the
			// favourites screen a toast tells the user to enter edit mode. That setChecked call
			// enters this listener once more, and that pass changes nothing because the star is
			// already checked.
			if(!editMode)
			{ 
				if(context instanceof FavouriteStationsListActivity)
				{
					Log.d(TAG, "fav clicks edit mode false");
					((FavouriteStationsListActivity)context).createToast("Tap the edit icon to make changes");
				}
				((ToggleButton)cmp).setChecked(true);
			}

			else
			{
				// With favDisplay set, a toggle in edit mode is only logged. Favourite changes on
				// that screen go through onClick instead.
				if(favDisplay)
				{

					Log.d(TAG, "changing favorite status of " + station.getName());
				}
				else {
					Log.d(TAG, "fav clicks edit mode true");
					// Stores the new star state in index. The favourite flag is then flipped from
					// its current value, not taken from isChecked, and the new value is sent to
					// UtmApp.updateStationInfo.
					index.put(station, ((ToggleButton)cmp).isChecked());
					if(station.isFavourite())
					{
						station.setFavourite(false);
						utmApp.updateStationInfo(station.getId().toString(), false);
					}
					else
					{
						station.setFavourite(true);
						utmApp.updateStationInfo(station.getId().toString(), true);
					}
				}
			}
		}

	}
	@Override
	public void onClick(SimpleStation station, View v) {
		Log.d(TAG, "Station : " + station.getName());
		if(favDisplay)
		{   
			Log.d(TAG, "Clicked on station for adding to favorites " + station.getName());
			// Favourite handling runs only when the user, their favourites and the station
			// favourites list are all non-null. Otherwise the tap does nothing.
			if(utmApp.getCurrentUser() != null && utmApp.getCurrentUser().getFavourites() 
					!= null && utmApp.getCurrentUser().getFavourites().getStationFavourites()!= null)
			{
				// A station already flagged as favourite is passed on without the limit check. A
				// new one is added only while the user has fewer than 50 station favourites, so at
				// exactly 50 the user gets the toast instead.
				if(station.isFavourite())
					((DynamicBrowseAndSearchActivity)context).addStationToFavourites(station, v);
				
				else {
					List<Station> favs = new ArrayList<Station>();
					if(utmApp.getCurrentUser().getFavourites().getStationFavourites().size() < 50)
						((DynamicBrowseAndSearchActivity) context).addStationToFavourites(station, v);
					else
						((DynamicBrowseAndSearchActivity) context).createToast("You already have 50 favourite stations. This is the maximum number currently allowed. If you wish to add a new station as a favourite, then you must first delete an existing one.");
				}
			}
		}
		else
		{
			// Outside favDisplay, edit mode blocks playback on any screen other than
			// DynamicBrowseAndSearchActivity and shows a toast on FavouriteStationsListActivity.
			// In every other case the context is cast to DynamicBrowseAndSearchActivity to change
			// station.
			if(editMode && !(context instanceof DynamicBrowseAndSearchActivity))
			{
				if(editMode)
				{
					Log.d(TAG, "In edit mode");
					((FavouriteStationsListActivity)context).createToast("Close edit mode to play the Radio");
				}
			}

			else
			{
				((DynamicBrowseAndSearchActivity) context).changeStation(station);
			}
		}

	}

	/**
	 * Expects v to be a RelativeLayout row whose child at index 2 is the star ToggleButton. A
	 * false status hides the star while keeping its space and unchecks it; true shows it checked.
	 */
	public void setFavoriteStar(View v, boolean status)
	{
		Log.d(TAG, "setting the star view from the adpater");
		favToggleButton = (ToggleButton )((RelativeLayout)v).getChildAt(2);
		if(!status)
		{   
			Log.d(TAG, "Making star invisible");
			favToggleButton.setVisibility(View.INVISIBLE);

		}
		else
			favToggleButton.setVisibility(View.VISIBLE);
		Log.d(TAG, "Checked status : " + status);
		favToggleButton.setChecked(status);
	}

}
