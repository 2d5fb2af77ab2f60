/*
 * Base activity for screens with a sliding side menu. onCreate takes the REST client and shared
 * preferences from the app singleton, starts and tags a Localytics session, applies the stored
 * theme and installs the menu fragment. onResume and onPause open, close and upload the session.
 * Subclasses use the protected fields and the two menu refresh methods.
 */
package com.melverex.client.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;

import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.rest.RestClient;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.localytics.android.LocalyticsSession;

public class SlideMenuFragmentActivity extends SlidingFragmentActivity {

	protected RestClient melverexServerService;
	protected LocalyticsSession localyticsSession;
	public static final String TAG = SlideMenuFragmentActivity.class.getName();
	/**
	 * Kept from onCreate so setupMenu can tell whether the fragment manager already restored a
	 * menu fragment.
	 */
	Bundle savedInstanceState;
	SlidingMenuFragment menuFragment;	
	protected UtmApp utmApp = UtmApp.getInstance();
	protected SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		savedInstanceState = sis;		
		melverexServerService = utmApp.getMelverexRestService();
		sharedPreferences = utmApp.getSharedPreferences();		
		Events.checkAndInitiateLocalytics(this);
		Events.openLocalytics(this);
		Events.tagScreenForLocalytics(this, this.getClass().getName());
		Events.uploadLocalytics(this);
		if (Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// A stored theme of 0 means none was set, so the fallback style is used; this runs before
		// a subclass sets its content view.
		if (utmApp.getAppTheme() == 0) {
			setTheme(UtmPrefs.DEFAULT_FALLBACK_THEME_STYLE);
		} else {
			setTheme(utmApp.getAppTheme());
		}
		if (utmApp != null) {
			Log.e(TAG, "Utm App not null");
		}
		setupMenu();		
	}	

	@Override
	protected void onResume() {
		super.onResume();
		Events.openLocalytics(this);
		Events.uploadLocalytics(this);
	}

	@Override
	protected void onPause(){
		Events.closeLocalytics(this);
		Events.uploadLocalytics(this);
		super.onPause();
	}
	
	public void setupMenu() {	
		// On a fresh start a new menu fragment is added; after recreation the restored one is
		// looked up instead, so no second fragment is added.
		if (savedInstanceState == null) {
			FragmentTransaction t =  this.getSupportFragmentManager().beginTransaction();
			menuFragment = new SlidingMenuFragment();
			t.replace(R.id.menu_frame, menuFragment);			
			t.commit();
		} else {
			menuFragment = (SlidingMenuFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		// customize the SlidingMenu

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN );
	}
	
	/**
	 * Can be called from a worker thread. The refresh is posted to the UI thread and skipped for
	 * demarcated clients or when no menu fragment is present.
	 */
	protected void updateSlideMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				SlidingMenuFragment fragment = (SlidingMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
				if(fragment != null) {
					if(!ClientProperties.getInstance(SlideMenuFragmentActivity.this).getType().equals(Properties.Type.DEMARCATED)){
						fragment.setProfilePictureAndName();
						fragment.setVisibilityForProfileView();
					}
				}									
			}
		});		

	}
	
	/**
	 * Runs on the caller's thread and only affects single-station clients.
	 */
	public void updateProfileDetailsLink() {		
		if(ClientProperties.getInstance(this).isSingleStationClient()){
			SlidingMenuFragment fragment = (SlidingMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if(fragment != null){
				fragment.setVisibilityForProfileView();
			}
		}
	}
	
	public SharedPreferences getSharedPreferences(){
		return sharedPreferences;
	}
}
