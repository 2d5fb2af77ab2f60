/*
 * Builds the app's slide-out navigation menu. It picks a layout by client type and wires each menu
 * entry either to open its screen or, when the host activity already is that screen, to call its
 * toggle(). Clients that are not single-station get a PresetsFragment swapped in during onCreate.
 * DEMARCATED clients get a station grid filled from the stations content provider, and a broadcast
 * receiver registered between onResume and onPause feeds onStationChanged to move the underline to
 * the playing station. The other types show the user's profile name and picture instead. Shared
 * state is read from the UtmApp singleton (user, session, station) and from ClientProperties.
 */
package com.melverex.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.FavSongsShowsActivity;
import com.melverex.client.activity.FavouriteAdsListActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.client.activity.ProfileViewActivity;
import com.melverex.client.activity.SettingsActivity;
import com.melverex.client.activity.WebViewActivity;
import com.melverex.client.adapter.StationGridAdapter;
import com.melverex.client.event.Events;
import com.melverex.client.listener.StationChangeListener;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.client.util.StationUtils;
import com.melverex.domain.Session;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.provider.RadioStationsContract;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

/**
 * Acts as click listener for every menu entry through onClick, which dispatches on view id, and as
 * StationChangeListener so the station receiver can push station changes back into the grid.
 */
public class SlidingMenuFragment extends Fragment implements View.OnClickListener, StationChangeListener {

    public static final String TAG = LogUtils.makeLogTag(SlidingMenuFragment.class);

	LinearLayout nowPlayingLayout;
	LinearLayout myProfileDetailsLayout;
	LinearLayout linkedProfilesLayout;
	LinearLayout settingsView;
    LinearLayout favSongsLayout;
	LinearLayout playerView;
	ViewGroup coupons;
	TextView couponsText;
	ViewGroup playedAds;
    View profileDetailsUndeLine;
	/**
	 * Created in onResume and unregistered and set back to null in onPause, so it is non-null only
	 * while the fragment is resumed.
	 */
	StationChangeCallback mStationChangeCallback;

	View menuButton;

    Fragment presetsFragment;

    View closeApplicationView;
	View utunemeStationSearchButton;

	TextView profileNameTextView;
	ImageView profilePic;
	ProgressBar loadingBar;
    /**
     * Stays empty unless onViewCreated finds a coupon URL on the session's device; the coupons
     * click appends user and session query parameters to it.
     */
    String couponUrl = "";
    public boolean menuOut = false;
    /**
     * Singleton reference captured when the fragment is constructed and used for the current user,
     * station, exit and menu flags.
     */
    UtmApp utmApp = UtmApp.getInstance();

    View browseRadiosView;
    LinearLayout profileViewLayout;
    private ClientProperties clientProperties;
    private Context context;
    ImageView starBadge;
    
    /**
     * The grid, its adapter and the station name view are assigned only in onCreateView for
     * DEMARCATED clients, so they stay null for every other type; callers of
     * updateStationUnderscores check the type first.
     */
    private GridView mStationGrid;
    private StationGridAdapter mStationGridAdapter;
    private TextView mStationName;

    /**
     * Reads the station id stored as the clicked view's tag and sends it down the same path as a
     * grid item click.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String stationId = (String) view.getTag();
            onStationSelected(stationId);
        }
    };
    
	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment after a
	 * configuration change or process restore.
	 */
	public SlidingMenuFragment() {
		super();
	}


