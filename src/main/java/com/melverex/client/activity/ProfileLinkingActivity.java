/*
 * Shows whether Facebook and Twitter are linked and lets the user log in or out of each, switching
 * which of the two buttons per service is visible. onCreate wires the buttons, then either uses
 * the user already held by utmApp or runs InitializeAsyncTask, which loads the user and station
 * from the server before calling initialize. initialize hands any data URI from the launching
 * intent to the Twitter connector, then sets both services' button states. Every visibility change
 * and dialog call is posted to a main-looper handler. onResume re-checks Twitter and pushes the
 * current user to the server, and onDestroy cancels pending work and detaches drawables.
 */
package com.melverex.client.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.util.LogUtils;

import java.io.IOException;

public class ProfileLinkingActivity extends MenuBaseActivity {
	
	public static final String TAG = LogUtils.makeLogTag(ProfileLinkingActivity.class);
	 
	 /**
	  * Only assigned when no current user exists at creation, so onDestroy must null-check it
	  * before cancelling.
	  */
	 private InitializeAsyncTask asyncTask;
	 
	 private ClientProperties clientProperties;
	 
	 Button backButton;
	 Button fbLogoutButton;
	 Button fbLoginButton;
	 TextView linkTextView;
	 
	 Button twitterLoginButton;
	 Button twitterLogoutButton;
	 TextView twitterLinkTextView;
	 
	 /**
	  * Set either from utmApp in onCreate or by the background task; manageTwitterLoginStatus
	  * treats null as logged out.
	  */
	 private User user;
	 
	 /**
	  * Bound to the main looper so runnables posted from any thread touch views on the UI thread;
	  * onDestroy clears its queue.
	  */
	 private Handler mHandler = new Handler(Looper.getMainLooper());
	 private ProgressDialog dialog;
	 
	 
	 @Override
	    public void onCreate(final Bundle savedInstanceState) {

		   super.onCreate(savedInstanceState);	
		   setContentView(R.layout.linked_profile_screen);
		   
		   clientProperties = ClientProperties.getInstance(this);
		   
		   checkNsetMenu();
		   
		   twitterLoginButton  = (Button) findViewById(R.id.twitter_login_Button);
		   linkTextView = (TextView) findViewById(R.id.loadingText);
		   twitterLogoutButton = (Button) findViewById(R.id.twitter_logout_Button);
		   fbLoginButton = (Button) findViewById(R.id.facebook_login_Button);
		   twitterLinkTextView = (TextView) findViewById(R.id.loadingTextTwitter);
		   backButton = (Button) findViewById(R.id.back_Button_from_link_profile);
		   fbLogoutButton = (Button) findViewById(R.id.facebook_logout_Button);
		   
		    
		    if (fbLogoutButton != null) {
		        fbLogoutButton.setOnClickListener(new View.OnClickListener () {
		        	 @Override
		            public void onClick(View v) {
		               clickedLogoutFacebook();
		               
		            }
		        });
		    }
		    
		    if (twitterLogoutButton != null) {
		    	twitterLogoutButton.setOnClickListener(new View.OnClickListener () {
		        	 @Override
		            public void onClick(View v) {
		               clickedLogoutTwitter();
		            }
		        });
		    }
		    
		    if (fbLoginButton != null) {
		    	fbLoginButton.setOnClickListener(new View.OnClickListener () {
		        	 @Override
		            public void onClick(View v) {
		               
		               clickedLoginFacebook();
		               
		            }
		        });
		    }
		    
		    if (twitterLoginButton != null) {
		    	twitterLoginButton.setOnClickListener(new View.OnClickListener () {
		        	 @Override
		            public void onClick(View v) {
		               clickedLoginTwitter();
		            }
		        });
		    }
		    
		    if (backButton != null) {
		    	backButton.setOnClickListener(new View.OnClickListener () {
		    		
		        	 @Override
		            public void onClick(View v) {
		        		 // In a single-station client, back opens or closes the sliding menu
		        		 // instead of leaving the screen.
		        		 if (clientProperties.isSingleStationClient()){
		        			 toggle();
		        		 } else {
		        			 backPressed();
		        		 }
		        		 
		        		 
		            }
		    	});
		    }
		    
		    // With a cached user, setup runs at once; otherwise the task loads data off the UI
		    // thread and calls initialize from onPostExecute.
		    if (utmApp.getCurrentUser() != null) {
		    	
		    	user = utmApp.getCurrentUser();
		    	initialize();
		    	
		    } else {
		    	asyncTask = new InitializeAsyncTask();
		   		asyncTask.execute();
		    }
		   
	}

	
	
	
	public void initialize(){
		
		LogUtils.LOGD(TAG,"initialize");
		
		Uri uri =  null;
		uri = getIntent().getData();
		
		LogUtils.LOGD(TAG,"URI: " + uri);
		
		// A non-null data URI reaches the Twitter connector's callback handler before either login
		// status is read.
		if(uri!=null){
			twitterConnector.handleOAuthCallback(uri);
		}
		
		manageFacebookLoginStatus();
	    manageTwitterLoginStatus();
	}
	
