/*
 * Runs the main playback screen: a sliding menu, and a view pager of tabs with a title indicator.
 * The tabs depend on which fields of the current station held by utmApp are filled in. The player
 * service is started and bound in onStart and unbound in onStop. When the user or station is not
 * in memory, or a station id is requested (intent extra, onRestart in DEMARCATED builds,
 * changeStation), InitializeAsyncTask fetches them from the server, builds the tabs and asks the
 * player to play. Station-change broadcasts reach onStationChanged, which rebuilds the tabs and
 * refreshes the pager fragments. The favourite star edits the current user's favourites list and
 * sends the user to the server on a background thread.
 */
package com.melverex.client.activity;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melverex.android.util.PrefUtils;
import com.melverex.android.util.SaveLogsAsyncTask;
import com.melverex.client.ClientProperties;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.adapter.FragmentAdapter;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.ContactTabFragment;
import com.melverex.client.fragment.FacebookFeedTabFragment;
import com.melverex.client.fragment.PlayFragment;
import com.melverex.client.fragment.ProgramListTabFragment;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.fragment.TabFragmentInfo;
import com.melverex.client.fragment.TwitterFeedTabFragment;
import com.melverex.client.listener.FBErrorHandlingListener;
import com.melverex.client.listener.StationChangeListener;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.client.listener.UserIDRefreshListener;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.service.IPlayer;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.util.TabsAdapter;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.util.LogUtils;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayActivity extends MenuBaseActivity implements StationChangeListener,
        UserIDChangeListener,LoaderManager.LoaderCallbacks<List<Station>> {

	/**
	 * Log tag built from the class, used by every log call in this activity.
	 */
	public static final String TAG = makeLogTag(PlayActivity.class);
		
    /**
     * Intent extra holding a station id to switch to. onCreate reads it and then removes it.
     * onRestart reads the same key again.
     */
    public static final String EXTRA_STATION_ID =
            "com.melverex.extra.STATION_ID";

	View anchor;
	ToggleButton favStationButton;
	TextView stationNameView;
	ViewPager playViewPager;
	Context context;
	FragmentTransaction ft;
	Boolean closeBoolean = false;
	/**
	 * Player binder proxy, set in PlayerConnection.onServiceConnected. It stays null until the
	 * bind completes, so stopPlayerAndExit and showAdSequence check it first.
	 */
	public IPlayer playerService;
	/**
	 * Static, so the value left by the last initTabs or resetTabs survives into a new instance. It
	 * ends as the count of Schedule, Facebook and Twitter tabs added, which is the Twitter tab's
	 * position when that tab exists.
	 */
	private static int twitter_tab_index = 0;
	TitlePageIndicator tabIndicator;
	private FragmentAdapter tabsAdapter;
	private BroadcastReceiver stationChangeCallback;
	/**
	 * Current init task. onStop cancels it when unfinished, and onStart starts a fresh one when it
	 * finds it cancelled.
	 */
	private InitializeAsyncTask intiAsyncTask;
	public static final int TASK_UPDATE_USER = 1;
    public static final int TASK_ADD_EVENT = 2;
    ClientProperties clientProperties;
    /**
     * Requested station id. A non-empty value makes InitializeAsyncTask load this station instead
     * of the saved one. onPostExecute then plays it and clears it.
     */
    private String mStationIdParameter;
	
	List<Station> stationList = new ArrayList<Station>();
	
	String userId;

	private ServiceConnection playerConnection = new PlayerConnection();
	/**
	 * True only between a successful bindService in onStart and the unbind in onStop, which keeps
	 * a second bind from happening.
	 */
	private boolean connected = false;
	/**
	 * Bound to the main looper, so showDialog and hideDialog can be called from any thread and
	 * still touch the dialog on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog;
	/**
	 * Page that setViewPagers selects on the pager and on the indicator.
	 */
	private  int tab_initial_index = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After removal, later reads of this same intent, such as the one in onRestart, see no id
		// and take the early return.
		mStationIdParameter = getIntent().getStringExtra(EXTRA_STATION_ID);
        getIntent().removeExtra(EXTRA_STATION_ID);

		LOGD(TAG, "onCreate() ");
		setContentView(R.layout.play);

		clientProperties = ClientProperties.getInstance(this);

		stationNameView = (TextView) findViewById(R.id.station_name);
		playViewPager = (ViewPager) findViewById(R.id.play_pager);
		favStationButton = (ToggleButton) findViewById(R.id.station_fav_star);
		anchor = findViewById(R.id.anchorview);
		tabIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

		View searchButton = findViewById(R.id.utunemeStationSearch);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchBtnClkd();
				}
			});
		}

		View menuButton = findViewById(R.id.menu_button);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					menuBtnClkd();
				}
			});
		}

		// The sliding menu is set up before any tabs are built, whether the tabs are built here or
		// later in onPostExecute.
		checkNsetMenu();

		// The "playtab" extra opens the Twitter tab. It uses twitter_tab_index as left by the
		// previous tab build, because initTabs resets the field only after this point.
		tab_initial_index = 0;
		if(getIntent().getExtras() != null)
		{
			Bundle extra = getIntent().getExtras();
			Boolean tab_open = extra.getBoolean("playtab");
			if(tab_open){
				tab_initial_index = twitter_tab_index;
				utmApp.setTwitterTabLoginStatus(false);
			}
		}

		Log.e(TAG, "Tab index "+ tab_initial_index);
		// With both user and station already in memory and no station requested, tabs are built
		// right away. Otherwise the async task loads them first and builds the tabs in onPostExecute.
		if ((utmApp.getCurrentUser() != null) && (utmApp.getCurrentStation() != null)
				&& (mStationIdParameter == null || mStationIdParameter.isEmpty())) {
			// The intent data, when present, is treated as a Twitter OAuth callback and handled
			// before the tabs are built.
			Uri oAuthCallbackUri = getIntent().getData();
            if(oAuthCallbackUri != null) {
                twitterConnector.handleOAuthCallback(oAuthCallbackUri);
            }
			setupTabs();
		}else{
			intiAsyncTask = new InitializeAsyncTask();
			intiAsyncTask.execute();
		}
	}

	/**
	 * The dialog is created and shown in a runnable posted to mHandler. Any exception from
	 * creating or showing it is printed and swallowed, so callers never see a failure.
	 */
	public void showDialog()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				try {
					dialog = new ProgressDialog(PlayActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setIndeterminate(true);
					dialog.show();
				}catch(Exception exp){
					exp.printStackTrace();
				}

			}
		});
	}
	/**
	 * Posted to the same handler as showDialog, so it runs after any show that was posted earlier.
	 * It dismisses only a dialog that is currently showing.
	 */
	public void hideDialog()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Each call creates a new adapter, while the station-change receiver is registered only on the
	 * first call. The adapter must exist before initTabs calls setFragments on it, and
	 * setViewPagers attaches it afterwards.
	 */
	public void setupTabs() {
		tabsAdapter = new FragmentAdapter(getSupportFragmentManager(), this);
		if (stationChangeCallback == null) {
			stationChangeCallback = new StationChangeCallback(this);
			registerReceiver(stationChangeCallback, StationChangeCallback.Filter);
		}
		initTabs();
		setViewPagers();
	}

	@Override
	public void setupMenu(){}

	/**
	 * If the layout has no menu_frame, the sliding menu's behind view supplies that frame and
	 * sliding is enabled. Otherwise the layout already holds the frame, so an empty view goes
	 * behind and sliding is disabled. In both cases SlidingMenuFragment is placed into menu_frame.
	 */
	public void checkNsetMenu(){
		if(findViewById(R.id.menu_frame) == null) { 
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(0);
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(2);
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
	}

	/**
	 * A limit of 4 keeps up to four pages alive on each side of the current one. At most five tabs
	 * are ever built, so every page stays created and can be found by its tag in
	 * callStationRefreshListeners and similar loops.
	 */
	public void setViewPagers() {
		playViewPager.setOffscreenPageLimit(4);
		playViewPager.setAdapter(tabsAdapter);
		tabIndicator.setViewPager(playViewPager);
		// The pager and the indicator are set to the same position so they agree before both are
		// told the data changed.
		playViewPager.setCurrentItem(tab_initial_index);
		tabIndicator.setCurrentItem(tab_initial_index);
		tabsAdapter.notifyDataSetChanged();
		tabIndicator.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The outgoing bundle always gets this one fixed entry. super.onSaveInstanceState, which
		// saves views and fragments, runs only when SDK_INT is 11 or less.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		if (Build.VERSION.SDK_INT <= 11) {
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LOGD(TAG, "onRestart()");
		Uri oAuthCallbackUri = getIntent().getData();
        // The OAuth callback is handled first, so the early return below does not skip it.
        if(oAuthCallbackUri != null) {
            twitterConnector.handleOAuthCallback(oAuthCallbackUri);
        }

        // Station ids from the intent are acted on only for DEMARCATED builds. The early return is
        // taken when the requested station is already current or no id was given.
        if(ClientProperties.getInstance(this).getType() == Properties.Type.DEMARCATED) {
            String stationIdParameter = getIntent().getStringExtra(EXTRA_STATION_ID);
            String currentStationId = UtmApp.getInstance().getCurrentStationId();
            if(stationIdParameter == null
                    || stationIdParameter.isEmpty()
                    || (currentStationId != null
                            && !currentStationId.isEmpty()
                            && currentStationId.equals(stationIdParameter))) {
                return;
            }

            mStationIdParameter = stationIdParameter;
            intiAsyncTask = new InitializeAsyncTask();
            intiAsyncTask.execute();
        }
	}

	/**
	 * Refreshes the station views on every start, handles a pending exit, restarts an init task
	 * that onStop cancelled, wires the favourite star and binds the player.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "PlayActivity.onStart()");
		if ( utmApp.getCurrentStation() != null ) {
			loadStation(utmApp.getCurrentStation());
		}
		
		// The exit flag set elsewhere in the app ends the task: it finishes the activities in the
		// affinity, tells the player to exit, and kills the process.
		if(utmApp.getExitStatus())
		{
			utmApp.setExitStatus(false);
			finishAffinity();
			stopPlayerAndExit();
			super.onBackPressed();
			System.exit(0);
		}
		
		// This is the other half of the cancel in onStop. An init cut off by a stop is run again
		// from the start.
		if (intiAsyncTask != null && intiAsyncTask.isCancelled()) {
			intiAsyncTask = new InitializeAsyncTask();
			intiAsyncTask.execute();
		}

		StationInteractionListener psl = new StationInteractionListener();
		favStationButton.setOnClickListener(psl);
		// startService comes before bindService, so the service is a started service and keeps
		// running after onStop unbinds.
		if(!connected) {
			Intent intent = new Intent(this, UTMPlayerService.class);
			startService(intent);
			connected = bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
			Log.d(TAG, "PlayActivity:connected: " + connected);
		}
	}
	
	/**
	 * When the sliding menu is open, back closes it. Otherwise a confirmation dialog appears, and
	 * Yes logs an EXIT event and moves the task to the back instead of finishing, so the activity
	 * and player stay alive.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "backpress from playactivity");

		if(checkMenuOutStatus())
		{
			toggle();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.exit_title);
			alert.setMessage(R.string.exit_alert_message);

			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
                            Events.addEvent(PlayActivity.this, EventTypeEnum.CLIENT_INTERACTION,
                                    "EXIT", ContextEnum.LOST_FOCUS);
							dialog.dismiss();
							moveTaskToBack(true);
						}
					});

			alert.setNegativeButton(R.string.no, null);
			alert.show();
		}
	}


	private void exit() {
		super.onBackPressed();
	}

	/**
	 * Unbinds the player on every stop so that onStart can bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "PlayActivity.onStop()");
		if( playerConnection != null && connected) {
			unbindService(playerConnection);
			connected = false;
		}
        if(intiAsyncTask != null && intiAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // Cancelling stops onPostExecute from running after the activity is stopped. In that
            // case onStart runs the init again.
            intiAsyncTask.cancel(true);
            hideDialog();
        }
	}

	/**
	 * Reloads the Facebook connector, closes the menu if the app flagged it open, and handles the
	 * exit flag the same way onStart does. It then syncs the star and commits an empty
	 * transaction, printing any exception.
	 */
	@Override
	public void onResume() { 
		super.onResume();
		LOGD(TAG, "onResume()");

		fbConnector = FacebookConnector.getInstance(this);

		if( checkMenuOutStatus() && utmApp.getMenuOpenStatus() )
		{
			toggle();
			utmApp.setMenuOpenStatus(false);
		}
		
		if(utmApp.getExitStatus())
		{
			Log.d(TAG, "on resume - exiting from app");
			utmApp.setExitStatus(false);
			super.onBackPressed();
			stopPlayerAndExit();
			System.exit(0);
		}
		
	    setCurrentStationFavStatus();

		try {
			ft = getSupportFragmentManager().beginTransaction();
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the service to exit. Without a binding it does nothing, and a RemoteException is only
	 * printed.
	 */
	public void stopPlayerAndExit() {
		if( playerService != null) {
			try {
				playerService.exitApp();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "PlayActivity.onPause()");
	}

	/**
	 * Clears drawable callbacks in the play view tree, then unregisters the receiver from
	 * setupTabs. A failure to unregister is logged, not thrown.
	 */
	@Override
	protected void onDestroy() 
	{
		LOGD(TAG, "onDestroy()");
		super.onDestroy();
		if ( findViewById(R.id.play_view_id) != null)
			unbindDrawables(findViewById(R.id.play_view_id));

		if (stationChangeCallback != null) {
			try {
				unregisterReceiver(stationChangeCallback);
			}
			catch (Exception e) {
				Log.e(TAG, "Unable to unregister " + e);
			}
		}
		
	}

	/**
	 * Walks the tree depth-first, detaching each background's callback. It skips the child loop
	 * and removeAllViews for AdapterView, which does not support removeAllViews.
	 */
	private void unbindDrawables(View view) 
	{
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
	 * Tab order is Now Playing, then Schedule, Facebook, Twitter and Keep In Touch, each added
	 * only when its station field is non-empty. For example, with a schedule URL and a Twitter
	 * handle but no Facebook page, the counter goes 0 to 1 to 2 and Twitter sits at position 2.
	 * Without a current station, only Now Playing is built.
	 */
	private void initTabs() {

		twitter_tab_index = 0;
		List<TabFragmentInfo> fragments = new ArrayList<TabFragmentInfo>();
		Log.d(TAG, "initilazing tabs");
		
		fragments.add(new TabFragmentInfo(getString(R.string.now_playing),
				PlayFragment.class, null));

		if( utmApp.getCurrentStation() != null ) {
			if(utmApp.getCurrentStation().getProgramListUrl() != null
					&& utmApp.getCurrentStation().getProgramListUrl().length() != 0) {
				twitter_tab_index++;
				fragments.add(new TabFragmentInfo("Schedule",
						ProgramListTabFragment.class, null));
			}
	
			if(utmApp.getCurrentStation().getFacebookPageId() != null
					&& utmApp.getCurrentStation().getFacebookPageId().length() != 0) {
				twitter_tab_index++;
				fragments.add(new TabFragmentInfo("Facebook",
						FacebookFeedTabFragment.class, null));
			}
	
			if(utmApp.getCurrentStation().getTwitter() != null
					&& utmApp.getCurrentStation().getTwitter().length() != 0) {
				twitter_tab_index++;
				fragments.add(new TabFragmentInfo("Twitter",
						TwitterFeedTabFragment.class, null));
			}
	
			// Keep In Touch needs just one of phone, SMS or email to be non-empty.
			if(((utmApp.getCurrentStation().getPhone() != null) && (!utmApp.getCurrentStation()
					.getPhone().equals("")))
					|| ((utmApp.getCurrentStation().getSms() != null) && (!utmApp
							.getCurrentStation().getSms().equals("")))
					|| ((utmApp.getCurrentStation().getEmail() != null) && (!utmApp
							.getCurrentStation().getEmail().equals("")))) {
				fragments.add(new TabFragmentInfo("Keep In Touch",
						ContactTabFragment.class, null));
			}
		}

		// Requires tabsAdapter to be set already, which setupTabs does just before calling this.
		tabsAdapter.setFragments(fragments);
		ft = getSupportFragmentManager().beginTransaction();
		ft.commitAllowingStateLoss();
	}

	private void resetTabs() {
		
		twitter_tab_index = 0;
		// The pager finds its pages by position, so the old pages go first: a position whose tab
		// changes gets a new fragment of the right class.
		FragmentManager fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		for (int i = 0; i < tabsAdapter.getCount(); i++) {
			Fragment page = fm.findFragmentByTag(TabsAdapter.makeFragmentName(R.id.play_pager, i));
			if (page != null) ft.remove(page);
		}
		ft.commitAllowingStateLoss();
		// The removals are applied right away, so when the new adapter is attached the pager finds
		// no old fragment under a reused tag.
		fm.executePendingTransactions();
		List<TabFragmentInfo> tempFragments = tabsAdapter.getFragments();
		if ( utmApp.getCurrentStation() != null ) {
			// Keep only the first (now playing) tab before re-adding the station-specific ones
			for( int i=tempFragments.size() - 1; i > 0; i-- ) {
				if( tempFragments.size() > 1 )
					tempFragments.remove(i);
			}
	
			if( utmApp.getCurrentStation().getProgramListUrl() != null && utmApp.getCurrentStation().getProgramListUrl().length() != 0) {
				twitter_tab_index++;
				tempFragments.add(new TabFragmentInfo("Schedule",
						ProgramListTabFragment.class, null));
				Log.v(TAG, "Schedule available");
			}
	
			if(  utmApp.getCurrentStation().getFacebookPageId() != null 
					&& utmApp.getCurrentStation().getFacebookPageId().length() != 0) {
				twitter_tab_index++;
				tempFragments.add(new TabFragmentInfo("Facebook",
						FacebookFeedTabFragment.class, null));
				Log.v(TAG, "Facebook tab available");
			}
	
			if(utmApp.getCurrentStation().getTwitter() != null
					&& utmApp.getCurrentStation().getTwitter().length() != 0) {
				twitter_tab_index++;
				tempFragments.add(new TabFragmentInfo("Twitter",
						TwitterFeedTabFragment.class, null));
				Log.v(TAG, "Twiiter tab available");
			}
	
			if(((utmApp.getCurrentStation().getPhone() != null) && (!utmApp.getCurrentStation()
					.getPhone().equals("")))
					|| ((utmApp.getCurrentStation().getSms() != null) && (!utmApp
							.getCurrentStation().getSms().equals("")))
					|| ((utmApp.getCurrentStation().getEmail() != null) && (!utmApp
							.getCurrentStation().getEmail().equals("")))
			) {
				tempFragments.add(new TabFragmentInfo("Keep In Touch",
						ContactTabFragment.class, null));
				Log.v(TAG, "Contacts tab available");
			}
	
			// Logs the rebuilt list from the end down to index 1, so Now Playing is not logged.
			for(int j = tempFragments.size() - 1; j > 0 ; j--) {
				Log.i(TAG, "fragment after setting : "+ j + " " + tempFragments.get(j).getTitle() + " , class : " + tempFragments.get(j).getClazz() );	
			}
		}
		// The new adapter is not yet attached to the pager. The caller must then run
		// setViewPagers, as onStationChanged does.
		tabsAdapter = new FragmentAdapter(getSupportFragmentManager(), tempFragments, this);
		tabsAdapter.setFragments(tempFragments);
	}

	/**
	 * Matches the current station against the user's favourites by id equality. It returns false
	 * when the user, the station, the favourites or their station list is null.
	 */
	public boolean isCurrentStationFavourite() {
	  	boolean isFavourite = false;

		if ( utmApp.getCurrentUser() != null
				&& utmApp.getCurrentStation() != null 
				&& utmApp.getCurrentUser().getFavourites() != null
				&& utmApp.getCurrentUser().getFavourites().getStationFavourites() != null ) {
			for (Station station : utmApp.getCurrentUser().getFavourites().getStationFavourites() ) {
				if (station.getId().equals(utmApp.getCurrentStation().getId())) {
					isFavourite = true;
					break;
				}
			}
		}
		return isFavourite;
	}

	/**
	 * Inflates the custom toast layout with the given text and shows it for the long duration. It
	 * is centred vertically and moved 75 pixels down.
	 */
	public void createToast(String content){

		LayoutInflater inflater =  getLayoutInflater();// to instantiate Layout XML file into its corresponding View objects
		View v= inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast));
		TextView tv= (TextView) v.findViewById(R.id.toastText);
		tv.setText(content);

		Toast t = new Toast(getApplicationContext());
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 75);
		t.setView(v);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * The server call runs on a new thread so the UI thread never blocks on network. An
	 * IOException is only printed, with no retry and no signal back to the screen.
	 */
	public void updateUser(final User user) {
		new Thread(new Runnable() {
			public void run () {
				Log.d(TAG, "update user");
				try {
					melverexServerService.updateUser(user);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sets the station name, syncs the star with the favourites, then passes the station to each
	 * created tab fragment that listens for refreshes.
	 */
	private void loadStation(Station station) {
		Log.d(TAG, "PlayActivity.loadStation()");
		stationNameView.setText(station.getName());
		setCurrentStationFavStatus();
		callStationRefreshListeners(station);
	}

	public void setCurrentStationFavStatus()
	{
	    if (isCurrentStationFavourite()) {
			favStationButton.setChecked(true);
		}
		else {
			favStationButton.setChecked(false);
		}
	}
	
	/**
	 * Pager fragments are looked up by the tag TabsAdapter.makeFragmentName builds from the pager
	 * id and position, so only pages already created are reached. Nothing happens before setupTabs
	 * has made an adapter.
	 */
	public void callStationRefreshListeners(Station station) {
		if (tabsAdapter != null) {
			String tag;
			FragmentManager fm = getSupportFragmentManager();
			for(int i = 0; i < tabsAdapter.getCount(); i++) {
				tag = TabsAdapter.makeFragmentName(R.id.play_pager, i);
				Fragment fragment = fm.findFragmentByTag(tag);
				if(fragment != null && fragment instanceof StationRefreshListener){
					((StationRefreshListener) fragment).onStationRefresh(station);
				}
			}
		}
	}

	/**
	 * Order matters: resetTabs builds a new adapter, setViewPagers attaches it and creates the
	 * pages, and only then does loadStation reach the new fragments.
	 */
	@Override
	public void onStationChanged(String stationId) {
		Log.d(TAG, "PlayActivity.onStationChanged() stationId:" + stationId);
		if( checkMenuOutStatus() ) {
			toggle();
		}
		resetTabs();
		setViewPagers();
		loadStation(utmApp.getCurrentStation());
	}

	/**
	 * Reaches created pager fragments by tag, as callStationRefreshListeners does, and tells each
	 * Facebook-error listener. It needs tabsAdapter to be set.
	 */
	public void handleFacebookErrorState() {
		for (int i = 0; i < tabsAdapter.getCount(); i++) {
			String tag = TabsAdapter.makeFragmentName(R.id.play_pager, i);
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment =  fm.findFragmentByTag(tag);
			if ( fragment != null && fragment instanceof FBErrorHandlingListener ) {
				((FBErrorHandlingListener) fragment ).onFBError();
			}
		}
	}

	/**
	 * Reports whether the sliding menu is open and logs the result.
	 */
	public boolean checkMenuOutStatus() {
		boolean isShowing = false;
		if( getSlidingMenu().isMenuShowing() ) {
			Log.d(TAG, "menu visible " );
			isShowing = true;
		} else {
			Log.d(TAG, "menu not visible " );
		}
		return isShowing;
	}

	/**
	 * Returning false means no options menu is displayed from this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(TAG, "PlayActivity.onCreateOptionsMenu() ");
		return false;
	}
	
	
	/**
	 * Shows a focusable full-width popup below the anchor view, offset by a quarter of the display
	 * height; on an 800-pixel-high display that is 200 pixels. The text is filled from the player
	 * service only when bound, and any exception leaves the layout's default text.
	 */
	public void showAdSequence(){
		Log.d(TAG, "ad sequence");
		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_ads_status, null);
		
		popupView.setFadingEdgeLength(1);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        popupWindow.setFocusable(true);
		
		Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
		final TextView adsText = (TextView)popupView.findViewById(R.id.adsText);
		
		btnDismiss.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
        popupWindow.showAsDropDown(anchor, 0, height/4); 
        
		try {
			if(playerService != null){
				 adsText.setText(playerService.getAdSequence());
			}
		} catch (Exception e) {
			
		}
		
	}

	/**
	 * onServiceConnected turns the binder into the IPlayer proxy. onServiceDisconnected only logs.
	 */
	class PlayerConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d(TAG, "PlayFragment:PlayerConnection.onServiceConnected()");
			playerService  = IPlayer.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "PlayFragment:onServiceDisconnected");
		}
	};

	public void saveLogs() 
	{
		new SaveLogsAsyncTask(this).execute();
	}
	
	/**
	 * Runs on each first load and each requested station change. The dialog shows in onPreExecute,
	 * the network calls run in doInBackground, and the tabs are rebuilt on the UI thread
	 * afterwards.
	 */
	public class InitializeAsyncTask  extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The user is fetched only when missing, using the id saved in preferences. A
				// failure is logged, and the station step still runs.
				if (utmApp.getCurrentUser() == null) {
					String userId = PrefUtils.getUserId(PlayActivity.this);
					User user = melverexServerService.getUser(userId);
					utmApp.setCurrentUser(user);
				}
			}catch (Exception e) {
				Log.e(TAG, "Could not load user " + e);
			}
			try {
                // A station is fetched when none is current or when one was requested. A requested
                // id wins over the saved id, so changeStation can replace a station already in
                // memory.
                if (utmApp.getCurrentStation() == null
                        || (mStationIdParameter != null && !mStationIdParameter.isEmpty())) {

                    String stationIdToLoad;
                    if (mStationIdParameter != null && !mStationIdParameter.isEmpty()) {

                        stationIdToLoad = mStationIdParameter;
                    } else {
                        stationIdToLoad = PrefUtils.getStationId(PlayActivity.this);
                    }
					Station station = melverexServerService.getStation(stationIdToLoad);
					utmApp.setCurrentStation(station);
				}
			}catch (Exception e) {
				Log.e(TAG, "Could not load station " + e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			Uri oAuthCallbackUri = getIntent().getData();
			if(oAuthCallbackUri != null) {
				twitterConnector.handleOAuthCallback(oAuthCallbackUri);
			}

			setupTabs();
            reloadScreenContents();
            try {
                if (mStationIdParameter != null && !mStationIdParameter.isEmpty()) {
                    playerService.play(mStationIdParameter);
                    // Clearing the id stops a later task, such as one restarted from onStart, from
                    // switching and playing this station again.
                    mStationIdParameter = null;
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Failed to change station");
                e.printStackTrace();
            }
        }
	}

	/**
	 * Items the base class leaves unhandled are checked here: ad sequence opens the popup, and
	 * save logs runs the save task. Anything else returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = super.onOptionsItemSelected(item);
		if (! handled) {
			int itemId = item.getItemId();
			if (itemId == R.id.adSequence) {
				showAdSequence();
				return true;
			} else if (itemId == R.id.saveLogs) {
				saveLogs();
				return true;
			} else {
				return false;
			}
		}
		return handled;
	}

	/**
	 * Records the current user's id in userId before loading starts.
	 */
	@Override
	public Loader<List<Station>> onCreateLoader(int id, Bundle args) {
		if (utmApp.getCurrentUser() != null ) {
			userId = utmApp.getCurrentUser().getId().toString();
		}
		Log.d(TAG, "Started loading stations from play activity");
		return null;
	}

	/**
	 * Stamps the current station's last-played time, in epoch milliseconds, both on the station
	 * object and in the app's station info.
	 */
	@Override
	public void onLoadFinished(Loader<List<Station>> loader, List<Station> stations) {
		Log.d(TAG, "Finished loading stations from playActivity stations");

		if( stations != null && stations.size() > 0) {
			Log.d(TAG, "Stations loaded size : " + stations.size());
		}
		if ( utmApp.getCurrentStation() != null ) {
			Station station = utmApp.getCurrentStation();
			station.setLastPlayed(new Date().getTime());
			utmApp.updateStationInfo(station.getId().toString(), new Date().getTime());
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Station>> arg0) {

	}

	/**
	 * Refreshes the star and the menu presets, and starts loader 1 when the radio list is not
	 * cached. It then notifies every created pager fragment that listens for user id refreshes.
	 */
	@Override
	public void onUserIDChanged() {
		  Log.d(TAG, "User id changed. Updating the favorites");
		  setCurrentStationFavStatus();
		  
		  updateMenuPresets();
		  if(!utmApp.getRadioCachedStatus()){
		   Log.d(TAG, "Started loading stations with new user id..." );
		  
		   getSupportLoaderManager().initLoader(1, null, this);
		  }
		  
		  
		  for (int i = 0; i < tabsAdapter.getCount(); i++) {
		   String tag = TabsAdapter.makeFragmentName(R.id.play_pager, i);
		   FragmentManager fm = getSupportFragmentManager();
		   Fragment fragment = fm.findFragmentByTag(tag);
		   if(fragment != null && fragment instanceof UserIDRefreshListener){
		    ((UserIDRefreshListener) fragment).onUserIDRefreshed();
		   }
		  }
		  
		 }

	public void menuBtnClkd() {
		super.toggle();
	}

	/**
	 * Logs a browse event and then opens the browse and search screen, with flags for a new task
	 * and clear top.
	 */
	public void searchBtnClkd() {
		Events.addEvent(this, EventTypeEnum.BROWSE_STATIONS_INTERACTION,
                "MAIN", ContextEnum.MAIN);

		Intent i = new Intent(this, DynamicBrowseAndSearchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * A tap on the star flips the current station's favourite state. Removal finds the station by
	 * id, removes that position, marks the station and the app cache not favourite, and pushes the
	 * user. Adding needs a non-null user, favourites and list, and is capped at 50 entries.
	 */
	public class StationInteractionListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.station_fav_star ) {
				Log.d(TAG, "Add/Remove station from favorites");
				if (isCurrentStationFavourite()) {
					Log.d(TAG, "Remove station from favorites " + utmApp.getCurrentStation().getName());
	                Events.addEvent(PlayActivity.this,
	                        EventTypeEnum.STATION_INTERACTION, "FAV_REMOVED",
	                        ContextEnum.STATION,
	                        null, null, utmApp.getCurrentStation(),
	                        utmApp.getCurrentStation());
					int i = 0;
					UserFavourites favourities = utmApp.getCurrentUser().getFavourites();
					for (Station station : utmApp.getCurrentUser().getFavourites().getStationFavourites() ) {
						if (station.getId().equals(utmApp.getCurrentStation().getId())) {
							favourities.getStationFavourites().remove(i);
							station.setFavourite(false);
							utmApp.updateStationInfo(station.getId().toString(), false);
							break;
						}
						i++;
					}
					utmApp.getCurrentUser().setFavourites(favourities);
					updateUser(utmApp.getCurrentUser());
					Log.d(TAG, "fav station count after updating " + utmApp.getCurrentUser().getFavourites().getStationFavourites().size());
					Log.d(TAG, "fav station count current after " + favourities.getStationFavourites().size());
					if ( isCurrentStationFavourite() ) {
						Log.d(TAG, "Oops! the current station is again favorite!");
					}
					favStationButton.setChecked(false);
				}
				else {
					if ( (utmApp.getCurrentUser() != null)
							&& (utmApp.getCurrentUser().getFavourites() != null)
							&& utmApp.getCurrentUser().getFavourites().getStationFavourites() != null){
						ArrayList<Station> favoritesStations = new ArrayList<Station>();
						// For example, a user with 49 favourites can add one more and reach 50.
						// The next attempt unchecks the star and shows the toast instead.
						if (utmApp.getCurrentUser().getFavourites().getStationFavourites().size() < 50 ) {
                            Events.addEvent(PlayActivity.this,
                                    EventTypeEnum.STATION_INTERACTION, "FAV_ADDED",
                                    ContextEnum.STATION,
                                    null, null, utmApp.getCurrentStation(),
                                    utmApp.getCurrentStation());
							Log.d(TAG, "Adding station to favorites");
							UserFavourites favourities = utmApp.getCurrentUser().getFavourites();
							favourities.getStationFavourites().add(utmApp.getCurrentStation());
							utmApp.getCurrentUser().setFavourites(favourities);
							Station currentStation = utmApp.getCurrentStation();
							currentStation.setFavourite(true);
							utmApp.updateStationInfo(currentStation.getId().toString(), true);
							updateUser(utmApp.getCurrentUser());
							favStationButton.setChecked(true);
						}
						else {
							favStationButton.setChecked(false);
							createToast("You already have 50 favourite stations. " +
									"This is the maximum number currently allowed. " +
									"If you wish to add a new station as a favourite, " +
									"then you must first delete an existing one.");
						}
					}
				}
			}
	    // Runs after either branch and even for other view ids, so the menu presets always reflect
	    // the list as it now stands.
	    updateMenuPresets();
		}
		
	}

    /**
     * Stores the requested id and runs the init task, which loads that station, rebuilds the tabs
     * and asks the player to play it.
     */
    public void changeStation(String stationId) {
        LogUtils.LOGD(TAG, "changeStation(" + stationId + ")");
        mStationIdParameter = stationId;
        intiAsyncTask = new InitializeAsyncTask();
        intiAsyncTask.execute();
    }
}
