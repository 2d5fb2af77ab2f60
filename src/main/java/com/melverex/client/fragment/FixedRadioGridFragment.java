/*
 * Shows the user's favourite radio stations in a grid once the application reports its station
 * cache as ready, and a loading text until then. onViewCreated finds the grid and message views
 * and calls loadMyPresets, which onResume calls again. Each load re-reads the current user, and it
 * takes the application object from the hosting activity, which must be a BaseActivity. Until
 * favourites appear, only the first message view is shown, carrying the loading text.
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
import com.melverex.client.activity.BaseActivity;
import com.melverex.client.adapter.PresetsFragmentAdapter;
import com.melverex.domain.Station;
import com.melverex.domain.StationList;
import com.melverex.domain.User;

import java.util.ArrayList;
import java.util.List;

public class FixedRadioGridFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = FixedRadioGridFragment.class.getName();
	private User user;
	UtmApp utmApp = UtmApp.getInstance();
	private PresetsFragmentAdapter gridAdapter;

	private GridView gridView;
	
	private TextView noRadios, addRadiosMessage;
	private Context context;
	private ViewGroup container;
	private LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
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
		
		noRadios =(TextView) getView().findViewById(R.id.no_presets_available);
		addRadiosMessage = (TextView) getView().findViewById(R.id.add_favorite_radios_message);
		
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
        // On a 2560px screen at density 4.0, 200dp is 800px, so the grid's layout params get 1760.
        // The two toasts report the grid's current height and the screen height.
        height = height - (convertDpToPixels((float)200, context));
        ViewGroup.LayoutParams lp = gridView.getLayoutParams();
        lp.height = height;
	}
	

	/**
	 * Scales dp by the display density and truncates. For example, 48dp at density 2.625 gives
	 * 126.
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

		// Needs onViewCreated to have run first, because gridView and the text views are set
		// there.
		gridView.invalidate();

		StationList stations = new StationList();
		List<Station> listnames = new ArrayList<Station>();


			// The user is re-read on every load, so a change of current user between resumes is
			// picked up.
			user = ((UtmApp)getActivity().getApplicationContext()).getCurrentUser();
			Log.e(TAG, "utmapp = "+utmApp);
			// The context must be a BaseActivity. The utmApp field, first set from
			// UtmApp.getInstance(), is replaced here by the activity's instance before the cache
			// flag is read.
			utmApp = ((BaseActivity)context).getUtmApp();
			// While the flag is false, listnames stays empty and stations is never filled. The
			// adapter then gets an empty StationList and the loading text is shown.
			if (utmApp.getRadioCachedStatus()){
				// Once the stations are cached, the grid shows the user's favourite stations.
				if (user != null && user.getFavourites() != null && user.getFavourites().getStationFavourites() != null) {
					// Each level is null-checked, so a user with no favourites object or no
					// station list gives an empty grid instead of an exception.
					listnames.addAll(user.getFavourites().getStationFavourites());
				}
				stations.setStations(listnames);
			}

			// An empty list after caching also reaches the else branch and shows the loading text.
			// addRadiosMessage is not touched there and keeps whatever visibility it already had.
			if(listnames.size() >0){
				noRadios.setVisibility(View.GONE);
				addRadiosMessage.setVisibility(View.GONE);

			}else{ 
				noRadios.setText(getResources().getString(R.string.loading_text));

				noRadios.setVisibility(View.VISIBLE);
			}
			// A fresh adapter is built on every load, so the grid reflects only the list gathered
			// in this call.
			gridAdapter = new com.melverex.client.adapter.PresetsFragmentAdapter (context, stations);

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