	public class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {
		  protected void onPreExecute() {
		    super.onPreExecute();
		    showDialog();
		  }

		  /**
		   * Each lookup runs only when utmApp lacks the value and has its own try, so a failed
		   * user load still lets the station load run; failures are only logged.
		   */
		  protected Void doInBackground(Void... params) {
			
			try{
				
				if ( utmApp.getCurrentUser() == null) {
					String userId = PrefUtils.getUserId(ProfileLinkingActivity.this);
					// The user field is written only here, so if utmApp already had a user, the
					// field keeps its earlier value.
					user = melverexServerService.getUser(userId);
					utmApp.setCurrentUser(user);
				}
		    } catch (Exception e) {
		    	Log.e(TAG, "Could not load user " + e);
		    }
		    try {
		    	if(utmApp.getCurrentStation() == null){
					String stationId = PrefUtils.getStationId(ProfileLinkingActivity.this);
					Station stat = melverexServerService.getStation(stationId);
					utmApp.setCurrentStation(stat);
		    	}		    
		    } catch (Exception e) {
		    	Log.e(TAG, "Could not load station " + e);
		    }
				
			return null;
		  }

		  /**
		   * Runs on the UI thread whether or not the loads succeeded, so initialize may see a null
		   * user and show Twitter as logged out.
		   */
		  protected void onPostExecute(Void result) {
		    super.onPostExecute(result);
		    hideDialog();
		    initialize();
		    reloadScreenContents();
		  }
	}
	
