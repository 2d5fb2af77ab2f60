package com.melverex.client.fragment;

import com.melverex.client.activity.DynamicBrowseAndSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the genres, countries or languages of the selected category, handed over through
 * newInstance, one name per row. A tap opens the stations of that genre through the hosting
 * DynamicBrowseAndSearchActivity.
 */
public class GenreFragment extends CategoryFragment {

  public static final String TAG = GenreFragment.class.getName();

  /**
   * Kept apart from categories, so opening genres leaves the category list intact for going back.
   */
  static List<String> genres = new ArrayList<String>();

  public GenreFragment() {
  }

  public static GenreFragment newInstance(int num, List<String> list) {
    genres = list;
    return withLevel(new GenreFragment(), num);
  }

  /**
   * Lets the inherited onActivityCreated and onListItemClick show genres and open stations.
   */
  @Override
  List<String> names() {
    return genres;
  }

  @Override
  String tag() {
    return TAG;
  }

  @Override
  void open(String selected) {
    ((DynamicBrowseAndSearchActivity) getActivity()).findRadiosForGenreAndCategory1(selected);
  }
}
