/*
 * Shows the current station's Facebook page feed with login, like and share controls, driven by
 * whether an access token exists. onCreateView sets up the Facebook SDK and connector, registers
 * the connector's login callback and wires the buttons. onViewCreated attaches the feed adapter
 * and renders through onStationRefresh, which either fetches posts and like status or shows the
 * login button and empties the list. Fetched posts are moved onto the main thread, sorted newest
 * first and loaded into the adapter. onResume re-renders when the views no longer match the login
 * state, and rechecks likes after a like request.
 */
package com.melverex.client.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.adapter.SocialFeedArrayAdapter;
import com.melverex.client.event.Events;
import com.melverex.client.listener.FBErrorHandlingListener;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.client.listener.UserIDRefreshListener;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.social.IFacebookConnector;
import com.melverex.client.value.FacebookPost;
import com.melverex.domain.Station;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Of the three listener callbacks, station refresh re-renders the whole tab, user-ID refresh
 * updates only the like button, and a Facebook error reverts to the login button.
 */
public class FacebookFeedTabFragment extends Fragment implements StationRefreshListener, UserIDRefreshListener, FBErrorHandlingListener {

    public static final String TAG = FacebookFeedTabFragment.class.getName();
    /**
     * Parses post timestamps for sorting. updateFeeds sets its calendar to GMT before each sort,
     * and parse(String) ignores any text after the seconds field.
     */
    public final SimpleDateFormat facebookFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    // Application
    UtmApp application = UtmApp.getInstance();

    // UI
    PullToRefreshListView feedsList;
    Button fbLoginBtn;
    LinearLayout fbInteractionsLayout;
    Button postLike;

    // FB
    private CallbackManager callbackManager;
    IFacebookConnector fbConnector;