	 /**
	  * Posting through mHandler makes this callable from the background task; an exception while
	  * creating or showing the dialog is printed and ignored.
	  */
	 public void showDialog() {
	 
		 mHandler.post(new Runnable() {
	         public void run() {		
	     		try {
	     			dialog = new ProgressDialog(ProfileLinkingActivity.this);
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
	  * Posted to the same handler as showDialog, so a dismiss queued after a show runs after it; a
	  * null or hidden dialog is left alone.
	  */
	 public void hideDialog() {
		
		 mHandler.post(new Runnable() {
	         public void run() {		
	     		 if(dialog != null && dialog.isShowing()){
	 	 			dialog.dismiss();
	 	 		}
	         }
		 });
	 }
	
   public void manageFacebookLoginStatus(){
		 
		 if(fbConnector.isLoggedIn()){
			 Log.d (TAG, "facebook status: user logged in");
			 setAsLoggedIn();
		 } else{
			 Log.d (TAG, "facebook status: user NOT logged in");
			 setAsLoggedOut();
		 }
   }
   
   public void manageTwitterLoginStatus(){
	
	 // Twitter counts as logged in only when there is a user with a Twitter profile reporting
	 // logged on and the stored preference flag is also true; failing any check shows the login
	 // button.
	 if(user != null && user.getTwitterProfile() != null && user.getTwitterProfile().isLoggedOn() && isLoggedIn()){
		 Log.d (TAG, "Twitter status: user logged in");
		 setTwitterAsLoggedIn();
	 } else{
		 Log.d (TAG, "Twitter status: user NOT logged in");
		 setTwitterAsLoggedOut();
	 }	
}
   
    @Override
	protected void onResume() {
    	super.onResume();
    	// Only Twitter is re-checked on resume; Facebook state is set again only through
    	// initialize or the click handlers.
    	manageTwitterLoginStatus();
    	updateUser();
	}
   
    public void updateUser(){
		 	
		 // The server update runs on a new thread, not the UI thread; it is skipped when there is
		 // no current user, and an IOException is only printed.
		 new Thread(new Runnable() {
			    public void run() {		
			    	if(utmApp.getCurrentUser() != null){
		    	
				    	try {
				    		melverexServerService.updateUser(utmApp.getCurrentUser());
						} catch (IOException e) {
							e.printStackTrace();
						}
			    	}
			    }   
		 }).start();
    }
	 
	 public void backPressed(){
		 
		 Log.d(TAG, "Back Pressed.");
		 onBackPressed();
	 }
	 
	 public void clickedLoginFacebook(){
		 
		 Log.d(TAG, "Profile Linking - logging into facebook");
		 // Both Facebook buttons stay hidden until a status method or handleFacebookErrorState
		 // makes one visible again.
		 fbLoginButton.setVisibility(View.INVISIBLE);
		 fbLogoutButton.setVisibility(View.INVISIBLE);
		 linkTextView.setText("Please wait ..");
		 
		 fbConnector.setupFBConnection();

		 Events.addEvent(this, EventTypeEnum.LOGIN_INTERACTION,
					null, null, utmApp.getCurrentStation(), 
					ServiceEnum.FACEBOOK, null, "SOCIAL_NETWORKS"); 
	 }
	
	 public void clickedLogoutFacebook(){
		
		 Log.d(TAG, "Profile Linking - logging out of facebook");
		 fbConnector.logOut();

		 Events.addEvent(this, EventTypeEnum.LOGOUT_INTERACTION,
					null, null, utmApp.getCurrentStation(), 
					ServiceEnum.FACEBOOK, null, "SOCIAL_NETWORKS"); 

		 // After logout the status text is cleared, the login button is restored, and the screen
		 // is closed through onBackPressed.
		 linkTextView.setText("");
		 setAsLoggedOut();	
		 onBackPressed();
	 }
	 
	 public void clickedLoginTwitter(){
		 
		 Log.d(TAG, "Profile Linking - logging into Twitter");
		 twitterConnector.setUpTwitterConnection(2);
		 // The connector is set up before the buttons are hidden, the reverse of the Facebook
		 // order.
		 twitterLoginButton.setVisibility(View.INVISIBLE);
		 twitterLogoutButton.setVisibility(View.INVISIBLE);
		 twitterLinkTextView.setText("Please wait ..");
		 

		 Events.addEvent(this, EventTypeEnum.LOGIN_INTERACTION,
					null, null, utmApp.getCurrentStation(), 
					ServiceEnum.TWITTER, null, "SOCIAL_NETWORKS"); 

	 }
	
	 public void clickedLogoutTwitter(){
			
		 Log.d(TAG, "Profile Linking - logging out of Twitter");
		 twitterConnector.logout();
		 // Buttons are reset before the event is logged; the text is then cleared and the screen
		 // closed, as on Facebook logout.
		 setTwitterAsLoggedOut();

		 Events.addEvent(this, EventTypeEnum.LOGOUT_INTERACTION,
					null, null, utmApp.getCurrentStation(), 
					ServiceEnum.TWITTER, null, "SOCIAL_NETWORKS"); 

		 twitterLinkTextView.setText("");
		 onBackPressed();
	 }
	 
	 
	 /**
	  * Each of these four setters shows one button of a pair and hides the other; the change is
	  * posted, so it happens after queued runnables.
	  */
	 public void setAsLoggedIn(){
		 
			mHandler.post(new Runnable(){
				public void run() {
					 fbLoginButton.setVisibility(View.INVISIBLE);
					 fbLogoutButton.setVisibility(View.VISIBLE);
				}
		     });
		 
	 }
	 
	 public void setAsLoggedOut(){
		
		 mHandler.post(new Runnable(){
				public void run() {
					fbLoginButton.setVisibility(View.VISIBLE);
					fbLogoutButton.setVisibility(View.INVISIBLE);
				}
		     });
			
	 }
	 
	 public void setTwitterAsLoggedIn(){
		 mHandler.post(new Runnable(){
			    public void run() {
					 twitterLoginButton.setVisibility(View.INVISIBLE);
					 twitterLogoutButton.setVisibility(View.VISIBLE);
			    }
			});
					
	 }
	 
	 public void setTwitterAsLoggedOut(){
		 mHandler.post(new Runnable(){
			    public void run() {
					twitterLoginButton.setVisibility(View.VISIBLE);
					twitterLogoutButton.setVisibility(View.INVISIBLE);
			    }
			});
	 }
	
	/**
	 * Clears the wait text that clickedLoginFacebook set and brings the Facebook login button
	 * back.
	 */
	public void handleFacebookErrorState(){
		linkTextView.setText("");
		setAsLoggedOut();
	}
	
	@Override
	 protected void onDestroy() {
	    super.onDestroy();

	    Log.d(TAG, "onDestroy");

	    if (asyncTask != null) {
	        // With cancel(false) a running doInBackground finishes, but onPostExecute is skipped,
	        // so initialize and hideDialog are not called after destruction.
	        asyncTask.cancel(false);
	    }
	    // Drops any dialog or visibility runnables still queued, since they would touch views of a
	    // destroyed activity.
	    mHandler.removeCallbacksAndMessages(null);
	    // A dialog already showing would outlive the activity window, so it is dismissed here
	    // directly.
	    if (dialog != null && dialog.isShowing()) {
	        dialog.dismiss();
	    }
	      
	    // Walks the screen's root view to release drawable callbacks and child views.
	    if (findViewById(R.id.linked_profile_screen_id) != null) { 
	        unbindDrawables(findViewById(R.id.linked_profile_screen_id));  
	     }
	    
	    System.gc();
	    
	}
	 
	
	 public void checkNsetMenu(){
			
			// When the layout already contains menu_frame, a blank view goes behind and sliding is
			// disabled; otherwise the menu_frame layout is placed behind with sliding enabled.
			// Either way a SlidingMenuFragment is committed into menu_frame.
			if (findViewById(R.id.menu_frame) == null) {  		 
				 setBehindContentView(R.layout.menu_frame);		
				// customize the SlidingMenu
				getSlidingMenu().setSlidingEnabled(true);
				// touch mode: margin
				getSlidingMenu().setTouchModeAbove(0);
				
				getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
				getSlidingMenu().setShadowDrawable(R.drawable.shadow);
				getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
				getSlidingMenu().setFadeDegree(0.35f);
			  
			}  else { 
				View v = new View(this);
				setBehindContentView(v);
				getSlidingMenu().setSlidingEnabled(false);
				// touch mode: none
				getSlidingMenu().setTouchModeAbove(2);
			}
				
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.menu_frame, new SlidingMenuFragment())
					.commit();	 
		}
		
public boolean isLoggedIn() {
		
		// Reads the stored Twitter flag, which is false when the preference is absent.
		boolean res = utmApp.getSharedPreferences().getBoolean("isTwitterLogedIn", false);
		
		if (res == true) {	
			return true;
		} else {
			return false;
		}
		
}


/**
 * Recursively detaches each background drawable's callback, then empties every ViewGroup below the
 * given view. AdapterViews are not descended into, because their removeAllViews throws
 * UnsupportedOperationException.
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
	 
}
