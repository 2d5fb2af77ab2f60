/*
 * Lists ads from a content provider, either recently played ones or only favourited ones, chosen
 * by the boolean given to newInstance. A CursorLoader runs the query, and each cursor it delivers
 * is swapped into the list's cursor adapter. Favourite and unfavourite events raised by the
 * adapter pass through this fragment to the host activity, which must implement
 * OnAdFavoritedListener.
 */
package com.melverex.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.melverex.client.adapter.FavoritedAdsAdapter;
import com.melverex.client.adapter.OnAdFavoritedListener;
import com.melverex.client.adapter.RecentlyPlayedAdsAdapter;
import com.melverex.provider.AdsContract;
import com.melverex.util.LogUtils;

public class RecentlyPlayedAdsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnAdFavoritedListener {

    private static final String TAG = LogUtils.makeLogTag(RecentlyPlayedAdsFragment.class);
    private static final String FAVORITED_ONLY_ARG = "favorited";

    private Context mContext;
    private ListAdapter mAdapter;
    private OnAdFavoritedListener mListener;

    public RecentlyPlayedAdsFragment() {

    }

    /**
     * Fragments must be created through this factory, because onCreateLoader reads the flag from
     * the arguments. getArguments() is null for a fragment built with the plain constructor.
     */
    public static RecentlyPlayedAdsFragment newInstance(final boolean favoritedOnly) {
        RecentlyPlayedAdsFragment fragment = new RecentlyPlayedAdsFragment();
        Bundle args = new Bundle();
        args.putBoolean(FAVORITED_ONLY_ARG, favoritedOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, with a message naming the activity, rather than at the first
        // favourite event.
        try {
            mListener = (OnAdFavoritedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAdFavoritedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        // Loader id 0 is the only loader here. initLoader reuses an existing loader with that id,
        // for example after a configuration change, instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);

        // The adapter gets this fragment as its listener, so its favourite toggles arrive at
        // onAdFavorited and onAdUnfavorited below.
        mAdapter = new RecentlyPlayedAdsAdapter(mContext, this);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.LOGE(TAG, "ADDTEST OnResume ");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        boolean favoritedOnly = getArguments().getBoolean(FAVORITED_ONLY_ARG);
        CursorLoader cursorLoader;
        // Each branch pairs a content URI with the projection from the matching adapter's Query.
        // Each also sorts descending on the column named in the last argument.
        if (favoritedOnly) {
            cursorLoader = new CursorLoader(mContext, AdsContract.FavoritedAds.getContentUri(),
                        FavoritedAdsAdapter.Query.PROJECTION, null, null, "played_ad DESC");
        }
        else {
            cursorLoader = new CursorLoader(mContext, AdsContract.RecentlyPlayedAds.getContentUri(),
                    RecentlyPlayedAdsAdapter.Query.PROJECTION, null, null, "played_at DESC");
        }
        return cursorLoader;
    }

    /**
     * swapCursor, unlike changeCursor, leaves the previous cursor open, because the loader owns
     * and closes the cursors it delivers. The cast requires the list adapter to be a
     * CursorAdapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter)getListAdapter()).swapCursor(data);
    }

    /**
     * Drops the adapter's reference before the loader closes its cursor, so the list never reads a
     * closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)getListAdapter()).swapCursor(null);
    }

    @Override
    public void onAdFavorited(final String exaadId) {
        LogUtils.LOGD(TAG, "onAdFavorited(" + exaadId + ")");
        // Relays the event to the host activity captured in onAttach.
        mListener.onAdFavorited(exaadId);
    }

    @Override
    public void onAdUnfavorited(final String exaadId) {
        LogUtils.LOGD(TAG, "onAdUnfavorited(" + exaadId + ")");
        mListener.onAdUnfavorited(exaadId);
    }
}