    // App
    private SocialFeedArrayAdapter feedAdapter;
    Context context;
    /**
     * Holds a pending like request: it is set to FETCH_FACEBOOK_LIKES when the like button is
     * tapped. The next onResume while logged in clears it back to GENERAL and rechecks likes with
     * the server.
     */
    private int action;
    private static final int GENERAL = 0;
    private static final int FETCH_FACEBOOK_LIKES = 1;
    /**
     * Bound to the main looper, so feed and like-button updates posted from connector callbacks
     * run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public FacebookFeedTabFragment()
    {
        action = GENERAL;
    }

    //==============================================================================================
    //  Fragment Overrides
    //==============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = application.getApplicationContext();

        // Runs on every onCreateView, ahead of fetching the connector and registering the login
        // callback.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();


        fbConnector = FacebookConnector.getInstance(getActivity());
        // initialize receives this fragment's arguments, which are null when none were set.
        fbConnector.initialize(getArguments());

        callbackManager = CallbackManager.Factory.create();
        // Routes LoginManager results to the connector's loginCallback; the cast requires
        // fbConnector to be the concrete FacebookConnector.
        LoginManager.getInstance().registerCallback(callbackManager, ((FacebookConnector) fbConnector).loginCallback);


        View rootView = null;
        // The Facebook setup above has already run even when no container is given and no view is
        // returned.
        if (container == null)
            return null;
        rootView = inflater.inflate(R.layout.facebook_feed_tab_fragment, container, false);

        // Find the Views
        fbInteractionsLayout = (LinearLayout) rootView.findViewById(R.id.feed_buttons_container);
        fbLoginBtn = (Button) rootView.findViewById(R.id.facebook_login_Button);
        postLike = (Button) rootView.findViewById(R.id.post_like);
        feedsList = (PullToRefreshListView) rootView.findViewById(R.id.feedListView);

        // The share control is looked up as a plain View, since only its click is needed.
        View shareBtn = rootView.findViewById(R.id.post_feed);
        if (shareBtn != null) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareButtonClicked();
                }
            });
        }
        if (postLike != null) {
            postLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeButtonClicked();
                }
            });
        }
        if (fbLoginBtn != null) {
            fbLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedFacebookLogin();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((PlayActivity)getActivity()).tagScreenForLocalytics(TAG);

        // The adapter is created here, once the list view exists, and before onStationRefresh so
        // the logged-out path can clear it.
        feedAdapter = new SocialFeedArrayAdapter(getActivity());
        feedsList.setAdapter(feedAdapter);


        // Rendering depends on the login state; onStationRefresh does not read the station
        // argument itself.
        onStationRefresh(application.getCurrentStation());
    }

    //==============================================================================================
    //  Interface Overrides
    //==============================================================================================

    @Override
    public void onStationRefresh(Station station) {
        // Set Up FB Interactions Icon
        if (isLoggedIn()) {
            // On the logged-in path the login button is hidden and the like/share row shown.
            // Pull-to-refresh is wired to fetchFeeds, then the like state and posts are loaded.
            fbLoginBtn.setVisibility(View.GONE);
            fbInteractionsLayout.setVisibility(View.VISIBLE);

            feedsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    fetchFeeds();
                }
            });
            refreshLikeStatus();
            fetchFeeds();
        }
        else {
            fbLoginBtn.setVisibility(View.VISIBLE);
            fbInteractionsLayout.setVisibility(View.GONE);
            // The adapter is null until onViewCreated, so the list is only cleared after that.
            if (feedAdapter != null){
                feedAdapter.clear();
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    public void fetchFeeds()
    {
        // No request is made without a current station; the page id is read from the station at
        // call time.
        if (application.getCurrentStation() != null) {
            fbConnector.fetchFeeds(application.getCurrentStation().getFacebookPageId(), new IFacebookConnector.OnFacebookFeedComplete() {
                @Override
                public void onComplete(List<FacebookPost> feeds) {
                    updateFeeds(feeds);
                }
            });
        }
    }

    public void updateFeeds(final List<FacebookPost> feeds){
        // All adapter and list work is posted to the main-looper handler, whatever thread
        // delivered the callback.
        mHandler.post(new Runnable() {
            public void run() {
                // Puts the shared formatter in GMT before sorting, so every timestamp the
                // comparator parses is read as GMT.
                Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
                facebookFormat.setCalendar(cal);
                // A null list leaves the current posts in place, but onRefreshComplete still runs
                // so the pull indicator stops.
                if (feeds != null) {
                    // Sorts newest first with unparsable times last, then replaces the adapter
                    // content in that order.
                    Collections.sort(feeds, new feedDateSortComparator());
                    feedAdapter.clear();
                    for (FacebookPost post : feeds) {
                        feedAdapter.add(post);
                    }
                }
                feedsList.onRefreshComplete();
            }
        });

    }

    //==============================================================================================
    //  UI Listeners
    //==============================================================================================

    public void pressedFacebookLogin() {
        // Logs a login interaction for the current station, asks the connector to start the login
        // flow and hides the button. The login result is routed to the callback registered in
        // onCreateView.
        Events.addEvent(getActivity(), EventTypeEnum.LOGIN_INTERACTION, null, null, application.getCurrentStation(), ServiceEnum.FACEBOOK, null, "STATION");
        fbConnector.setupFBConnection();
        fbLoginBtn.setVisibility(View.GONE);
    }

    public void shareButtonClicked(){
        showPostToFacebookDialog();
    }

    public void likeButtonClicked(){
        // Marks a pending like so the next logged-in onResume rechecks like status; likePage
        // receives the current station's page id.
        action = FETCH_FACEBOOK_LIKES;
        fbConnector.likePage(application.getCurrentStation().getFacebookPageId(), 1);
        Events.addEvent(context, EventTypeEnum.STATION_INTERACTION, "LIKE", ContextEnum.STATION, null, null, application.getCurrentStation(), ServiceEnum.FACEBOOK);
    }

    private void showPostToFacebookDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the dialog supplies its own window.
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.facebook_page_posting_layout, null);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();

        //remove title and dim from behind dialog, place it near the bottom
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before show, since window features must be set before
        // content is added. The dim is then cleared and the window anchored bottom-centre, raised
        // by 60dp in pixels (120 px at 320 dpi).
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 0;
        wmlp.y = convertDptoPx(60);
        dialog.show();

        final EditText fbPostingEditText = (EditText) alertLayout.findViewById(R.id.fb_posting_textbox);
        Button sendBtn = (Button) alertLayout.findViewById(R.id.post_feed_button);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message shows a toast and leaves the dialog open. Any other text, even
                // spaces only, is posted to the station's page under the message key, logged as a
                // SHARE event, and the dialog closes.
                String message = fbPostingEditText.getText().toString();
                if (!message.equals("")) {
                    Bundle params = new Bundle();
                    params.putString("message", "" + message);
                    // Post Feed
                    fbConnector.postToWall(params, application.getCurrentStation().getFacebookPageId(), 2);
                    Events.addEvent(context, EventTypeEnum.STATION_INTERACTION, "SHARE", null, null, null, application.getCurrentStation(), ServiceEnum.FACEBOOK);
                    dialog.dismiss();
                }
                else
                    showToast(R.string.empty_message);
            }
        });
    }

    //==============================================================================================
    //  Lifecycle
    //==============================================================================================
    @Override
    public void onResume() {
        super.onResume();

        // Re-renders only when the views disagree with the token. That means logged in while the
        // login button still shows or the feed is missing or empty, or logged out while the login
        // button is hidden or posts remain.
        if (isLoggedIn()) {
            // A like was requested earlier. The flag is cleared first so the check runs once, and
            // the like button is refreshed after the connector's server check completes.
            if (action == FETCH_FACEBOOK_LIKES) {
                action = GENERAL;
                fbConnector.checkFBServer(new IFacebookConnector.OnFetchLikesComplete() {
                    @Override
                    public void onComplete() {
                        refreshLikeStatus();
                    }
                });
            }
            if(fbLoginBtn.getVisibility() == View.VISIBLE || (feedAdapter == null) || (feedAdapter.getCount() == 0))
                onStationRefresh(application.getCurrentStation());
        }
        else {
            if (fbLoginBtn.getVisibility() != View.VISIBLE || (feedAdapter != null && feedAdapter.getCount() > 0))
                onStationRefresh(application.getCurrentStation());
        }
    }

    public void refreshLikeStatus() {
        // The update is posted to the main thread; the button is selected exactly when the current
        // station's page id is among the user's liked pages.
        Log.i(TAG, "refreshLikeStatus : " + isCurrentStationLiked());
        mHandler.post(new Runnable() {
            public void run() {
                if (isCurrentStationLiked())
                    postLike.setSelected(true);
                else
                    postLike.setSelected(false);
            }
        });
    }

    //==============================================================================================
    //  Helper Methods
    //==============================================================================================

    public boolean isLoggedIn() {
        // Login state is just whether the SDK holds a current access token; its expiry is not
        // checked here.
        return (AccessToken.getCurrentAccessToken() != null);
    }

    private Date formatTime(String timeString) {
        Date time = null;
        try {
            // A failed parse is only logged and yields null, which the comparator sorts after
            // every dated post.
            time = facebookFormat.parse(timeString);
        } catch (Exception e) {

            Log.e(TAG, "Exception parsing time " + e);
        }
        return time;

    }

    public boolean isCurrentStationLiked() {
        boolean isLiked = false;

        // A missing user, Facebook profile or liked-pages list counts as not liked.
        if (application.getCurrentUser() == null
                || application.getCurrentUser().getFacebookProfile() == null
                || application.getCurrentUser().getFacebookProfile().getLikedPages() == null) {

            return isLiked;
        }

        // Linear scan that stops at the first id equal to the current station's page id.
        for (String id : application.getCurrentUser().getFacebookProfile().getLikedPages()) {
            if (id.equals(application.getCurrentStation().getFacebookPageId())) {
                isLiked = true;
                break;
            }

        }
        return isLiked;
    }

    @Override
    public void onFBError() {
        Log.d(TAG, "FacebookFeedTabFragment : onFBError ");
        // Switches to the logged-out layout but leaves the feed contents and the token as they
        // are.
        fbLoginBtn.setVisibility(View.VISIBLE);
        fbInteractionsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onUserIDRefreshed() {
        Log.d(TAG, "FacebookFeedTabFragment : onUserIDRefreshed ");
        // Only the like button is refreshed; feeds are not reloaded.
        refreshLikeStatus();
    }

    //==============================================================================================
    //  Inner Classes
    //==============================================================================================

    public class feedDateSortComparator implements Comparator<FacebookPost> {
        public int compare(FacebookPost f1, FacebookPost f2) {

            // Convert to a date
            Date d1 = formatTime(f1.getTime());
            // Each comparison parses both times again with the GMT formatter. Dated posts order
            // newest first via d2.compareTo(d1). With a null, f1 unparsable and f2 dated gives 1 -
            // 0 = 1 (f1 after f2), and both null gives 0.
            Date d2 = formatTime(f2.getTime());

            // A time that fails to parse gives a null Date, and such posts sort last.
            if (d1 == null || d2 == null)
                return (d1 == null ? 1 : 0) - (d2 == null ? 1 : 0);
            return (d2.compareTo(d1));
        }
    }

    private void showToast(int errorID){
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Builds a custom toast from the given string resource and the Facebook logo, shown
        // centred vertically for a short duration; it needs the fragment's view to exist.
        View v = inflater.inflate(R.layout.custom_toast, (ViewGroup) getView().findViewById(R.id.toast));
        TextView tv = (TextView) v.findViewById(R.id.toastText);
        ImageView image = (ImageView) v.findViewById(R.id.imageView1);

        tv.setText(errorID);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ac_facebook_toast_logo));
        image.setVisibility(View.VISIBLE);
        Toast t = new Toast(getActivity().getApplicationContext());
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.setView(v);
        t.setDuration(Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds one constant string entry to the outgoing bundle before the superclass saves its
        // own state; nothing in this class reads that key back.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }
    //Convert dp to pixels for proportional measurements
    private int convertDptoPx(int dp){
        Resources r = getActivity().getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Scales by densityDpi/160, the baseline density, and the int cast truncates. For example,
        // 60 dp at 480 dpi gives 60 × 3 = 180 px.
        int px = (int) (dp * (displayMetrics.densityDpi / 160f));
        return px;
    }
}
