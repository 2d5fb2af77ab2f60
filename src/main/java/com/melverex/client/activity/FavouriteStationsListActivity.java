/*
 * Shows the current user's favourite stations in a list with two modes: a display mode, and an
 * edit mode in which addStationForDeleting toggles marks on stations. Each mode builds a new
 * StationArrayAdapter from the current user's favourites, sorted by station name. Pressing done
 * removes the marked stations from favouriteStationList and the adapter and logs an event for each
 * one. It then returns to display mode and sends the user to the server on a background thread. If
 * no current user exists at creation, InitializeAsyncTask loads the user and station from the ids
 * in preferences behind a progress dialog; onStop cancels the task and onStart reruns a cancelled
 * one.
 */
package com.melverex.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.R;
import com.melverex.client.adapter.StationArrayAdapter;
import com.melverex.client.event.Events;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FavouriteStationsListActivity  extends BaseActivity implements View.OnClickListener{
	
	public static final String TAG = FavouriteStationsListActivity.class.getName();

	LinearLayout favoriteLayout, editingLayout, emptyLayout;
	ListView List;
	private StationArrayAdapter stationArrayAdapter;
	/**
	 * Taken from the current user's favourites; removeSelectedFromFavorites removes stations from
	 * this list before updateUser sends the user.
	 */
	List<Station> favouriteStationList;
	UserFavourites currentUserFavourites;
	View editDividerView;
	Button editButton, saveButton, backButton, addButton, closeButton;
	
	TextView stationMessage;
	User user;
	
	/**
	 * Holds the stations marked in edit mode; it is created only once a current user is available,
	 * either in onCreate or in the task's onPostExecute.
	 */
	List<Station> stationsForDeleting;
	
	private ProgressDialog dialog;
		
	/**
	 * Bound to the main looper, so showDialog and hideDialog can be called from any thread while
	 * the dialog is still created and dismissed on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
		
	int deleteAllFalg = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_radio_list);
		
		editDividerView = findViewById(R.id.edit_divider_view);
		editButton = (Button) findViewById(R.id.editStationButton);
		List = (ListView) findViewById(R.id.fav_radio_listview);
		favoriteLayout = (LinearLayout) findViewById(R.id.displayStationBar);
		stationMessage = (TextView) findViewById(R.id.stations_selected);
		addButton = (Button) findViewById(R.id.addStationButton);
		saveButton = (Button) findViewById(R.id.done_editing);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_msg_layout);
		closeButton = (Button) findViewById(R.id.exit_editing);
		editingLayout = (LinearLayout) findViewById(R.id.editStationBar);
		backButton = (Button) findViewById(R.id.back_button_from_FavStations);
		
		// With a user already loaded, the list is built here; otherwise InitializeAsyncTask builds
		// it in onPostExecute once loading ends.
		if(utmApp.getCurrentUser() != null){
			user = utmApp.getCurrentUser();
			populateListForDisplay();
			stationsForDeleting = new ArrayList<Station>();
		} else { 
			asyncTask = new InitializeAsyncTask();
			asyncTask.execute();
		}
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}
	
	
	/**
	 * The dialog is created inside the posted runnable; any exception from building or showing it
	 * is printed and swallowed.
	 */
	public void showDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					dialog = new ProgressDialog(FavouriteStationsListActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setIndeterminate(true);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	/**
	 * Posted to the same queue as showDialog, so a hide requested right after a show runs after
	 * the dialog exists.
	 */
	public void hideDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Shows the user's favourite stations in display mode.
	 */
	
	void populateListForDisplay(){
		favoriteLayout.setVisibility(View.VISIBLE);
		editingLayout.setVisibility(View.GONE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if(utmApp.getCurrentUser() != null){
			user = utmApp.getCurrentUser();
		}
		
		// If any link of this chain is null, favouriteStationList and currentUserFavourites keep
		// their earlier values, which are null on the first call and give an empty list.
		if(utmApp.getCurrentUser() != null && utmApp.getCurrentUser().getFavourites() != null && utmApp.getCurrentUser().getFavourites().getStationFavourites() != null){
			favouriteStationList = utmApp.getCurrentUser().getFavourites().getStationFavourites();
			
			currentUserFavourites = utmApp.getCurrentUser().getFavourites();
		}
	//add the favourite stations to the display list using the array adapter
		
		
		stationArrayAdapter = new StationArrayAdapter(this, false, false);
		// Each call replaces the previous mode's adapter; display mode passes false as the last
		// flag and edit mode passes true.
		List.setAdapter(stationArrayAdapter);
		List.setCacheColorHint(0);
		
		// adding items to the adapter. 
		if(favouriteStationList != null){
			for(Station station : favouriteStationList){
				// Every listed station is flagged as favourite again before it is added.
				station.setFavourite(true);
				stationArrayAdapter.addItem(station, true);
			}
		}
		
		stationArrayAdapter.sort(new CustomComparator());
		
		// hide the edit option and show the empty message when there are no favourites
		
		if(stationArrayAdapter.getCount() > 0 ) {
			editButton.setVisibility(View.VISIBLE);
			editDividerView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
		else{
			editDividerView.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		
    	
	}
	
	/**
	 * Shows the favourite stations in edit mode so they can be unstarred.
	 */
	void populateListForEditing(){
		
		favoriteLayout.setVisibility(View.GONE);
		editingLayout.setVisibility(View.VISIBLE);
		stationMessage.setText(R.string.favorite_unstar_message);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// onClick calls this only when the display adapter has rows, which means
		// populateListForDisplay has already set favouriteStationList for the loop below.
		if(user.getFavourites() != null && user.getFavourites().getStationFavourites() != null){
			favouriteStationList = user.getFavourites().getStationFavourites();
			currentUserFavourites = utmApp.getCurrentUser().getFavourites();
		}
	
		stationArrayAdapter = new StationArrayAdapter(this, false, true);
		List.setAdapter(stationArrayAdapter);
		List.setCacheColorHint(0);
		
		// adding items to the adapter. 
		for(Station station : favouriteStationList){
			station.setFavourite(true);
			stationArrayAdapter.addItem(station, true);
		}	
		
		stationArrayAdapter.sort(new CustomComparator());
	}
	/**
	 * Compare two stations by their names
	 * 
	 */
	public class CustomComparator implements Comparator<Station> 
	{
		@Override
	    public int compare(Station s1, Station s2) 
	    {
	        // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Zeta" (Z =
	        // 90) sorts before "alpha" (a = 97).
	        return s1.getName().compareTo(s2.getName());
	    }
	}
	
	/**
	 * Text follows the mark count: 0 restores the default prompt, 1 gives "1 Station unstarred"
	 * and 3 gives "3 Stations unstarred".
	 */
	public void updateSelectedStationMessage(){
		if(stationsForDeleting.size() == 0){
			stationMessage.setText(R.string.favorite_unstar_message);
		}
		else if(stationsForDeleting.size() == 1){
			stationMessage.setText(stationsForDeleting.size() + " Station unstarred");
		}
		else if(stationsForDeleting.size() > 1){
			stationMessage.setText(stationsForDeleting.size() + " Stations unstarred");
		}
	}
	
	/**
	 * Toggles whether a station is marked for unstarring
	 */
	public void addStationForDeleting(Station station){
		// contains matches by Station.equals, so tapping a marked station a second time unmarks
		// it.
		if(stationsForDeleting.contains(station)){
			undoAddStationForDeleting(station);
		}
		else{
			stationsForDeleting.add(station);
			updateSelectedStationMessage();
		}
	}
	
	
	public void undoAddStationForDeleting(Station station){
		stationsForDeleting.remove(station);
		updateSelectedStationMessage();
	}
	
	
	/**
	 * Removes the marked stations from the favourites and saves the user
	 */
	public void removeSelectedFromFavorites(){
		
		// if stations are marked, remove them and send the updated user to the server
		
		if(stationsForDeleting.size() > 0){
			// The header text goes back to the default prompt before the list leaves edit mode.
			stationMessage.setText(R.string.favorite_unstar_message);
			
			for(Station station : stationsForDeleting) {
				
				 station.setFavourite(false);
				 
				 
				 // Both removals match by equals, and one FAV_REMOVED event is logged for each
				 // station, with the app's current station as context.
				 favouriteStationList.remove(station);
				 
				 stationArrayAdapter.remove(station);
				 
				 Events.addEvent(this, EventTypeEnum.STATION_INTERACTION, "FAV_REMOVED", ContextEnum.STATION, null, null, utmApp.getCurrentStation(), station);
			} 
			
			Log.d(TAG, "favorite station size : " + favouriteStationList.size());
			// Marks are cleared so the next edit session starts empty; populateListForDisplay then
			// switches back to display mode, and updateUser sends the changed user last.
			stationArrayAdapter.notifyDataSetChanged();
			stationsForDeleting.clear();
			populateListForDisplay();
			updateUser();
		} else {
			Log.d(TAG, "no elements in Stations to delete");			
			populateListForDisplay();
		}
	}
	
	/**
	 * Method used to display toasts on the activity
	 * @param text
	 */
	public void createToast(String text){
		LayoutInflater inflater = getLayoutInflater();
		
		// The custom layout is inflated with the view found by R.id.toast as its root and replaces
		// the default toast view.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast));

        TextView tv = (TextView) layout.findViewById(R.id.toastText);
        tv.setText(text);

        Toast toast = new Toast(getApplicationContext());
        // Centred vertically, then offset by 125 pixels on the y axis.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 125);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
	}

	@Override
	public void onClick(View view) {
		
		// Each branch tests a different id and a view has one id, so at most one branch acts per
		// click.
		if(view.getId() == R.id.back_button_from_FavStations) {
			onBackPressed();
		}
		
		if(view.getId() == R.id.editStationButton){
			Log.d(TAG, "edit mode ON");
			// Edit mode is entered only when the list has rows, which matches hiding the edit
			// button at zero rows.
			if(stationArrayAdapter.getCount() > 0){
				populateListForEditing();
			}
		}
	
		if(view.getId() == R.id.done_editing){
			Log.d(TAG, "edit mode OFF");
			removeSelectedFromFavorites();
		}
		
		
		if(view.getId() == R.id.addStationButton){
			if(utmApp.getCurrentUser() != null && utmApp.getCurrentUser().getFavourites() != null && utmApp.getCurrentUser().getFavourites().getStationFavourites() != null){
				List<Station> stationsMarkedForDeleting = new ArrayList<Station>();
				
				// Caps favourites at 50: with 49 the browse screen opens in favourite mode, and
				// with 50 a toast explains the limit.
				if(utmApp.getCurrentUser().getFavourites().getStationFavourites().size() < 50) {
					Log.d(TAG, "search and browse active");
					Intent nextActivity = new Intent(getApplicationContext(), DynamicBrowseAndSearchActivity.class);
					nextActivity.putExtra("Favourite", true);
					nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(nextActivity);
				} else {
					createToast("You already have 50 favourite stations. This is the maximum number currently allowed. If you wish to add a new station as a favourite, then you must first delete an existing one.");
				}
			}
		}
		
		if(view.getId() == R.id.exit_editing){
			Log.d(TAG, "closing edit view without editing");
			// Returns to display mode without calling removeSelectedFromFavorites, so nothing is
			// removed or saved.
			populateListForDisplay();
		}
	}
	
	
	/**
	 * Runs the network call off the main thread; when it fails, a toast tells the user the server
	 * copy was not changed.
	 */
	public void updateUser(){
	
		// The network call runs on a plain thread so the UI thread never waits on it; only
		// IOException is caught here.
		new Thread(new Runnable(){
			
			@Override
			public void run(){
				try{
					getMelverexRestService().updateUser(user);
				}catch (IOException e){
					e.printStackTrace();
					// createToast inflates views, so it is posted back to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createToast("Could not save the changes to your favourite stations");
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * populate the list of favourite stations whenever the activity resumes
	 * 
	 */
	public void onResume(){
		super.onResume();
		
		// This also runs right after onCreate, so on first launch the list is built twice; on
		// later resumes it shows whatever the current user's favourites hold by then.
		populateListForDisplay();
	}
	
	
	public void onPause(){
		super.onPause();
	 }
	
	/**
	 * run the initialisation again if onStop cancelled it
	 */
	public void onStart(){
		super.onStart();
		// Only a cancelled task is restarted; a finished task, or a null one on the path with a
		// loaded user, is left alone.
		if(asyncTask != null && asyncTask.isCancelled()) {
			asyncTask = new InitializeAsyncTask();
			asyncTask.execute();
		}
	}
	
	/**
	 * cancel the initialisation task if it is still running
	 */
	public void onStop(){
		super.onStop();
		// The task's onPostExecute will not run once cancelled, so its dialog is hidden here and
		// onStart runs the task again.
		if(asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			asyncTask.cancel(true);
			hideDialog();
		}
	}
	
	
	/**
	 * unbind the drawables of the layout when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Releases the drawables of the layout's root view tree.
		if (findViewById(R.id.fav_radio_view_id) != null) { 
			unbindDrawables(findViewById(R.id.fav_radio_view_id));
		}
    	     System.gc(); 
	}
	
	 
	/**
	 * Recursively detaches each view's background callback and empties the ViewGroups; AdapterView
	 * is skipped because its removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	/**
	 * Set only when onCreate found no current user, and replaced by onStart after a cancel.
	 */
	private InitializeAsyncTask asyncTask;
	
	public class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			try {
				// The user and station loads are guarded separately, so a failed user load still
				// lets the station load; failures are only logged, and populateListForDisplay then
				// shows the empty message.
				if(utmApp.getCurrentUser() == null) {
					String userId = PrefUtils.getUserId(FavouriteStationsListActivity.this);
					user = melverexServerService.getUser(userId);	
					utmApp.setCurrentUser(user);
				}
			} catch( Exception e) {
				Log.e(TAG, "Could not load user " + e);
			}

			try {
				if(utmApp.getCurrentStation() == null) {				
					String stationId = PrefUtils.getStationId(FavouriteStationsListActivity.this);
					Station station = melverexServerService.getStation(stationId);
					utmApp.setCurrentStation(station);
				}
			} catch( Exception e) {
				Log.e(TAG, "Could not load station " + e);
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {		

			super.onPostExecute(result);
			
			hideDialog();

			populateListForDisplay();
			
		 	// Created here because onCreate skips this step when no user is loaded yet.
		 	stationsForDeleting = new ArrayList<Station>();
			
			reloadScreenContents();
		}
	}

}
