/*
 * Connects the app's user to Facebook and keeps the backend user record in step with the Facebook
 * profile. A login runs as a chain: setupFBConnection starts the SDK read-permission login, and
 * loginCallback.onSuccess calls fetchUserDetails. That calls fetchUserLikes, which calls
 * saveOrLoadUser, and the result then goes to loadBackendProfile, addThirdPartyResolveDialog or
 * changeThirdParty, and finally to loginDone_, which either replays a held-back share or like or
 * opens the next screen. A share or like requested while logged out is kept in the fields action,
 * eventAction, postParams, pageId and pendingPublishReauthorization until login finishes. UI work
 * is posted to a main-looper handler, and REST calls run on new threads or inside async Graph
 * callbacks. Callers must use getInstance and then initialize before anything else.
 */
package com.melverex.client.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.CommonLoginScreenActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.InitialStationSelector;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.client.activity.ProfileViewActivity;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.PlayFragment;
import com.melverex.client.listener.SocialNetworkListener;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.client.value.FacebookPost;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.FacebookProfile;
import com.melverex.domain.Language;
import com.melverex.domain.LanguageList;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.SimpleStationList;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.GenderEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.rest.RestClient;
import com.melverex.service.RadioStationsService;
import com.melverex.util.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.localytics.android.LocalyticsSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGI;

/**
 * One shared instance, which getInstance hands out and re-points at each caller's context. Most UI
 * paths cast that context to Activity, so the latest caller must be an Activity when they run.
 */
public class FacebookConnector implements IFacebookConnector {

    public final static String TAG = LogUtils.makeLogTag(FacebookConnector.class);



    /**
     * Static progress dialog. setupFBConnection creates it for the current context; until then it
     * is null, and showDialog and dismissDialog do nothing.
     */
    public static ProgressDialog dialog;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    static private FacebookConnector sInstance = null;
    private int callback_type = -1;
    /**
     * getInstance replaces this on every call. Dialogs, toasts, activity starts and the instanceof
     * checks in loginDone_ and handleErrorStateImpl all use whichever context was passed most
     * recently.
     */
    volatile Context context;

    private ClientProperties clientProperties;

    UtmApp utmApp;
    /**
     * Backend user that saveOrLoadUser_ finds by Facebook id for a user that already has an id. It
     * is reset to null at the start of each save, and loadBackendProfile, the resolve dialog and
     * changeThirdParty read it afterwards.
     */
    public User dummy = null;
    /**
     * The user passed to saveOrLoadUser_, kept so the dialog button handlers, which run later on
     * the main thread, can copy its Facebook profile onto dummy.
     */
    public User tempUser = null;

    /**
     * Screen code set by setDuplicateUserLoginMode. loginDone_ reads it only when the context is a
     * ProfileViewActivity.
     */
    public int                                        facebookLoginScreen = START_SCREEN;
    /**
     * Static cache read by getImageUrl. An entry is used only when it is present and non-empty.
     */
    private static   HashMap<String,String> facebookProfilePhotos = new HashMap<String,String>();
    /**
     * LIKE_AD to SHARE_SONG (0 to 4) are event-action codes kept in eventAction and switched on in
     * addEvent_. START_SCREEN and PROFILE_SCREEN reuse the values 1 and 2 but are screen codes, so
     * the two groups must not be mixed.
     */
    public static final int LIKE_AD = 0;
    public static final int LIKE_STATION = 1;
    public static final int START_SCREEN = 1;
    public static final int PROFILE_SCREEN = 2;
    public static final int POST_STATION_WALL = 2;
    public static final int SHARE_AD = 3;
    public static final int SHARE_SONG = 4;
    /**
     * Values of serviceSignOn chosen by fetchUserDetails: ADD when the user has no Facebook
     * profile, CHANGE when the stored Facebook id differs from the one Graph returned, UPDATE when
     * they match.
     */
    private static final int UPDATE_FACEBOOK_SERVICE = 3;
    private static final int CHANGE_FACEBOOK_SERVICE = 2;
    private static final int ADD_FACEBOOK_SERVICE = 1;
    private SharedPreferences  sharedPrefs;
    private int serviceSignOn;
    /**
     * Set only through setDuplicateUserLoginMode. When it is non-null, fetchUserDetails attaches
     * the new profile to this user, and saveOrLoadUser_ skips the backend lookup for a user that
     * already has an id.
     */
    private User dummyFacebookUser;
    private User  user;
    /**
     * Searched by findLanguageForString to turn Graph language names into Language values.
     */
    LanguageList            languageList =                       new LanguageList();

    /**
     * Event-action code (LIKE_AD to SHARE_SONG) of the pending request. addEvent_ reads it for the
     * login event, and loginCallback passes it to the replayed postToWall.
     */
    private int eventAction;
    RestClient          melverexServerService;
    /**
     * Created on demand by checkAndInitiateLocalytics. addEvent_ sets it back to null after
     * uploading, so the next event opens a new session.
     */
    public LocalyticsSession localyticsSession ;

    /**
     * Codes for the action field. FACEBOOK_CONNECT means nothing is pending. They overlap the
     * event-action numbers (LIKE_PAGE and POST_STATION_WALL are both 2), so action and eventAction
     * must each keep to their own set.
     */
    private static final int FACEBOOK_CONNECT=0;
    private static final int POST_WALL=1;
    private static final int LIKE_PAGE=2;
    private static final int POST_SONG_TO_WALL= 3;

    /**
     * Selects what loginDone_ replays after login. postToWall, likePage and the permission dialog
     * set it, and loginDone_ and a cancelled login dialog put it back to FACEBOOK_CONNECT.
     */
    private int action;
    public String pageId;
    public Bundle postParams;
    /**
     * Set after a successful post and cleared only by logOut. While it is true, loginDone_ replays
     * no held-back post or like.
     */
    private boolean isShared = false;
    /**
     * True while a post waits for a login or for publish permission. When it is still set after
     * the login callback's own steps, onSuccess replays postToWall with the stored params and then
     * clears it.
     */
    private boolean pendingPublishReauthorization = false;

    /**
     * Static flag raised by setupFBConnectionImpl. onSuccess runs the profile chain only while it
     * is set, so a publish-permission login, which does not raise it, only replays the pending
     * post.
     */
    private static boolean         login = false;
    private SocialNetworkListener socialNetworkListener = null;

    /**
     * Bound to the main looper, so work posted from Graph callbacks or worker threads can touch
     * views and dialogs.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    /**
     * Recreated on every setupFBConnectionImpl call, and loginCallback is registered on each new
     * instance.
     */
    private CallbackManager mCallbackManager;

    /**
     * Read permissions asked for at login. PERMISSIONS_POST is checked in postToWall before any
     * feed post.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("email", "user_birthday", "user_likes", "public_profile");
    private static final List<String> PERMISSIONS_POST = Arrays.asList("publish_actions");

    /**
     * Receives the SDK login result for both the read login started by setupFBConnectionImpl and
     * the publish login started from the post-permission dialog.
     */
    public FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            LOGI(TAG, "Success." + login);

            // A raised login flag means this result comes from setupFBConnectionImpl, so the full
            // profile chain has to run.
            if (login) {
                // Marks the first start as done so the first_start flag reads false from now on.
                if (sharedPrefs.getBoolean("first_start", true)) {

                    sharedPrefs.edit().putBoolean("first_start", false).commit();
                }
                login = false;
                // loginDone_ replays a held-back share tracked by action, so it is not replayed here.
                if (action == POST_WALL || action == POST_SONG_TO_WALL) {
                    pendingPublishReauthorization = false;
                }
                // Starts the async chain (profile, likes, save). loginDone_ is reached only at its
                // end, so any navigation or replay happens after the backend user is settled.
                fetchUserDetails();
                dismissDialog();
            }

