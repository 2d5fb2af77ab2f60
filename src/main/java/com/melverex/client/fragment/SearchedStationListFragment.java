/*
 * Shows a list of stations sorted by name inside the browse-and-search activity. newInstance
 * stores the given list in a static field and sorts it in place. onActivityCreated then copies
 * each station, with its favourite flag, into a new adapter. Both the list and the adapter are
 * static, so every instance shares the most recently supplied list and the most recently built
 * adapter.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockListFragment;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.adapter.DynamicBrowseStationArrayAdapter;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.type.StationCategoryEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchedStationListFragment extends SherlockListFragment {
	public static final String TAG = SearchedStationListFragment.class.getName();
	static DynamicBrowseStationArrayAdapter mAdapter;
	int mCurCheckPosition = 0;
	int mStackLevel;
	Boolean fromfavs = false;
	Context context;
	StationCategoryEnum categoryEnum;
	
	// List for holding selected stations
	static List<SimpleStation> selectedStationList = new ArrayList<SimpleStation>();

	public SearchedStationListFragment(){
		Log.d(TAG, "empty constructor called for station list fragment");
	}
	
	/**
	 * Sorts the caller's own list, not a copy. The number stored under "num" is read back by
	 * onCreate as mStackLevel.
	 */
	public static SearchedStationListFragment newInstance(int num, List<SimpleStation> stationList) {
		SearchedStationListFragment f = new SearchedStationListFragment();
		selectedStationList = stationList;
		Collections.sort(selectedStationList, new CustomComparator());
		Log.d(TAG, "new instance of genre fragment called :"+ num);

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Orders stations by name, ignoring case, so "abc" comes before "Bcd". Every station name must
	 * be non-null.
	 */
	static public class CustomComparator implements Comparator<SimpleStation> {
	    @Override
	    public int compare(SimpleStation s1, SimpleStation s2) {
	        return s1.getName().compareToIgnoreCase(s2.getName());
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, " station fragment oncreate");
		// A fragment recreated without arguments gets stack level 1.
		mStackLevel = (getArguments() != null) ? getArguments().getInt("num") : 1;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((DynamicBrowseAndSearchActivity)getActivity()).tagScreenForLocalytics(TAG); // for localytics tracking
		
		 // The host must be a DynamicBrowseAndSearchActivity. Its fromFavouriteStationList flag is
		 // passed to the new adapter.
		 fromfavs = ((DynamicBrowseAndSearchActivity)getActivity()).fromFavouriteStationList;
			
		mAdapter = new DynamicBrowseStationArrayAdapter(getActivity(), fromfavs, false);

		Log.d(TAG, "station list size : "+ selectedStationList.size());
		
		// clear adapter
		mAdapter.clear();

		mAdapter.setNotifyOnChange(true);
		// add stations to adapter 
		for (SimpleStation station : selectedStationList) {
			mAdapter.addItem(station, station.isFavourite());
		}

		// Set the adapter for the list view
		Log.d(TAG, "setting list view adapter");
		setListAdapter(mAdapter);		
		
		getListView().setCacheColorHint(0); // transparent cache color hint

		Log.d(TAG, "List view set for stationlist fragment..");

	}
	@Override
	public void onResume(){
		// Re-attaches the shared static adapter before super.onResume. The list therefore shows
		// the adapter last built by any instance.
		getListView().setAdapter(mAdapter);
		super.onResume(); 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "on saved instance ");
		// Saves the checked position under "curChoice".
		outState.putInt("curChoice", mCurCheckPosition);
	}

}
