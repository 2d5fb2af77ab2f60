/*
 * Abstract base activity with a sliding side menu that every subclass shares: it takes the REST
 * client and shared preferences from the UtmApp singleton, sets up the Facebook and Twitter
 * connectors, and runs a Localytics analytics session across the lifecycle. onCreate sets the
 * theme before building the menu, onStart/onStop attach and detach the Facebook callback, and
 * onResume/onPause open and close the analytics session and upload it each time. addEvent builds a
 * ClientEvent from device, package and user data on a background thread, flattens it into a string
 * map for Localytics, then sends the event to the server. reloadScreenContents refreshes the
 * presets, the menu profile and the player in that order.
 */
package com.melverex.client.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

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
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.rest.RestClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.localytics.android.LocalyticsSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MenuBaseActivity
        extends SlidingFragmentActivity
        implements SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {

    /**
     * Fully qualified class name, used as the log tag; subclasses inherit this value unless they
     * declare their own.
     */
    public static final String TAG = MenuBaseActivity.class.getName();

    /**
     * Set in onCreate from FacebookConnector.getInstance; onCreate also casts it to
     * FacebookConnector to reach loginCallback, so that instance must be of that class.
     */
    IFacebookConnector              fbConnector;
    TwitterConnector                twitterConnector;
    /**
     * Set by setupMenu; the update methods below look the fragment up again by R.id.menu_frame
     * instead of reading this field.
     */
    SlidingMenuFragment             menuFragment;

    SharedPreferences sharedPreferences;
    RestClient       melverexServerService;

    /**
     * Kept so setupMenu can tell a fresh start (null) from a restore, where the menu fragment
     * already exists.
     */
    Bundle savedInstanceState;
    /**
     * Taken when the object is built; onCreate fetches it again if it is still null.
     */
    UtmApp utmApp = UtmApp.getInstance();

    /**
     * Created in onCreate; onActivityResult passes every result to it so the Facebook login flow
     * can finish.
     */
    private CallbackManager callbackManager;

    /**
     * Created lazily by checkAndInitiateLocalytics; each analytics helper except closeLocalytics
     * calls that first, so it is non-null before use.
     */
    public LocalyticsSession localyticsSession;

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

        savedInstanceState = sis;

        if (utmApp == null) {
            utmApp = UtmApp.getInstance();
        }
        // Subclasses reach these through the getters below.
        melverexServerService = utmApp.getMelverexRestService();
        sharedPreferences = utmApp.getSharedPreferences();

        fbConnector = FacebookConnector.getInstance(this);
        twitterConnector = new TwitterConnector(this);
        // The session is created and opened, the screen is tagged with the concrete subclass name
        // (getClass() is the runtime class, not MenuBaseActivity), and then it is uploaded.
        checkAndInitiateLocalytics();
        openLocalytics();
        tagScreenForLocalytics(this.getClass().getName());
        uploadLocalytics();
        // The saved state goes to the connector so it can restore its own state.
        fbConnector.initialize(sis);

        // Below API 11 the title bar is removed; requestWindowFeature has to run before any
        // content view is set.
        if(Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // fall back to the default theme when UtmApp has none set
        if (utmApp.getAppTheme() == 0){
            setTheme(UtmPrefs.DEFAULT_FALLBACK_THEME_STYLE);
        }else {
            setTheme(utmApp.getAppTheme());
        }

        // Runs after setTheme so the menu views pick up the chosen theme.
        setupMenu();

        // facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The SDK is initialised first, then the callback manager is created and the connector's
        // login callback is registered on it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, ((FacebookConnector) fbConnector).loginCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls, such as the push handling in
        // openLocalytics on resume, see the newest intent rather than the launch one.
        setIntent(intent);
    }


    public void setupMenu(){
        // A fresh fragment is added only on a fresh start; after a restore the fragment manager
        // has already re-created it, so adding one again would stack a second menu.
        if (savedInstanceState == null) {

            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            menuFragment = new SlidingMenuFragment();
            t.replace(R.id.menu_frame, menuFragment);
            t.commit();

        } else {
            // reuse the menu fragment restored with the saved state
            menuFragment = (SlidingMenuFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }

        SlidingMenu sm = getSlidingMenu();

        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade of 0.35 dims the menu as it slides; full-screen touch mode lets a swipe anywhere
        // on the content open the menu.
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // This activity receives the open and close callbacks; both handlers below do nothing, so
        // subclasses override them to react.
        sm.setOnOpenedListener(this);
        sm.setOnClosedListener(this);
    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onClosed() {

    }

    // This is required for the facebook SDK to work
    @Override
    public void onStart() {
        super.onStart();
        fbConnector.addCallBack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the callback that onStart added, so the two calls stay paired.
        fbConnector.removeCallBack();
    }

    public void reloadScreenContents(){
        // Refreshes the presets, then the profile picture and name, then broadcasts the current
        // station to the player.
        updateMenuPresets();
        updateMenuContent();
        updatePlayerContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is reopened and the profile link is rechecked on every resume, not only on
        // the first.
        openLocalytics();
        uploadLocalytics();

        updateProfileDetailsLink();
    }

    @Override
    protected void onPause() {
        // The session is closed and uploaded before super.onPause().
        closeLocalytics();
        uploadLocalytics();
        super.onPause();
    }

    public void updateProfileDetailsLink() {
        // adjust the Profile Details link based on client type
        if (ClientProperties.getInstance(this).isSingleStationClient()) {
            // Only single-station clients whose type is not DEMARCATED get the profile view; if
            // the fragment is not attached, the call is skipped.
            if (!ClientProperties.getInstance(this).getType().equals(Properties.Type.DEMARCATED)) {
                SlidingMenuFragment menuFragment = (SlidingMenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                if (menuFragment != null) {
                    menuFragment.setVisibilityForProfileView();
                }
            }
        }
    }

    public void updateMenuPresets(){
        // The presets fragment lives in R.id.menu_my_frame; if it is not there, nothing is
        // reloaded.
        PresetsFragment menuPresetsFragment = (PresetsFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_my_frame);
        if (menuPresetsFragment != null){
            menuPresetsFragment.loadMyPresets();
        }
    }

    public void updateMenuContent() {
        SlidingMenuFragment menuFragmentA = (SlidingMenuFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (menuFragmentA != null){
            // DEMARCATED clients keep the menu without a profile picture or name.
            if (!ClientProperties.getInstance(this).getType().equals(Properties.Type.DEMARCATED)) {
                menuFragmentA.setProfilePictureAndName();
            }
        }
    }

    public void updatePlayerContent(){
        // reload the player with the currently playing station
        if (utmApp.getCurrentStation() != null && utmApp.getCurrentStation().getId() != null){
            // The station id goes out as a string; with no current station, or a station without
            // an id, nothing is broadcast.
            StationChangeCallback.broadcast(this, utmApp.getCurrentStation().getId().toString());
        }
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

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Builds a snapshot of the device, app and user for analytics. Each optional piece sits in its
     * own try, so a failure leaves only that field unset. Build.ID fills deviceId, and the OS
     * release fills osName.
     */
    public ClientEvent createClientObject(){
        ClientEvent client = new ClientEvent();
        client.setDeviceId(android.os.Build.ID);
        client.setDeviceModel(android.os.Build.MODEL);
        client.setOsName(Build.VERSION.RELEASE);
        try {
            // Any exception, including one from a missing session, leaves productCode unset.
            client.setProductCode(utmApp.getCurrentSession().getDevice());
        }
        catch (Exception e) { e.printStackTrace(); }
        try {
            // versionName goes into appName and versionCode into appVersion as text, e.g.
            // versionCode 42 becomes "42".
            PackageInfo pInfo = utmApp.getApplicationContext().getPackageManager().getPackageInfo(utmApp.getApplicationContext().getPackageName(),0);
            client.setAppName(pInfo.versionName);
            client.setAppVersion(Integer.toString(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Exception:cannot find the package name" + e.getMessage());
        }
        try {
            // for non-phones, the following is not supported
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // A null service or a SecurityException thrown without phone-state permission falls
            // into the catch, leaving the IMEI unset.
            client.setDeviceIMEI(telephonyManager.getDeviceId());
        }catch (Exception e){
            Log.d(TAG, "Exception:cannot find device IMEI"+e.getMessage());
        }
        // Gender and birthday are copied separately from the UTuneMe and Facebook profiles, each
        // only when non-null.
        client.setUser(utmApp.getCurrentUser());
        if (utmApp.getCurrentUser() != null) {
            if (utmApp.getCurrentUser().getUTuneMeProfile() != null) {
                if (utmApp.getCurrentUser().getUTuneMeProfile().getGender() != null) {
                    client.setUTMgender(utmApp.getCurrentUser().getUTuneMeProfile().getGender());
                }
                if (utmApp.getCurrentUser().getUTuneMeProfile().getBirthday() != null) {
                    client.setUTMbirthday(utmApp.getCurrentUser().getUTuneMeProfile().getBirthday());
                }
            }
            if (utmApp.getCurrentUser().getFacebookProfile() != null) {
                if (utmApp.getCurrentUser().getFacebookProfile().getGender() != null) {
                    client.setFBgender(utmApp.getCurrentUser().getFacebookProfile().getGender());
                }
                if (utmApp.getCurrentUser().getFacebookProfile().getBirthday() != null) {
                    client.setFBbirthday(utmApp.getCurrentUser().getFacebookProfile().getBirthday());
                }
            }
            // userFB is true only when a Facebook profile exists and reports that it is logged on.
            if (utmApp.getCurrentUser().getFacebookProfile() != null && utmApp.getCurrentUser().getFacebookProfile().isLoggedOn()) {
                client.setUserFB(true);
            } else {
                client.setUserFB(false);
            }
        } else {
            // With no current user, userFB is set to false only when preferences hold a user_id;
            // otherwise it stays at ClientEvent's default.
            if (this.getSharedPreferences().getString("user_id", null) != null) {
                client.setUserFB(false);
            }
        }
        return client;
    }

    /**
     * Synchronous lookup by the station id as a string; a null id throws, and anything getStation
     * throws reaches the caller.
     */
    public Station getFullStation(SimpleStation simpleStation) throws Exception {
        return melverexServerService.getStation(simpleStation.getId().toString());
    }

    /**
     * Runs addEvent_ on a new thread so building and sending the event does not block the caller;
     * an IOException is printed and dropped.
     */
    public void addEvent(final EventTypeEnum eventType, final String interactionType, final String searchText) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    addEvent_(eventType, interactionType, searchText);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronous path: it builds the snapshot, sets the type and text, tags Localytics with the
     * event label and the map, then sends the ClientEvent to the server.
     */
    public void addEvent_(EventTypeEnum eventType, String interactionType, String searchText) throws IOException {
        Log.d(TAG, "Adding Event : " + eventType.getLabel());
        ClientEvent clientEvent = createClientObject();
        clientEvent.setEventType(eventType);
        // This map feeds only Localytics; the server receives the ClientEvent itself. searchText
        // is added even when it is null.
        Map<String, String> values = new HashMap<>();
        clientEvent.setSearchText(searchText);
        values.put("searchText",searchText);
        if(interactionType!=null) {
            clientEvent.setType(interactionType);
            values.put("type", interactionType);
        }
        // Fills the map from the event's fields, so the map has to be built after
        // createClientObject.
        setClientData(clientEvent, values);
        tagEventForLocalytics(eventType.getLabel(),values);
        melverexServerService.sendEvent(clientEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager; super.onActivityResult is not
        // called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the event into string pairs, skipping null fields. For example, a user with id 7 and a
     * Facebook name N gives user = "7 ,  N", and a user without a Facebook profile gets the guest
     * string in place of the name.
     */
    private void setClientData(ClientEvent clientEvent, Map<String, String> values) {
        if (clientEvent != null){
            if (clientEvent.getDeviceId() != null){
                values.put("deviceId", clientEvent.getDeviceId());
            }
            if (clientEvent.getDeviceModel() != null){
                values.put("deviceModel", clientEvent.getDeviceModel());
            }
            if (clientEvent.getOsName() != null){
                values.put("osName", clientEvent.getOsName());
            }
            try{
                // Wrapped in a try because any link in this chain may be null; if so, productCode
                // is left out.
                values.put("productCode", clientEvent.getProductCode().getProductCode().toString());
            }catch(Exception e){
                e.printStackTrace();
            }
            if (clientEvent.getAppName() != null){
                values.put("appName", clientEvent.getAppName());
            }
            if (clientEvent.getAppVersion() != null){
                values.put("appVersion", clientEvent.getAppVersion());
            }
            if (clientEvent.getDeviceIMEI() != null){
                values.put("deviceIMEI", clientEvent.getDeviceIMEI());
            }
            // This is always added, as "true" or "false".
            values.put("userFB", String.format("%s", clientEvent.isUserFB()));
            if (clientEvent.getFBbirthday() != null){
                values.put("fbUserBirthday", clientEvent.getFBbirthday().toString());
            }
            if (clientEvent.getFBgender() != null){
                values.put("fbUserGender", clientEvent.getFBgender().getLabel());
            }
            if (clientEvent.getUTMbirthday() != null){
                values.put("utmUserBirthday", clientEvent.getUTMbirthday().toString());
            }
            if (clientEvent.getUTMgender() != null){
                values.put("utmUserGender", clientEvent.getUTMgender().getLabel());
            }
            if (clientEvent.getUser() != null && clientEvent.getUser().getFacebookProfile() != null){
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), clientEvent.getUser().getFacebookProfile().getName()));
            } else if (clientEvent.getUser() != null){
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), getResources().getString(R.string.logged_as_guest)));
            }else{
                // With no user, %s formats the null as the text "null".
                values.put("user", String.format("%s ,  %s", null, getResources().getString(R.string.logged_as_guest)));
            }
        }
    }

    /**
     * Creates the session only once, while it is null: it registers the push sender, opens the
     * session and hands it the current intent. Failures are reported as ERROR_INTERACTION events
     * and printed, not thrown.
     */
    public void checkAndInitiateLocalytics() {
        if (localyticsSession == null) {
           localyticsSession = new LocalyticsSession(getApplicationContext());
            localyticsSession.registerPush("YOUR_PUSH_SENDER_ID");
            try {
                localyticsSession.open();
                localyticsSession.handlePushReceived(getIntent());
            }catch(Exception e){
                Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * On the first call from onCreate, the session is opened both inside
     * checkAndInitiateLocalytics and again here.
     */
    public void openLocalytics(){
        checkAndInitiateLocalytics();
        try {
            localyticsSession.open();
            localyticsSession.handlePushReceived(getIntent());
        }catch(Exception e){
            Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Like the helpers after it, this ensures the session exists, then reports any failure as an
     * event instead of throwing.
     */
    public void tagScreenForLocalytics(String screen){
        checkAndInitiateLocalytics();
        try {
            localyticsSession.tagScreen(screen);
        }catch(Exception e){
            Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
            e.printStackTrace();
        }
    }

    public void tagEventForLocalytics(String event, Map<String,String> value){
        checkAndInitiateLocalytics();
        try {
            localyticsSession.tagEvent(event, value);
        }catch(Exception e){
            Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
            e.printStackTrace();
        }
    }

    public void uploadLocalytics(){
        checkAndInitiateLocalytics();
        try {
            localyticsSession.upload();
        }catch(Exception e){
            Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does not create the session first; if it were null, the exception is caught and reported
     * like any other failure.
     */
    public void closeLocalytics(){
        try {
            localyticsSession.close();
        }catch(Exception e){
            Events.addEvent(this,EventTypeEnum.ERROR_INTERACTION,e.getMessage());
            e.printStackTrace();
        }
    }
}
