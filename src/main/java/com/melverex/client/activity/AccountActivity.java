/*
 * Shows the signed-in user's account screen: display name, profile photo, counts of favourite
 * stations, songs and ads, the social-login buttons, and sections that open other activities when
 * tapped. In a single-station client it forwards straight to PlayActivity instead. The user is
 * taken from the application object when it is already cached; otherwise an AsyncTask loads user
 * and current station from the server behind a progress dialog, then refreshes the views and the
 * menu. onResume repeats the same refresh whenever a cached user exists.
 */
package com.melverex.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.squareup.picasso.Picasso;

public class AccountActivity extends MenuBaseActivity implements View.OnClickListener {

	public static final String TAG = AccountActivity.class.getName();
	LinearLayout favouriteSongShowCountLayout;
	LinearLayout favouriteRadioCountLayout;
	LinearLayout linkedProfileLayout;
	LinearLayout myProfileDetailsLayout;
	LinearLayout favouriteAdsCountLayout;
	TextView profileNameTextView;
	Button fbButton;
	Button twitterButton;
	ImageView profilePicView;
	TextView favouriteAdCountTextView;
	TextView favouriteStationCountTextView;
	TextView favouriteSongCountTextView;
	View menuButton;
	View utunemeStationSearchButton;
	/**
	 * Bound to the main looper so initialize, showDialog and hideDialog can be called from any
	 * thread and still touch views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until copied from utmApp or fetched in doInBackground, which writes it from the
	 * background thread; every view refresh reads it.
	 */
	User user = null;
	private InitializeAsyncTask asyncTask;
	private ProgressDialog dialog;
	/**
	 * Kept as fields, so a favourites list that is null on a later refresh leaves the previous
	 * count displayed instead of resetting it to 0.
	 */
	int stationFavouritesCount = 0, songFavouritesCount = 0,
			adFavouritesCount = 0;