    /**
     * A null station id changes nothing. Otherwise this sets the name label and walks only the
     * grid's currently attached child views, not every adapter row. The child whose tag matches
     * gets its underline VISIBLE, and the rest get INVISIBLE so they keep their space in the
     * layout.
     */
    public void updateStationUnderscores(String stationId) {
        LogUtils.LOGD(TAG, "updateStationUnderscores()");
        if (stationId != null) {
            LogUtils.LOGD(TAG, "Station id == " + stationId);
            mStationName.setText(StationUtils.getName(getActivity(), stationId));
            
            for (int i = 0; i < mStationGrid.getChildCount(); i++) {
                View view = mStationGrid.getChildAt(i);
                String id = (String) view.getTag();
                // Relies on every grid child carrying its station id as a String tag; the match is
                // by string equality.
                if (id.equals(stationId)) {
                    view.findViewById(R.id.station_underline).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.station_underline).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    /**
     * Runs after onCreateView has returned a view, so coupons and couponsText are already looked
     * up. The coupon entry is made visible only when the session, its device and the device's
     * coupon URL are all non-null. The label is replaced only by a non-empty offers display name;
     * otherwise the layout's own text stays.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity().getApplicationContext();
        Session session = UtmApp.getInstance().getCurrentSession();
        if (session != null && session.getDevice() != null) {
            if (session.getDevice().getCouponUrl() != null){
                couponUrl = session.getDevice().getCouponUrl();
                coupons.setVisibility(View.VISIBLE);
                if (session.getDevice().getProductGroup() != null) {
                    String text = session.getDevice().getProductGroup().getOffersDisplayName();
                    if ((text != null) && (!text.isEmpty()))
                        couponsText.setText(text);
                }
            }
        }
    }

    
    /**
     * The label and underline are updated first so the grid shows the choice immediately. Outside
     * PlayActivity, PlayActivity is started with the station id extra, and CLEAR_TOP brings back
     * an existing instance from the back stack instead of stacking a new one. Inside PlayActivity
     * the station is switched in place and toggle() is called on the activity.
     */
    private void onStationSelected(String stationId) {
        LogUtils.LOGD(TAG, "Station #" + stationId + " has been selected");
        mStationName.setText(StationUtils.getName(getActivity(), stationId));
        updateStationUnderscores(stationId);

        if (!(getActivity() instanceof PlayActivity)) {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("com.melverex.extra.STATION_ID", stationId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            ((PlayActivity) getActivity()).changeStation(stationId);
            ((PlayActivity)getActivity()).toggle();
        }
    }
    
    /**
     * clientProperties must be set here, because onCreateView reads it and the lifecycle always
     * runs onCreate first. Single-station clients skip the presets fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            clientProperties = ClientProperties.getInstance(getActivity());
            if(!clientProperties.isSingleStationClient()) {
                setupfragment();
            }
    }


    /**
     * With no container the fragment has no view, so it returns null, and onViewCreated is then
     * not called. Views missing from the chosen layout come back null from findViewById, which is
     * why setupListener checks every field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreateView()");
        if (container == null) {
            return null;
        }
        View rootView;
        if ( clientProperties.isSingleStationClient()) {
            rootView = inflater.inflate(R.layout.menu_wl, container, false);
        }
        else {
            rootView = inflater.inflate(R.layout.menu, container, false);
        }
        nowPlayingLayout = (LinearLayout) rootView.findViewById(R.id.now_playing_layout);
        myProfileDetailsLayout = (LinearLayout) rootView.findViewById(R.id.my_profile_details_layout);
        linkedProfilesLayout = (LinearLayout) rootView.findViewById(R.id.linked_profiles_layout);
        favSongsLayout = (LinearLayout) rootView.findViewById(R.id.favorite_songs_layout);
        coupons= (ViewGroup) rootView.findViewById(R.id.coupons);
        couponsText = (TextView) rootView.findViewById(R.id.coupons_text); 
        playedAds= (ViewGroup) rootView.findViewById(R.id.played_ads);
        menuButton = rootView.findViewById(R.id.menu_button);
        closeApplicationView = rootView.findViewById(R.id.close_application);
        starBadge = (ImageView)rootView.findViewById(R.id.star_badge);
        // The profile-details underline is looked up and hidden only for SINGLE_STATION clients.
        if(ClientProperties.getInstance(getActivity()).getType() == Properties.Type.SINGLE_STATION){
            profileDetailsUndeLine = rootView.findViewById(R.id.profile_details_under_line);
            profileDetailsUndeLine.setVisibility(View.GONE);
        }

        // DEMARCATED clients leave profilePic and profileNameTextView null, which is why the
        // profile refresh is only ever triggered for the other types.
        if(!ClientProperties.getInstance(getActivity()).getType().equals(Properties.Type.DEMARCATED)) {
            profilePic = (ImageView)rootView.findViewById(R.id.profile_pic_menu);
            profileNameTextView = (TextView)rootView.findViewById(R.id.profile_name_text);

        }
        browseRadiosView = rootView.findViewById(R.id.browse_radios);
        playerView = (LinearLayout) rootView.findViewById(R.id.player_view_Layout);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        profileViewLayout = (LinearLayout)rootView.findViewById(R.id.profile_pic_Layout);
        utunemeStationSearchButton = rootView.findViewById(R.id.utunemeStationSearch);
        settingsView = (LinearLayout)rootView.findViewById(R.id.settings);
        
        // Linked profiles are hidden for both DEMARCATED and SINGLE_STATION clients.
        if (ClientProperties.getInstance(getActivity()).getType().equals(Properties.Type.DEMARCATED) ||
                ClientProperties.getInstance(getActivity()).getType() == Properties.Type.SINGLE_STATION) {
            linkedProfilesLayout.setVisibility(View.GONE);
        }
        
        if (ClientProperties.getInstance(getActivity()).getType().equals(Properties.Type.DEMARCATED)) {

            mStationName = (TextView) rootView.findViewById(R.id.station_name);
            mStationGrid = (GridView) rootView.findViewById(R.id.station_grid);
            // Queries all stations with the adapter's projection and no selection; the resulting
            // cursor is handed to the adapter.
            Cursor cursor = RadioStationsContract.Stations.query(getActivity().getContentResolver(),
                    StationGridAdapter.Query.PROJECTION, null, null);

            // Writes every row of the cursor to standard output and then restores the cursor's
            // starting position, so the adapter receives it unchanged.
            DatabaseUtils.dumpCursor(cursor);

            mStationGridAdapter = new StationGridAdapter(getActivity(), cursor);
            // The station currently held by UtmApp is passed to the adapter before the grid is
            // given the adapter.
            mStationGridAdapter.setCurrentStationId(utmApp.getCurrentStationId());
            mStationGrid.setAdapter(mStationGridAdapter);
            
            mStationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtils.LOGD(TAG, "onItemClick()");
                    String stationId = (String) view.getTag();
                    onStationSelected(stationId);
                }
            });
        }

        // Called last so that every view field it checks has already been looked up for this
        // layout.
        setupListener();
        return rootView;
    }

    /**
     * Each present view gets this fragment as its click listener; onClick then dispatches on the
     * view id. Non-DEMARCATED clients also get their profile name and picture refreshed here.
     */
    public void setupListener(){
        if(browseRadiosView != null){
            browseRadiosView.setOnClickListener(this);
        }
        if(nowPlayingLayout != null){
            nowPlayingLayout.setOnClickListener(this);
        }
        if(myProfileDetailsLayout != null){
            myProfileDetailsLayout.setOnClickListener(this);
        }
        if(linkedProfilesLayout != null){
            linkedProfilesLayout.setOnClickListener(this);
        }
        if(favSongsLayout != null){
            favSongsLayout.setOnClickListener(this);
        }

        if(coupons != null){
            coupons.setOnClickListener(this);
        }
        if(playedAds != null){
            playedAds.setOnClickListener(this);
        }

        if(settingsView != null){
            settingsView.setOnClickListener(this);
        }
        if(profileViewLayout != null){
            profileViewLayout.setOnClickListener(this);
        }
        if(closeApplicationView != null){
            closeApplicationView.setOnClickListener(this);
        }
        if(playerView != null){
            playerView.setOnClickListener(this);
        }
    
        if(! ClientProperties.getInstance(getActivity()).getType().equals(Properties.Type.DEMARCATED)) {
            setProfilePictureAndName();
        }
        
        
    }
    
   public void setVisibilityForProfileView() {
       
   }
   
    /**
     * Replaces whatever is in menu_my_frame with a new PresetsFragment, so each call creates a
     * fresh instance. commit() only schedules the transaction to run later on the main thread.
     */
    public void setupfragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        presetsFragment = new PresetsFragment();
        ft.replace(R.id.menu_my_frame, presetsFragment);
        ft.commit();
        
    }
    
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it; setProfilePictureAndName and createToast both use it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public void setProfilePictureAndName() {
        // Posted to the main looper so the widgets are updated on the UI thread.
        mHandler.post(new Runnable() {            
            public void run() {
                setProfilePictureAndName_();
            }
        });        
    }
    
    /**
     * Does nothing when there is no current user. The name shows the linked profile name, or the
     * guest string when there is no profile. The picture is loaded only when both the profile and
     * its id are present; otherwise the guest string and the default icon are shown. fit() makes
     * Picasso scale the image to the view's measured size. Needs profilePic and
     * profileNameTextView, which exist only for non-DEMARCATED clients.
     */
    public void setProfilePictureAndName_() {
        if (utmApp!=null){
            if (utmApp.getCurrentUser()!=null){
                if (utmApp.getCurrentUser().getFacebookProfile()!=null)
                    profileNameTextView.setText(utmApp.getCurrentUser().getFacebookProfile().getName());
                else
                    profileNameTextView.setText(R.string.logged_as_guest);
                if (utmApp.getCurrentUser().getFacebookProfile()!=null && utmApp.getCurrentUser().getFacebookProfile().getFacebookId() != null){
                    String facebookId = utmApp.getCurrentUser().getFacebookProfile().getFacebookId();
                    // Formats the profile id into the picture endpoint and asks for the large
                    // size.
                    String fbPicUrl = String.format("https://graph.facebook.com/%s/picture?type=large",facebookId);

                    Picasso.with(utmApp).load(fbPicUrl).placeholder(R.drawable.default_profile_photo_icon).fit().into(profilePic);

                }else{
                    profileNameTextView.setText(R.string.logged_as_guest);
                    Picasso.with(utmApp).load(R.drawable.default_profile_photo_icon).fit().into(profilePic);

                }
            }
        }

    }

    /**
     * Registering here and unregistering in onPause keeps station broadcasts flowing only while
     * the fragment is visible and avoids a second registration. The profile or underline is
     * refreshed because the user or station may have changed while the fragment was paused.
     */
    public void onResume() {
        super.onResume();

        LogUtils.LOGD(TAG, "onResume()");
        mStationChangeCallback = new StationChangeCallback(this);
        getActivity().registerReceiver(mStationChangeCallback, StationChangeCallback.Filter);
        if(!ClientProperties.getInstance(getActivity()).getType().equals(Properties.Type.DEMARCATED)) {
            setProfilePictureAndName();
        }
        else {
            updateStationUnderscores(utmApp.getCurrentStationId());
        }
    }
    
    /**
     * The null check and reset mean a receiver is unregistered only if it was registered and never
     * twice.
     */
    public void onPause() {
        super.onPause();

        if (mStationChangeCallback != null) {
            getActivity().unregisterReceiver(mStationChangeCallback);
            mStationChangeCallback = null;
        }
	}

	/**
	 * Any exception while building or starting the intent is caught and printed. The application
	 * context here serves only to name the target component.
	 */
	public void launchFavoriteSongs(View v){
		try {
			final Intent favoriteSongs = new Intent(getActivity().getApplicationContext(),FavSongsShowsActivity.class);
			favoriteSongs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(favoriteSongs);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the favorite_ads extra; the played-ads click in onClick opens the same activity with
	 * played_ads instead.
	 */
	public void launchFavoriteAds(View v){
		try {
			final Intent playedAds  = new Intent(getActivity().getApplicationContext(),FavouriteAdsListActivity.class);
            playedAds.putExtra("favorite_ads",true);
            playedAds.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(playedAds);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchProfileDetails(View v){
		try {
			final Intent profileView = new Intent(getActivity().getApplicationContext(),ProfileViewActivity.class);
            profileView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(profileView);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void launchLinkedProfile(View v){
		try {
			final Intent profileLinkingView = new Intent(getActivity().getApplicationContext(),ProfileLinkingActivity.class);
            profileLinkingView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(profileLinkingView);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one fixed key/value pair to the state bundle before the superclass saves its own state;
	 * nothing in this class reads it back.
	 */
	public void onSaveInstanceState(Bundle s) {
		s.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(s);
	}
	
    /**
     * Each branch is a separate if, but view ids are distinct, so at most one branch runs per
     * click. The common pattern is to call toggle() when the host already is the target activity,
     * rather than stacking a copy. Otherwise the target is started with NEW_TASK and CLEAR_TOP, so
     * an existing instance lower in the stack is brought forward and the activities above it are
     * finished.
     */
    @SuppressWarnings("null")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.browse_radios){
            if (!(getActivity() instanceof DynamicBrowseAndSearchActivity)) {
                final Intent searchView = new Intent(getActivity(), DynamicBrowseAndSearchActivity.class);
                searchView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(searchView);
            } else {
                ((DynamicBrowseAndSearchActivity)getActivity()).toggle();
            }
        }
        // Opening the player needs a current station. UtmApp's menu-open flag is set before
        // PlayActivity starts; with no station, only a toast is shown.
        if(id == R.id.player_view_Layout || id == R.id.now_playing_layout){
            if(utmApp.getCurrentStation() != null){
                if(!(getActivity() instanceof PlayActivity)){
                    utmApp.setMenuOpenStatus(true);
                    final Intent playView = new Intent(getActivity(),PlayActivity.class);
                    playView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(playView);
                }else{
                    ((PlayActivity)getActivity()).toggle();
                } 
            }
            else {
                createToast("Station Unavailable");
            }

        }

        if(id == R.id.my_profile_details_layout){
            // DEMARCATED and SINGLE_STATION clients go to ProfileActivity; every other type goes
            // to ProfileViewActivity.
            if (clientProperties.getType().equals(Properties.Type.DEMARCATED) || clientProperties.getType() == Properties.Type.SINGLE_STATION) {
                if (!(getActivity() instanceof ProfileActivity)) {
                    final Intent prefView = new Intent(getActivity(),ProfileActivity.class);
                    prefView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP );

                    startActivity(prefView);
                }else{
                    ((ProfileActivity)getActivity()).toggle();
                } 
            } else {
                if(!(getActivity() instanceof ProfileViewActivity)){
                    final Intent profileView = new Intent(getActivity(),ProfileViewActivity.class);
                    profileView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP );

                    startActivity(profileView);
                }else{
                    ((ProfileViewActivity)getActivity()).toggle();
                }

            }
        }

        if(id == R.id.linked_profiles_layout){
            if(!(getActivity() instanceof ProfileLinkingActivity)){
                final Intent prefView = new Intent(getActivity(),ProfileLinkingActivity.class);
                prefView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP );

                startActivity(prefView);
            }else{
                ((ProfileLinkingActivity)getActivity()).toggle();
            } 
        }

        if(id == R.id.favorite_songs_layout){
            if(!(getActivity() instanceof FavSongsShowsActivity)){
                final Intent songsView = new Intent(getActivity(),FavSongsShowsActivity.class);
                songsView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity(songsView);
            }else{
                ((FavSongsShowsActivity)getActivity()).toggle();
            } 
        }
        if(id == R.id.profile_pic_Layout){
            if(!(getActivity() instanceof AccountActivity)){
                final Intent profilePage = new Intent(getActivity(),AccountActivity.class);
                profilePage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP );

                startActivity(profilePage);
            }else{
                ((AccountActivity)getActivity()).toggle();
            }
        }
        // Does nothing when already inside WebViewActivity. Expects a current user with an id. For
        // example, couponUrl "U", user id 7 and session key "s" give "U?user=7&sid=s". The entry
        // is made visible only when onViewCreated found a coupon URL.
        if(id == R.id.coupons){
            if(!(getActivity() instanceof WebViewActivity)) {
                String userId = UtmApp.getInstance().getCurrentUser().getId().toString();
                String sessionId = UtmApp.getInstance().getCurrentSessionKey();
                final Intent web = new Intent(getActivity(), WebViewActivity.class);
                web.putExtra("web_url", couponUrl + "?user=" + userId + "&sid=" + sessionId);
                web.putExtra("web_title", "My offers");
                startActivity(web);
            }
        }
        // Opens the ads list in played-ads mode and marks that the request did not come from
        // AccountActivity.
        if(id == R.id.played_ads){
            if(getActivity() instanceof FavouriteAdsListActivity){
                ((FavouriteAdsListActivity)getActivity()).toggle();
            }else {
                final Intent playedAds  = new Intent(getActivity().getApplicationContext(),FavouriteAdsListActivity.class);
                playedAds.putExtra("played_ads",true);
                playedAds.putExtra("isFromAccountActivity", false);
                playedAds.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(playedAds);
            }
        }
        if(id == R.id.settings){
            if(!(getActivity() instanceof SettingsActivity)){
                final Intent setPage = new Intent(getActivity(),SettingsActivity.class);
                setPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity(setPage);
            }else{
                ((SettingsActivity)getActivity()).toggle();
            }
        }
        // join() blocks the UI thread until the exit event task finishes, so the event is recorded
        // before the process may be killed below. An interrupt is only logged.
        if(id == R.id.close_application){
            // close application;
            try {
                Events.addEvent(getActivity(), EventTypeEnum.CLIENT_INTERACTION, "EXIT", ContextEnum.APP_CLOSE).join();
            }
            catch (InterruptedException interruptedException) {
                Log.e(TAG, "Event exception " + interruptedException);
            }

            // Tells the player service to exit before the activities are torn down.
            final Intent intent = new Intent(getActivity(), UTMPlayerService.class);
            intent.putExtra("Exit", true);
            getActivity().startService(intent);
            // With no station there is nothing for PlayActivity to wind down, so every activity in
            // the task affinity is finished and the process is killed. Otherwise the exit flag is
            // set and PlayActivity is brought forward with an "exit" extra, and the rest of the
            // shutdown is left to it.
            if(utmApp.getCurrentStation() == null){
                Log.e(TAG, "Current station is null");
                if(getActivity() instanceof PlayActivity) {
                    Log.e(TAG, "Current station is null and in Play activity");
                    ((PlayActivity)getActivity()).stopPlayerAndExit();
                }
                getActivity().finishAffinity();
                getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else{
                Log.e(TAG, "Current station is not null");
                utmApp.setExitStatus(true);
                final Intent play = new Intent(getActivity().getApplicationContext(),PlayActivity.class);
                play.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putBoolean("exit", true);
                play.putExtras(b);
                startActivity(play);
                
                
                
            }
        }
    }   

    /**
     * Recursively detaches background drawables from their views. AdapterView subtrees are skipped
     * entirely, because AdapterView rejects removeAllViews with an UnsupportedOperationException.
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

    /**
     * Returns false when there is no user or no profile, and true as soon as any one of birthday,
     * gender, home location, email or a non-empty language list is set. The language list itself
     * must be non-null.
     */
    public Boolean isAtleastOneFieldFilled() {
        User currentUser = utmApp.getCurrentUser();
        if (currentUser == null)
            return false;
        if(currentUser.getUTuneMeProfile()==null)
        	return false;
        if (currentUser.getUTuneMeProfile().getBirthday() != null || currentUser.getUTuneMeProfile().getGender() != null ||
                currentUser.getUTuneMeProfile().getLanguages().size() > 0 ||
                currentUser.getUTuneMeProfile().getHomeLocationName() != null ||
                currentUser.getUTuneMeProfile().getEmail() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posted to the main thread so it can be called from any thread. It inflates the custom toast
     * layout, sets the message, and shows it centred vertically with a 75-pixel downward offset
     * for the short duration.
     */
    public void createToast(final String message) {
        mHandler.post(new Runnable() {

            public void run() {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast));

                // set the text in the view
                TextView tv = (TextView) layout.findViewById(R.id.toastText);
                tv.setText(message);

                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 75);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Called from the station broadcast receiver while resumed. Only DEMARCATED clients have the
     * station grid, so other types ignore the change.
     */
    @Override
    public void onStationChanged(String stationId) {
        LogUtils.LOGD(TAG, "onStationChanged(" + stationId + ")");
        Properties.Type type = ClientProperties.getInstance(getActivity()).getType();
        if (type == Properties.Type.DEMARCATED) {
            updateStationUnderscores(stationId);
        }
    }
}
