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
 * Shows the browse categories handed over through newInstance (All Stations, Country, Language,
 * Favorites, the server's categories...), one name per row. A tap opens the genres or stations of
 * that category through the hosting DynamicBrowseAndSearchActivity.
 */
public class CategoryFragment extends SherlockListFragment {

  public static final String TAG = CategoryFragment.class.getName();

  /**
   * Static, like the station list fragments: the list given to newInstance is shared by every
   * instance and survives a recreation of the fragment.
   */
  static List<String> categories = new ArrayList<String>();
  int mStackLevel;

  public CategoryFragment() {
  }

  public static CategoryFragment newInstance(int num, List<String> list) {
    // Replaces the shared list for every instance. The list is stored as given, so later changes
    // by the caller show up in this screen.
    categories = list;
    return withLevel(new CategoryFragment(), num);
  }

  /**
   * Generic so each subclass's newInstance gets its own type back with the "num" argument set.
   */
  static <F extends CategoryFragment> F withLevel(F f, int num) {
    Bundle args = new Bundle();
    args.putInt("num", num);
    f.setArguments(args);
    return f;
  }

  /** The names this list shows. */
  List<String> names() {
    return categories;
  }

  String tag() {
    return TAG;
  }

  /** Opens what the tapped name leads to. */
  void open(String selected) {
    ((DynamicBrowseAndSearchActivity) getActivity()).findGenresForCategory1(selected);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the stack level is 1.
    mStackLevel = (getArguments() != null) ? getArguments().getInt("num") : 1;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((DynamicBrowseAndSearchActivity) getActivity()).tagScreenForLocalytics(tag());
    // names() must not return null, since both the log line and the adapter use it.
    Log.d(tag(), "names : " + names().size());
    setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names()));
    // A transparent cache colour hint stops rows from showing a solid background while scrolling.
    getListView().setCacheColorHint(0);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    String selected = (String) l.getItemAtPosition(position);
    Log.d(tag(), "selected : " + selected);
    open(selected);
  }
}
