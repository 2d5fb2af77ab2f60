/*
 * Settings screen that routes clicks from each row of its layout to one handler, which logs an
 * interaction event and then opens a mail chooser, a web page, the Facebook page, a theme picker,
 * an about box or an account-reset flow. The resume-from-last-station switch mirrors the current
 * user's settings and pushes each change to the server on a background thread. Resetting the
 * account runs off the main thread: it clears social profile fields and stored Twitter tokens,
 * saves the stripped user, creates a fresh user on the server, stores its id and broadcasts the
 * change. Dialogs and toasts from that worker are posted through a main-looper handler, and the
 * posted runnables share the progress dialog field.
 */
package com.melverex.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.social.IFacebookConnector;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.ankri.views.Switch;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;

public class SettingsActivity extends SlideMenuFragmentActivity implements View.OnClickListener, UserIDChangeListener {	
	public static final String TAG = SettingsActivity.class.getName();
	/**
	 * Created during field initialisation with the activity itself; initialize, addCallBack and
	 * removeCallBack are driven from onCreate, onStart and onStop, so callbacks are registered
	 * between start and stop.
	 */
	IFacebookConnector fbConnector = FacebookConnector.getInstance(this);

	/**
	 * Progress dialog for the account reset; it is only touched inside runnables posted to
	 * mHandler, so it is created and dismissed on the main thread.
	 */
	private ProgressDialog dialog;
	LinearLayout aboutView, changeAppThemeView, conditionsView,sendFeedbackView,dlteAccntView,
	likeFBView, privacyView;
	Switch resumeStation;
	View lineView;
	Button toggleButton;
	private SharedPreferences sharedPrefs;
	/**
	 * Theme position read from PrefUtils when the theme list opens; -1 is treated as position 0,
	 * both for the preselected item and for the old theme name in sendEvent.
	 */
	int app_value = 0;
	/**
	 * Current user behind the resume switch; onUserIDChanged replaces it after an account reset,
	 * so later toggles update the new user.
	 */
	private User user;
	/**
	 * Bound to the main looper so code running on worker threads can post UI work.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ClientProperties mClientProperties;

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.settings_view);
		mClientProperties = ClientProperties.getInstance(getApplicationContext());
		dlteAccntView = (LinearLayout) findViewById(R.id.settings_delete_accnt);
		likeFBView = (LinearLayout) findViewById(R.id.settings_like_fb);
		privacyView = (LinearLayout) findViewById(R.id.settings_privacy);
		changeAppThemeView = (LinearLayout) findViewById(R.id.settings_change_theme);
		conditionsView = (LinearLayout) findViewById(R.id.settings_t_n_c);
		aboutView = (LinearLayout) findViewById(R.id.settings_about);
		resumeStation = (Switch) findViewById(R.id.switch_resume_station);
		toggleButton = (Button)findViewById(R.id.toggle_button_from_settings);
		sendFeedbackView = (LinearLayout)findViewById(R.id.settings_send_feedback);
		lineView = (View) findViewById(R.id.setting_line_view);
		// App-wide preferences; deleteOperation_ edits the Twitter tokens and the stored user id
		// through this.
		sharedPrefs = utmApp.getSharedPreferences();
		// Assigning Click events to Different Buttons in the Setting View.
		sendFeedbackView.setOnClickListener(this);
		dlteAccntView.setOnClickListener(this);
		changeAppThemeView.setOnClickListener(this);
		conditionsView.setOnClickListener(this);

		privacyView.setOnClickListener(this);
		likeFBView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		toggleButton.setOnClickListener(this);

		// Single-station clients and one named client hide the theme row and its divider line; the
		// next check hides the Facebook row under the same condition.
		if (mClientProperties.isSingleStationClient() || mClientProperties.clientName().equals("ReachRadio")){
			changeAppThemeView.setVisibility(View.GONE);	
			lineView.setVisibility(View.GONE);
		}
		if (mClientProperties.isSingleStationClient() || mClientProperties.clientName().equals("ReachRadio")){
			likeFBView.setVisibility(View.GONE);
		}
		user = utmApp.getCurrentUser();
		// Checked only when a user with settings exists, otherwise off; set before the listener is
		// attached, so this initial state does not trigger a server update.
		resumeStation.setChecked(user != null && user.getUserSettings() != null && user.getUserSettings().isResumeFromLastStation());
		resumeStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG,"resumeStation "+isChecked);
				// Without a user or settings the toggle changes only the switch, and nothing is
				// saved.
				if(user != null && user.getUserSettings() != null){
					user.getUserSettings().setResumeFromLastStation(isChecked);
					updateUser(user);					
				}
			}
		});
		// Receives the saved state bundle, which is null on a fresh start.
		fbConnector.initialize(sis);
		checkNsetMenu();
	}

	@Override
	protected void onStart(){
		super.onStart();
		fbConnector.addCallBack();
	}

	@Override
	protected void onStop(){
		super.onStop();
		fbConnector.removeCallBack();
	}

	/**
	 * Inflates the same layout that onCreate sets; the parent is null, so no container layout
	 * params are applied.
	 */
	protected View inflateMainInterface(LayoutInflater inflater){
		return inflater.inflate(R.layout.settings_view, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the sliding menu's profile view each time the screen resumes.
		updateProfileDetailsLink();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_send_feedback) {
			// create a mail intent with the feedback address and subject
			// and let the user pick the mail app.
			try {
				// A failure while logging the event is caught and logged, so the mail chooser
				// still opens.
				Events.addEvent(this,EventTypeEnum.LINK_FROM_SETTINGS_INTERACTION,null,ContextEnum.FEEDBACK);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
			Uri uri = Uri.fromParts("mailto", ClientProperties.getInstance(getApplication()).feebackEmail(), null);
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " for Android feedback");
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		} else if (v.getId() == R.id.settings_change_theme) {
			ShowThemeList();
		} else if (v.getId() == R.id.settings_delete_accnt) {
			deleteProfile();
		} else if (v.getId() == R.id.settings_t_n_c) {
			// Event logging and starting the web view share one try block, so an event failure
			// also skips opening the page.
			try {
				Events.addEvent(this,EventTypeEnum.LINK_FROM_SETTINGS_INTERACTION,null,ContextEnum.TERMS);
				// Passes the page address and title as the web_url and web_title extras.
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("web_url", mClientProperties.termsAndConditionsUrl());
				intent.putExtra("web_title", getResources().getString(R.string.settings_terms_and_conditions));
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.settings_privacy) {
			try {
				Events.addEvent(this,EventTypeEnum.LINK_FROM_SETTINGS_INTERACTION,null,ContextEnum.PRIVACY);
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("web_url", mClientProperties.privacyPolicyUrl());
				intent.putExtra("web_title", getResources().getString(R.string.settings_privacy_policy));
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.settings_like_fb) {
			try{
				Events.addEvent(this,EventTypeEnum.LINK_FROM_SETTINGS_INTERACTION,null,ContextEnum.FACEBOOK);
				String fbUri = "fb://page/"+mClientProperties.facebookPageId();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbUri)));
			}catch (Exception e) {
				String fbUri = "http://www.facebook.com/pages/#/"+mClientProperties.facebookPageId(); 
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbUri)));
			}
		}else if (v.getId() == R.id.settings_about){
			showAbout();
		}else if(v.getId()==R.id.toggle_button_from_settings){
			toggle();
		}
	}

	/**
	 * Preselects the stored theme position, or 0 when it is -1; the list has no item listener, so
	 * the choice is read from the list view when Set is pressed.
	 */
	public void ShowThemeList() {
		app_value=PrefUtils.getThemePos(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.settings_change_theme);
		alert.setSingleChoiceItems(
				getResources().getStringArray(R.array.app_theme),
				app_value == -1 ? 0 : app_value, null);
		alert.setPositiveButton(R.string.set,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				AlertDialog alert = (AlertDialog) dialog;
				int position = alert.getListView().getCheckedItemPosition();
				// The position is stored even when unchanged; only a different position logs the
				// event and shows the restart notice.
				PrefUtils.setThemePos(SettingsActivity.this,position);
				if (position != app_value) {
					sendEvent(position);
					showRestartMessage();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	/**
	 * Logs the old and new theme names, looked up by position in the same string array; app_value
	 * still holds the previous position here because it is only reassigned when the list opens.
	 */
	void sendEvent(int position) {
		Events.addEvent(this,EventTypeEnum.THEME_SELECTED_INTERACTION,
				getResources().getStringArray(R.array.app_theme)[app_value == -1 ? 0 : app_value],getResources().getStringArray(R.array.app_theme)[position]);
	} 

	public void showRestartMessage() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.settings_change_theme);
		alert.setMessage("Your changes will come into effect once you exit and restart the App ");
		alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		// The message view can only be found once the dialog is shown, so show() comes before
		// centring the text.
		AlertDialog al = alert.show();
		TextView messageText = (TextView)al.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	void showAbout() {
		// Builds HTML with <br/> separators that Html.fromHtml turns into line breaks in the
		// dialog message.
		StringBuffer sb = new StringBuffer();
		sb.append("Patent Pending");
		sb.append(String.format("<br/>%s radio <br/>by Brightwave Ltd", getResources().getString(R.string.app_name)));
		try {
			// A missing package only drops the version line; the rest of the message is still
			// shown.
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			sb.append(String.format("<br/>Version: %s", pInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception:cannot find the package name"+e.getMessage());
		}
		sb.append(String.format("<br/>Brightwave SDK Version: %s", utmApp.getSdkVersion()));
		sb.append("<br/>Copyright 2013 - 2015");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.settings_about);
		alert.setMessage(Html.fromHtml(sb.toString()));
		alert.setPositiveButton(R.string.ok, null);
		AlertDialog al = alert.show();
		TextView messageText = (TextView)al.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	public boolean isLoggedIntoFacebook() {
		throw new NotImplementedException("TBD");
	}

	/**
	 * Get the number of days left for which the trial period has not expired
	 * 
	 * @return a string in the format 'Registration due in X days'
	 */
	public String getTrialCountLeftMessage() {
		// For example, an expiry count of 5 gives "Registration due in 5 days".
		return "Registration due in " + utmApp.getTrialExpiryCount()  + " days";
	}

	/**
	 * Asks for confirmation before deleting the account data
	 */
	void deleteProfile(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.settings_delete_account_data);
		alert.setMessage(R.string.delete_utm_profile);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				// Dismisses the confirmation first, then starts the reset on a worker thread.
				deleteOperation();		
			}
		});      
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	public void deleteOperation(){
		// Runs the reset off the main thread because deleteOperation_ makes blocking server calls.
		new Thread(new Runnable() {
			@Override
			public void run() {				
				deleteOperation_();
			}
		}).start();
	}

	/**
	 * Resets in order: clear local profile data and social logins, save the stripped user, create
	 * a fresh user, then switch the app to it. A failure in either server call shows a retry
	 * toast, hides the progress dialog and returns before the stored user id changes.
	 */
	public void deleteOperation_(){
		showLoadingSymbol();
		User user = utmApp.getCurrentUser();
		Events.addEvent(this,EventTypeEnum.PROFILE_DELETE_INTERACTION);
		user.getUTuneMeProfile().setEmail(null);

		// Favourites are replaced with an empty set before the user is saved.
		user.setFavourites(new UserFavourites());
		if(fbConnector.isLoggedIn()){
			fbConnector.logOut();	
		}		

		//resetting the token of the twitter
		SharedPreferences.Editor editor =  sharedPrefs.edit();
		editor.remove("oauth_token");
		editor.remove("oauth_token_secret");
		editor.putBoolean("isTwitterLogedIn", false);
		editor.commit();

		// Records the reset time under not_signed_login_timestamp, in milliseconds since the
		// epoch.
		sharedPrefs.edit().putLong("not_signed_login_timestamp", new Date().getTime()).commit();
		if (user.getFacebookProfile() != null) {
			user.getFacebookProfile().setFacebookId(null);
			user.getFacebookProfile().setEmail(null);
			user.getFacebookProfile().setName(null);
		}

		if (user.getTwitterProfile() != null) {
			user.getTwitterProfile().setTwitterId(null);
			user.getTwitterProfile().setScreenName(null);
		}

		try{
			// Saves the cleared profile; if this throws, no new user is created.
			melverexServerService.updateUser(user);
		}catch(Exception e){
			showToast("Error deleting account data. Please retry");
			hideLoadingSymbol();
			return;
		}
		User newUser = new User();
		// The new user starts with resume-from-last-station turned on.
		newUser.getUserSettings().setResumeFromLastStation(true);
		try{
			// The user returned by the server replaces the local one, and its id is the one that
			// gets stored.
			newUser = melverexServerService.addUser(newUser);
		}catch(Exception e){
			hideLoadingSymbol();
			showToast("Error deleting account data. Please retry");
			return;
		}			
		// commit() writes synchronously on this worker thread, so the id is saved before the
		// broadcast below.
		sharedPrefs.edit().putString("user_id", newUser.getId().toString()).commit();
		Log.d(TAG, "New user created with id : " + newUser.getId().toString());

		try{
			utmApp.setCurrentUser(newUser);
			utmApp.setRadioCachedStatus(false);
			// Refreshes the switch for the new user through the handler; the broadcast then
			// announces the new id to other components.
			onUserIDChanged();
			Intent intent = new Intent();
			intent.setAction(AppConstants.EVENT_USER_ID_CHANGE);
			sendBroadcast(intent);
		}catch(Exception e){
			hideLoadingSymbol();
		}finally{
			hideLoadingSymbol();	
		}
		
		// Single-station clients also refresh the menu's profile picture and name, which
		// updateSlideMenu posts to the UI thread.
		if(ClientProperties.getInstance(this).isSingleStationClient()){
			updateSlideMenu();
		}	
	}

	public void showLoadingSymbol(){	
		// A dialog already showing is dismissed before a new one replaces it in the field; back
		// presses and outside touches cannot cancel it, so only hideLoadingSymbol closes it.
		mHandler.post( new Runnable() {
			public void run() {
				try{
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = new ProgressDialog(SettingsActivity.this);
					dialog.setMessage("Deleting account data...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);					
					dialog.show();		
				}catch(Exception e){
					Log.e(TAG, "Unable to show dialog");					
				}
			}
		});	
	}


	/**
	 * Posted to the main thread after any earlier show request, so it dismisses the dialog that
	 * request created; exceptions are only logged.
	 */
	public void hideLoadingSymbol(){
		mHandler.post( new Runnable() {
			public void run() {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				}catch(Exception e){
					Log.e(TAG, "Unable to hide dialog");
				}
			}
		});
	}

	/**
	 * The message is final so the posted runnable can capture it; the toast is shown on the main
	 * thread.
	 */
	public void showToast(final String message){
		mHandler.post( new Runnable() {
			public void run() {
				try{
					Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
				}catch(Exception e){
					Log.e(TAG, "error showing toast");
				}
			}
		});	
	}

	/**
	 * Sends the whole user on a new thread; an IOException is printed and otherwise ignored.
	 */
	public void updateUser(final User user){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "update user");
				try {
					melverexServerService.updateUser(user);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// unbindDrawables runs only if the layout still contains the root view.
		if (findViewById(R.id.settings_view_id) != null)
			unbindDrawables(findViewById(R.id.settings_view_id));
		System.gc();
	}

	/**
	 * Detaches each background drawable's callback and empties view groups. AdapterView is skipped
	 * because its removeAllViews throws UnsupportedOperationException; children are visited only
	 * when the group has a drawing cache.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			if(view.getDrawingCache()!=null){
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onUserIDChanged() {
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				user = utmApp.getCurrentUser();
				resumeStation.setChecked(user != null && user.getUserSettings() != null && user.getUserSettings().isResumeFromLastStation());
			}
		});
	}
	
	/**
	 * When the layout has no menu_frame, the behind view is set to the menu_frame layout and
	 * sliding from the margin is enabled; otherwise a blank behind view is used and sliding is
	 * disabled. In both cases the menu fragment is then placed into menu_frame.
	 */
	public void checkNsetMenu() {
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		// set the Behind View Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame,new SlidingMenuFragment()).commit();
	}
}
