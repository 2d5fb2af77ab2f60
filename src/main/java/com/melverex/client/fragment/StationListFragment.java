/*
 * Shows a list of stations for the browse-and-search screen and must be hosted by
 * DynamicBrowseAndSearchActivity, because onActivityCreated casts the host to it. newInstance
 * hands the station list both to the new instance and to a static field. On activity creation a
 * fresh adapter is built from the host's favourites flag and filled from the instance list,
 * falling back to the static list. The adapter is held statically, so setViewsForAdapter acts on
 * whichever fragment was attached most recently, and only after onActivityCreated has run.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.adapter.DynamicBrowseStationArrayAdapter;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.type.StationCategoryEnum;

import java.util.ArrayList;
import java.util.List;

public class StationListFragment extends SherlockListFragment {

  public StationListFragment() {
    Log.d(TAG, "empty constructor called for station list fragment");
  }

  public static final String TAG = StationListFragment.class.getName();

  StationCategoryEnum categoryEnum;

  /**
   * Each newInstance call overwrites this shared list, so it always holds the list given to the
   * most recently created fragment.
   */
  static List<SimpleStation> selectedStationList = new ArrayList<SimpleStation>();
  List<SimpleStation> mStationList;
  /**
   * Replaced on every onActivityCreated, so until the first one runs it is null and
   * setViewsForAdapter would fail.
   */
  static DynamicBrowseStationArrayAdapter mAdapter;
  int mStackLevel;
  int mCurCheckPosition = 0;
  Boolean fromfavs = false;
  Context context;

  /**
   * num goes into the arguments bundle so it survives recreation; the station list does not, it
   * only lives in the instance and the static field.
   */
  public static StationListFragment newInstance(int num, List<SimpleStation> mlist) {
    StationListFragment f = new StationListFragment();
    selectedStationList = mlist;
    f.mStationList = mlist;
    Log.d(TAG, "new instance of genre fragment called :" + num);
    Bundle args = new Bundle();
    args.putInt("num", num);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, " station fragment oncreate");
    // With no arguments, such as a fragment built by the empty constructor alone, the stack level
    // defaults to 1.
    mStackLevel = (getArguments() != null) ? getArguments().getInt("num") : 1;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((DynamicBrowseAndSearchActivity) getActivity()).tagScreenForLocalytics(TAG);

    fromfavs = ((DynamicBrowseAndSearchActivity) getActivity()).fromFavouriteStationList;
    mAdapter = new DynamicBrowseStationArrayAdapter(getActivity(), fromfavs, false);

    // After the system recreates the fragment through the empty constructor mStationList is null,
    // so the static list is shown, which may belong to a different instance.
    List<SimpleStation> stations = (mStationList != null) ? mStationList : selectedStationList;
    Log.d(TAG, "station list size : " + stations.size());

    mAdapter.clear();
    mAdapter.setNotifyOnChange(true);

    for (SimpleStation s : stations) {
      mAdapter.addItem(s, s.isFavourite());
    }

    Log.d(TAG, "setting list view adapter");

    setListAdapter(mAdapter);
    // A cache colour hint of 0 makes the hint transparent.
    getListView().setCacheColorHint(0);

    Log.d(TAG, "List view set for stationlist fragment..");

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    Log.d(TAG, "on saved instance ");
    outState.putInt("curChoice", mCurCheckPosition);
  }

  public void setViewsForAdapter(View v, boolean status) {

    Log.d(TAG, "setting the star view from the fragment");
    mAdapter.setFavoriteStar(v, status);
  }
}
