/*
 * Shows the current user's favourite songs in a grid, with a two-line message when there are none.
 * onViewCreated finds the grid and the two message views in the inflated layout, keeps the user
 * taken from the application object, and calls loadMyPresets. loadMyPresets builds a fresh adapter
 * from that user's song favourites, and onResume calls it again so the grid is rebuilt on every
 * resume. The user is read only in onViewCreated, so later loads see only changes made to that
 * same User object.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.adapter.FavSongGridFragmentAdapter;
import com.melverex.domain.SongFav;
import com.melverex.domain.SongFavList;
import com.melverex.domain.User;

import java.util.ArrayList;
import java.util.List;

public class FavSongsGridFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = FavSongsGridFragment.class.getName();
	private User user;
	UtmApp utmApp = UtmApp.getInstance();
	private FavSongGridFragmentAdapter gridAdapter;

	private GridView gridView;
	
	private TextView noSongs, addSongsMessage;
	private Context context;
	private ViewGroup container;
	private LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// The layout must contain channel_container, no_presets_available and
		// add_favorite_radios_message, which onViewCreated looks up. Because it is inflated with a
		// null parent, the root's XML layout params are not resolved against the container.
		return inflater.inflate(R.layout.menu_channel_fragment, null);
	}
	
	/** Called when the Fragment is visible to the user.  */
	@Override
	public void onStart() {
		super.onStart();
        Log.d(TAG, "onstart");
	}
	
	/*  Called when the view is created
	 * 
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		context = getActivity();
		user = ((UtmApp)getActivity().getApplicationContext()).getCurrentUser();

		gridView = (GridView) getView().findViewById(R.id.channel_container);
		
		noSongs =(TextView) getView().findViewById(R.id.no_presets_available);
		addSongsMessage = (TextView) getView().findViewById(R.id.add_favorite_radios_message);
		
		/*   Load presets	 */
		loadMyPresets();
	}
	
	/*  Set height of gridview
	 * 
	 */
	public void SetGridViewHeight(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        Toast.makeText(context, "height = "+ gridView.getHeight(), Toast.LENGTH_LONG).show();
        Toast.makeText(context, String.valueOf(height), Toast.LENGTH_LONG).show();
        // Shrinks the grid to the screen height less 200dp: on a 1920px screen at density 3.0 this
        // gives 1920 − 600 = 1320px. Only the existing layout params object is changed here. The
        // two toasts show the grid's current height and the screen height.
        height = height - (convertDpToPixels((float)200, context));
        ViewGroup.LayoutParams lp = gridView.getLayoutParams();
        lp.height = height;
	}
	

	/**
	 * Multiplies dp by the display density and truncates toward zero. For example, 200dp at
	 * density 1.5 gives 300, and 10.5dp at density 1.5 gives 15.75, which is returned as 15.
	 */
	public static int convertDpToPixels(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	    return px;
	}
	/*   Load presets list
	 * 
	 */
	public void loadMyPresets(){

		// Needs onViewCreated to have run first, because gridView and both text views are null
		// before then.
		gridView.invalidate();

		SongFavList songFavs = new SongFavList();
		List<SongFav> listnames = new ArrayList<SongFav>();

		Log.e(TAG, "user favs = "+ (user != null ? user.getFavourites().getSongFavourites() : null));
		// A missing user is treated like an empty favourites list: listnames becomes null and
		// songFavs keeps its empty default contents.
		if (user != null){
			listnames = user.getFavourites().getSongFavourites();
		}else{
			listnames = null;
		}
		if (listnames != null){	
			songFavs.setSongFavs(listnames);
		}			

		// A null list and an empty list give the same screen. In both cases the two messages get
		// their texts and are shown; one or more favourites hides them.
		if(listnames != null && listnames.size() >0){
			noSongs.setVisibility(View.GONE);
			addSongsMessage.setVisibility(View.GONE);

		}else{                          
			noSongs.setText(getResources().getString(R.string.no_favorite_songs)); // no songs favorited

			addSongsMessage.setText(getResources().getString(R.string.tap_to_star_songs));
			noSongs.setVisibility(View.VISIBLE);
			addSongsMessage.setVisibility(View.VISIBLE);
		}
		// A new adapter replaces the old one on every load instead of being updated, so the grid
		// always shows the list read in this call.
		gridAdapter = new com.melverex.client.adapter.FavSongGridFragmentAdapter (context, songFavs);

		gridView.setAdapter(gridAdapter);

	}


	/** Called when the activity is about to become visible */
	@Override
	public void onResume() {
		super.onResume();
		loadMyPresets();
	}

	/** Called when the activity is no longer visible */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG,"my station pressed");
	}
}
