/*
 * Runs the app's startup screen. onCreate checks for a network, shows a progress dialog and pings
 * the backend on a worker thread for up to three attempts. If a stored user lookup fails, it
 * creates or updates a guest user. It then fetches a session token and minimum version and sets
 * the theme before startApp_. startApp_ either shows the login buttons or starts loadUser_ and
 * loadStation_ in parallel. Each loader calls readyToPlay, which forwards once userLoaded and
 * stationLoaded are both true. Background threads do the network calls and post every view or
 * dialog change through the main-looper handler. State passes between steps in shared-preference
 * keys such as "user_id", "first_start" and "utuneme_login_success".
 */
package com.melverex.client.activity;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.android.util.PrefUtils;
import com.melverex.android.util.ThemeUtils;
import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.SkinEnum;
import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.event.Events;
import com.melverex.domain.Session;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.SimpleStationList;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.provider.RadioStationsContract;
import com.melverex.provider.UserContract;
import com.melverex.service.AdsService;
import com.melverex.service.RadioStationsService;
import com.melverex.service.ServiceConfig;
import com.melverex.util.LogUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Listens for clicks on the three login buttons, and as the ServiceConfig callback it receives
 * onInitialized or onInitializationFailure after initActiveRadio in onCreate.
 */
public class CommonLoginScreenActivity extends BaseActivity implements View.OnClickListener, ServiceConfig.Callback  {

    public static final String TAG = LogUtils.makeLogTag(CommonLoginScreenActivity.class);

    /**
     * Progress dialog shared by the startup, Facebook and guest paths. It is created in onCreate
     * only on the network-available path and created again on each Facebook or guest press.
     * Several methods later dismiss or cancel whichever instance is current.
     */
    public ProgressDialog dialog;

    /**
     * Bound to the main looper, so worker threads post all view, toast and dialog work through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by worker threads (loadUser_, createNewUserAndProceed_) and read in readyToPlay_ on the
     * main thread. Navigation happens only once both this and stationLoaded are true.
     */
    private boolean userLoaded = false;
    /**
     * Set to true by loadStation_ whether or not the station fetch succeeded.
     */
    private boolean stationLoaded = false;
    /**
     * Request code for ProfileViewActivity; onActivityResult uses it to choose the return
     * animation.
     */
    private static final int PROFILE_VIEW = 2;
    /**
     * Milliseconds the guest path sleeps before readyToPlay, per the existing note about waiting
     * for prerolls.
     */
    private static int FIRST_START_DELAY_TO_GET_PRE_ROLLS = 8000;


    LinearLayout fbLoginBtn;
    LinearLayout tryGuestBtn;
    LinearLayout createAccountBtn;
    TextView loadingText;
    TextView tryGuestButtonText;


    /**
     * Cached in onCreate and reused later for the base URL, product code and client type checks.
     */
    private ClientProperties clientProperties;



    /**
     * Message code that handleCloseInstance reacts to by finishing this activity.
     */
    public static final int CLOSE_HOME_SCREEN = 2;
    /**
     * Static, so another component can send CLOSE_HOME_SCREEN to it. It is assigned only in
     * setHandlerToCloseActivity, on the login-button path of startApp_.
     */
    public static Handler handleCloseInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD(TAG, "onCreate()");

        clientProperties = ClientProperties.getInstance(this);

