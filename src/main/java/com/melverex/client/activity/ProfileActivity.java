/*
 * Screen for linking and unlinking the current user's Facebook and Twitter accounts. onCreate
 * wires the buttons and then gets the user in one of two ways. If the app already holds a user, a
 * plain thread re-fetches it and then runs initialize on the UI thread. Otherwise
 * InitializeAsyncTask loads the user and station behind a progress dialog before calling
 * initialize. initialize passes any callback URI from the launching intent to the Twitter
 * connector, then sets which login or logout button each network shows; the setAs... methods post
 * those changes to a main-looper Handler, and onDestroy clears the pending posts and dismantles
 * the view tree.
 */
package com.melverex.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.melverex.rest.RestFactory;
import com.melverex.util.LogUtils;

import java.io.IOException;

public class ProfileActivity extends MenuBaseActivity {
    public static final String TAG = LogUtils.makeLogTag(ProfileActivity.class);
    Button    fbLoginButton;
    TextView  linkTextView;
    Button    fbLogoutButton;
    Button    twitterLoginButton;
    Button    twitterLogoutButton;
    Button    backButton;
    Button profileEdit;
    TextView  twitterLinkTextView;
    private   ClientProperties      clientProperties;
    /**
     * Written by a background thread (the refresh Runnable or the async task) and read on the UI
     * thread, so volatile makes the new value visible there; it stays null if the fetch fails,
     * which makes Twitter show as logged out.
     */
    private volatile User user;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private   Handler               mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only created when no current user exists at creation; onDestroy cancels it if present.
     */
    private   InitializeAsyncTask   asyncTask;
    private   ProgressDialog        dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        clientProperties = ClientProperties.getInstance(this);
        // Must follow setContentView, because it looks for R.id.menu_frame in the inflated layout.
        checkNsetMenu();

        twitterLoginButton = (Button) findViewById(R.id.twitter_login_Button);
        linkTextView = (TextView) findViewById(R.id.loadingText);
        twitterLogoutButton = (Button) findViewById(R.id.twitter_logout_Button);
        fbLoginButton = (Button) findViewById(R.id.facebook_login_Button);
        twitterLinkTextView = (TextView) findViewById(R.id.loadingTextTwitter);
        backButton = (Button) findViewById(R.id.back_Button_from_link_profile);
        fbLogoutButton = (Button) findViewById(R.id.facebook_logout_Button);
        profileEdit = (Button) findViewById(R.id.profile_edit_button);

