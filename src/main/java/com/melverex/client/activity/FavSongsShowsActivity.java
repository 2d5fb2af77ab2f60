/*
 * Shows the current user's favourite songs, most recently played first, and lets the user pick
 * songs to unstar in an edit mode. onCreate builds the sliding menu and wires the header buttons.
 * If the application already holds a current user, the list is filled at once; otherwise
 * InitializeAsyncTask loads the user and station from the server behind a progress dialog and then
 * fills it. Picked songs collect in songsToDelete, and doneEditing removes them from the
 * favourites list, logs an event for each, rebuilds the list and sends the user to the server on
 * its own thread.
 */
package com.melverex.client.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.adapter.SongArrayAdapter;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.domain.SongFav;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FavSongsShowsActivity extends MenuBaseActivity implements View.OnClickListener{

	public static final String TAG = FavSongsShowsActivity.class.getName();
	private ClientProperties clientProperties;

	private InitializeAsyncTask asyncTask;
	private SongArrayAdapter favSongsArrayAdapter;
	/**
	 * Holds the list returned by the user's favourites; doneEditing removes songs from this same
	 * object before updateUser sends the application's current user.
	 */
	List<SongFav> favouriteSongsList;
	/**
	 * Created only once a user is known, in onCreate or onPostExecute, so the edit handlers that
	 * use it rely on the load having finished.
	 */
	List<SongFav> songsToDelete;

	LinearLayout emptyLayout;
	ListView list;
	LinearLayout editLayout;

	LinearLayout songsContextualLayout;
	TextView songsSelected;
	private ProgressDialog dialog;

	/**
	 * Bound to the main looper, so showDialog and hideDialog may be called from any thread and
	 * their work still runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_songs_shows_list);


		clientProperties = ClientProperties.getInstance(this);
		checkNsetMenu();

		// Multi-station clients turn sliding off after checkNsetMenu, which may have just enabled
		// it.
		if (!clientProperties.isSingleStationClient()) {
			getSlidingMenu().setSlidingEnabled(false);
		}

		//listview initializations
		emptyLayout = (LinearLayout)findViewById(R.id.empty_msg_layout);

		list = (ListView) findViewById(R.id.fav_songs_shows_listview);

		//top view initializations
		songsContextualLayout = (LinearLayout) findViewById(R.id.fav_songs_shows_cab);
		editLayout = (LinearLayout) findViewById(R.id.fav_songs_shows_edit_layout);
		songsSelected = (TextView) findViewById(R.id.fav_songs_shows_selected_count);

		View view = findViewById(R.id.fav_songs_shows_cancel);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelEditing();

			}
		});

		view = findViewById(R.id.fav_songs_shows_edit_button);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPressed();

			}
		});

		view = findViewById(R.id.fav_songs_shows_back_button);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backPressed();

			}
		});

		view = findViewById(R.id.fav_songs_shows_done);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doneEditing();

			}
		});

        if (utmApp.getCurrentUser() != null) {
            this.user = utmApp.getCurrentUser();
            songsToDelete = new ArrayList<SongFav>();
            setAdapter();

        } else {
            asyncTask = new InitializeAsyncTask();
            asyncTask.execute();
        }
	}

	/**
	 * Builds a fresh dialog on each call and overwrites the field, so hideDialog only dismisses
	 * the most recently shown one.
	 */
	public void showDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new ProgressDialog(FavSongsShowsActivity.this);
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

    public void hideDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
    }

	public void setAdapter(){
		// User is assigned in onCreate when a current user exists, or by the background task after
		// loading one. Without a user the list is treated as empty.
		favouriteSongsList = user != null ? user.getFavourites().getSongFavourites() : null;
		favSongsArrayAdapter = new SongArrayAdapter(this);
		list.setAdapter(favSongsArrayAdapter);
		// A transparent cache colour hint keeps the list background from being painted over while
		// scrolling.
		list.setCacheColorHint(0x00000000);
		// A null favourites list adds nothing here and shows the empty layout below.
		if (favouriteSongsList != null) {
			for (SongFav songsFav:favouriteSongsList) {
				favSongsArrayAdapter.addItem(songsFav, true);
			}
		}

		// Both a missing list and an empty one hide the edit button, so edit mode cannot be
		// entered with nothing to select.
		if (favouriteSongsList ==null || favouriteSongsList.size() == 0){
			editLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);

		}else{
			editLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}

		// Sorting happens after all items are added, so the displayed order comes from
		// SortComparator, not from the favourites list.
		favSongsArrayAdapter.sort(new SortComparator());
	}

	/**
	 * Orders by lastPlayed descending: with s1 at 100 and s2 at 200, s2.compareTo(s1) is positive,
	 * so s1 sorts after s2 and the newer song comes first.
	 */
	private class SortComparator implements Comparator<SongFav> {

		@Override
		public int compare(SongFav s1, SongFav s2) {
			Long s1playedtime = new Long(s1.getLastPlayed());
			Long s2playedtime = new Long(s2.getLastPlayed());
			return s2playedtime.compareTo(s1playedtime);
		}

	}

	/**
	 * Toggles membership, so a second tap on the same song deselects it; contains and remove match
	 * by SongFav equality.
	 */
	public void addSongToUnstar(SongFav song){
		Log.d(TAG, "add to delete songs start");

		if(songsToDelete.contains(song)){
			songsToDelete.remove(song);
			updateAdsSelectedMessage(songsToDelete.size());
		}else{
			songsToDelete.add(song);
			updateAdsSelectedMessage(songsToDelete.size());
		}
	}

	/**
	 * Zero shows the default unstar prompt, one and more use the singular and plural text, and a
	 * negative size leaves the text unchanged.
	 */
	public void updateAdsSelectedMessage(int size){
		if(size == 0){
			songsSelected.setText(R.string.favorite_unstar_message);
		}else if(size==1){
			songsSelected.setText(size +" Song selected");
		}else if(size >1){
			songsSelected.setText(size+" Songs selected");
		}
	}

	/**
	 * Runs the server call off the UI thread; an IOException is only printed, so the local removal
	 * stays even if the server was not updated.
	 */
	public void updateUser(){
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					utmApp.getMelverexRestService().updateUser(utmApp.getCurrentUser());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		updateThread.start();
	}

	/**
	 * In edit mode, back leaves edit mode instead of the screen; otherwise single-station clients
	 * open the sliding menu.
	 */
	public void backPressed(){
		if(favSongsArrayAdapter.getEditMode()){
			cancelEditing();
		}else{
			if (clientProperties.isSingleStationClient()){
				toggle(); // Toggle the sliding screen
			} else {
				onBackPressed();
			}
		}
	}

	public void editPressed(){
		favSongsArrayAdapter.setEditMode(true);
		songsContextualLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Edit mode is switched off and the counter reset before deleting, so the bar reads the prompt
	 * again next time it opens.
	 */
	public void doneEditing(){
		favSongsArrayAdapter.setEditMode(false);
		updateAdsSelectedMessage(0);

		if (songsToDelete.size()>0){
			Log.d(TAG, "fav songs size before deleting is " + favouriteSongsList.size());

			for (SongFav songfav: songsToDelete) {
				favouriteSongsList.remove(songfav);
				Events.addEvent(FavSongsShowsActivity.this, 
						EventTypeEnum.SONG_INTERACTION, 
						"FAV_REMOVED", 
						ContextEnum.SONG, 
						songfav.getSong(), 
						null, 
						null, 
						null);
			}

			Log.d(TAG, "fav songs size after deleting is " + favouriteSongsList.size());

			// The selection and adapter are cleared first so setAdapter rebuilds rows only from
			// the shortened favourites list.
			songsToDelete.clear();
			favSongsArrayAdapter.clear();
			setAdapter();
			songsContextualLayout.setVisibility(View.GONE);
			updateUser();
		}else{
			Log.d(TAG, "no elements in songs to delete");
			songsContextualLayout.setVisibility(View.GONE);
		}
	}

	public void cancelEditing(){
		favSongsArrayAdapter.setEditMode(false);
		songsToDelete.clear();
		updateAdsSelectedMessage(0);
		songsContextualLayout.setVisibility(View.GONE);
		// Rebuilding the adapter redraws every row outside edit mode, with no selection left.
		setAdapter();
	}

	@Override
	public void onResume()  
	{  
		super.onResume();  

		// Restarts a load that was cancelled in onStop before it finished.
		if (asyncTask != null && asyncTask.isCancelled() && favSongsArrayAdapter == null) {
			hideDialog();
			asyncTask = new InitializeAsyncTask();
			asyncTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();		
		// Cancelling with interruption stops a pending load when the screen is no longer visible;
		// onResume restarts it if needed.
		if(asyncTask != null){
			asyncTask.cancel(true);
		}
	}

	public class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Only fetches when no current user exists; a failure is logged, leaves user null,
				// and setAdapter then shows the empty layout.
				if(utmApp.getCurrentUser() == null) {
					String userId = PrefUtils.getUserId(FavSongsShowsActivity.this);
					user = melverexServerService.getUser(userId);
					utmApp.setCurrentUser(user);

				}

			} catch(Exception e) {
				Log.e(TAG, "Could not load user " + e);
			}

			try {
				// The station is loaded the same way, separately, so a failed user load does not
				// prevent it.
				if(utmApp.getCurrentStation() == null) {
					String stationId = PrefUtils.getStationId(FavSongsShowsActivity.this);
					Station currentStation = melverexServerService.getStation(stationId);
					utmApp.setCurrentStation(currentStation);

				}
			} catch(Exception e) {
				Log.e(TAG, "Could not load station " + e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			// Recreated here because onCreate skips its creation when the user has to be loaded
			// first.
			songsToDelete = new ArrayList<SongFav>();
			setAdapter();
			reloadScreenContents();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Only the view with this id is unbound, and only if it is still present in the layout.
		if(findViewById(R.id.fav_song_view_id) != null){
			unbindDrawables(findViewById(R.id.fav_song_view_id));
		}
		System.gc();
	}

	/**
	 * Detaches background callbacks through the whole tree. AdapterViews are skipped because
	 * removeAllViews throws on them, and their rows are not walked.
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

	@Override
	public void onClick(View v) {

	}

	/**
	 * Uses the full sliding menu only when the layout has no menu_frame of its own; otherwise an
	 * empty behind view is set and sliding is turned off.
	 */
	public void checkNsetMenu(){
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(0); // margin touch mode
			// customize the SlidingMenu
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(2); // no touch mode
		}
		// set the menu fragment
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SlidingMenuFragment())
		.commit();
	}
}
