/*
 * Starts the app's backend session. It first saves the server base URL and product code in private
 * preferences. It then starts a stations refresh through RadioStationsService and, alongside it,
 * binds UserService to load or create a user. Each start uses a fresh instance to hold the shared
 * state: the stations ContentObserver sets stationsLoaded and the user callbacks set mLoadedUid.
 * onInitialized fires once both are set; a sign-up or load failure reports onInitializationFailure
 * instead. initServerConfig must run before getBaseUrl or getProductCode, which throw a wrapped
 * exception when their value is absent.
 */
package com.melverex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.melverex.StreamingApiFactory;
import com.melverex.domain.User;
import com.melverex.provider.RadioStationsContract;
import com.melverex.util.LogUtils;

public final class ServiceConfig {

	private static final String TAG = LogUtils.makeLogTag(ServiceConfig.class);
	
	/**
	 * Set by the observer on the first change notification under the stations URI; one half of the
	 * readiness condition checked in invokeCallback.
	 */
	private boolean  stationsLoaded; 
	/**
	 * Guards onInitialized so it is delivered at most once, even if the observer fires again
	 * before it is unregistered.
	 */
	private boolean  mInitialized;
	/**
	 * Becomes non-null when a user result arrives; together with stationsLoaded it marks
	 * readiness.
	 */
	private String   mLoadedUid;
	/**
	 * User ID given by the caller, or null to fall back to the ID that UserService has stored.
	 */
	private String   mRequestedUid;
	private Context  mContext;
	private Callback mCallback;
	private UserService mUserService;
	private StationsObserver mStationsObserver;
	/**
	 * Holds the failure from sign-up or load, which invokeError passes to onInitializationFailure.
	 */
	private Throwable    mError;

    /**
     * Runs when the bind started in doInitServices completes, and chooses between loading a user
     * and signing one up.
     */
    private ServiceConnection mUserServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.LOGD(TAG, "User service connected.");
            // The cast holds only when UserService runs in the same process, since its onBind
            // returns its local Binder object.
            UserService.Binder binder = (UserService.Binder) service;
            mUserService = binder.getService();
            // Determine a user ID to load: either the ID requested by user explicitly, or
        	// the ID stored in the ContentProvider.                
            String uidToLoad = null;
            if (mRequestedUid != null) {
            	uidToLoad = mRequestedUid;
            } else if (mUserService.hasUserId()) {
            	uidToLoad = mUserService.getUserId_2();
            }            
            LogUtils.LOGD(TAG, "User ID to load: " + uidToLoad);
            