	protected View inflateMainInterface(LayoutInflater inflater) {
		return inflater.inflate(R.layout.accountview, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The forwarding intent also finishes this activity, and in this branch no views are bound
		// and no listeners are set.
		if (ClientProperties.getInstance(this).isSingleStationClient()) {
			Intent i = new Intent(this, PlayActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {

			// All views must be bound here before initialize or the task's onPostExecute reads
			// them.
			setContentView(R.layout.accountview);
			utunemeStationSearchButton = findViewById(R.id.utunemeStationSearch);
			favouriteAdCountTextView = (TextView) findViewById(R.id.adCount);
			favouriteStationCountTextView = (TextView) findViewById(R.id.radioCount);
			linkedProfileLayout = (LinearLayout) findViewById(R.id.linked_profiles_layout);
			favouriteRadioCountLayout = (LinearLayout) findViewById(R.id.radio_count_layout);
			fbButton = (Button) findViewById(R.id.fb_button);
			favouriteSongCountTextView = (TextView) findViewById(R.id.songCount);
			favouriteSongShowCountLayout = (LinearLayout) findViewById(R.id.songs_shows_count_layout);
			menuButton = findViewById(R.id.menu_button);
			favouriteAdsCountLayout = (LinearLayout) findViewById(R.id.ads_count_layout);
			profileNameTextView = (TextView) findViewById(R.id.profilenametext1);
			profilePicView = (ImageView) findViewById(R.id.profile_pic);
			twitterButton = (Button) findViewById(R.id.twitter_button);
			myProfileDetailsLayout = (LinearLayout) findViewById(R.id.my_profile_details_layout);

			utunemeStationSearchButton.setVisibility(View.GONE);

			// A cached user is shown at once; without one, the task loads it and calls initialize
			// when done.
			if (utmApp.getCurrentUser() != null) {
				user = utmApp.getCurrentUser();
				initialize();
			} else {
				asyncTask = new InitializeAsyncTask();
				asyncTask.execute();
			}
			checkNsetMenu();

			favouriteSongShowCountLayout.setOnClickListener(this);
			favouriteRadioCountLayout.setOnClickListener(this);
			favouriteAdsCountLayout.setOnClickListener(this);
			myProfileDetailsLayout.setOnClickListener(this);
			linkedProfileLayout.setOnClickListener(this);
			menuButton.setOnClickListener(this);
		}
	}

	/**
	 * Posts the refresh to the main handler; if user is still null, for example after a failed
	 * load, nothing on screen changes.
	 */
	public void initialize() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (user != null) {
					setProfilePic();
					setFavoriteCounts();
					setVisibilityForProfileView();
					set_login_button_status();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed");
		super.onBackPressed();

	}

	/**
	 * Posted to the main handler; any exception while building or showing the dialog is printed
	 * and swallowed, leaving dialog unshown.
	 */
	public void showDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					dialog = new ProgressDialog(AccountActivity.this);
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
	 * Posted to the same main-looper queue as showDialog, so a show posted earlier runs first; the
	 * null and isShowing checks cover a show that failed.
	 */
	public void hideDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	/* adds menu and sets permissions to swipe in */
	public void checkNsetMenu() {
		// When the current layout has no menu_frame, the menu layout is placed behind the content
		// and swiping is enabled; otherwise a blank view goes behind and sliding is disabled.
		// Either way a new SlidingMenuFragment replaces whatever is in menu_frame.
		if (findViewById(R.id.menu_frame) == null) {
			// Set the menu fragment in SlidingMenu
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(1);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(2);
		}
		// set the menu fragment using the fragment manager
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		SlidingMenuFragment menuFragment = new SlidingMenuFragment();
		t.replace(R.id.menu_frame, menuFragment);
		t.commit();
	}

	public void setVisibilityForProfileView() {
		// INVISIBLE keeps the section's space; it is hidden only when Facebook is logged in and no
		// profile field is filled.
		if(!isAtleastOneFieldFilled() && fbConnector.isLoggedIn()){
			myProfileDetailsLayout.setVisibility(View.INVISIBLE);
		} else { 
			myProfileDetailsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs user non-null. True only when the UTuneMe profile exists and at least one of birthday,
	 * gender, a non-empty language list, home location or email is set. The checks stop at the
	 * first non-null field, so with birthday null and gender set the result is true and
	 * getLanguages is never called.
	 */
	public Boolean isAtleastOneFieldFilled() {
		if((user.getUTuneMeProfile()!=null ) &&
			!(user.getUTuneMeProfile().getBirthday()==null 
			&& user.getUTuneMeProfile().getGender()==null
			&& user.getUTuneMeProfile().getLanguages().size()<=0
			&& user.getUTuneMeProfile().getHomeLocationName()==null
			&& user.getUTuneMeProfile().getEmail()==null)){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The Facebook button follows the connector's login state alone; the Twitter button needs both
	 * a logged-on Twitter profile and the shared-preference flag from isLoggedIn.
	 */
	void set_login_button_status() {

		if (fbConnector.isLoggedIn()) {
			Log.d(TAG, "FB Icon shown");
			fbButton.setVisibility(View.VISIBLE);
		} else {
			fbButton.setVisibility(View.GONE);
			Log.d(TAG, "FB Icon hidden");
		}

		if (user.getTwitterProfile() != null && user.getTwitterProfile().isLoggedOn()
				&& isLoggedIn()) {
			Log.d(TAG, "Twitter Icon shown");
			twitterButton.setVisibility(View.VISIBLE);
		} else {
			twitterButton.setVisibility(View.GONE);
			Log.d(TAG, "Twitter Icon hidden");
		}

	}

	/**
	 * The name comes from the Facebook profile when one exists, else from the UTuneMe profile,
	 * which must then be non-null.
	 */
	public void setProfilePic() {
		if (user != null) {
			if (user.getFacebookProfile() != null) {
				profileNameTextView.setText(user.getFacebookProfile().getName());
			} else {
				profileNameTextView.setText(user.getUTuneMeProfile().getName());
			}

			if (user.getFacebookProfile() != null
					&& user.getFacebookProfile().getFacebookId() != null) {
				String facebookId = user.getFacebookProfile().getFacebookId();
						// The Graph picture URL is built from the Facebook id with type=large;
						// Picasso shows the default photo until it loads.
						String fbPicUrl = String.format("https://graph.facebook.com/%s/picture?type=large", facebookId);
				 Picasso.with(this)
						.load(fbPicUrl)
						.placeholder(R.drawable.default_profile_photo).fit()
						.centerCrop().into(profilePicView);
			} else {

				Picasso.with(this).load(R.drawable.default_profile_photo)
						.fit().into(profilePicView);

			}

		}
	}

	/**
	 * Needs user non-null. When favourites is null, nothing changes and the labels keep their
	 * earlier text.
	 */
	public void setFavoriteCounts() {
		if(user.getFavourites() == null) {
			Log.i(TAG, "#2206 user.getFavourites() == null");
		} else {
			if (user.getFavourites().getStationFavourites() != null)
				stationFavouritesCount = user.getFavourites()
						.getStationFavourites().size();
			favouriteStationCountTextView.setText(Integer
					.toString(stationFavouritesCount));

			if (user.getFavourites().getSongFavourites() != null)
				songFavouritesCount = user.getFavourites().getSongFavourites()
						.size();
			favouriteSongCountTextView.setText(Integer
					.toString(songFavouritesCount));

			if (user.getFavourites().getAdFavourites() != null)
				adFavouritesCount = user.getFavourites().getAdFavourites()
						.size();
			favouriteAdCountTextView
					.setText(Integer.toString(adFavouritesCount));

		}
	}

	/**
	 * Runs directly on the main thread, re-reading the cached user and refreshing the same views
	 * as initialize, with the login buttons updated first.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (utmApp.getCurrentUser() != null) {
			user = utmApp.getCurrentUser();
			set_login_button_status();
			setProfilePic();
			setFavoriteCounts();
			setVisibilityForProfileView();
		}
	}

	/**
	 * cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute for a
	 * cancelled task.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Drawables
		if (findViewById(R.id.account_view_id) != null) {
			unbindDrawables(findViewById(R.id.account_view_id));
		}
		System.gc();
	}

	/**
	 * Clears each background drawable's callback so it no longer references its view, then
	 * recurses into children and removes them. AdapterView is skipped because its removeAllViews
	 * throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * onPreExecute shows the dialog; onPostExecute hides it, calls initialize, and then
	 * reloadScreenContents, which updates the menu presets, menu content and player.
	 */
	public class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Rechecked on the background thread; the user field is only assigned when this
				// fetch happens.
				if (utmApp.getCurrentUser() == null) {
					String userId = PrefUtils.getUserId(AccountActivity.this);
					user = melverexServerService.getUser(userId);
					utmApp.setCurrentUser(user);
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not load user " + e);
			}
			// A separate try so a failed user load still lets the station load.
			try {
				if (utmApp.getCurrentStation() == null) {
					String stationId = PrefUtils
							.getStationId(AccountActivity.this);
					Station station = melverexServerService
							.getStation(stationId);
					utmApp.setCurrentStation(station);
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not load station " + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			initialize();
			reloadScreenContents();

		}

	}

	/**
	 * Reads the "isTwitterLogedIn" flag from the application's shared preferences; false when it
	 * was never stored.
	 */
	public boolean isLoggedIn() {
		SharedPreferences sharedPref = utmApp.getSharedPreferences();
		return sharedPref.getBoolean("isTwitterLogedIn", false);
	}

	

	/**
	 * One listener for every tappable section, dispatched by view id; the menu button toggles the
	 * sliding menu.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.my_profile_details_layout) {
			Log.d(AccountActivity.TAG, "demographics clicked");
			Intent intent = new Intent(getApplicationContext(),
					ProfileViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (v.getId() == R.id.linked_profiles_layout) {
			Intent intent = new Intent(getApplicationContext(),
					ProfileLinkingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (v.getId() == R.id.radio_count_layout) {
			Intent intent = new Intent(getApplicationContext(),
					FavouriteStationsListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (v.getId() == R.id.songs_shows_count_layout) {
			Intent intent = new Intent(getApplicationContext(),
					FavSongsShowsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} else if (v.getId() == R.id.ads_count_layout) {
			Log.d(AccountActivity.TAG, "ads view clicked");
			Intent intent = new Intent(getApplicationContext(),
					FavouriteAdsListActivity.class);
			// Unlike the other sections, the ads list opens with two boolean extras and no intent
			// flags.
			intent.putExtra("favorite_ads", true);
			intent.putExtra("isFromAccountActivity",
					true);
			startActivity(intent);
		} else if(v.getId() == R.id.menu_button) {
			toggle();
		}
	}

}