        try {
            // Passes this activity as callback, so onInitialized or onInitializationFailure
            // follows. A thrown exception is only logged and onCreate carries on to build the
            // screen.
            ServiceConfig.initActiveRadio(getApplicationContext(),clientProperties.baseUrl(), clientProperties.productCode(), this);
        } catch (Exception e) {
            LOGE(TAG, "Exception in initializaion " + e);
        }

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.login_screen);


        // get views from layout
        tryGuestButtonText = (TextView) findViewById(R.id.try_Guest_Button_Text);
        tryGuestBtn = (LinearLayout) findViewById(R.id.try_Guest_Layout);
        fbLoginBtn = (LinearLayout) findViewById(R.id.facebookLoginBtn);
        createAccountBtn = (LinearLayout) findViewById(R.id.create_account_layout);
        loadingText = (TextView) findViewById(R.id.loadingText);


        // Without a network only the alert is shown. No progress dialog is created and no server
        // check starts, so dialog stays null on this path.
        if (!isNetworkAvailable()) {
            Log.d(TAG, "Network Unavailable");
            showAlert();
        } else {

            Log.d(TAG, "Server check!!");

            try {
                dialog = new ProgressDialog(this);
                dialog.setMessage("Loading...");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Starts the worker-thread ping. Everything after it (session, theme, startApp) chains
            // from that thread.
            checkServerConnection();
        }
    }

    @Override
    public void onInitialized() {
        LOGD(TAG, "onInitialized");

        // Reads the uid held by the user content provider. An empty result returns early, so
        // nothing is stored and no ads update is started.
        String uid = UserContract.Users.getUid(getContentResolver());
        if (TextUtils.isEmpty(uid)) {
            LOGW(TAG, "No user");
            return;
        } else {
            // Store the userId in the shared prefs
            LOGD(TAG, "storing uid from sdk " + uid);
            // commit writes synchronously under "user_id", the key that checkServerConnection_,
            // loadUser_ and startApp_ read.
            getSharedPreferences().edit().putString("user_id", uid).commit();
        }

        // Only single-station clients start an ads update from here.
        if ((ClientProperties.getInstance(this)).isSingleStationClient()){

          // Takes the first row's station_id. An empty cursor skips updateAds but still reaches
          // close below.
          Cursor cursor = RadioStationsContract.Stations.query(getContentResolver(),new String[]{"station_id"},null,null);
          if (cursor.moveToFirst()){
              String stationId = cursor.getString(0);
              // The uid is known non-empty here because the empty case returned above.
              updateAds(uid, stationId);
          }

            cursor.close();
        }
    }


    @Override
    public void onInitializationFailure(Throwable failure) {
        // Failure is only logged; the server check started in onCreate runs regardless.
        LOGW(TAG, "Failure to initialize");
    }


    @Override
    protected void onPause() {

        super.onPause();

        // The field is kept after dismiss, so onActivityResult's default branch can show the same
        // dialog again.
        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "DISMISS DIALOG");
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
        Log.d(TAG, "onStart()");

        // The tracker result is not used here. reportActivityStart pairs with reportActivityStop
        // in onStop.
        UtmApp.getInstance().getTracker();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);



    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d(TAG, "onStop()");

        GoogleAnalytics.getInstance(this).reportActivityStop(this);



    }


    /**
     * Counts the network as available whenever getActiveNetworkInfo returns non-null; the
     * connected state of that network is not checked.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    /**
     * The blocking HTTP work in checkServerConnection_ runs on a new thread. An IOException
     * escaping it ends in the server-unavailable alert, which showAlertServerError posts to the
     * main thread.
     */
    public void checkServerConnection() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    checkServerConnection_();

                } catch (IOException e) {

                    e.printStackTrace();
                    showAlertServerError("Server unavailable. Please try later.");
                }
            }
        });
        thread.start();
    }

    /**
     * Runs on the worker thread from checkServerConnection. Afterwards it either continues to the
     * session check, shows the unavailable alert, or rebuilds the user when the stored id was
     * rejected.
     */
    public void checkServerConnection_() throws IOException {

        // Ping the server till we get a response or until 3 attempts

        HttpURLConnection urlc = null;
        HttpURLConnection userUrlc = null;
        URL url = null;
        int attempts = 3;
        boolean connection = false;
        boolean userFound = true;
        // Read once before the loop. Null means only /ping is ever requested.
        String userId = getSharedPreferences().getString("user_id", null);

        // The post-decrement means the body sees attempts 2, 1 and 0 on passes one to three. The
        // loop stops early on a 200 response.
        while (attempts-- > 0 && connection==false) {
            try {

                String baseUrl = ClientProperties.getInstance(getApplicationContext()).baseUrl();
                // attempts == 2 is the first pass. With a stored id, for example "42", the first
                // request is baseUrl/users/42 and later passes use baseUrl/ping.
                if (userId != null && attempts == 2) {
                    url = new URL(baseUrl + "/users/" + userId);
                } else {
                    url = new URL(baseUrl + "/ping");
                }
                urlc = (HttpURLConnection) url.openConnection();
                // A 15 s connect timeout applies on every pass; only the read timeout varies
                // below.
                urlc.setConnectTimeout(15000);

                // The first pass gets a 10 s read timeout and the second and third get 30 s each.
                if (attempts == 2) {
                    urlc.setReadTimeout(10000); // Timeout after 10 secs
                } else {
                    urlc.setReadTimeout(30000); // Timeout after 30 secs
                }

                // The "trying to establish connection" toast appears only on the second pass.
                if (attempts == 1) {
                    showToast();
                }
                // Logs 1, 2 and 3 for passes with attempts 2, 1 and 0.
                Log.d(TAG, "Pinging the server... Attempt " + (3 - attempts));
                urlc.connect();

                // A 200 from either /users/{id} or /ping counts as the server being up. A 200 on
                // the user lookup also keeps userFound true.
                if (200 == urlc.getResponseCode()) {
                    Log.d(TAG, "Server up");
                    connection = true;
                    break;

                } else if ((500 == urlc.getResponseCode() || 404 == urlc.getResponseCode()) && url.getPath().contains("users")) {
                    userFound = false;
                    // Keeps that connection so its response code can be read again after the loop.
                    userUrlc = urlc;
                } else {
                    Log.d(TAG, "Server down");
                }

            } catch (IOException e) {
                Log.e(TAG, "Error creating HTTP connection " + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "Exception in connecting to server " + e);
            }
        }


        // Example: the lookup returns 200 on pass one, so both flags are true and startup
        // continues normally.
        if (connection == true && userFound == true) {

            Log.d(TAG, "Server is connected. Proceeding to app");
            fetchSessionTokenandMinimumVersionCheck();
            updateStations();
        } else if (connection == false) {
            Log.d(TAG, "Server unreachable. exiting the app");
            showAlertServerError("Server unavailable. Please try later.");

        } else {

            // Reached only when a later /ping succeeded after the user lookup returned 500 or 404.
            // This first station update carries no user id; a second one with the id follows
            // below.
            updateStations();

            Log.w(TAG, "User does not exist/Corrupted in backend. Creating a new user!");
            Events.addEvent(this, EventTypeEnum.ERROR_INTERACTION, getResources().getString(R.string.error_text_user_profile_missing));
            // Fresh guest user with empty favourites and resume-from-last-station on. It has no id
            // yet unless the 500 case below sets one.
            User user = createNewUser();
            user.setFavourites(new UserFavourites());
            user.getUserSettings().setResumeFromLastStation(true);

            // userUrlc holds the stored user lookup connection. On a 500
            // the stored id is kept, so the user is updated under the same id. Any other code
            // leaves the id null, so a new user is added.
            if (userUrlc != null) {
                try {
                    if (500 == userUrlc.getResponseCode()) {
                        user.setId(getSharedPreferences().getString("user_id", null ));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // When updating under the kept id throws, the id is cleared and the user is added as
            // new, so the server assigns a fresh id.
            if (user.getId() != null) {
                try {
                    updateUser(user);
                } catch (Exception e) {
                    user.setId(null);
                    melverexServerService = getMelverexRestService();
                    user = melverexServerService.addUser(user);
                }
            } else {
                melverexServerService = getMelverexRestService();
                user = melverexServerService.addUser(user);
            }

            utmApp.setCurrentUser(user);
            // Relies on the user returned by addUser or updated above having a non-null id.
            getSharedPreferences().edit().putString("user_id", utmApp.getCurrentUser().getId().toString()).commit();
            // Logs out of Facebook and clears the own-login flag, so later checks treat the
            // recreated user as a guest.
            fbConnector.logOut();
            getSharedPreferences().edit().putBoolean("utuneme_login_success",false).commit();
            // Runs after melverexServerService was set by getMelverexRestService above, which the
            // session fetch depends on.
            fetchSessionTokenandMinimumVersionCheck();

            Intent i = new Intent(this, RadioStationsService.class);
            i.setAction("com.melverex.intent.action.UPDATE_STATIONS");
            // Unlike updateStations, this request carries the new user id.
            i.putExtra("com.melverex.intent.extra.USER_ID", utmApp.getCurrentUser().getId().toString());
            startService(i);

        }

    }


    /**
     * Refreshes melverexServerService before the call. IOException and any other failure propagate
     * to the caller, which falls back to addUser.
     */
    public void updateUser(User user) throws IOException {

        melverexServerService = getMelverexRestService();
        melverexServerService.updateUser(user);
    }



    /**
     * Starts RadioStationsService with UPDATE_STATIONS and no user id extra.
     */
    private void updateStations() {
      Intent i = new Intent(this, RadioStationsService.class);
      i.setAction("com.melverex.intent.action.UPDATE_STATIONS");
      startService(i);
    }

    /**
     * The station name lookup is for logging only. AdsService receives both ids as intent extras.
     */
    private void updateAds(String userId, String stationId){
        LOGD(TAG, "updateAds("+ userId +", "+ stationId+")");
        LOGD(TAG, "Station name: "+ RadioStationsContract.Stations.queryName(getContentResolver(), stationId));
        Intent i = new Intent(this, AdsService.class);
        i.setAction("com.melverex.intent.action.UPDATE_ADS");
        i.putExtra("com.melverex.intent.extra.USER_ID", userId);
        i.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        startService(i);
    }


    /**
     * The session and version check does network work, so it runs on its own thread.
     */
    public void fetchSessionTokenandMinimumVersionCheck() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                fetchSessionTokenandMinimumVersionCheck_();
            }
        });
        thread.start();
    }

    /**
     * Fetches a session token with at most 2 tries, then compares the installed versionCode with
     * the minimum version the server sends. An app that is too old gets the update dialog, and any
     * other case goes on to setAppTheme(). It uses melverexServerService as it already stands, so
     * this runs only after that field has been set.
     */
    public void fetchSessionTokenandMinimumVersionCheck_() {
        LOGD(TAG, "fetchSessionTokenandMinimumVersionCheck_()");
        try {

            // The current package's versionCode is the value compared against the server minimum.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int deviceVersion = pInfo.versionCode;

            Session session = null;
            // Up to two tries that stop as soon as a session is returned. Each failure is only
            // logged.
            for (int i = 0; session == null && i < 2; i++) {
                try {
                    session = melverexServerService.getSessionToken();
                } catch (Exception e) {
                    LOGW(TAG, "Could not fetch session key: " + e);
                }
            }


            // Stays null when both tries failed, which makes the version check below fall through
            // to setAppTheme.
            String m_minVersion = null;
            if (session != null) {
                Log.d(TAG, "Fetched session token");

                utmApp.setCurrentSession(session);
                m_minVersion = session.getDevice().getMinimumVersion();
            }


            Log.e(TAG, "Login Status " + getSharedPreferences().getBoolean("utuneme_login_success", false));

            // Applies only when neither Facebook nor the app's own login is active.
            // setLoggedinTimeStamp writes the timestamp only the first time.
            if (!this.fbConnector.isLoggedIn() && !getSharedPreferences().getBoolean("utuneme_login_success", false)) {
                Log.d(TAG, "user not logged in... setting timestamp");
                setLoggedinTimeStamp();
            }

            // Check whether the device version is below the minimum version supported by the server

            if (m_minVersion != null && !m_minVersion.equals("") && deviceVersion < Integer.parseInt(m_minVersion)) {

                Log.d(TAG, "New version available in google play. Please update !!");
                showUpdateAvailableDialog();
            } else {

                setAppTheme();
            }


        } catch (Exception e) {
            Log.d(TAG, "Exception:cannot find the package name" + e);
            setAppTheme();
        }

    }


    /**
     * Called from the worker thread, so the dialog is built on the main thread via the handler.
     */
    public void showUpdateAvailableDialog() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                showUpdateAvailableDialog_();
            }
        });


    }

    /**
     * The dialog is not cancelable, so the user must pick Google Play or exit, and both choices
     * finish the activity.
     */
    public void showUpdateAvailableDialog_(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.update_client);

        alert.setPositiveButton(R.string.go_to_google_play, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

                try {

                    // The market: scheme is tried first. If no activity handles it, the web store
                    // URL is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException e) {


                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                        + getApplicationContext().getPackageName())));
                }

                finish();
            }

        });

        alert.setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
                finish();
            }
        });

        alert.setCancelable(false);
        alert.show();

    }

    /**
     * Runs on a new thread. When utmApp's theme is 0 (unset), it picks the white-label or default
     * fallback theme and stores its position. Every branch, including the exception path, ends in
     * startApp.
     */
    public void setAppTheme() {
        LOGD(TAG, "setAppTheme()");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (utmApp.getAppTheme() == 0) {
                    try {

                        SkinEnum theme;
                        if (ClientProperties.getInstance(getApplicationContext()).isWhileLabelClient())
                            theme = UtmPrefs.WHITE_LABEL_THEME;
                        else
                            theme = UtmPrefs.DEFAULT_FALLBACK_THEME;

                        utmApp.setAppTheme(theme);

                        // The stored preference is the theme's position, looked up from its label.
                        int pos = ThemeUtils.getPosForThemeName(theme.getLabel());

                        PrefUtils.setThemePos(CommonLoginScreenActivity.this, pos);

                        CommonLoginScreenActivity.this.setTheme(utmApp.getAppTheme());
                        startApp();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in loading default theme. Setting to fallback theme");
                        // On any failure while choosing or storing, the default fallback theme is
                        // used without saving a position.
                        utmApp.setAppTheme(UtmPrefs.DEFAULT_FALLBACK_THEME);
                        CommonLoginScreenActivity.this.setTheme(utmApp.getAppTheme());
                        startApp();
                    }
                } else {
                    startApp();
                }

            }
        };
        Thread t = new Thread(r);
        t.start();

    }


    /**
     * Posts startApp_ to the main thread, since setAppTheme calls this from a worker thread.
     */
    public void startApp() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                startApp_();
            }
        });


    }

    /**
     * Runs on the main thread. It either shows the login buttons, lets the loaders forward to
     * playback, or exits on unsupported devices.
     */
    public void startApp_() {

        LOGD(TAG, "startApp()");
        // Takes the service from utmApp here, replacing whatever checkServerConnection_ had set.
        melverexServerService = utmApp.getMelverexRestService();

        // The compatibility check is skipped only when "first_start" is stored as true. When the
        // key is absent or false, isdeviceCompatibile decides.
        if (getSharedPreferences().getBoolean("first_start", false) || isdeviceCompatibile()) {
            // Client properties contains the type of client
            if (clientProperties.isSingleStationClient()) {
                // If its first start update the utmApp object with first start true value
                if(getSharedPreferences().getBoolean("first_start", true))
                    utmApp.setSingleStationClientFirstStart(true);
                else
                    utmApp.setSingleStationClientFirstStart(false);
            }

            // Both loaders run on separate threads and each ends in readyToPlay. Whichever
            // finishes second can trigger the navigation.
            loadUser();
            loadStation();

            // The login screen stays up on first start, for a guest whose trial expired, or when
            // opened with MAX_LIMIT_EXCEEDED. Otherwise this method does nothing further and the
            // loaders handle forwarding.
            if (getSharedPreferences().getBoolean("first_start", true) ||  (!fbConnector.isLoggedIn() && !getSharedPreferences().getBoolean("utuneme_login_success", false) && utmApp.isTrialPeriodExpired()) ||
                getIntent().getBooleanExtra("MAX_LIMIT_EXCEEDED", false)) {

                Log.d(TAG, "Starting the application for first time/ max startups are finished");
                // dialog was created in onCreate on the network path that leads here.
                dialog.dismiss();

                String userIdStr = getSharedPreferences().getString("user_id", null);
                if (userIdStr == null) {
                    // Create the user

                    Log.d(TAG, "user profile doesn't exists, creating new user");

                    // This guest user exists only in memory; it is not sent to the server here.
                    User user = createNewUser();
                    utmApp.setCurrentUser(user);

                } else {
                    Log.d(TAG, "userId exists, and should already be loaded...");
                    // With a stored id, only a station refresh is requested; loadUser_ fetches the
                    // user itself.
                    updateStations();
                }
                if (getIntent().getBooleanExtra("MAX_LIMIT_EXCEEDED", false)) {
                    Log.d(TAG, "Redirected from PlayFragment when max marking of favorites is reached");
                    showReminderDialog();
                }
                // First start logs a START_UP client event; otherwise the expired-trial login
                // event is logged.
                if(getSharedPreferences().getBoolean("first_start", true)){
                    Events.addEvent(CommonLoginScreenActivity.this, EventTypeEnum.CLIENT_INTERACTION, "START_UP", ContextEnum.START_UP);
                } else {
                    Events.addEvent(CommonLoginScreenActivity.this, EventTypeEnum.LOGIN_FREE_EXPIRED_INTERACTION);
                }
                // The close handler is installed only when the login buttons are shown.
                setHandlerToCloseActivity();
                LOGD(TAG, "Setting on click listeners...");
                // Click listeners are attached only on this path, so the buttons do nothing on any
                // other.
                fbLoginBtn.setOnClickListener(this);
                tryGuestBtn.setOnClickListener(this);
                createAccountBtn.setOnClickListener(this);

            }

        } else {

            // Unsupported devices get a toast and an event, then exitApp ends the process after a
            // 5 s delay.
            Toast.makeText(getApplicationContext(), R.string.device_not_supported, Toast.LENGTH_LONG).show();
            Events.addEvent(CommonLoginScreenActivity.this, ContextEnum.START_UP, EventTypeEnum.DEVICE_NOT_SUPPORTED);
            exitApp();
        }
    }


    /**
     * Callable from worker threads; the alert is built on the main thread.
     */
    public void showAlertServerError(final String message) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                showAlertServerError_(message);
            }
        });


    }

    public void showAlertServerError_(String message) {


        // Assumes dialog was created, which holds on the network path in onCreate that starts the
        // server check.
        dialog.dismiss();

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(message).setIcon(R.id.useLogo).setTitle(R.string.app_name);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {

                    dialog.cancel();
                    finish();
                }
            });


            // The alert is skipped if the activity is already finishing, while the progress dialog
            // above is still dismissed.
            if (!isFinishing()) {
                alert.show();
            }

        } catch (Exception e) {
            LOGE(TAG, "Unable to display the loader " + e);
        }

    }

    /**
     * Toast shown on the second ping attempt, posted because the ping runs on a worker thread.
     */
    public void showToast() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(CommonLoginScreenActivity.this, "Trying to establish connection to the server", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posts an arbitrary message toast, so worker threads can report failures.
     */
    public void showToast(final String message) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(CommonLoginScreenActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Called on the main thread from onCreate. Both buttons finish this activity, and Settings
     * first opens the wireless settings in a new task.
     */
    public void showAlert() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("You are not currently connected to a network. Please turn on the network connection to continue.").setIcon(R.id.useLogo).setTitle(R.string.app_name);

        alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.cancel();

                finish();


            }

        });

        alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

                dialog.cancel();
                finish();
            }
        });

        alert.show();


    }

    /**
     * Local guest user named "Guest". It has no server id until addUser returns one.
     */
    private User createNewUser() {
        User userObj = new User();
        userObj.getUTuneMeProfile().setName("Guest");
        return userObj;
    }


    /**
     * Dispatches on the clicked view's id. Facebook and guest presses hide the buttons and show a
     * fresh progress dialog before their work starts.
     */
    @Override
    public void onClick(View v) {

        LOGD(TAG, "onClick: " + v.getId());

        if (v.getId() == R.id.facebookLoginBtn) {

            Log.d(TAG, "START: pressed facebook login");
            hideButtons();
            try {
                // Replaces the field with a new dialog; any earlier instance is not dismissed
                // here.
                dialog = new ProgressDialog(this);
                dialog.setMessage("Loading...");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Events.addEvent(CommonLoginScreenActivity.this, EventTypeEnum.LOGIN_INTERACTION,
                            null,null,null,ServiceEnum.FACEBOOK,null,"START_UP");
            // The Facebook flow continues in fbConnector from here.
            fbConnector.setupFBConnection();

        } else if (v.getId() == R.id.create_account_layout) {

            Log.d(TAG, "START: pressed create account");

            Intent profileActivity = new Intent(this, ProfileViewActivity.class);
            profileActivity.putExtra("common_login", true);
            // The result comes back in onActivityResult with PROFILE_VIEW, which plays the reverse
            // slide.
            startActivityForResult(profileActivity, PROFILE_VIEW);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

        } else if (v.getId() == R.id.try_Guest_Layout) {

            Log.d(TAG, "START: pressed try as guest");

            hideButtons();
            try {
                dialog = new ProgressDialog(this);
                dialog.setMessage("Loading...");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            createNewUserAndProceed();

        }

    }


    /**
     * Runs the guest user lookup or creation on a worker thread, since it calls the server.
     */
    public void createNewUserAndProceed() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                createNewUserAndProceed_();
            }
        });
        thread.start();

    }

    /**
     * Reuses the provider's user if the server can still load it, otherwise adds a new guest user.
     * It stores the id and, for single-station clients, picks the first station before calling
     * readyToPlay.
     */
    public void createNewUserAndProceed_() {

    /*
     * 1. Check if user exists
     *
     * a. If exists -> readyToPlay() b. else create a new User
     */

        // Initially check if its the single Station Client
        if (clientProperties.isSingleStationClient()) {
            // If its first start update the utmApp object with first start true value
            if(getSharedPreferences().getBoolean("first_start", true))
                utmApp.setSingleStationClientFirstStart(true);
            else
                utmApp.setSingleStationClientFirstStart(false);
        }

        User user = null;



        // Uses the provider uid, not the "user_id" preference. Any failure to load or update
        // leaves user null, so a new user is created below.
        String currentUserId = UserContract.Users.getUid(getContentResolver());
        if (!TextUtils.isEmpty(currentUserId)) {
            try {
                user = melverexServerService.getUser(currentUserId);
                // for existing users resume from last station feature will be enabled by default.
                if(getSharedPreferences().getBoolean("first_start", true)) {
                    user.getUserSettings().setResumeFromLastStation(true);
                    melverexServerService.updateUser(user);
                }
            } catch (Exception e) {
                Log.d(TAG, " Unable to load user stored in sdk");
            }
        }

        // Written false before the create step, so a failed creation below still leaves first
        // start cleared.
        getSharedPreferences().edit().putBoolean("first_start",false).commit();

        if (user == null) {

            try {

                // Prepare user object
                user = createNewUser();
                user.getUserSettings().setResumeFromLastStation(true);

                // Call the service to create a user
                user = melverexServerService.addUser(user);

              updateStations();

            } catch (Exception e) {
                Log.e(TAG, "error creating user: " + e);
                showToast("Could not login. Try again.");
                showButtons();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                return;
            }
        }

        // readyToPlay_ still needs stationLoaded, which only loadStation_ sets.
        userLoaded = true;

        utmApp.setCurrentUser(user);

        // Store the userId in the shared prefs
        Log.d(TAG, "storing user id: " + user.getId().toString() + " locally to shared prefs.");
        getSharedPreferences().edit().putString("user_id", user.getId().toString()).commit();

        // Now check if its single Station client
        // If yes -> load the user's stations and set the first one
        if (clientProperties.isSingleStationClient()) {
            SimpleStationList stationList = null;
            SimpleStation station = null;
            try {
                stationList = melverexServerService.getSimpleStationsForUser(user.getId().toString());
                // Takes the first station. An empty list throws in get(0), which the catch turns
                // into the "Could not load the station" toast and an early return.
                station = stationList.getSimpleStations().get(0);
                utmApp.setCurrentStationInForeground(station);
            } catch (Exception e) {
                Log.e(TAG, "Could not load station " + e);
                showToast("Could not load the station");
                showButtons();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                return;
            }
        }

      // wait time for preroll
      try {
        // Blocks this worker thread for 8000 ms, so navigation comes at least 8 s after the user
        // is ready.
        Thread.sleep(FIRST_START_DELAY_TO_GET_PRE_ROLLS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

        readyToPlay();
    }


    /**
     * PROFILE_VIEW plays the reverse slide. Any other request code re-shows the kept progress
     * dialog if it is hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOGD(TAG, "onActivityResult" + "(" + requestCode + ", " + resultCode + ", " + data + ")");

        switch (requestCode) {

            case PROFILE_VIEW:
                Log.d(TAG, "close animation");
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            default:

                if (dialog != null && !dialog.isShowing())
                    dialog.show();

                break;
        }
    }



    /**
     * -1 marks "never set", so the current time in milliseconds is written only once, on the first
     * not-signed-in start.
     */
    public void setLoggedinTimeStamp() {

        if (getSharedPreferences().getLong("not_signed_login_timestamp", -1) == -1) {
            Log.w(TAG, "user not logged in.. Setting timestamp for FIRST TIME");
            getSharedPreferences().edit().putLong("not_signed_login_timestamp", (new Date()).getTime()).commit();
        }
    }


    /**
     * Runs on the main thread from startApp_. Dismissing it leaves the login screen in place.
     */
    public void showReminderDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("You have exceeded the maximum number of limits for marking " + "ads as favorites. Please register with any of the " + "service").setTitle("UTuneMe");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

                dialog.cancel();

                return;
            }

        });
        AlertDialog alertDialog = alert.create();

        alertDialog.show();
    }


    /**
     * Loads the stored user on a worker thread.
     */
    public void loadUser() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loadUser_();
            }
        });
        thread.start();

    }

    /**
     * Fetches the user named by "user_id". With an id, userLoaded becomes true even if the fetch
     * failed, and readyToPlay is called. Without an id, userLoaded stays false, so only the guest
     * or login path can complete navigation.
     */
    public void loadUser_() {

        Log.d(TAG, "loadUser()");
        String userId = getSharedPreferences().getString("user_id", null);

        if (userId != null) {

            updateStations();

            User user = null;
            try {
                user = melverexServerService.getUser(userId);
            } catch (Exception e) {
                // user stays null if it cannot be loaded
            }
            userLoaded = true;
            if (user != null) {
                utmApp.setCurrentUser(user);
            }
            readyToPlay();
        } else {
            Log.d(TAG, "loadUser() no userId found");
        }
        // Runs on both branches, even after readyToPlay, so the buttons reappear while navigation
        // may already be under way.
        showButtons();
    }

    /**
     * Posted to the main thread. It shows the Facebook button and either the create-account or
     * trial button, then cancels the progress dialog, which must be non-null here.
     */
    public void showButtons() {
        LOGD(TAG, "showButtons()");
        handler.post(new Runnable() {

            @Override
            public void run() {

                loadingText.setVisibility(View.GONE);
                fbLoginBtn.setVisibility(View.VISIBLE);

                // Create account is offered when Facebook is logged in but the app's own login is
                // not, or when the trial has expired. Otherwise the guest trial button is offered.
                if ((fbConnector.isLoggedIn() && !getSharedPreferences().getBoolean("utuneme_login_success", false)) || utmApp.isTrialPeriodExpired()) {

                    showCreateAccountButtons();

                } else {

                    showCreateTrialButtons();

                }
                if (dialog.isShowing()) {
                    dialog.cancel();
                }


            }
        });
    }

    /**
     * Posted, since it is called from click handlers and must match the later posted showButtons.
     */
    public void hideButtons() {
        handler.post(new Runnable() {

            @Override
            public void run() {

                loadingText.setVisibility(View.VISIBLE);
                fbLoginBtn.setVisibility(View.GONE);
                // INVISIBLE keeps the space of the button.
                tryGuestBtn.setVisibility(View.INVISIBLE);
                createAccountBtn.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Makes all three buttons visible and hides the loading text, without the trial or account
     * choice that showButtons makes.
     */
    public void reShowButtons() {
        handler.post(new Runnable() {

            @Override
            public void run() {

                loadingText.setVisibility(View.GONE);
                fbLoginBtn.setVisibility(View.VISIBLE);
                tryGuestBtn.setVisibility(View.VISIBLE);
                createAccountBtn.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Each of this pair and showCreateAccountButtons makes one of the two buttons visible and the
     * other INVISIBLE, keeping its layout space.
     */
    public void showCreateTrialButtons() {
        LOGD(TAG, "showCreateTrialButtons()");
        handler.post(new Runnable() {

            @Override
            public void run() {

                tryGuestBtn.setVisibility(View.VISIBLE);
                createAccountBtn.setVisibility(View.INVISIBLE);

            }

        });
    }

    public void showCreateAccountButtons() {

        LOGD(TAG, "showCreateAccountButtons()");
        handler.post(new Runnable() {

            @Override
            public void run() {

                tryGuestBtn.setVisibility(View.INVISIBLE);
                createAccountBtn.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Loads the previously played station on a worker thread, in parallel with loadUser.
     */
    public void loadStation() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loadStation_();
            }
        });
        thread.start();
    }

    /**
     * A null "previous_station_id" skips the fetch. stationLoaded is set true in every case,
     * including after an exception, so a station failure never blocks navigation.
     */
    public void loadStation_() {

        Log.d(TAG, "loadStation()");
        String stationId = getSharedPreferences().getString("previous_station_id", null);

        try {
            if (stationId != null) {
                Station station = melverexServerService.getStation(stationId);
                utmApp.setCurrentStation(station);
            } else {
                Log.d(TAG, "loadStation() no stationId found");
            }
        } catch (Exception e) {
            Log.e(TAG, "exception loading the station" + e);
        }

        stationLoaded = true;
        readyToPlay();
    }



      /**
       * Clears the previous station only after the user is loaded and that user's settings turn
       * resume-from-last-station off.
       */
      private void setResumeLastStationStatus() {

    if (userLoaded) {

  User user = utmApp.getCurrentUser();
  if (user != null && user.getUserSettings() != null && !user.getUserSettings().isResumeFromLastStation()) {

   utmApp.setPreviousStation(null);
  }
    }


     }
  

    /**
     * Posts readyToPlay_ so calls from the two loader threads run one at a time on the main
     * thread.
     */
    public void readyToPlay() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                readyToPlay_();
            }
        });
    }

    /**
     * Forwards to the next screen once both loaders are done, unless the login screen must stay.
     */
    public void readyToPlay_() {

        Log.d(TAG, "readyToPlay(): userLoaded:    " + userLoaded);
        Log.d(TAG, "readyToPlay(): stationLoaded: " + stationLoaded);
        // Passes only without MAX_LIMIT_EXCEEDED, and when logged in through Facebook or the app's
        // own login, or past first start with the trial still running. With "first_start" absent
        // the default is true, so only logged-in users pass.
        if (!getIntent().getBooleanExtra("MAX_LIMIT_EXCEEDED", false) && (fbConnector.isLoggedIn() || getSharedPreferences().getBoolean("utuneme_login_success", false)
            || (!getSharedPreferences().getBoolean("first_start", true) && !utmApp.isTrialPeriodExpired()))) {
            LOGD(TAG, "Continue...");
            if (userLoaded && stationLoaded) {
                Events.addEvent(CommonLoginScreenActivity.this, EventTypeEnum.CLIENT_INTERACTION, "START_UP", ContextEnum.START_UP);
                Log.d(TAG, "both station and user loaded");

                // The trial countdown toast is shown only to guests whose trial is still running.
                if ((!fbConnector.isLoggedIn() && !getSharedPreferences().getBoolean("utuneme_login_success", false)) && (!utmApp.isTrialPeriodExpired())) {
                    showTrialCountToast();
                }

                User user = utmApp.getCurrentUser();
                Intent i=null;
                // Checked in order: DEMARCATED clients on their first single-station start pick a
                // station, other single-station clients go straight to PlayActivity, and users
                // with a previous station and resume enabled go to PlayActivity. Everyone else
                // goes to browse with the previous station cleared.
                if ((clientProperties.getType() != null && clientProperties.getType() == Properties.Type.DEMARCATED) && (utmApp.getSingleStationClientFirstStart())){
                    utmApp.setPreviousStation(null);
                    i = new Intent(this, InitialStationSelector.class);
                }else if(clientProperties.isSingleStationClient()){
                     i = new Intent(this, PlayActivity.class);
                }
                else if (utmApp.getPreviousStationId() != null && user !=null && user.getUserSettings() !=null && user.getUserSettings().isResumeFromLastStation()) {
                    Log.d(TAG, "previous station id set. -> PlayActivity");
                    i = new Intent(getApplicationContext(), PlayActivity.class);
                } else {  // Redirect to Browse page
                   utmApp.setPreviousStation(null);
                    Log.d(TAG, "no previous station id set. -> StationListActivity");
                    i = new Intent(getApplicationContext(), DynamicBrowseAndSearchActivity.class);
                }


                // Starts the target in a new task and finishes this activity, so back does not
                // return to the login screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();


            }
        }
    }

    /**
     * && binds tighter than ||, so the toast shows when no timestamp is stored, or when the count
     * is 1, 3 or 5 and the last toast was not today. Example: count 3 with the last toast
     * yesterday shows it; count 2 with a timestamp stored does not.
     */
    public void showTrialCountToast() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                long timeStamp = getSharedPreferences().getLong("show_trial_expire", -1);

                if (timeStamp == -1 || (utmApp.getTrialExpiryCount() == 1 || utmApp.getTrialExpiryCount() == 3 || utmApp.getTrialExpiryCount() == 5)
                    && !DateUtils.isSameDay(new Date(), new Date(timeStamp))) {

                    // Records when the toast was shown, so it appears at most once a day after the
                    // first time.
                    getSharedPreferences().edit().putLong("show_trial_expire", (new Date()).getTime()).commit();
                    Toast.makeText(CommonLoginScreenActivity.this, "Registration due in " + utmApp.getTrialExpiryCount() + " days", Toast.LENGTH_LONG).show();

                }

            }
        });

    }



    /**
     * API levels above GINGERBREAD_MR1 (10) pass and lower ones fail.
     */
    public boolean isdeviceCompatibile() {

        boolean versionCompatibile = false;
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { // after Gingerbread_MR1 all versions are fine

            versionCompatibile = true;
        } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {

            String version = android.os.Build.VERSION.RELEASE;
            // On API 10 the third dot-separated part of the release decides. Example: "2.3.7"
            // gives 7 and passes, while "2.3.4" gives 4 and fails. A release with fewer than three
            // parts makes the index throw.
            int minorVersion = Integer.parseInt(version.split("[.]")[2]);
            // For Gingerbread_MR1 only versions from 2.3.5 on are fine
            if (minorVersion >= 5) {
                versionCompatibile = true;
            } else {
                versionCompatibile = false;
                Log.d(TAG, "Device not supported. Will exit the application.");
            }
        } else {
            // below Gingerbread_MR1 not fine
            versionCompatibile = false;
            Log.d(TAG, "Device not supported. Will exit the application.");
        }
        return versionCompatibile;
    }


    /**
     * new Handler() binds to the calling thread's looper. This is the main thread, since startApp_
     * runs via the main-looper handler.
     */
    public void setHandlerToCloseActivity() {
        handleCloseInstance = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                // Only CLOSE_HOME_SCREEN finishes the activity; other message codes are ignored.
                switch (msg.what) {
                    case CommonLoginScreenActivity.CLOSE_HOME_SCREEN:
                        Log.d(TAG, "Closing the Home Screen...");

                        CommonLoginScreenActivity.this.finish();
                        break;
                }
            }
        };
    }

    /**
     * Waits 5000 ms on its own thread, then System.exit(0) ends the whole process, not just this
     * activity.
     */
    public void exitApp() {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    sleep(5000);
                    Log.d(TAG, "Exiting the application...");
                    System.exit(0);

                } catch (Exception ex) {
                    Log.d(TAG, "Exception in thread" + ex.getMessage());
                }

            }
        };
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Unbind the Drawables
        if (findViewById(R.id.login_screen_id) != null) {
            // Detaches drawable callbacks and child views from the root layout when it is present.
            unbindDrawables(findViewById(R.id.login_screen_id));
        }
        // Only requests a collection; the runtime decides whether one runs.
        System.gc();
    }

    /**
     * Clears each background's callback, then recurses into children before removing them from the
     * group.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because it throws UnsupportedOperationException on
        // removeAllViews.
        if (view instanceof ViewGroup&& !(view instanceof AdapterView)) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


}