            LogUtils.LOGD(TAG, "User ID requested: " + uidToLoad);
            // Example: with no requested ID and no stored ID, uidToLoad is null and a new user is
            // signed up; signUp itself still loads instead if an ID was stored meanwhile.
            if (uidToLoad == null) {
              	LogUtils.LOGI(TAG, "User ID not set, signing up.");
              	mUserService.signUp(new IUserService.Callback<User>() {
                    @Override
                    public void onSuccess(User result) {
                    	LogUtils.LOGI(TAG, "New User created: " + result._id);
                    	mLoadedUid = result._id;
                    	invokeCallback();
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                    	LogUtils.LOGW(TAG, "Failed to create new user:", throwable);
                    	mError = throwable;
                    	invokeError();
                    }
              	});
            } else {
              	LogUtils.LOGI(TAG, "Loading User ID: " + mUserService.getUserId_2());
            	// Captured only so the failure log can name the ID that was attempted.
            	final String s = uidToLoad; 	
            	// mRequestedUid is passed, not uidToLoad. When it is null, UserService.load
            	// substitutes the stored ID, which is the same value uidToLoad picked.
            	mUserService.load(mRequestedUid, new IUserService.Callback<User> () {
                    @Override
                    public void onSuccess(User result) {
                    	LogUtils.LOGI(TAG, "User loaded: " + result._id);
                    	mLoadedUid = result._id;
                    	invokeCallback();
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                    	LogUtils.LOGE(TAG, "Failed to load a user: " + s);
                    	mError = throwable;
                    	invokeError();
                    }
              	});
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only drops the reference, so invokeCallback and invokeError then skip unbinding.
        	mUserService = null;
        }
    };
    
	private final class StationsObserver extends ContentObserver {

		/**
		 * The Handler is given the main looper in doInitServices, so onChange runs on the main
		 * thread with the other callbacks.
		 */
		public StationsObserver(Handler h) {
			super(h);
		}
	
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			LogUtils.LOGD(TAG, "Radio stations loaded.");
			stationsLoaded = true;
			invokeCallback();
		}
	}
	
	public interface Callback {
		public void onInitialized();
		public void onInitializationFailure(Throwable cause);
	}

	/**
	 * commit writes synchronously, so both values are saved before StreamingApiFactory.init runs.
	 */
	public final static void initServerConfig(final Context context,final String baseUrl, final String productCode) throws Exception 
	{
		final SharedPreferences prefs = context.getSharedPreferences("streaming_api.prefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BASE_URL", baseUrl);
		editor.putString("PRODUCT_CODE", productCode);
		editor.commit();
		StreamingApiFactory.init(context);
	}

	/**
	 * Any failure, including a missing key, is rethrown as one Exception whose cause holds the
	 * original error.
	 */
	public final static String getBaseUrl(final Context context) throws Exception 
	{
		try {
			final SharedPreferences prefs = context.getSharedPreferences("streaming_api.prefs", Context.MODE_PRIVATE);
			final String baseUrl = prefs.getString("BASE_URL", null);
			if (baseUrl == null)
				throw new NullPointerException("Base URL is null.");
			return baseUrl;

		} catch(Exception e) {
			throw new Exception("Service configuration needs to be set first by ServiceConfig.initServerConfig()", e);
		}
	}

	/**
	 * Same lookup as getBaseUrl, but for the PRODUCT_CODE key.
	 */
	public final static String getProductCode(final Context context) throws Exception {
		try {
			final SharedPreferences prefs = context.getSharedPreferences("streaming_api.prefs", Context.MODE_PRIVATE);
			final String apiKey = prefs.getString("PRODUCT_CODE", null);
			if (apiKey == null)
				throw new NullPointerException("Product code is null.");
			return apiKey;
		} catch(Exception e) {
			throw new Exception("Service configuration needs to be set first by ServiceConfig.setServerConfig()", e);
		}
	}
	
	/**
	 * Passes no requested user ID, so the stored ID is loaded or a new user is signed up. A
	 * failure to save the config is reported to cb, after which startup still proceeds.
	 */
	public static void initActiveRadio(final Context context, final String baseURL, final String productCode, final Callback cb) {
		try {
			initServerConfig(context, baseURL, productCode);
		} catch (final Exception e) {
			cb.onInitializationFailure(e);
		}
		initActiveRadio(context, null, cb);
	}
		
	/**
	 * Like the overload above, but asks for userId to be loaded rather than the stored ID.
	 */
	public static void initActiveRadio(final Context context, final String baseURL, final String productCode, final String userId, final Callback cb) {
		try {
			initServerConfig(context, baseURL, productCode);
		} catch (final Exception e) {
			cb.onInitializationFailure(e);
		}	
		initActiveRadio(context, userId, cb);
	}

	/**
	 * Each call builds a new ServiceConfig. It is kept reachable only by the registered observer
	 * and the service connection until initialization completes.
	 */
	private static void initActiveRadio(final Context context, final String userId, final Callback cb) {
		new ServiceConfig().doInitServices(context, userId, cb);
	}

	/**
	 * Called by both the user result and the stations observer. Whichever arrives second triggers
	 * onInitialized, once; the observer is then unregistered, so later station updates do not
	 * report it again.
	 */
	private void invokeCallback() {
		if (stationsLoaded && mLoadedUid != null && !mInitialized) {
			mInitialized = true;
			mContext.getContentResolver().unregisterContentObserver(mStationsObserver);
			mCallback.onInitialized();
		}
		// Unbinds as soon as any user result arrives, even if stations are still pending.
		if (mUserService != null) {
			mContext.unbindService(mUserServiceConnection);
			mUserService = null;
		}
	}

	private void invokeError() {
		mCallback.onInitializationFailure(mError);
		if (mUserService != null) {
			mContext.unbindService(mUserServiceConnection);
			mUserService = null;
		}
	}
	
	/**
	 * mContext, mCallback and mRequestedUid are set first because the observer and connection
	 * callbacks read them. The observer is registered before the stations service starts, so a
	 * change notification from that service cannot be missed.
	 */
	private void doInitServices(final Context context, final String uid, final Callback cb) {
		mContext = context;
		mCallback = cb;
		mRequestedUid = uid;
		
		mStationsObserver = new StationsObserver(new Handler(mContext.getMainLooper()));
		mContext.getContentResolver().registerContentObserver(RadioStationsContract.Stations.getContentUri(), true, mStationsObserver);
		
		// Start loading the radio stations with RadioStationsService.
        final Intent stationsIntent = new Intent(mContext, RadioStationsService.class);
        stationsIntent.setAction("com.melverex.intent.action.UPDATE_STATIONS");
        mContext.startService(stationsIntent);
        
        // Bind the UserService so that we can sign up a new user if necessary.
        final Intent userIntent = new Intent(mContext, UserService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        // through mUserServiceConnection.
        mContext.bindService(userIntent, mUserServiceConnection, Context.BIND_AUTO_CREATE);
	}
}