            LogUtils.LOGD(TAG, "pendingPublishReauthorization=" + pendingPublishReauthorization);
            // Still true here only for a login that did not clear it, such as the
            // publish-permission login. postToWall now sees a token; if publish_actions is still
            // missing, it shows the permission dialog again rather than posting.
            if (pendingPublishReauthorization) {
                postToWall(postParams, pageId, eventAction);
                pendingPublishReauthorization = false;
            }
        }

        @Override
        public void onCancel() {
            LOGI(TAG, "Cancelled");
            dismissDialog();
        }

        @Override
        public void onError(FacebookException error) {
            LOGI(TAG, "Error: " + error);
            // A failed login shows the permission toast and then restores the calling screen's
            // buttons or error state through handleLoginFalied.
            showToast(context.getString(R.string.basic_permission_not_granted));
            handleLoginFalied();
        }
    };

    /**
     * Only the properties and the application object are read here. The REST client, user and
     * shared preferences are filled in later by initialize.
     */
    private FacebookConnector(Context context) {
        LogUtils.LOGD(TAG, "FacebookConnector(" + context + ")");
        this.clientProperties = ClientProperties.getInstance(context);
        this.context = context;
        this.utmApp = UtmApp.getInstance();
    }

    /**
     * Synchronized so that two callers cannot both create an instance. Every call re-points
     * context, even when the instance already exists.
     */
    static public synchronized IFacebookConnector getInstance(Context context) {
        LogUtils.LOGD(TAG, "getInstance(" + context + ")");
        if (sInstance == null) {
            sInstance = new FacebookConnector(context);
        }
        sInstance.context = context;
        return sInstance;
    }

    @Override
    public void onSetSocialNetworkListener(SocialNetworkListener socialNetworkListener) {
        this.socialNetworkListener = socialNetworkListener;
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "initializing FacebookConnector");
        this.melverexServerService = utmApp.getMelverexRestService();
        // Seeds user with the current user. fetchUserDetails later replaces it with
        // dummyFacebookUser or the current user.
        this.user = utmApp.getCurrentUser();
        this.sharedPrefs = utmApp.getSharedPreferences();
        // Callers must run this before login, posting or logout, because sharedPrefs and
        // melverexServerService stay null until it has run.
        this.melverexServerService = utmApp.getMelverexRestService();
    }

    /**
     * Must run on the main thread because it shows the dialog and starts the SDK login from an
     * Activity. The callback is registered before logInWithReadPermissions so the result has a
     * receiver.
     */
    private void setupFBConnectionImpl() {
        Log.e(TAG,"setupFBConnectionImpl()");
        showDialog();
        this.login = true;
        LogUtils.LOGD(TAG, "Initialize FB SDK.");
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);

        LoginManager.getInstance().logInWithReadPermissions((Activity) context, PERMISSIONS);
    }

    @Override
    public void setupFBConnection() {
        // The dialog is built on the caller's thread before the post, so it already exists when
        // setupFBConnectionImpl calls showDialog.
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                setupFBConnectionImpl();
            }
        });
    }

    /**
     * Restores the calling screen after a failure: login screens get their buttons back, and play
     * and linking screens handle their own error state. Any other context only has the progress
     * dialog dismissed.
     */
    private void handleErrorStateImpl() {
        if (context instanceof CommonLoginScreenActivity) {
            ((CommonLoginScreenActivity) context).showButtons();
        } else if (context instanceof PlayActivity) {
            ((PlayActivity) context).handleFacebookErrorState();
        } else if (context instanceof ProfileLinkingActivity) {
            ((ProfileLinkingActivity) context).handleFacebookErrorState();
        }
        dismissDialog();
    }

    @Override
    public void handleErrorState() {
        // Posted because Graph callbacks and saveOrLoadUser_'s worker thread call it off the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleErrorStateImpl();
            }
        });
    }


    /**
     * This is the first step of the chain: profile fields, then likes (fetchUserLikes), then
     * saving the user (saveOrLoadUser). Every path through the callback continues to
     * fetchUserLikes except a Graph error or an exception that leaves no Facebook profile.
     */
    private void fetchUserDetails() {

        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {

                    // A Graph error ends the chain here: likes are not fetched and no user is
                    // saved.
                    FacebookRequestError error  = response.getError();
                    if (error != null) {
                        showToast("Error getting user details");
                        handleErrorState();
                    } else {
                        // Get the id variable from the json Object
                        String fbId = object.getString("id");

                        // A user set by setDuplicateUserLoginMode takes priority over the app's
                        // current user as the target of the new profile.
                        if (dummyFacebookUser != null) {
                            user = dummyFacebookUser;
                        } else {
                            user = utmApp.getCurrentUser();
                        }


                        // Example: a stored Facebook id "A" and a Graph id "B" give CHANGE; a
                        // matching "A" gives UPDATE; no profile gives ADD. saveOrLoadUser_
                        // branches on this value.
                        if (user.getFacebookProfile() == null) {
                            serviceSignOn = ADD_FACEBOOK_SERVICE;
                        } else if (!user.getFacebookProfile().getFacebookId().equals(fbId)) {
                            serviceSignOn = CHANGE_FACEBOOK_SERVICE;
                        } else {
                            serviceSignOn = UPDATE_FACEBOOK_SERVICE;
                        }

                        FacebookProfile fbProfile;
                        // An existing profile object is reused with its id overwritten, so fields
                        // that this response leaves out keep their earlier values.
                        if ((user.getFacebookProfile() == null) || (user.getFacebookProfile().getFacebookId() == null)) {
                            fbProfile = new FacebookProfile(fbId);
                        } else {
                            fbProfile = user.getFacebookProfile();
                            fbProfile.setFacebookId(fbId);
                        }

                        // Each field is copied only when present and non-null; isNull also returns
                        // true for a missing key, so absent fields are skipped, not cleared.
                        if (!object.isNull("name")) {
                            String fbName = object.getString("name");
                            fbProfile.setName(fbName);
                        }

                        if (!object.isNull("email")) {
                            String fbEmail = object.getString("email");
                            fbProfile.setEmail(fbEmail);
                        }

                        if (!object.isNull("first_name")) {
                            String fbFirstName = object.getString("first_name");
                            fbProfile.setFirstName(fbFirstName);
                        }

                        if (!object.isNull("last_name")) {
                            String fbLastName = object.getString("last_name");
                            fbProfile.setLastName(fbLastName);
                        }

                        if (!object.isNull("locale")) {
                            String fbLocale = object.getString("locale");
                            fbProfile.setLocale(fbLocale);
                        }

                        if (!object.isNull("link")) {
                            String fbLink = object.getString("link");
                            fbProfile.setPageLink(fbLink);
                        }

                        if (!object.isNull("timezone")) {
                            int fbTimezone = object.getInt("timezone");
                            fbProfile.setTimezone(fbTimezone);
                        }



                        // Matched case-insensitively against the enum labels. Any other value
                        // leaves the gender as it was.
                        if (!object.isNull("gender")) {
                            String gender = object.getString("gender");
                            if (gender.equalsIgnoreCase(GenderEnum.Male.getLabel())) {
                                fbProfile.setGender(GenderEnum.Male);
                            } else if (gender.equalsIgnoreCase(GenderEnum.Female.getLabel())) {
                                fbProfile.setGender(GenderEnum.Female);
                            }
                        }

                        if (!object.isNull("birthday")) {
                            // Graph birthdays are parsed as month/day/year. For example,
                            // "07/04/1990" becomes a Date and is stored as Date.toString() in the
                            // device's default time zone. A value in any other shape, such as a
                            // month and day alone, leaves the birthday unset.
                            SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy");
                            try {
                                Date d = date.parse(object.getString("birthday"));
                                fbProfile.setBirthday(d.toString());
                            } catch (ParseException e) {
                                Log.d(TAG, "Birthday not parsed: " + e);
                            }
                        }

                        // Each Graph language name is looked up by its English name. Unknown names
                        // are dropped, and if none match, the profile's languages stay as they
                        // were.
                        if (!object.isNull("languages")) {

                                List<Language> languages = new ArrayList<>();
                                JSONArray languageArray = object.getJSONArray("languages");

                                for (int i = 0; i < languageArray.length(); i++) {
                                    String language = languageArray.getJSONObject(i).getString("name");
                                    Language lan = findLanguageForString(language);
                                    if (lan != null) {
                                        languages.add(lan);
                                    }
                                }

                                if (!languages.isEmpty()) {
                                    fbProfile.setLanguages(languages);
                                }

                        }

                        if (!object.isNull("hometown")) {
                            JSONObject homeJsonObj = object.getJSONObject("hometown");
                            String homeLocationName = homeJsonObj.getString("name");
                            fbProfile.setHomeLocationName(homeLocationName);
                        }

                        // The profile must be attached before the likes fetch, because
                        // fetchUserLikes and saveOrLoadUser read it from the user.
                        user.setFacebookProfile(fbProfile);

                        fetchUserLikes(user);
                    }
                } catch (Exception e) {
                    // When the profile object was reused, setters that ran before the failure have
                    // already changed it. For example, a hometown without a name throws after name
                    // and email are updated, and the catch below still goes on to the likes fetch
                    // with those values.
                    Log.d(TAG, "Exception: " + e);
                    e.printStackTrace();
                    // To avoid user being unable to login due to FB Error
                    if (user != null && user.getFacebookProfile() != null) {
                        fetchUserLikes(user);
                    } else {
                        handleErrorState();
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // Lists the fields read above. Each one is checked with isNull before use, so a field left
        // out of the response is skipped.
        parameters.putString("fields", "id,name,email,first_name,last_name,locale,link,timezone,gender,birthday,languages,hometown");
        request.setParameters(parameters);
        // Returns at once. All further steps run from the callback.
        request.executeAsync();
    }

    /**
     * Second step of the login chain. A Graph error, a parse failure and a successful parse all go
     * on to saveOrLoadUser, so a likes problem does not stop login.
     */
    @Override public void fetchUserLikes(final User user) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = new GraphRequest(
                token,
                "/me/likes",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        FacebookRequestError error  = response.getError();
                        if (error != null) {
                            showToast("Could not get user likes");
                            // Goes on with the profile as it is; any liked pages saved before are
                            // not touched.
                            saveOrLoadUser(user);
                        }else {
                            try {
                                JSONObject object = response.getJSONObject();
                                Log.i(TAG, "Json array " + object.getJSONArray("data"));

                                if (object.getJSONArray("data") != null) {
                                    List<String> likes = new ArrayList<String>();
                                    JSONArray likedPages = object.getJSONArray("data");
                                    // Keeps only page ids from this response's data array. Later
                                    // result pages are not requested.
                                    for (int i = 0; i < likedPages.length(); i++) {
                                        String pageId = likedPages.getJSONObject(i).getString("id");
                                        likes.add(pageId);
                                    }

                                    FacebookProfile profile = user.getFacebookProfile();
                                    // Replaces the whole liked-pages list rather than merging with
                                    // the stored one.
                                    profile.setLikedPages(likes);
                                    user.setFacebookProfile(profile);
                                    saveOrLoadUser(user);
                                }
                            } catch (Exception ex) {
                                Log.v(TAG, "Exception in Facebook " + ex);
                                saveOrLoadUser(user);
                            }
                        }
                    }
        });

        Bundle parameters = new Bundle();
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * likesCallback is called on success, on a Graph error and on the generic Exception branch.
     * The JSONException and FacebookException paths never call it.
     */
    @Override
    public void checkFBServer(final OnFetchLikesComplete likesCallback) {

        /*
         * Fetch the likes from facebook server for the user logged in with FB.
         * Informing likesCallback after all likes have been updated. In case of an unexpected exception, inform likesCallback too.
         */
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = new GraphRequest(
                token,
                "/me/likes",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        FacebookRequestError error  = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Could not get user likes");
                            showToast("Could not get user likes");
                            // This path informs likesCallback without changing the stored likes.
                            likesCallback.onComplete();

                        }else {
                            try {
                                JSONObject object = response.getJSONObject();
                                if (object.getJSONArray("data") != null) {

                                    List<String> likes = new ArrayList<String>();
                                    JSONArray likedPages = object.getJSONArray("data");

                                    Log.e(TAG, "likedPages : " + likedPages);
                                    for (int i = 0; i < likedPages.length(); i++) {
                                        String pageId = likedPages.getJSONObject(i).getString("id");
                                        likes.add(pageId);
                                        Log.e(TAG, "I value " + i);
                                    }

                                    // Writes the likes onto the field user. The backend update
                                    // below sends utmApp's current user, which carries these likes
                                    // only if it is the same object.
                                    FacebookProfile profile = user.getFacebookProfile();
                                    profile.setLikedPages(likes);
                                    user.setFacebookProfile(profile);
                                    // The callback fires before the backend update starts, and the
                                    // update runs on its own thread without being awaited.
                                    likesCallback.onComplete();
                                    if (utmApp.getCurrentUser() != null) {
                                        updateUserInBackground(utmApp.getCurrentUser());
                                    }
                                }
                            } catch (JSONException ex) {
                                Log.v(TAG, "Exception while fetching the likes: " + ex);
                            } catch (FacebookException ex) {
                                Log.v(TAG, "Exception in Facebook while fetching the likes: " + ex);
                            } catch (Exception ex) {
                                Log.v(TAG, "Exception in Facebook while fetching the likes e " + ex);
                                likesCallback.onComplete();
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void postToWall(Bundle params) {
        // Posts to the signed-in user's own feed ("me") and counts it as an ad share.
        postToWall(params, "me", SHARE_AD);
    }
    @Override
    public void postToWall(final Bundle postParams, String facebookPageId, final int eventAction) {

        LogUtils.LOGD(TAG, "postToWall(" + postParams + ", " + facebookPageId + ", " + eventAction + ") " + this);

        // Decide which print event we should send after user has logged in
        if (eventAction == SHARE_SONG)
        {
            action = POST_SONG_TO_WALL;

        } else if (eventAction == SHARE_AD)
        {
            action = POST_WALL;
        }

        // ************ Not signed on to Facebook ************
        if (!isLoggedIn())
        {
            // Keeps the request so that, after the login dialog and the login chain, loginDone_ or
            // the login callback can call this method again with the same arguments.
            pendingPublishReauthorization = true;
            this.postParams = postParams;
            this.pageId = facebookPageId;
            this.eventAction = eventAction;
            showLoginConfirmationDialog();

        } else // ************ Signed on to Facebook ************
        {
            // Check which permissions we have been granted...
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            // Example: granted {"email", "public_profile"} lacks "publish_actions", so the
            // permission dialog is shown and nothing is posted now.
            if (!isSubsetOf(PERMISSIONS_POST, permissions)) {
                showPostPermissionsDialog(postParams, facebookPageId, eventAction);
            } else{ // ************ Post permissions have been granted! ************

                showDialog();
                // POSTs the bundle to "<page>/feed", for example "me/feed", or "12345/feed" for a
                // numeric page id.
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        String.format("%s/feed", facebookPageId),
                        postParams,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                // On failure a listener gets the error message for song or ad
                                // shares. Without a listener, an error-interaction event is logged
                                // instead.
                                if (error != null) {
                                    // ************ Error Posting, see why ************
                                    Log.e(TAG, "ERROR POSTING" + error);
                                    showToast(context.getString(R.string.share_post_failed));
                                    if (socialNetworkListener != null) {
                                        // The two checks are independent, so an eventAction other
                                        // than SHARE_SONG or SHARE_AD notifies the listener of
                                        // nothing.
                                        if (eventAction == SHARE_SONG)
                                        {
                                            socialNetworkListener.onSongSharedError(error.getErrorMessage());
                                        }
                                        if (eventAction == SHARE_AD)
                                        {
                                            socialNetworkListener.onAdSharedError(error.getErrorMessage());
                                        }
                                    } else {
                                        Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, error.getErrorMessage());
                                    }

                                } else {
                                    // Blocks loginDone_ from replaying held-back posts and likes
                                    // until logOut clears it.
                                    isShared = true;
                                    if (socialNetworkListener != null) {
                                        Log.d(TAG, "Done with login socialNetworkListener!=null");

                                        if (eventAction == SHARE_SONG)
                                        {
                                            Log.d(TAG, "Done with login socialNetworkListener!=null     action == POST_SONG_TO_WALL    ");
                                            socialNetworkListener.onSongShared();
                                        }
                                        if (eventAction == SHARE_AD)
                                        {
                                            Log.d(TAG, "Done with login socialNetworkListener!=null     action == POST_WALL    ");
                                            socialNetworkListener.onAdShared();
                                        }
                                    } else {
                                        // Without a listener, the tracking event is chosen from
                                        // the action field, not eventAction, so it follows
                                        // whichever replay action was last set.
                                        Log.d(TAG, "Done with login socialNetworkListener==null");
                                        if (action == POST_SONG_TO_WALL) {
                                            Log.d(TAG, "Done with login socialNetworkListener==null    action == POST_SONG_TO_WALL ");
                                            Events.addEvent(context, EventTypeEnum.SONG_INTERACTION, "SHARE", ContextEnum.SONG, null, utmApp.getCurrentSong(), null, ServiceEnum.FACEBOOK);
                                        }
                                        if (action == POST_WALL) {
                                            Log.d(TAG, "Done with login socialNetworkListener==null    action == POST_WALL");
                                            Events.addEvent(context, EventTypeEnum.AD_INTERACTION, "SHARE", PlayFragment.adContextEnum, utmApp.getCurrentAd(), null, null, ServiceEnum.FACEBOOK);
                                        }
                                    }



                                    // Shows the posted confirmation toast on the main thread. The
                                    // progress dialog is dismissed below for both outcomes.
                                    showResponse();
                                }
                                dismissDialog();
                            }
                        });
                request.executeAsync();
            }
        }
    }

    /**
     * Builds a custom toast from the Activity's layout inflater, so the context must be an
     * Activity. It must run on the main thread, as showResponse arranges.
     */
    public void showResponse_() {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View v = inflater.inflate(R.layout.custom_toast, (ViewGroup) ((Activity) context).findViewById(R.id.toast));
        TextView tv = (TextView) v.findViewById(R.id.toastText);
        tv.setText(R.string.message_posted);
        ImageView image = (ImageView) v.findViewById(R.id.imageView1);
        image.setImageDrawable(context.getResources().getDrawable(R.drawable.ac_facebook_toast_logo));
        image.setVisibility(View.VISIBLE);
        Toast t = new Toast(context);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.setView(v);
        t.setDuration(Toast.LENGTH_LONG);
        t.show();
    }

    @Override
    public void showResponse() {
        // Posted because it is called from the Graph post callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showResponse_();
            }
        });
    }

    @Override
    public void likePage(String facebookPageId, final int eventAction) {

        // When logged out, the like is held as LIKE_PAGE and loginDone_ replays it with LIKE_AD
        // after login.
        if (!isLoggedIn()) {
            Log.v(TAG, "Session not valid for liking the page. Logging in");
            // login and get the page link
            action = LIKE_PAGE;
            pageId = facebookPageId;
            this.eventAction=eventAction;
            showLoginConfirmationDialog();
        } else {
            Log.e(TAG, "facebookpage id : " + facebookPageId);
            if (facebookPageId == null) {
                showToast("Could not perform the action");
            } else {
                try {
                    if (!StringUtils.isNumeric(facebookPageId) && (facebookPageId.contains("http://") || facebookPageId.contains("https://"))) {
                        facebookPageId = facebookPageId.substring(facebookPageId.indexOf(".com/") + 5, facebookPageId.length());
                    }
                }catch (Exception exception){
                    showToast("Could not perform the action");
                    return;
                }

                try {
                    // Tries the Facebook app's page scheme first. If nothing handles it,
                    // startActivity throws and the catch opens the page in a browser by the same
                    // id.
                    String uri = "fb://page/" + facebookPageId;
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (Exception e) {
                    String uri = "http://www.facebook.com/pages/*/" + facebookPageId;
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
            }
        }
    }

    @Override
    public void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * GETs the page feed and turns each entry that has a message into a FacebookPost. The callback
     * runs only on success: a Graph error or a JSONException leaves it uncalled.
     */
    @Override public void fetchFeeds(final String facebookPageId, final  OnFacebookFeedComplete onCompleteCallback) {

        LogUtils.LOGD(TAG, "Fetch feeds section ");
        AccessToken token = AccessToken.getCurrentAccessToken();
        LogUtils.LOGD(TAG, "Page id: " + facebookPageId);

        GraphRequest request = new GraphRequest(
                token,
                "/" + facebookPageId + "/feed",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        FacebookRequestError error  = response.getError();
                        if (error != null) {
                            LOGE(TAG, "Failed to fetch feed: " + error.getErrorMessage());
                        } else {
                            try {
                                JSONObject rootObj = response.getJSONObject();
                                LOGI(TAG, "FB Graph Response" + rootObj.toString());

                                JSONArray data = rootObj.getJSONArray("data");
                                List<FacebookPost> posts = new ArrayList<>();
                                for(int i = 0; i < data.length(); i++) {

                                    JSONObject msg = data.getJSONObject(i);

                                    String messageId = msg.getString("id");
                                    LOGI(TAG, "MSG ID: " + messageId);

                                    if(!msg.isNull("message")) {
                                        String message, link = null;
                                        message = msg.getString("message");

                                        if(!msg.isNull("link"))
                                            link = msg.getString("link");

                                        String createdTime, authorId, authorName;
                                        // created_time and from are read without checks, so one
                                        // entry missing them throws, abandons the whole list and
                                        // skips the callback.
                                        createdTime = msg.getString("created_time");

                                        authorId = msg.getJSONObject("from").getString("id");
                                        authorName = msg.getJSONObject("from").getString("name");

                                        FacebookPost post = new FacebookPost();
                                        post.setMessage(message);
                                        post.setPostId(messageId);
                                        post.setTime(createdTime);
                                        post.setLink(link);
                                        post.setAuthor(authorName);
                                        // The avatar address is built from the author id, with no
                                        // extra request.
                                        post.setImageUrl("https://graph.facebook.com/" + authorId + "/picture?type=square");

                                        // Each post is tagged with the current station's Facebook
                                        // page id when there is a station and it has one.
                                        Station station = UtmApp.getInstance().getCurrentStation();
                                        if(station != null) {
                                            String id = station.getFacebookPageId();
                                            if (id != null)
                                                post.setOwner(id);
                                        }
                                        posts.add(post);
                                    }
                                }
                                onCompleteCallback.onComplete(posts);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,message,created_time,from,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Runs the error handling on the calling thread without posting; it is reached from the login
     * callback's onError.
     */
    private void handleLoginFalied() {
        handleErrorStateImpl();
    }

    /**
     * Keeps raw feed entries that have a message, an id, and either actions or a link. Each entry
     * is parsed in its own try, so a bad entry is skipped and the rest still reach the callback,
     * which runs on the worker thread.
     */
    public void filterFeedsWithImages_(JSONObject json, OnFacebookFeedComplete onCompleteCallback) {

        try {
            if(json.getJSONArray("data")!=null){
                JSONArray postedFeeds = json.getJSONArray("data");

                ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();

                for(int i=0;i<postedFeeds.length();i++){
                    JSONObject infoJsonObj = postedFeeds.getJSONObject(i);

                    try {
                        if(infoJsonObj.has("message") && (infoJsonObj.has("actions") || infoJsonObj.has("link")) && infoJsonObj.has("id")) {

                            FacebookPost post = new FacebookPost();

                            String postId = infoJsonObj.getString("id");
                            String message = infoJsonObj.getString("message");
                            String time = infoJsonObj.getString("updated_time");
                            String author = infoJsonObj.getJSONObject("from").getString("name");
                            String imageUrl = infoJsonObj.getJSONObject("from").getString("id");
                            imageUrl="http://graph.facebook.com/"+imageUrl+"/picture?type=square";
                            imageUrl=getImageUrl(imageUrl);
                            String link = "";
                            // The link comes from the first actions entry when actions is present,
                            // and otherwise from the link field.
                            if(infoJsonObj.has("actions"))
                                link = infoJsonObj.getJSONArray("actions").getJSONObject(0).getString("link");
                            else if(infoJsonObj.has("link"))
                                link = infoJsonObj.getString("link");

                            post.setPostId(postId);
                            post.setMessage(message);
                            post.setTime(time);
                            post.setAuthor(author);
                            post.setLink(link);
                            post.setImageUrl(imageUrl);

                            // The owner comes from the current station. With no current station
                            // this throws, and the inner catch skips the entry.
                            post.setOwner(utmApp.getCurrentStation().getFacebookPageId());
                            posts.add(post);
                        }
                    } catch (Exception exe) {
                        Log.e(TAG, "FFacebook Exception in getting feed" + exe);
                    }
                }
                onCompleteCallback.onComplete(posts);
            }else{
                Log.e(TAG, "FFacebook data is null ");
            }

        }catch (Exception ex) {
            Log.d(TAG, "FFacebook Exception getting feed " + ex);

        }

    }

    /**
     * Runs on a new thread because getImageUrl makes a blocking HTTP request for each entry
     * without a cached image.
     */
    @Override public void filterFeedsWithImages(final JSONObject json, final OnFacebookFeedComplete onCompleteCallback) {

        new Thread(new Runnable() {
            @Override public void run() {
                filterFeedsWithImages_(json,onCompleteCallback);
            }
        }).start();
    }

    /**
     * On a cache hit, returns the cached value. Otherwise it makes a blocking GET for the address
     * with "&redirect=false" added, then returns the address it was given.
     */
    private String getImageUrl(String imageUrl) {
        String result;

        if(facebookProfilePhotos.containsKey(imageUrl) && facebookProfilePhotos.get(imageUrl) != null && facebookProfilePhotos.get(imageUrl).length() > 0) {
            result = facebookProfilePhotos.get(imageUrl);
        } else {
            String unformattedUrl = imageUrl+"&redirect=false";

            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(unformattedUrl);

            StringBuffer content = new StringBuffer();
            try {
                HttpResponse response = client.execute(request);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result = imageUrl;
        }
        return result;
    }


    @Override
    public boolean isFacebookAppinstalled(){
    // Asks the package manager about the package named here; NameNotFoundException means it is not
    // installed.
    try{
        context.getPackageManager().getApplicationInfo("com.facebook.katana",0);
        return true;
    }catch (PackageManager.NameNotFoundException e){
        return false;
    }
}
@Override
    public boolean isLoggedIn() {
        // Checks only that the SDK holds a current token, not which permissions it carries.
        return AccessToken.getCurrentAccessToken()!=null;
    }

    /**
     * Returns true when every element of subset is in superset, and true for an empty subset.
     * Example: ["publish_actions"] against {"email"} gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addCallBack() {
    }
    @Override
    public void removeCallBack() {
    }


    /**
     * Finds the first language whose English name matches, ignoring case. It returns null when
     * none matches, and the caller drops the name.
     */
    private Language findLanguageForString(String languageString) {

        for (Language language : languageList.getLanguages().values()) {
            if (languageString.equalsIgnoreCase(language.getLocalizedLanguageName("en"))) {
                return language;
            }
        }

        return null;
    }

    @Override
    public void logOut() {

        LoginManager.getInstance().logOut();
        login = false;
        isShared = false;
        sharedPrefs.edit().putLong("not_signed_login_timestamp",-1).commit();
        if (utmApp.getCurrentUser() != null && utmApp.getCurrentUser().getFacebookProfile() != null) {
            utmApp.getCurrentUser().getFacebookProfile().setLoggedOn(false);
        }
        updateUser(utmApp.getCurrentUser());
    }

    /**
     * The backend lookup and addUser calls block, so the whole decision runs on a new thread. An
     * IOException from changeThirdParty or the calls it makes is logged here.
     */
    @Override public void saveOrLoadUser(final User user) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    saveOrLoadUser_(user);
                } catch (IOException e) {
                    LOGE(TAG, "Failed to save/load user: " + e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void saveOrLoadUser_(User user) throws IOException {

        Log.d(TAG, "saveOrLoadUser(): " + user);
        // Clearing dummy makes sure a backend user from an earlier login cannot be reused by the
        // dialogs or changeThirdParty.
        tempUser = user;
        dummy = null;
        //In case user already exists. We can directly update and continue login
        if (user.getId() != null) {
            Log.d(TAG, "saveOrLoadUser(): User id already exists in client.");
            // means this user want to login with his facebook login
            if(dummyFacebookUser == null) {
                Log.d(TAG, "saveOrLoadUser(): User trying to login with facebook");
                try {
                    // A failed lookup leaves dummy null, which is treated the same as "no backend
                    // user has this Facebook id".
                    dummy = melverexServerService.getUserByFacebookId(user.getFacebookProfile().getFacebookId());
                } catch (Exception exception) {
                    Log.e(TAG,"FB user not Found " + exception);
                }
                if (serviceSignOn == ADD_FACEBOOK_SERVICE) {
                    Log.d(TAG, "saveOrLoadUser():ADD_SERVICE-Adding facebook profile information to user for first time.");

                    if (dummy != null) {

//                      MEAN USER alreay exists with same facebook id
//                                            we have to find out if user have to login newly created profile or existing profile
//                                            we have to ask him if he want profile or existing profile

                        Log.d(TAG, "saveOrLoadUser():ADD_SERVICE-User already exists with same facebook id in server.");
                        // If both users have a UTuneMe email, the backend profile is loaded
                        // without asking. Otherwise the user picks revert or update in a dialog.
                        // Both paths end in loginDone themselves, so return skips the common tail
                        // below.
                        if (isProfileOverlapping(user, dummy)) {
                            Log.d(TAG, "saveOrLoadUser():ADD_SERVICE-Load User");
                            loadBackendProfile();
                            return;
                        } else {
                            Log.d(TAG, "saveOrLoadUser():ADD_SERVICE-Update or Revert");
                            addThirdPartyResolveDialog();
                            return;
                        }

                    } else {
                        Log.d(TAG, "saveOrLoadUser():ADD_SERVICE-No user found in backend with same facebook id. So Update it to current user");
                        user.getFacebookProfile().setLoggedOn(true);
                        updateUserInBackground(user);
                    }



                } else if (serviceSignOn == UPDATE_FACEBOOK_SERVICE) {

                    Log.d(TAG, "saveOrLoadUser():UPDATE_SERVICE-Relogging in.");

                    user.getFacebookProfile().setLoggedOn(true);
                    updateUserInBackground(user);

                } else if (serviceSignOn == CHANGE_FACEBOOK_SERVICE) {

                    Log.d(TAG, "saveOrLoadUser():CHANGE_SERVICE-Changing to another facebook id.");
                    // changeThirdParty sets the current user, stores the id and calls loginDone
                    // itself, so the tail below is skipped.
                    changeThirdParty();
                    return;
                }
            }else{
                // With a dummyFacebookUser set, there is no backend lookup: the profile is marked
                // logged on and the user updated as it is.
                Log.d(TAG, "App started. Updating user with latest facebook details");

                user.getFacebookProfile().setLoggedOn(true);
                updateUserInBackground(user);
            }
            // the id does not exist in the system
        }else{
            Log.d(TAG, "saveOrLoadUser(): User id DOES NOT exist in client.");

            // This local variable shadows the dummy field, so the field stays null on this branch
            // and later dialogs cannot see this lookup.
            User dummy = null;
            try {
                dummy = melverexServerService.getUserByFacebookId(user.getFacebookProfile().getFacebookId());
            } catch (Exception exception) {
                Log.d(TAG, "saveOrLoadUser(): " + exception);
            }
            if (dummy != null) {
                Log.d(TAG, "saveOrLoadUser(): User already exists with same facebook id in server. Restoring user and updating with latest facebook details");
                // The backend record is kept, with its id and settings, and only its Facebook
                // profile is replaced by the one just fetched.
                dummy.setFacebookProfile(user.getFacebookProfile());
                user = dummy;
                user.getFacebookProfile().setLoggedOn(true);
                updateUserInBackground(user);

            } else {
                // User does not exist
                Log.d(TAG, "saveOrLoadUser(): User does not exist. Saving user to backend.");
                // A new backend user is created with resume-from-last-station on and a logged-on
                // Facebook profile.
                user.getUserSettings().setResumeFromLastStation(true);
                user.getFacebookProfile().setLoggedOn(true);
                try {
                    // addUser returns the saved user with its server id. If it fails, the error
                    // screen is shown and the login stops there.
                    user = melverexServerService.addUser(user);
                } catch (Exception ex) {
                    Log.e(TAG, "Could not add user " + ex);
                    handleErrorState();
                    return;
                }
            }
        }
        Log.d(TAG, "setting user as current user.");
        // Common tail: the user becomes current, the station service is asked to refresh for this
        // user id, the id is saved in shared preferences, and loginDone runs.
        // updateUserInBackground may still be running when this tail starts.
        utmApp.setCurrentUser(user);

        // Refresh the stations for this user
        Intent intent = new Intent(context, RadioStationsService.class);
        intent.setAction("com.melverex.intent.action.UPDATE_STATIONS");
        intent.putExtra("com.melverex.intent.extra.USER_ID", user.getId());
        context.startService(intent);
        Log.d(TAG, "storing user id: " + user.getId() + " locally to shared prefs.");
        sharedPrefs.edit().putString("user_id", user.getId()).commit();



        loginDone();

    }

    /**
     * True only when both users have a UTuneMe profile with a non-null email. For example, a local
     * user without a UTuneMe profile gives false, which leads to the resolve dialog.
     */
    private boolean isProfileOverlapping(User user, User dummyUser) {
        if ((user.getUTuneMeProfile() != null && user.getUTuneMeProfile().getEmail() != null) &&
                (dummyUser.getUTuneMeProfile() != null && dummyUser.getUTuneMeProfile().getEmail() != null)) {
            return true;
        }
        return false;
    }

    /**
     * The update runs on a new thread, and the caller does not wait for it.
     */
    private void updateUserInBackground(final User user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    melverexServerService.updateUser(user);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception updating user " + ex);
                }
            }
        }).start();
    }

    /**
     * Adopts the backend user with the freshly fetched Facebook profile and makes it current. It
     * marks the radio cache stale and notifies listeners of the id change. Because it is called
     * from saveOrLoadUser_'s worker thread, onUserIDChanged and loginDone are reached from that
     * thread.
     */
    private void loadBackendProfile() {
        Log.v(TAG, "Fetching facebook user and deleting local favorites");
        dummy.setFacebookProfile(tempUser.getFacebookProfile());
            /*
                     * changing the current local user to backend user
                     */
        tempUser = dummy;
        tempUser.getFacebookProfile().setLoggedOn(true);
        updateUser(tempUser);
        utmApp.setCurrentUser(tempUser);
        Log.d(TAG, "storing user id: " + tempUser.getId().toString() + " locally to shared prefs.");
        sharedPrefs.edit().putString("user_id", tempUser.getId().toString()).commit();
        utmApp.setRadioCachedStatus(false);

        if(context instanceof UserIDChangeListener) {
            ((UserIDChangeListener)context).onUserIDChanged();
        }
        Intent broadcast = new Intent();
        broadcast.setAction(AppConstants.EVENT_USER_ID_CHANGE);
        context.sendBroadcast(broadcast);

        loginDone();



    }

    @Override
    public void addThirdPartyResolveDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                addThirdPartyResolveDialog_();
            }
        });
    }

    /**
     * Cannot be cancelled, so one button must be chosen. Revert adopts the backend user exactly as
     * loadBackendProfile does. Update keeps the backend id but takes the local settings and
     * favourites, and the current user's UTuneMe profile with its email set to null.
     */
    public void addThirdPartyResolveDialog_() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.facebook_login_duplicate_user,null);
        alert.setView(view);
        alert.setTitle(R.string.app_name);
        alert.setPositiveButton(R.string.revert, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.v(TAG, "Fetching facebook user and deleting local favorites");
                // Revert: the backend user replaces the local one, keeping only the new Facebook
                // profile from tempUser.
                dummy.setFacebookProfile(tempUser.getFacebookProfile());
                /*
                 * changing the current local user to backend user
                 */
                tempUser = dummy;
                tempUser.getFacebookProfile().setLoggedOn(true);
                updateUser(tempUser);
                utmApp.setCurrentUser(tempUser);
                Log.d(TAG, "storing user id: " + tempUser.getId().toString() + " locally to shared prefs.");
                sharedPrefs.edit().putString("user_id", tempUser.getId().toString()).commit();
                utmApp.setRadioCachedStatus(false);

                if (context instanceof UserIDChangeListener) {
                    ((UserIDChangeListener)context).onUserIDChanged();
                }
                Intent broadcast = new Intent();
                broadcast.setAction(AppConstants.EVENT_USER_ID_CHANGE);
                context.sendBroadcast(broadcast);

                loginDone();
            }
        })
        .setNegativeButton(R.string.update, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                Log.v(TAG, "Updating the user. Fetching facebook user and updating with local favorites");
                // Update: besides the profile, settings and favourites come from the local user.
                // This path does not reset the radio cached status, unlike revert.
                dummy.setFacebookProfile(tempUser.getFacebookProfile());
                dummy.setUserSettings(tempUser.getUserSettings());
                dummy.setUTuneMeProfile(utmApp.getCurrentUser().getUTuneMeProfile());
                dummy.getUTuneMeProfile().setEmail(null);
                dummy.setFavourites(tempUser.getFavourites());
                tempUser = dummy;
                tempUser.getFacebookProfile().setLoggedOn(true);
                updateUser(tempUser);

                utmApp.setCurrentUser(tempUser);
                Log.d(TAG, "storing user id: " + tempUser.getId().toString() + " locally to shared prefs.");
                sharedPrefs.edit().putString("user_id", tempUser.getId().toString()).commit();

                if (context instanceof UserIDChangeListener) {
                    ((UserIDChangeListener)context).onUserIDChanged();
                }
                Intent broadcast = new Intent();
                broadcast.setAction(AppConstants.EVENT_USER_ID_CHANGE);
                context.sendBroadcast(broadcast);

                loginDone();

            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    @Override
    public void setDuplicateUserLoginMode(User dummyFacebookUser, int facebookLoginScreen) {
        this.dummyFacebookUser = dummyFacebookUser;
        user = dummyFacebookUser;
        this.facebookLoginScreen = facebookLoginScreen;
    }

    @Override
    public void changeThirdParty() throws IOException {

        if (dummy != null) {
            Log.d(TAG, "saveOrLoadUser():CHANGE_SERVICE-User found in backend. Restoring user and changing local id");
            dummy.setFacebookProfile(user.getFacebookProfile());
            user = dummy;
            user.getFacebookProfile().setLoggedOn(true);
            updateUserInBackground(user);
        } else {
            Log.d(TAG, "saveOrLoadUser():CHANGE_SERVICE-No user in backend. Creating a new user and changing local id");
            user = new User();
            user.setFacebookProfile(tempUser.getFacebookProfile());
            user.getUserSettings().setResumeFromLastStation(true);
            user.getFacebookProfile().setLoggedOn(true);
            user = melverexServerService.addUser(user);
        }

        utmApp.setCurrentUser(user);
        Log.d(TAG, "storing user id: " + user.getId().toString() + " locally to shared prefs.");
        sharedPrefs.edit().putString("user_id", user.getId().toString()).commit();
        utmApp.setRadioCachedStatus(false);

        if(context instanceof UserIDChangeListener) {
            ((UserIDChangeListener)context).onUserIDChanged();
        }
        Intent broadcast = new Intent();
        broadcast.setAction(AppConstants.EVENT_USER_ID_CHANGE);
        context.sendBroadcast(broadcast);

        loginDone();

    }


    @Override
    public void loginDone() {
        // Posted because it may be reached from worker threads, and loginDone_ starts activities
        // and shows dialogs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginDone_();
            }
        });
    }

    /**
     * Replays a held-back request if there is one; otherwise it opens the screen that follows
     * login. Example: a song share started while logged out arrives here with action
     * POST_SONG_TO_WALL and is posted now.
     */
    public void loginDone_() {

        Log.d(TAG, "Done with the login. " + this);
        dismissDialog();
        LogUtils.LOGD(TAG, "Action: " + action + ", isShared=" + isShared);



        // Ad and like replays reset action even when isShared blocks the replay. A song share
        // blocked by isShared instead falls through to the navigation branch with its action left
        // as it was.
        if (action == POST_WALL) {
            if (!isShared) {
                postToWall(postParams, pageId, SHARE_AD);
            }
            action = FACEBOOK_CONNECT;

        } else if (action == LIKE_PAGE) {
            if (!isShared) {
                likePage(pageId, LIKE_AD);
            }
            action = FACEBOOK_CONNECT;
        } else if (action == POST_SONG_TO_WALL && !isShared) {
            postToWall(postParams, pageId, SHARE_SONG);
            action = FACEBOOK_CONNECT;
        } else {

            // A linking screen in a multi-station client goes to the account screen and finishes
            // itself.
            if ((context instanceof ProfileLinkingActivity)&&(!(clientProperties.isSingleStationClient()))) {
                Log.d(TAG, "fb id set. -> AccountActivity");
                Intent nextActivity = new Intent(context, AccountActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(nextActivity);
                ((Activity) context).finish();
            } else {

                Intent nextActivity;

                // From the profile view: started from the login screen, it closes both screens and
                // carries on below. Otherwise it only notifies listeners of the id change and
                // stays put.
                if (context instanceof ProfileViewActivity) {
                    if (facebookLoginScreen == START_SCREEN) {
                        // Close the CommonLoginScreen and ProfileViewActivity
                        CommonLoginScreenActivity.handleCloseInstance.sendEmptyMessage(PROFILE_SCREEN);
                        ((ProfileViewActivity) context).finish();
                    } else {
                        if (context instanceof UserIDChangeListener) {
                            ((UserIDChangeListener) context).onUserIDChanged();
                        }
                        Intent broadcast = new Intent();
                        broadcast.setAction(AppConstants.EVENT_USER_ID_CHANGE);
                        context.sendBroadcast(broadcast);
                        return;
                    }
                }
                User user = utmApp.getCurrentUser();
                // Resume the last station only when there is a previous station id and the user's
                // settings ask for resuming. Otherwise the previous station is cleared and a
                // picker or browser is chosen by client type.
                if ((utmApp.getPreviousStationId() != null) && (user != null)
                        && (user.getUserSettings() != null) && (user.getUserSettings().isResumeFromLastStation())) {


                    // start last station
                    Log.d(TAG, "previous station id set. -> PlayActivity");
                    nextActivity = new Intent(context, PlayActivity.class);
                } else {
                    utmApp.setPreviousStation(null);

                    // start search
                    Log.d(TAG, "no previous station id set. -> StationListActivity");
                    if (clientProperties.getType().equals(Properties.Type.DEMARCATED)) {
                        nextActivity = new Intent(context, InitialStationSelector.class);

                    } else {
                        if (clientProperties.isSingleStationClient()) {

                            // Single-station clients load their one station in the background, and
                            // startWlPlayerActivity opens the player from there, so this method
                            // returns early.
                            fetchWlSingleStation();
                            return;
                        } else {

                            nextActivity = new Intent(context, DynamicBrowseAndSearchActivity.class);
                        }

                    }
                }
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(nextActivity);
                // PlayActivity is not finished because it may be the screen being reopened here.
                if (!(context instanceof PlayActivity)) {
                    ((Activity) context).finish();
                }
            }
        }
    }

    private void fetchWlSingleStation() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the user id saved in shared preferences by the login tail and plays the
                    // first station in the list. An empty list or a failed request ends in the
                    // "Could not load station" toast.
                    SimpleStationList simple = melverexServerService.getSimpleStationsForUser(sharedPrefs.getString("user_id", null));
                    SimpleStation simpleStation = simple.getSimpleStations().get(0);
                    utmApp.setCurrentStationInForeground(simpleStation);
                    startWlPlayerActivity();
                } catch (Exception ex) {
                    Log.e(TAG, "Station load exception " + ex);
                    showToast("Could not load station");
                }
            }
        }).start();
    }

    /**
     * runOnUiThread is needed because fetchWlSingleStation calls this from its worker thread.
     */
    private void startWlPlayerActivity() {
        ((Activity) context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context,PlayActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        if (!(context instanceof PlayActivity)) {
                            ((Activity) context).finish();
                        }

                    }

                }

        );
    }

    @Override
    public void showLoginConfirmationDialog() {
        // Built and shown on the calling thread, so callers must be on the main thread with an
        // Activity context.
        LogUtils.LOGD(TAG, "showLoginConfirmationDialog " + context);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.facebook_login_toast,null);
        alert.setView(view);

        alert.setTitle(R.string.sharing_to_facebook);
        alert.setPositiveButton(R.string.link, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.v(TAG, "ok pressed");
                // Logs a login-interaction event for the held-back eventAction before starting the
                // SDK login.
                addEvent();
                setupFBConnection();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.v(TAG, "Cancelling the dialog");
                // Cancelling drops the held-back action, page id and post params, so loginDone_
                // has nothing to replay.
                action = FACEBOOK_CONNECT;
                pageId = null;
                postParams = null;
                dialog.cancel();

            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Show dialog for asking user post permissions
     *
     * @param params the bundle for posting to wall
     */
    @Override
    public void showPostPermissionsDialog(final Bundle params, final String facebookPageId, final int eventActionType) {
        // Posted because postToWall can reach it from a Graph callback or the login callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPostPermissionsDialog_(params, facebookPageId, eventActionType);
            }
        });
    }

    public void showPostPermissionsDialog_(final Bundle params, final String facebookPageId, final int eventActionType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.facebook_permission_toast,null);
        alert.setView(view);

        alert.setTitle("Facebook Post Permissions");
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.v(TAG, "Changing permission pressed");

                /**
                 * setting the action on the basis of saved event action coming from activities
                 */
                if (eventActionType == SHARE_AD)
                {
                    // Stores the request again, because the publish login below returns through
                    // loginCallback with login false, which replays postToWall from these fields.
                    action = POST_WALL;
                }
                if (eventActionType == SHARE_SONG)
                {
                    action = POST_SONG_TO_WALL;
                }

                postParams = params;
                pageId = facebookPageId;
                eventAction = eventActionType;
                pendingPublishReauthorization = true;
                LoginManager.getInstance().logInWithPublishPermissions(
                        (Activity) context,
                        Collections.singletonList("publish_actions"));
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.v(TAG, "Cancelling the dialog");
                // Cancelling clears only the replay flag. The stored params and action stay as
                // they were.
                pendingPublishReauthorization = false;
                dialog.cancel();

            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    @Override
    public void updateUser(final User user) {
        // Fire-and-forget: nothing waits for the update, and only IOException is caught and
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    melverexServerService.updateUser(user);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void addUser(final User user) {
        // Same fire-and-forget pattern as updateUser. The user returned by addUser is not kept.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    melverexServerService.addUser(user);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public ClientEvent createClientObject(){

        ClientEvent client = new ClientEvent();
        // Build.ID, the build label, is what fills the device id.
        client.setDeviceId(android.os.Build.ID);
        client.setDeviceModel(android.os.Build.MODEL);
        client.setOsName(android.os.Build.VERSION.RELEASE);

        try {
            client.setProductCode(utmApp.getCurrentSession().getDevice());
        } catch (Exception e1) {

            e1.printStackTrace();
        }

        try {
            PackageInfo info = utmApp.getApplicationContext().getPackageManager().getPackageInfo(utmApp.getApplicationContext().getPackageName(), 0);
            client.setAppName(info.versionName);
            client.setAppVersion(Integer.toString(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {

            Log.d(TAG, "Exception:cannot find the package name" + e.getMessage());
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) utmApp.getSystemService(Context.TELEPHONY_SERVICE);
            client.setDeviceIMEI(telephonyManager.getDeviceId());
        } catch (Exception ex) {

            Log.d(TAG, "Exception:cannot find device IMEI" + ex.getMessage());
        }
        client.setUser(utmApp.getCurrentUser());

        // this will depend on the facebook state( for "log on/off") , log on  - true , log off - false
        if (utmApp.getCurrentUser() != null){
            if (utmApp.getCurrentUser().getUTuneMeProfile() != null) {
                if(utmApp.getCurrentUser().getUTuneMeProfile().getGender() != null) {
                    client.setUTMgender(utmApp.getCurrentUser().getUTuneMeProfile().getGender());
                }
                if(utmApp.getCurrentUser().getUTuneMeProfile().getBirthday() != null) {
                    client.setUTMbirthday(utmApp.getCurrentUser().getUTuneMeProfile().getBirthday());
                }
            }
            if(utmApp.getCurrentUser().getFacebookProfile() != null) {
                if(utmApp.getCurrentUser().getFacebookProfile().getGender() != null) {
                    client.setFBgender(utmApp.getCurrentUser().getFacebookProfile().getGender());
                }
                if(utmApp.getCurrentUser().getFacebookProfile().getBirthday() != null) {
                    client.setFBbirthday(utmApp.getCurrentUser().getFacebookProfile().getBirthday());
                }
            }
            // userFB is true only when the current user's Facebook profile is marked logged on.
            // With no current user but a saved user id it is false, and with neither it keeps
            // ClientEvent's default.
            if (utmApp.getCurrentUser().getFacebookProfile() != null && utmApp.getCurrentUser().getFacebookProfile().isLoggedOn()){
                client.setUserFB(true);
            }else {
                client.setUserFB(false);
            }



        }else{ //if we dont have a user then we may have a non signed on facebook session or an anonymous session
//            if we have a stored user id then mark the user as not on facebook
            if(utmApp.getSharedPreferences().getString("user_id", null) != null){
                client.setUserFB(false);
            }
        }
        return  client;
    }




    @Override
    public void addEvent() {

        // Runs on a new thread because addEvent_ uploads to Localytics and sends the event to the
        // backend.
        new Thread(new Runnable() {
            @Override
            public void run() {
                addEvent_();
            }
        }).start();
    }
    public void addEvent_() {

        ClientEvent clientEvent = createClientObject();
        clientEvent.setEventType(EventTypeEnum.LOGIN_INTERACTION);
        clientEvent.setService(ServiceEnum.FACEBOOK);
        Map<String, String> values = new HashMap<String, String>();
        // Fills context, type and the tracked values from the held-back eventAction. SHARE_SONG
        // sets no context, and codes outside 0 to 4 add nothing here.
        switch (eventAction) {
            case LIKE_AD:
                clientEvent.setContext(ContextEnum.LIKE);
                clientEvent.setAdvert(utmApp.getCurrentAd());
                clientEvent.setType("AD") ;
                values.put("ad", clientEvent.getAdvert().getTitle().getValue("en"));
                break;
            case LIKE_STATION:
                clientEvent.setAdvert(utmApp.getCurrentAd());
                clientEvent.setContext(ContextEnum.LIKE);
                clientEvent.setType("STATION");
                break;
            case POST_STATION_WALL:
                clientEvent.setContext(ContextEnum.POST);
                clientEvent.setStation(utmApp.getCurrentStation());
                clientEvent.setType("STATION");
                break;
            case SHARE_AD:
                clientEvent.setContext(ContextEnum.SHARE);
                clientEvent.setType("AD") ;
                clientEvent.setAdvert(utmApp.getCurrentAd());

                if(clientEvent.getAdvert() != null && clientEvent.getAdvert().getTitle() != null){
                values.put("ad", clientEvent.getAdvert().getTitle().getValue("en"));
                }

                break;
            case SHARE_SONG:
                Log.i(TAG, "SHARE_SONG Event");
                clientEvent.setType("SONG");
                clientEvent.setSong(utmApp.getCurrentSong());
                if (clientEvent.getSong() != null) {
                    values.put("song", clientEvent.getSong().getName());
                }
                break;
        }
        if (clientEvent.getService() != null) {
            values.put("service", clientEvent.getService().getLabel());
        }

        // Adds device and user details to the same map, so the Localytics event and the backend
        // event describe the same client.
        setClientData(clientEvent, values);

        try {
            // The session is opened, tagged, closed and uploaded in that order, then discarded, so
            // each login event uses its own session. A failure skips the rest of the Localytics
            // steps but not the backend send.
            checkAndInitiateLocalytics();
            openLocalytics();
            tagEventForLocalytics(EventTypeEnum.LOGIN_INTERACTION.getLabel(), values);
            closeLocalytics();
            uploadLocalytics();
            localyticsSession = null;
        } catch (Exception e) {
            Log.e(TAG, "error with localytics " + e);
        }

        try {
            melverexServerService.sendEvent(clientEvent);
        } catch (Exception exception) {
            LOGE(TAG, "Failed to send event: " + exception);
        }
    }
    @Override
    public void addEvent(final EventTypeEnum eventType, final String errorText) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                addEvent_(eventType, errorText);
            }
        }).start();
    }
    /**
     * Sends a generic "Other" event with error text through the application's REST service taken
     * from the context, not through the field. It is used to report Localytics failures.
     */
    public void addEvent_(EventTypeEnum eventType, String errorText) {

        Log.d(TAG, "Adding Event : "+ eventType.getLabel());

        UtmApp application = (UtmApp) context.getApplicationContext();
        ClientEvent clientEvent = createClientObject();
        clientEvent.setEventType(eventType);
        clientEvent.setErrorText(errorText);

        clientEvent.setType("Other");
        try{
            application.getMelverexRestService().sendEvent(clientEvent);
        }catch (Exception exception) {
            Log.d (TAG, "Exception adding event to backend" + exception);
        }
    }
    /**
     * Flattens event fields into string values for Localytics, adding only those that are set. The
     * user entry reads "id ,  name": for example "42 ,  " followed by the Facebook name, or the
     * guest label when the user has no Facebook profile; with no user at all the id part prints as
     * "null".
     */
    private void setClientData(ClientEvent clientEvent, Map<String, String> values) {

        if (clientEvent != null) {
            if (clientEvent.getDeviceId()!= null) {
                values.put("deviceId", clientEvent.getDeviceId());
            }
            if (clientEvent.getDeviceModel() != null) {
                values.put("deviceModel", clientEvent.getDeviceModel());
            }
            if (clientEvent.getOsName()!= null) {
                values.put("osName", clientEvent.getOsName());
            }
            try {
                // Any failure in the product-code chain is printed, and the entry is left out.
                values.put("productCode", clientEvent.getProductCode().getProductCode().toString());
            }catch (Exception ex){
                ex.printStackTrace();
            }
            if (clientEvent.getAppName() != null) {
                values.put("appName", clientEvent.getAppName());
            }
            if (clientEvent.getAppVersion() != null) {
                values.put("appVersion", clientEvent.getAppVersion());
            }
            if (clientEvent.getDeviceIMEI() != null) {
                values.put("deviceIMEI", clientEvent.getDeviceIMEI());
            }
            values.put("userFB", String.format("%s", clientEvent.isUserFB()));
            if (clientEvent.getFBbirthday() != null) {
                values.put("fbUserBirthday", clientEvent.getFBbirthday().toString());
            }
            if (clientEvent.getFBgender() != null) {
                values.put("fbUserGender", clientEvent.getFBgender().getLabel());
            }
            if (clientEvent.getUTMbirthday() != null) {

                values.put("utmUserBirthday", clientEvent.getUTMbirthday().toString());
            }
            if (clientEvent.getUTMgender() != null) {
                values.put("utmUserGender", clientEvent.getUTMgender().getLabel());
            }
            if(clientEvent.getUser() != null && clientEvent.getUser().getFacebookProfile() != null) {
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), clientEvent.getUser().getFacebookProfile().getName()));
            } else if(clientEvent.getUser() != null) {
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), context.getResources().getString(R.string.logged_as_guest)));
            }else {
                values.put("user", String.format("%s ,  %s", null, context.getResources().getString(R.string.logged_as_guest)));
            }
        }
    }



    private void showDialog() {
        try {
            // Shows the dialog only when it exists, is hidden and its Activity is not finishing.
            // Exceptions such as a bad window token are logged.
            if (dialog != null && !dialog.isShowing() && !(((Activity) context).isFinishing())) {
                dialog.show();
            }
        }catch (Exception e) {
            LOGE(TAG, "Unable to show dialog "+ e);
        }
    }
    private void dismissDialog() {
        try {
            // Safe to call whether or not the dialog was ever created or shown. Errors are only
            // logged.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }catch (Exception e) {
            LOGE(TAG, "Unable to dismiss dialog "+ e);
        }
    }

    @Override
    public void checkAndInitiateLocalytics() {
        // Opens a new session only when none exists. An open failure is reported as an
        // error-interaction event on a separate thread.
        if (localyticsSession == null) {
            localyticsSession = new LocalyticsSession(context.getApplicationContext());  // Context used to access device resources

            try {
                localyticsSession.open();
            }catch (Exception exception) {
                addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void openLocalytics() {
        // Makes sure a session exists, then opens it. For a newly created session this is its
        // second open call.
        checkAndInitiateLocalytics();
        try {
            localyticsSession.open();
        } catch (Exception exception) {
            addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
            exception.printStackTrace();
        }

    }
    @Override
    public void tagScreenForLocalytics(String screen){
        // Every Localytics helper first makes sure a session exists, and reports a failure as an
        // error-interaction event rather than throwing.
        checkAndInitiateLocalytics();

        try{
            localyticsSession.tagScreen(screen);
        }catch (Exception exception) {
            addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
            exception.printStackTrace();
        }
    }

    @Override
    public void tagEventForLocalytics(String event, Map<String, String> value) {
        checkAndInitiateLocalytics();
        try{
            localyticsSession.tagEvent(event, value);
        }catch (Exception exception) {
            addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
            exception.printStackTrace();
        }
    }

    @Override
    public void uploadLocalytics() {
        checkAndInitiateLocalytics();
        try {
            localyticsSession.upload();
        }catch (Exception exception) {
            addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
            exception.printStackTrace();
        }
    }

    @Override
    public void closeLocalytics() {
        // Unlike the other helpers, this one does not create a session first. A null session fails
        // inside the try and is reported as an error event.
        try {
            localyticsSession.close();
        } catch (Exception exception) {
            addEvent(EventTypeEnum.ERROR_INTERACTION, exception.getMessage());
            exception.printStackTrace();
        }
    }

}
