package com.melverex.client.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the genres, countries or languages of the selected category, handed over through
 * newInstance, one name per row. A tap opens the stations of that genre through the hosting
 * DynamicBrowseAndSearchActivity.
 */
public class GenreFragment extends SherlockListFragment {

  public static final String TAG = GenreFragment.class.getName();

  /**
   * Static, like the station list fragments: the list given to newInstance is shared by every
   * instance and survives a recreation of the fragment.
   */
  static List<String> genres = new ArrayList<String>();
  int mStackLevel;

  public GenreFragment() {
  }

  public static GenreFragment newInstance(int num, List<String> list) {
    GenreFragment f = new GenreFragment();
    genres = list;
    Bundle args = new Bundle();
    args.putInt("num", num);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStackLevel = (getArguments() != null) ? getArguments().getInt("num") : 1;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((DynamicBrowseAndSearchActivity) getActivity()).tagScreenForLocalytics(TAG);
    Log.d(TAG, "genres : " + genres.size());
    setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, genres));
    getListView().setCacheColorHint(0);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    String selected = (String) l.getItemAtPosition(position);
    Log.d(TAG, "selected : " + selected);
    ((DynamicBrowseAndSearchActivity) getActivity()).findRadiosForGenreAndCategory1(selected);
  }
}
