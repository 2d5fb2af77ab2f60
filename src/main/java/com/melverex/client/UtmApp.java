package com.melverex.client;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melverex.android.util.ThemeUtils;
import com.melverex.client.service.OnetimeLocationService;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.domain.Ad;
import com.melverex.domain.Session;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Song;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.UserService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UtmApp extends Application {
	
	private static final String TAG = makeLogTag(UtmApp.class);
	
	private static UtmApp sInstance;
	
	// Shared preferences used to save environment vars.
	private SharedPreferences sharedPreferences;

	// Current user (singleton).
	private volatile User currentUser = null;
	private Station currentStation = null;
	private Ad currentAd;
	private String currentAdId;
	private String previousStationId;
	String mCurrentStationId;
	private String mSdkName;
	
	RestClient melverexServerService;
	
	UserService userService;
	private int theme;
	private int sherlockTheme;
	
	// indicates whether the menu is opened or closed.
	private boolean menuStatus = false;
	
	private boolean exitStatus = false;
	
	// indicating whether to play the media again or not.
	private boolean playMediaStatus = true;
	
	// indicating whether the song cover art is currently showning or not
	private boolean songCoverArtStatus = false;
	
	// whether the twitter login was started from the twitter tab in the station list
	private boolean isLoginViaTwitterTab = false;
	private boolean isSingleStationClientFirstStart = false;
	
	private String category, genre;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String countryName = "";
	// caching the radio station list from the server
	Boolean radiosCached = false;
	List<SimpleStation> stationList = new ArrayList<SimpleStation>();
	
	
	private Session currentSession;

	public static UtmApp getInstance(){
		return sInstance;
	}
	
	private int state = 1;
	
	public UtmApp() {
		LOGD(TAG, "constructor");
	}

	@Override
	public void onCreate() {
		// Published before super.onCreate() so code run during startup can already reach this
		// instance through getInstance().
		sInstance = this;
		super.onCreate();
		LOGD(TAG, "onCreate");
		Mint.initAndStartSession(getApplicationContext(), ClientProperties.getInstance(this).bugSenseKey());
		Mint.disableNetworkMonitoring();
		LOGD(TAG,"bugsense session started ");
		//use rest client for everything
		try {
			// A failed setup is only logged, so melverexServerService can stay null and every later
			// call through it must cope with that.
			setupRestClient();
		} catch (IOException e) {
			LOGD(TAG,"Failed to setup rest client: " + e);
		}
		// Binding is asynchronous; getUserService() returns null until onServiceConnected has run.
		bindUserService();
		// Start immediately the service responsible for play music
		Intent intent = new Intent(this, UTMPlayerService.class);
		startService(intent);
		Intent locationIntent = new Intent(this,OnetimeLocationService.class);
		startService(locationIntent);		

		sharedPreferences = getSharedPreferences((UtmPrefs.PREFS_FILE), 0);
		// The returned value is discarded, so this read changes no state.
		sharedPreferences.getBoolean("first_start", true);
		
		// Loading the theme.
		loadAppTheme();
		
	}
	
	private void bindUserService() {
		Intent intent = new Intent(this, UserService.class);
		bindService(intent, userConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindUserService() {
		unbindService(userConnection);
	}
	
	public UserService getUserService() {
		return userService;
	}

	public ServiceConnection userConnection = new ServiceConnection() {

		
		public void onServiceConnected(ComponentName name, IBinder service) {
			userService = ((UserService.Binder) service).getService();
		}

		
		public void onServiceDisconnected(ComponentName name) {
			userService = null;
		}
	};



	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindUserService();
		Intent intent = new Intent();
		intent.setAction(AppConstants.EVENT_STOP_AD_DOWNLOAD_SERVICE);
		sendBroadcast(intent);
	}

	
	private void setupRestClient() throws IOException {
		ClientProperties props = ClientPropertiesImpl.getInstance(getApplicationContext());
		RestFactory.initialize(props.baseUrl(), props.productCode());
		melverexServerService = RestFactory.getClientInstance();
	}
	
	/****************************************************************************************
	 * Check trial period expiry
	 * 
	 ****************************************************************************************/
	public boolean isTrialPeriodExpired() {
		// No recorded start timestamp (-1) counts as expired.
		boolean expired = true;
		int maxTrialCountSupported = getMaxSupportedTrialCount();
		
		long userStartedTrialPeriodTimestamp = getSharedPreferences().getLong("not_signed_login_timestamp", -1);

		if(userStartedTrialPeriodTimestamp != -1){
			// Calculating how many days have passed between recorded date and current date.
			int startedTrialDateOfYear = (int) (userStartedTrialPeriodTimestamp / (1000*60*60*24));
			Date currnetDateTime = new Date();
			final int currentDateOfYear = (int) (currnetDateTime.getTime() / (1000*60*60*24));
			int dateDiffHolder =  currentDateOfYear - startedTrialDateOfYear;
			
			// The limit is inclusive: with a maximum of 50, day 50 is still within the trial and
			// day 51 is expired.
			if(dateDiffHolder <= maxTrialCountSupported){
				expired = false;
			}
		}
		
		return expired;
	}
	
	public int getTrialExpiryCount(){
		int maxTrialCountSupported = getMaxSupportedTrialCount();		
		long userStartedTrialPeriodTimestamp = getSharedPreferences().getLong("not_signed_login_timestamp", -1);
		// With no recorded start this returns 1, not the full maximum.
		int returnableDiffHolder = 1; //default value for first time.
		if(userStartedTrialPeriodTimestamp != -1){
			// Calculating how many days have passed between recorded date and current date.
			int startedTrialDateOfYear = (int) (userStartedTrialPeriodTimestamp / (1000*60*60*24));
			Date currnetDateTime = new Date();
			final int currentDateOfYear = (int) (currnetDateTime.getTime() / (1000*60*60*24));
			int dateDiffHolder =  currentDateOfYear - startedTrialDateOfYear;
			// Goes negative once the trial is over, e.g. 50 - 53 = -3.
			returnableDiffHolder = maxTrialCountSupported - dateDiffHolder;
		}
		return returnableDiffHolder;		
	}
	
	public int getMaxSupportedTrialCount(){
		return UtmPrefs.MAXIMUM_UNREGISTERED_USER_LOGIN_AMOUNT;
	}
	
	public void setCurrentSession(Session session) {
		this.currentSession = session;
	}
	
	public Session getCurrentSession() {
		return this.currentSession;
	}

	public String getCurrentSessionKey() {
		// Throws if the session exists but its id is null.
		return this.currentSession == null ? null : this.currentSession.getId().toString();
	}
	
	
	/****************************************************************************************
	 * Current user data store/retrieve/update.
	 * 
	 ****************************************************************************************/
	public void setCurrentUser(User user) {
		currentUser = user;
	}

	public User getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Sends the user on a new background thread; failures are only logged and the caller is never
	 * told.
	 */
	public void updateCurrentUser() {
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				try {
					if (currentUser != null) {
						melverexServerService.updateUser(currentUser);
					}
				} catch (Exception e) {
					LOGE(TAG, "Failed to update user: " + e);
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	

	/****************************************************************************************
	 * Current station data store/retrieve/update.
	 ****************************************************************************************/
	
	public String getCurrentStationId() {
		return mCurrentStationId;
	}
	
	public void setCurrentStationId(String id) {
		mCurrentStationId = id;
	}

	public Station getCurrentStation() {
		return currentStation;
	}

	public void setCurrentStation(final SimpleStation currentSimpleStation) {
		// The id is set at once, but currentStation still holds the old station until the
		// background fetch finishes, so the two can briefly disagree.
		mCurrentStationId = currentSimpleStation.getId().toString();
		Runnable r = new Runnable() {
			
			public void run() {
				try {
					currentStation = melverexServerService.getStation(currentSimpleStation.getId().toString());
				} catch (Exception e) {
					e.printStackTrace();
				} 
				if (currentStation != null) {
					setPreviousStationId(currentStation._id);
				} else {
					setPreviousStationId(null);
				}

			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * Blocks the calling thread for the network fetch, so it must not run on the main thread.
	 */
	public void setCurrentStationInForeground(final SimpleStation currentSimpleStation)
    {
        mCurrentStationId = currentSimpleStation.getId().toString();
            try {
                currentStation = melverexServerService.getStation(currentSimpleStation.getId().toString());

            } catch (Exception e) {
                Log.e(TAG,"setCurrentStationInForeground " + e );
            }
            if (currentStation != null) {
                setPreviousStationId(currentStation._id);
            } else {
                setPreviousStationId(null);
            }
    }
	public void setCurrentStation(Station currentStation) {
		// A null station clears the current station id as well.
		mCurrentStationId = currentStation == null ? null : currentStation._id;
		this.currentStation = currentStation;
		if (currentStation != null) {
			setPreviousStationId(currentStation._id);
		} else {
			setPreviousStationId(null);
		}
	}
	
	public void setPreviousStation(Station currentStation) {
		this.currentStation = null;
		setPreviousStationId(null);		
	}

	/****************************************************************************************
	 * Theme store/retrieve.
	 * 
	 ****************************************************************************************/
	public void loadAppTheme() {
		LOGD(TAG,"Loading the theme...");
		SkinEnum themeEnum = null;
		// white label clients use a fixed theme
		ClientProperties clientProperties = ClientProperties.getInstance(getApplicationContext());
		if(clientProperties.isWhileLabelClient()){
			themeEnum = UtmPrefs.WHITE_LABEL_THEME;
		} else {
			themeEnum = ThemeUtils.getAppTheme(this);
		}
		if(themeEnum != null) {
			setAppTheme(themeEnum);
		}
	}
	
	public void setAppTheme(SkinEnum theme) {
		if (theme != null) {
			// Matched by label, not identity. A SkinEnum with no branch here leaves both style
			// fields as they were, which is 0 before any theme has been set.
			if (SkinEnum.ElectricBlue.getLabel().equals(theme.getLabel())) {
				this.theme = R.style.ElectricBlueTheme;
				this.sherlockTheme = R.style.ElectricBlueSherlockTheme;
			} else if (SkinEnum.NightTimeNeon.getLabel().equals(theme.getLabel())) {
				this.theme = R.style.NightTimeNeonTheme;
				this.sherlockTheme = R.style.NightTimeNeonSherlockTheme;				
			} else if (SkinEnum.LemonZest.getLabel().equals(theme.getLabel())) {
				this.theme =  R.style.LemonZestTheme;
				this.sherlockTheme = R.style.LemonZestSherlockTheme;
			} 
		}
	}
	
	public int getAppTheme(){
		return this.theme;
	}
	
	public int getAppSherlockTheme(){
		return this.sherlockTheme;
	}
	
	/****************************************************************************************
	 * Previous station retrieve.
	 * 
	 ****************************************************************************************/
	public String getPreviousStationId() {
		return previousStationId;
	}
	public void setPreviousStationId(String previousStationId) {
		Log.d(TAG, "set previous station id " + previousStationId);
		// Null clears only the in-memory value; the id last saved in preferences stays stored.
		if (previousStationId != null) {
			getSharedPreferences().edit().putString("previous_station_id", previousStationId).commit();
		}
		this.previousStationId = previousStationId;
	}
	
	/****************************************************************************************
	 * @param currentAd 
	 * 				save the currently showing ad 
	 * 
	 ****************************************************************************************/
	public Ad getCurrentAd() {
		return currentAd;
	}

	public void setCurrentAd(Ad currentAd) {
		this.currentAd = currentAd;
	}
	public String getCurrentAdId() {
		return currentAdId;
	}

	public void setCurrentAdId(String currentAdId) {
		this.currentAdId = currentAdId;
	}
	
	/****************************************************************************************
	 * @return melverexServerService
	 * return instance of the RestClient class (melverexServerService)
	 ****************************************************************************************/
	public RestClient getMelverexRestService() {
		return melverexServerService;
	}
	public void setMelverexRestService(RestClient melverexServerService) {
		this.melverexServerService = melverexServerService;
	}

	/****************************************************************************************
	 * @return sharedPreferences
	 * return the instance of the SharedPreferences class (sharedPreferences) 
	 ****************************************************************************************/
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	
	/****************************************************************************************
	 * @return stationList
	 * return the stationList held in UtmApp 
	 ****************************************************************************************/	
	public List<SimpleStation> getAllStations(String userId) {
		return stationList;
	};
	
	/****************************************************************************************
	 * @param stationList
	 * 		Cashing the stationlist received from server
	 ****************************************************************************************/
	public void cacheAllStations(final List<SimpleStation> stationList){
		// The swap happens on a new thread, so getAllStations() may still return the old list
		// right after this call returns.
		Runnable r = new Runnable() {
			
			public void run() {
				LOGD(TAG,"cache all stations this.stationlist " + UtmApp.this.stationList.size());
				LOGD(TAG, "iscached status : " + getRadioCachedStatus());
				LOGD(TAG,"cache all stations new list size " + stationList.size());
				// Clears the old list before replacing the reference, so anyone still holding the
				// old list sees it empty.
				UtmApp.this.stationList.clear();
				// Keeps the caller's list itself, so later changes the caller makes to it show up
				// here.
				UtmApp.this.stationList = stationList;
				LOGD(TAG,"stores station list size : " + UtmApp.this.stationList.size());
				LOGD(TAG,"stations stored into utmApp");
				radiosCached = true;
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/****************************************************************************************
	 *getting the isCached status of the stationList
	 * @return
	 *****************************************************************************************/
	public Boolean getRadioCachedStatus(){
		return radiosCached;
	}
	
	public void setRadioCachedStatus(boolean status){
		radiosCached = status;
	}
	/****************************************************************************************
	 *@param stationid
	 *		Updated station id
	 *@param state
	 *		Updated station state
	 ****************************************************************************************/
	public void updateStationInfo(final String stationid, final boolean state){
		Runnable r = new Runnable() {
			
			public void run() {
				
				
					// Locks whatever list is current at that moment; a swap made by
					// cacheAllStations is not guarded by this lock.
					synchronized(stationList) {
						for(SimpleStation station : stationList){
							if(station.getId().equals(stationid)){
								LOGD(TAG,"station : " + station.getName() + " is updated");
								break;
							}
						}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	public void updateStationInfo(final String stationid, final long lastPlayed){
		Runnable r = new Runnable() {
			
			public void run() {
				
				
					synchronized(stationList) {
						for(SimpleStation station : stationList){
							if(station.getId().equals(stationid)){
								LOGD(TAG,"station : " + station.getName() + " is updated");
								break;
							}
						}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	public void  refreshSessionToken(){
		Runnable r = new Runnable() {
			
			public void run() {
				try {
					// Replaced on a background thread; getCurrentSessionKey() gives the old
					// session until this finishes, and the old one stays if the fetch fails.
					currentSession = melverexServerService.getSessionToken();
				} catch (Exception e) {
					LOGE(TAG,"error fetching session token" );
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Setters and getters to indicate if the menu is opened or closed
	 */
	public void setMenuOpenStatus(boolean status){
		this.menuStatus = status;
	}
	
	public boolean getMenuOpenStatus(){
		return menuStatus;
	}
	
	public void setExitStatus(boolean status){
		this.exitStatus = status;
	}
	
	public boolean getExitStatus(){
		return exitStatus;
	}
	
	/**
	 * Setters and getters to indicate if the media should be played or not
	 */
	public void setplayMediaStatus(boolean status){
		this.playMediaStatus = status;
	}
	
	public boolean getplayMediaStatus(){
		return playMediaStatus;
	}

	
	/**
	 * Setters and getters to indicate if the list view is showing or not
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		
	}
	
	// Setters and getters for the category 
	public String getCategory() {
		return category;
	}
	

	public void setCategory(String category) {
		this.category = category;
	}
	

	// Setters and getters for the genre 
	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	// Setters and getters for the location
	/**@param latitude
	 * 			@return void
	 * Setter and getter methods for location.
	 */
	public void setLocationLatitude(double latitude){
		this.latitude = latitude;
	}
	
	public double getLocationLatitude(){
		return this.latitude;
	}
	
	/**@param longitude
	 * 			@return void
	 * Setter and getter methods for location.
	 */
	public void setLocationLongitude(double longitude){
		this.longitude = longitude;
	}
	
	public double getLocationLongitude(){
		return this.longitude;
	}
	
	/**
	 * @param countryName
	 * 			@return void
	 * Setter and Getter methods for the counry name.
	 */
	
	public void setCountryName(String countryName){
		this.countryName = countryName;
	}
	
	public String getCountryName(){
		return this.countryName;
	}
	

	/**
	 * @param song
	 * 			@return void
	 * Getters and Setters for currently playing song
	 */
	
	private Song song;
	
	public void setCurrentSong(Song song){
		this.song = song;
	}
	
	/**
	 * @param status true/false
	 * setter 
	 */
	public void setCoverArtStatus(boolean status){
		songCoverArtStatus = status;
		Intent intent = new Intent("AD.SONG.COVER.ART.CHANGE.INDICATOR");
		intent.putExtra("isCoverArtShowing", status);
		// Sent only inside this process; receivers must register with LocalBroadcastManager under
		// the same action string.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * @return boolean
	 * getter
	 */
	public boolean isCoverArtShowning(){
		return songCoverArtStatus;
	}
	
	/**
	 * @return Song
	 * escpert the cuurent song object
	 */
	public Song getCurrentSong(){
		return song;
	}

	
	public void setSdkVersion(String sdkVersion) {
		this.mSdkName = sdkVersion;
	}

	public String getSdkVersion() {
		return mSdkName;
	}
	
	/**
	 * @param status
	 * Set if the twitter login is via Twitter tab in the station list
	 */
	public void setTwitterTabLoginStatus(boolean status) {
		this.isLoginViaTwitterTab = status;
	}
	
	/**
	 * @return
	 * return  if the twitter login is via Twitter tab in the station list
	 */
	public boolean getTwitterTabLoginStatus() {
		return this.isLoginViaTwitterTab;
	}
	
	
	public void setSingleStationClientFirstStart(boolean isSingleStationClientFirstStart) {
		this.isSingleStationClientFirstStart = isSingleStationClientFirstStart;
		
	}
	
	public boolean getSingleStationClientFirstStart() {
		return this.isSingleStationClientFirstStart;
	}
	

	  synchronized public Tracker getTracker() {
	        // t is always null at this point, so each call creates a new Tracker rather than
	        // reusing one.
	        Tracker t = null;
	        if (t == null) {
	        GoogleAnalytics  analytics = GoogleAnalytics.getInstance(this);
	        t = analytics.newTracker(R.xml.analytics);
	    }
	    // Enable Activity tracking
	    t.enableAutoActivityTracking(true);
	    return t;	
	}

}
