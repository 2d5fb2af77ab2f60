/*
 * Shows the user's favourite stations in a grid with a two-line message when there are none,
 * rebuilding it when the view is created and on each resume. loadMyPresets re-reads the current
 * user, copies its station favourites into a new adapter, and asks showdefaultView to show or hide
 * the message views. Visibility changes go through a Handler bound to the main looper. They are
 * queued to the UI thread and take effect after the current call returns, not at once.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.adapter.PresetsFragmentAdapter;
import com.melverex.domain.Station;
import com.melverex.domain.StationList;
import com.melverex.domain.User;

import java.util.ArrayList;
import java.util.List;

public class PresetsFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = PresetsFragment.class.getName();
	private User user;
	private Handler mHandler;
	UtmApp utmApp = UtmApp.getInstance();
	private PresetsFragmentAdapter gridAdapter;

	private GridView gridView;

	private TextView noRadios, addRadiosMessage;
	private Context context;
	private ViewGroup container;
	private LayoutInflater inflater;
	public PresetsFragment() {
		// The Handler is created in the constructor so it exists before any lifecycle callback.
		// Binding it to the main looper means posts from any thread run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_channel_fragment, null);
	}

	/** Called when the Fragment is visible to the user.  */
	@Override
	public void onStart() {
		super.onStart();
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

		Toast.makeText(context, "height = "+ gridView.getHeight(), Toast.LENGTH_SHORT).show();
		Toast.makeText(context, String.valueOf(height), Toast.LENGTH_SHORT).show();
		// At 1280px screen height and density 2.0, 200dp is 400px, so the layout params get 880.
		height = height - (convertDpToPixels((float)200, context));
		ViewGroup.LayoutParams lp = gridView.getLayoutParams();
		lp.height = height;
	}


	/**
	 * Converts dp to pixels using the display density, truncating the fraction. For example, 33dp
	 * at density 1.5 gives 49.5, which is returned as 49.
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

		// Needs onViewCreated to have run first, because gridView and the text views are null
		// before then.
		gridView.invalidate();

		StationList stations = new StationList();
		List<Station> listnames = new ArrayList<Station>();

		user = ((UtmApp)getActivity().getApplicationContext()).getCurrentUser();
		// stations is filled only when both the user and its favourites object exist; otherwise
		// listnames stays empty and the message views are shown. The loop needs
		// getStationFavourites() to be non-null whenever getFavourites() is.
		if (user != null && user.getFavourites() != null){

			for (Station station: user.getFavourites().getStationFavourites()) {
				listnames.add(station);
			}
			stations.setStations(listnames);

		}

		// One or more favourites hides the messages; zero shows them.
		if(listnames.size() >0){
			showdefaultView(false);

		}else{ 
			showdefaultView(true);

		}
		// A new adapter replaces the previous one on each load instead of being updated.
		gridAdapter = new com.melverex.client.adapter.PresetsFragmentAdapter (context, stations);

		gridView.setAdapter(gridAdapter);

	}
	/**
	 * The change is posted, not applied directly. Several quick calls take effect in posting
	 * order, so the last one wins. Both text views must still be set when the Runnable runs.
	 */
	public void showdefaultView(final boolean show ){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				noRadios.setVisibility(show?View.VISIBLE:View.GONE);
				addRadiosMessage.setVisibility(show?View.VISIBLE:View.GONE);
			}
		});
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
	}
}
