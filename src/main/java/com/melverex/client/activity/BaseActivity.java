package com.melverex.client.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.PresetsFragment;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.social.IFacebookConnector;
import com.melverex.client.social.TwitterConnector;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Station;
import com.melverex.rest.RestClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.localytics.android.LocalyticsSession;

/**
 * Shared base for screens: wires the REST client, preferences, social connectors and analytics
 * sessions, and applies the theme.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {
	public static final String TAG = BaseActivity.class.getName();
	CallbackManager callbackManager;
	public LocalyticsSession localyticsSession;
	SharedPreferences sharedPreferences;
	UtmApp utmApp = UtmApp.getInstance();
	RestClient melverexServerService;
	IFacebookConnector fbConnector;
	TwitterConnector twitterConnector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		melverexServerService = utmApp.getMelverexRestService();
		sharedPreferences = utmApp.getSharedPreferences();
		fbConnector = FacebookConnector.getInstance(this);
		twitterConnector = new TwitterConnector(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

		Events.checkAndInitiateLocalytics(this);
		Events.openLocalytics(this);
		Events.tagScreenForLocalytics(this, this.getClass().getName());
		Events.uploadLocalytics(this);
		fbConnector.initialize(savedInstanceState);

		// A zero theme means none is chosen, so the fallback style is used.
		if (utmApp.getAppTheme() == 0) {
			setTheme(UtmPrefs.DEFAULT_FALLBACK_THEME_STYLE);
		} else {
			setTheme(utmApp.getAppTheme());
		}

		// initialize facebook sdk
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// The login callback reaches the Facebook result through onActivityResult below.
		LoginManager.getInstance().registerCallback(callbackManager,
				((FacebookConnector) fbConnector).loginCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		fbConnector.addCallBack();
	}

	public void onStop() {
		super.onStop();
		fbConnector.removeCallBack();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onResume() {
		super.onResume();
		Events.openLocalytics(this);
		Events.uploadLocalytics(this);
	}

	@Override
	protected void onPause() {
		// The analytics session is closed before super so it ends while the activity is still
		// active; onResume opens it again.
		Events.closeLocalytics(this);
		Events.uploadLocalytics(this);
		super.onPause();
	}

	/**
	 * Reloads the whole screen data. By default implementation it delegates to
	 * the underlying methods. Override the methods in the underlying classes to
	 * modify the refresh behaviour of part of screen
	 */
	public void reloadScreenContents() {

		updateMenuPresets();
		updateMenuContent();
		updatePlayerContent();

	}

	/**
	 * Updates the Presets displayed on the Menu
	 */
	public void updateMenuPresets() {
		PresetsFragment fragment = (PresetsFragment) this
				.getSupportFragmentManager().findFragmentById(R.id.menu_my_frame);
		if (fragment != null) {
			fragment.loadMyPresets();
		}
	}

	/**
	 * Updates the Content displayed on the Menu
	 */
	public void updateMenuContent() {
		SlidingMenuFragment fragment = (SlidingMenuFragment) this
				.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		if (fragment != null) {
			
			// Demarcated clients keep the menu's profile picture and name unchanged.
			if(!ClientProperties.getInstance(this).getType().equals(Properties.Type.DEMARCATED)) {
				fragment.setProfilePictureAndName();
			} 

		}
	}

	/**
	 * Updates the Content of Player Screen
	 */
	public void updatePlayerContent() {
		if (utmApp.getCurrentStation() != null
				&& utmApp.getCurrentStation().getId() != null)
			StationChangeCallback.broadcast(this, utmApp.getCurrentStation()
					.getId().toString());
	}

	public UtmApp getUtmApp() {
		return utmApp;
	}

	public void setUtmApp(UtmApp utmApp) {
		this.utmApp = utmApp;
	}

	public RestClient getMelverexRestService() {
		return melverexServerService;
	}

	public void setMelverexRestService(RestClient melverexServerService) {
		this.melverexServerService = melverexServerService;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public void onSessionStateChange(Exception exception) {

	}

	/*
	 * Accepts a simple station object, and gets the full station details
	 * from the server. This is done in a thread and the resulting station is
	 * set on the clientEvent. The clientEvent should be broadcast by the
	 * calling function
	 */
	public void getFullStation(final SimpleStation station,
			final ClientEvent clientEvent) {
		// The fetch runs on a plain thread and this method waits for it, so the station is set
		// when this returns. On failure the event keeps its old station.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Station stationTemp = null;
				try {
					stationTemp = melverexServerService.getStation(station
							.getId().toString());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				clientEvent.setStation(stationTemp);

			}
		});

		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded only to the Facebook callback manager; subclasses that start
		// other activities for a result must override this.
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

}