        // Listeners are attached only to buttons this layout actually contains.
        if (fbLogoutButton != null)
            fbLogoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickedLogoutFacebook();
                }
            });

        if (twitterLogoutButton != null)
            twitterLogoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickedLogoutTwitter();
                }
            });

        if (fbLoginButton != null)
            fbLoginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickedLoginFacebook();
                }
            });

        if (twitterLoginButton != null)
            twitterLoginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickedLoginTwitter();
                }
            });


        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A single-station client opens or closes the sliding menu instead of leaving
                    // the screen.
                    if(clientProperties.isSingleStationClient()) {
                        toggle();
                    } else {
                        backPressed();
                    }
                    
                }
            });
        
        if (profileEdit != null)
            profileEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileViewActivity.class);
                    startActivity(intent);
                }
            });

        // With a cached user, a fresh copy is fetched off the main thread; on IOException the
        // error is only logged, initialize is not called and the buttons keep their layout
        // visibility.
        User current = utmApp.getCurrentUser();
        if(current != null) {
            final String userId = current.getId();
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    try {
                        User newUser = RestFactory.getClientInstance().getUser(userId);
                        user = newUser;
                        utmApp.setCurrentUser(newUser);
                        // initialize changes views and reads the intent, so it is moved back onto
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initialize();
                            }
                        });
                    } catch (IOException e) {
                        com.melverex.util.LogUtils.LOGE(TAG, "Failed to update user: " + e);
                        e.printStackTrace();
                    }
                }
            };

            Thread updateThread = new Thread(update);
            updateThread.start();
        } else {
            // With no cached user, the task fetches both user and station and shows a dialog while
            // it works.
            asyncTask = new InitializeAsyncTask();
            asyncTask.execute();
        }
    }

    public void initialize() {
        LogUtils.LOGD(TAG, "initialize");
        Uri uri = getIntent().getData();
        LogUtils.LOGD(TAG, "URI: " + uri);
        // The intent's data is the redirect URI when the screen is opened by an OAuth callback; it
        // is handed over before the status checks below.
        if (uri != null) {
            twitterConnector.handleOAuthCallback(uri);
        }
        manageFacebookLoginStatus();
        manageTwitterLoginStatus();
    }

    /**
     * The dialog is built inside a posted Runnable so it can be requested from any thread; any
     * exception while building or showing it is printed and ignored.
     */
    public void showDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    dialog = new ProgressDialog(ProfileActivity.this);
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
     * Posted to the same handler as showDialog, so a hide requested after a show runs after it; it
     * does nothing when no dialog is showing.
     */
    public void hideDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    public void manageFacebookLoginStatus() {
        if (fbConnector.isLoggedIn()) {
            Log.d(TAG, "facebook status: user logged in");
            setAsLoggedIn();
        } else {
            Log.d(TAG, "facebook status: user NOT logged in");
            setAsLoggedOut();
        }
    }

    /**
     * All four checks must pass to show Twitter as linked: user loaded, has a Twitter profile,
     * profile marked logged on, and the preference flag true; e.g. a logged-on profile with the
     * flag false still shows the login button.
     */
    public void manageTwitterLoginStatus() {
        if (user != null 
            && user.getTwitterProfile() != null 
            && user.getTwitterProfile().isLoggedOn()
            && isLoggedIn()) {
            Log.d(TAG, "Twitter status: user logged in");
            setTwitterAsLoggedIn();
        } else {
            Log.d(TAG, "Twitter status: user NOT logged in");
            setTwitterAsLoggedOut();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the user is usually still loading and null, so this shows the
        // logged-out state until initialize runs again.
        manageTwitterLoginStatus();
    }

    /**
     * Sends the app's current user to the server on a new thread; it does nothing without a
     * current user, and failures are only printed.
     */
    public void updateUser() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (utmApp.getCurrentUser() != null) {
                    try {
                        melverexServerService.updateUser(utmApp.getCurrentUser());
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void backPressed() {
        Log.d(TAG, "Back Pressed.");

        onBackPressed();
    }

    public void clickedLoginFacebook() {
        Log.d(TAG, "Profile Linking - logging into facebook");
        // Both buttons are hidden while the connection is set up; they reappear only when
        // setAsLoggedIn or setAsLoggedOut runs.
        fbLoginButton.setVisibility(View.INVISIBLE);
        fbLogoutButton.setVisibility(View.INVISIBLE);
        linkTextView.setText("Please wait ..");
        fbConnector.setupFBConnection();
        // The current station is recorded with the event; it may be null if it has not been
        // loaded.
        Events.addEvent(this, EventTypeEnum.LOGIN_INTERACTION, null, null, utmApp.getCurrentStation(), ServiceEnum.FACEBOOK, null, "SOCIAL_NETWORKS");
    }

    public void clickedLogoutFacebook() {
        Log.d(TAG, "Profile Linking - logging out of facebook");
        // Logs out, queues the button reset on the handler, then leaves the screen.
        fbConnector.logOut();
        Events.addEvent(this, EventTypeEnum.LOGOUT_INTERACTION, null, null, utmApp.getCurrentStation(), ServiceEnum.FACEBOOK, null, "SOCIAL_NETWORKS");

        linkTextView.setText("");
        setAsLoggedOut();
        onBackPressed();
    }

    public void clickedLoginTwitter() {
        Log.d(TAG, "Profile Linking - logging into Twitter");
        
        twitterConnector.setUpTwitterConnection(2);
        twitterLoginButton.setVisibility(View.INVISIBLE);
        twitterLogoutButton.setVisibility(View.INVISIBLE);
        twitterLinkTextView.setText("Please wait ..");
        Events.addEvent(this, EventTypeEnum.LOGIN_INTERACTION, null, null, utmApp.getCurrentStation(), ServiceEnum.TWITTER, null, "SOCIAL_NETWORKS");
    }

    public void clickedLogoutTwitter() {
        Log.d(TAG, "Profile Linking - logging out of Twitter");
        twitterConnector.logout();
        setTwitterAsLoggedOut();
        Events.addEvent(this, EventTypeEnum.LOGOUT_INTERACTION, null, null, utmApp.getCurrentStation(), ServiceEnum.TWITTER, null, "SOCIAL_NETWORKS");
        twitterLinkTextView.setText("");
        onBackPressed();

    }

    /**
     * Posted through the main handler so connectors or background code can call it off the UI
     * thread.
     */
    public void setAsLoggedIn() {

        mHandler.post(new Runnable() {
            public void run() {
                fbLoginButton.setVisibility(View.INVISIBLE);
                fbLogoutButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setAsLoggedOut() {

        mHandler.post(new Runnable() {
            public void run() {
                fbLoginButton.setVisibility(View.VISIBLE);
                fbLogoutButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setTwitterAsLoggedIn() {

        mHandler.post(new Runnable() {
            public void run() {
                twitterLoginButton.setVisibility(View.INVISIBLE);
                twitterLogoutButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setTwitterAsLoggedOut() {

        mHandler.post(new Runnable() {
            public void run() {
                twitterLoginButton.setVisibility(View.VISIBLE);
                twitterLogoutButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sets the text directly, so it must be called on the UI thread; it clears the wait message
     * and brings back the Facebook login button.
     */
    public void handleFacebookErrorState() {
        linkTextView.setText("");
        setAsLoggedOut();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // With cancel(false) a running doInBackground is allowed to finish, but AsyncTask then
        // skips onPostExecute, so initialize and reloadScreenContents do not run after destroy.
        if (asyncTask != null)
            asyncTask.cancel(false);
        // A null token removes every pending Runnable, so queued dialog or visibility changes
        // never touch a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Only done when the root view with this id exists in the layout.
        if (findViewById(R.id.linked_profile_screen_id) != null)
            unbindDrawables(findViewById(R.id.linked_profile_screen_id));
        System.gc();
    }

    /**
     * If the layout has no menu_frame, the behind view is inflated from the menu_frame layout and
     * sliding is enabled; otherwise the menu is part of the content, so the behind view is an
     * empty View and sliding is off. Either way the fragment is placed into whichever menu_frame
     * container exists.
     */
    public void checkNsetMenu() {
        if (findViewById(R.id.menu_frame) == null) {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            // touch mode: margin
            getSlidingMenu().setTouchModeAbove(0);

            // customize the SlidingMenu
            getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
            getSlidingMenu().setShadowDrawable(R.drawable.shadow);
            getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
            getSlidingMenu().setFadeDegree(0.35f);
        } else {
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            // touch mode: none
            getSlidingMenu().setTouchModeAbove(2);
        }
        // set the Behind View Fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
    }

    public boolean isLoggedIn() {
        // Read from the app's shared preferences and false when the key was never written.
        return utmApp.getSharedPreferences().getBoolean("isTwitterLogedIn", false);
    }
    
    /**
     * Recursively drops each background drawable's callback and empties every ViewGroup after its
     * children are processed; AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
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
     * Inner class, so it reads and writes the activity's user field and app state directly.
     */
    public class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String userId;
            try {
                // Rechecked here because the app may have gained a user since onCreate; in that
                // case the user field is not assigned by this task.
                if (utmApp.getCurrentUser() == null) {
                    userId = PrefUtils.getUserId(ProfileActivity.this);
                    user = melverexServerService.getUser(userId);

                    utmApp.setCurrentUser(user);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not load user " + e);
            }
        
            Station station = null;
            // Separate try block, so a failed user load does not stop the station load, and the
            // reverse.
            try {
                if (utmApp.getCurrentStation() == null) {
                    String stationId = PrefUtils.getStationId(ProfileActivity.this);
                    station = melverexServerService.getStation(stationId);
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
            // Runs on the UI thread, hiding the dialog before initialize updates the buttons and
            // the screen contents are reloaded.
            hideDialog();
            initialize();
            reloadScreenContents();
        }
    }
}
