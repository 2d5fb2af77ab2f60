/*
 * Runs station playback as an Android bound service: it drives a streaming API taken from a
 * factory, keeps a foreground notification, and passes playback and ad events to registered
 * IPlayer listeners. Binding registers a call-state listener that stops playback when a call rings
 * or goes off-hook and resumes it when the call ends. A content observer on the songs provider
 * reads the last played song and feeds its title into the binder's onChange, which decides whether
 * an ad or a track is shown. The binder object serves client calls and also receives streaming
 * callbacks, so both share currentStatus, lastTrackInfo, the station id and mIdTag. Start commands
 * that carry a true "Exit" extra go to a background handler thread, which cancels notifications
 * and stops the service.
 */
package com.melverex.client.service;

import static com.melverex.client.AppConstants.EVENT_CLOSE_AD_POSITION;
import static com.melverex.client.AppConstants.EVENT_SHOW_AD_POSITION;
import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.melverex.StreamingApi;
import com.melverex.StreamingApiEventListener;
import com.melverex.StreamingApiFactory;
import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.util.StationUtils;
import com.melverex.client.util.ToastMaster;
import com.melverex.domain.Song;
import com.melverex.domain.type.ContextEnum;
import com.melverex.provider.SongsContract;
import com.melverex.provider.SongsContract.Songs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class UTMPlayerService extends Service {

	/**
	 * The one binder returned from every onBind; it is also set as the streaming API's event
	 * listener, so client calls and streaming callbacks work on the same fields.
	 */
	IPlayerImpl serviceImpl = new IPlayerImpl();
	public static final String TAG = makeLogTag(UTMPlayerService.class);

	/**
	 * Null until the first play or playAd, which is why listeners and several methods check it
	 * before use.
	 */
	public StreamingApi streamingApi;
	/**
	 * Set only when a call starts while the stream is playing, so the end of a call resumes only
	 * the playback that the call interrupted.
	 */
	private boolean pausedInCall;
	private PhoneStateListener phoneStateListener;
	TelephonyManager telephonyManager;
	UtmApp utmApp;

	/**
	 * Values held in the binder's currentStatus and returned to clients by getStatus.
	 */
	public static final int STATUS_STOPPED = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_BUFFERING = 3;
	public static final int STATUS_PLAYING = 4;
	public static final int STATUS_PAUSED = 5;
	public static final int STATUS_CHANGING_STATIONS = 6;
	public static final int STATUS_PLAYING_PREROLL = 7;
	public static final int STATUS_PLAYING_AD = 8;
	/**
	 * Ad type values kept in adType and sent as the "ad_event_type" extra of ad-position
	 * broadcasts.
	 */
	public static final int PRE_ROLL = 1;
	public static final int IN_STREAM = 2;

	/**
	 * Bundle key under which showToast passes the text to toastHandler.
	 */
	private static final String DATA = "data";

	/**
	 * 1000 * 60 * 5 = 300000 ms, the minimum gap between two selections that request a pre-roll.
	 */
	private static final long PRE_ROLL_TIMEOUT_MS = 1000 * 60 * 5;

	private NotificationManager mNM;
	/**
	 * Resolved once in initNotification: the start/stop pair where Service.startForeground exists,
	 * otherwise only setForeground.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Reused argument arrays that are refilled right before each reflective call.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Looper serviceLooper;
	private ServiceHandler serviceHandler;
	private SongsObserver mSongsObserver;
	private String mCoverArtUrl;
	/**
	 * Zero makes the first check pass, because any current time is later than 0 + 300000.
	 */
	private long mLastPreRollTimestamp = 0;

	/**
	 * Returns true and records now when more than five minutes have passed since the last true
	 * result. Example: the first call passes (0 + 300000 < now); a call 60000 ms later fails; a
	 * call exactly 300000 ms after the recorded time also fails because the test is strict. Each
	 * true result uses up the window.
	 */
	private boolean shouldPlayPreRoll() {
		long now = System.currentTimeMillis();
		boolean res = mLastPreRollTimestamp + PRE_ROLL_TIMEOUT_MS < now;

		if (res) {
			mLastPreRollTimestamp = now;
		}

		return res;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "PlayerService.onBind");

		// Does nothing when onCreate has already set mNM.
		initNotification();

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		utmApp = (UtmApp) getApplication();

		// A new call-state listener is created and registered on each bind.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				// Call-state events that arrive before any play or playAd are ignored.
				if (streamingApi == null)
					return;

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (pausedInCall) {
						pausedInCall = false;
						streamingApi.play(false);
					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:

					// Ringing and off-hook are treated alike: the stream is stopped only if it is
					// playing, and the flag remembers to resume it.
					if (streamingApi.isPlaying()) {
						pausedInCall = true;
						streamingApi.stop();
					}
					break;
				default:
					break;
				}
			}
		};

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		return serviceImpl;
	}

	/**
	 * Calls the reflected method on this service; invocation and access failures are logged and
	 * swallowed, so a failed foreground change only shows in the log.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "XXXX onCreate Service ");
		utmApp = (UtmApp) getApplication();
		// A background-priority looper backs ServiceHandler, so exit handling runs off the main
		// thread.
		HandlerThread thread = new HandlerThread("EXIT", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
		// The observer's handler uses the main looper, so SongsObserver.onChange runs on the main
		// thread.
		mSongsObserver = new SongsObserver(new Handler(getMainLooper()));
		// If registration throws, the failure is logged and the service runs on without song
		// updates.
		try {
			this.getContentResolver().registerContentObserver(Songs.getContentUri(), true, mSongsObserver);
		} catch (Exception ae) {
			Log.e(TAG, "Songscontract not initialized " + ae);
		}
		initNotification();
	}

	/**
	 * Guarded by mNM so the lookups happen once. getMethod finds public inherited methods. If
	 * neither startForeground(int, Notification) nor setForeground(boolean) exists, an
	 * IllegalStateException is thrown.
	 */
	public void initNotification() {
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
				mStartForeground = mStopForeground = null;
				try {
					mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
				} catch (NoSuchMethodException ee) {
					throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// an "Exit" request hands its start ID to the handler, which clears the
		// notifications and stops the service for that request
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		// START_STICKY lets the system recreate the service with a null intent, hence the null
		// check.
		if (intent != null && intent.hasExtra("Exit") && intent.getBooleanExtra("Exit", false))
			serviceHandler.sendMessage(msg);

		// Asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "UTM mediaplayerservice onDestroy()");

		if (mSongsObserver != null) {
			this.getContentResolver().unregisterContentObserver(mSongsObserver);
		}
		// Stop playback
		try {
			// pause sets PAUSED, stops the stream, notifies listeners and removes the foreground
			// notification.
			serviceImpl.pause();
		} catch (RemoteException e) {
			Log.v(TAG, "Exception stopping the PlayerService");
		}

	}

	/* Service notification START for background */

	public void showNotification(String title, String tickerText, String message) {
		// Both branches post the notification under the same id, R.id.playing_notification, so
		// each call replaces the previous one and keeps the service in the foreground. API 11 and
		// later use Notification.Builder; older platforms use the deprecated constructor with
		// setLatestEventInfo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			showNotificationAPI11(title, tickerText, message);

		} else {
			Notification notification = new Notification(R.drawable.playing_notification, title, System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, PlayActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, title, message, contentIntent);
			startForegroundCompat(R.id.playing_notification, notification);
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotificationAPI11(String title, String tickerText, String message) {

		Intent notificationIntent = new Intent(this, PlayActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(this);

		builder.setSmallIcon(R.drawable.playing_notification);
		builder.setContentTitle(title);
		builder.setTicker(tickerText);
		builder.setContentInfo(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);

		// getNotification is the Builder's build call on these API levels.
		Notification notification = builder.getNotification();

		startForegroundCompat(R.id.playing_notification, notification);

	}

	private void hideNotification() {
		Log.d(TAG, "hideNotification()");
		stopForegroundCompat(R.id.playing_notification);

	}

	/**
	 * With startForeground the platform posts the notification itself; the fallback sets the
	 * foreground flag with setForeground(true) and then posts through NotificationManager.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
		mNM.notify(id, notification);
	}

	void stopForegroundCompat(int id) {
		// stopForeground(true) also removes the notification, so id is used only on the fallback
		// path, which cancels it and then clears the foreground flag.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		} else {
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/* Service notification END for background */

	/* Service Details START */

	private final class SongsObserver extends ContentObserver {
		/**
		 * Ignores the changed uri and reads the most recent entry in recently played songs. The
		 * title and cover art it stores in mIdTag and mCoverArtUrl are later read by onStateChange
		 * and getLastSongCoverArtUrl.
		 */
		public SongsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			String songId = SongsContract.RecentlyPlayedSongs.getLastSong(getContentResolver());

			mIdTag = Songs.getNameTag(getContentResolver(), songId);
			mCoverArtUrl = Songs.getCoverArtUrl(getContentResolver(), songId);

			Song song = new Song();
			song._id = songId;
			song.setTitle(mIdTag);

			if (utmApp != null)
				utmApp.setCurrentSong(song);

			Log.d(TAG, "onChange " + selfChange + " " + mIdTag + " " + mCoverArtUrl);
			// The binder's onChange decides whether an ad or this title is shown and broadcast.
			if (serviceImpl != null) {
				serviceImpl.onChange(mIdTag);
			}

		}
	}

	/**
	 * Serves the IPlayer AIDL calls and receives StreamingApi events, so both paths read and
	 * change the same status and track fields.
	 */
	public class IPlayerImpl extends IPlayer.Stub implements StreamingApiEventListener {

		/**
		 * Listener loops that do not catch RemoteException per listener stop at the first listener
		 * that fails.
		 */
		final ArrayList<IPlayerListener> listeners = new ArrayList<IPlayerListener>();

		int currentStatus = STATUS_STOPPED;
		/**
		 * Starts empty; the no-argument play() selects whatever is stored here.
		 */
		private String mStationId = "";
		private Intent closeAdBroadcast;
		String lastTrackInfo;
		private String currentAdId;
		private String userId;
		/**
		 * Starts at 2, the IN_STREAM value.
		 */
		private int adType = 2;

		/**
		 * Replays the last selected station; on a fresh binder that is the empty id.
		 */
		public void play() throws RemoteException {
			LOGD(TAG, "play()");
			play(mStationId);
		}

		@Override
		public void play(String stationId) throws RemoteException {
			LOGD(TAG, "play(" + stationId + ")");

			// Example: PLAYING on "a" and play("b"): changeStation stores "b", sets
			// CHANGING_STATIONS and calls play("b"), which skips both checks and selects "b"; the
			// outer call then returns. PAUSED on "a" and play("b"): changeStation leaves STOPPED,
			// so this call selects "b" itself.
			long start = System.currentTimeMillis();

			// Listeners are told before any state check, and a RemoteException from one of them
			// aborts play.
			for (IPlayerListener listener : listeners) {
				listener.onPrepareToPlay();
			}

			// Only logs the current status; the return value is not used.
			getStatus();

			// Another station while playing or paused switches through changeStation, which
			// selects it itself when playing and otherwise leaves the status STOPPED for below.
			if (mStationId != null && !mStationId.equals(stationId) && (currentStatus == STATUS_PLAYING || currentStatus == STATUS_PAUSED)) {
				boolean wasPlaying = currentStatus == STATUS_PLAYING;
				changeStation(stationId);
				if (wasPlaying) return;
			}

			// Resumes without reselecting when paused or playing on this same station.
			if (currentStatus == STATUS_PAUSED && mStationId.equals(stationId) || currentStatus == STATUS_PLAYING) {
				Log.d(TAG, "Player was paused, continuing");
				currentStatus = STATUS_PLAYING;
				streamingApi.play(false);
				onChange(streamingApi.getSongTitle());
				if (lastTrackInfo != null) {
					showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), lastTrackInfo, lastTrackInfo);
				}
			} else {
				// Stored before selection so the notification and later callbacks name this
				// station.
				mStationId = stationId;

				/* get the user id from shared prefs(start) */

				SharedPreferences preferences = utmApp.getSharedPreferences();
				// A missing "user_id" yields null, which is passed unchanged to setUser.
				userId = preferences.getString("user_id", null);
				Log.d(TAG, "user id = " + userId);

				/* get the userid from shared prefs(end) */

				try {
					// CONNECTING lasts until onStateChange moves it to BUFFERING, PLAYING or
					// PLAYING_AD.
					currentStatus = STATUS_CONNECTING;

					final String stationName = StationUtils.getName(UTMPlayerService.this, stationId);
					showNotification(stationName, stationName, getString(R.string.buffering_song));

					ClientProperties.getInstance(getApplicationContext()).baseUrl();
					ClientProperties.getInstance(getApplicationContext()).productCode();

					// Each new selection takes the factory instance and attaches this listener and
					// the user before select.
					streamingApi = StreamingApiFactory.getInstance();

					utmApp.setSdkVersion(streamingApi.getSdkVersion());
					streamingApi.setStreamingApiEventListener(this);
					streamingApi.setUser(userId);
					// shouldPlayPreRoll is evaluated here, so a pre-roll is requested at most once
					// every five minutes across selections.
					streamingApi.select(stationId, shouldPlayPreRoll());
				} catch (Exception re) {
					Log.e(TAG, "play(" + stationId + ") failed", re);
					// Any exception ends in onError, which sets STOPPED and tells listeners
					// onStop; a null message is treated there as empty.
					onError(re.getMessage());
				}

				long duration = System.currentTimeMillis() - start;

				Log.d(TAG, "EXITING play(), duration in ms: " + duration);

			}
		}

		@Override
		public boolean changeStation(String stationId) throws RemoteException {
			LOGD(TAG, "changeStation(" + stationId + ")");

			long start = System.currentTimeMillis();

			boolean result = true;
			if (mStationId != null && mStationId.equals(stationId)) {
				LOGW(TAG, "Skip - the same station");
				result = false;
			} else {
				mStationId = stationId;
				lastTrackInfo = "";
				Log.d(TAG, "old status " + currentStatus);
				if (currentStatus == STATUS_PAUSED || currentStatus == STATUS_STOPPED) {
					Log.d(TAG, "just stopped; not playing");
					stopAndReinitialize(STATUS_STOPPED);
				} else {
					stopAndReinitialize(STATUS_CHANGING_STATIONS);
					play(stationId);

					long duration = System.currentTimeMillis() - start;

					Log.d(TAG, "EXITING changeStation(), duration in ms: " + duration);
				}
			}

			return result;
		}

		@Override
		public void pause() throws RemoteException {
			Log.d(TAG, "pausing of media player");
			// Status changes before the stream stops, and streamingApi is kept, so a later play on
			// the same station resumes through play(false) instead of selecting again.
			currentStatus = STATUS_PAUSED;
			if (streamingApi != null) {
				streamingApi.stop();
			}
			for (IPlayerListener listener : listeners) {
				listener.onPause();
			}
			hideNotification();
		}

		@Override
		public void addListener(IPlayerListener listener) {
			// Duplicates are kept, so a listener added twice is called twice.
			listeners.add(listener);
		}

		@Override
		public void removeListener(IPlayerListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void playAd(String adId, String context) {
			Log.d(TAG, "playAd(" + adId + ", " + context + ")");
			if (streamingApi != null) {
				streamingApi.playAd(adId, ContextEnum.valueOf(context));
			} else {
				ClientProperties.getInstance(getApplicationContext()).baseUrl();
				ClientProperties.getInstance(getApplicationContext()).productCode();
				streamingApi = StreamingApiFactory.getInstance();
				streamingApi.setStreamingApiEventListener(this);
				streamingApi.playAd(adId, ContextEnum.valueOf(context));
			}
		}

		@Override
		public boolean stopAd() {
			// False when no streaming API exists yet.
			boolean result = false;
			if (streamingApi != null) {
				result = streamingApi.stopAd();
			}
			return result;
		}

		@Override
		public void stopStationPlayback() {
			try {
				lastTrackInfo = "";
				mCoverArtUrl = null;
				currentStatus = STATUS_STOPPED;
				for (IPlayerListener listener : listeners) {
					listener.onStop();
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void exitApp() {

			stopSelf();

			if (streamingApi != null) {
				streamingApi.stop();
			}
			hideNotification();
			stopAndReinitialize(STATUS_STOPPED);
			stopStationPlayback();

		}

		@Override
		public String getAdSequence() throws RemoteException {
			String adSequence = "Nothing to display";
			if (streamingApi != null) {
				adSequence = "";
			}

			return adSequence;
		}

		@Override
		public int getStatus() throws RemoteException {
			String status = "";
			switch (currentStatus) {
			case STATUS_STOPPED:
				status = "STATUS_STOPPED";
				break;
			case STATUS_CONNECTING:
				status = "STATUS_CONNECTING";
				break;
			case STATUS_BUFFERING:
				status = "STATUS_BUFFERING";
				break;
			case STATUS_PLAYING:
				status = "STATUS_PLAYING";
				break;
			case STATUS_PAUSED:
				status = "STATUS_PAUSED";
				break;
			case STATUS_CHANGING_STATIONS:
				status = "STATUS_CHANGING_STATIONS";
				break;
			case STATUS_PLAYING_PREROLL:
				status = "STATUS_PLAYING_PREROLL";
				break;
			case STATUS_PLAYING_AD:
				status = "STATUS_PLAYING_AD";
			default:
				break;

			}
			Log.d(TAG, "getStatus(): getCurrentStatus: " + currentStatus + " : " + status);
			return currentStatus;
		}

		@Override
		public String getLastTrackInfo() throws RemoteException {
			return lastTrackInfo;
		}

		@Override
		public String getLastSongCoverArtUrl() throws RemoteException {
			return mCoverArtUrl;
		}

		/**
		 * Resets the track text and cover art and sets the status; it makes no call into the
		 * streaming API.
		 */
		private void stopAndReinitialize(int newStatus) {
			Log.d(TAG, "stopAndReinitialize(), new status: " + newStatus);
			lastTrackInfo = "";
			mCoverArtUrl = null;
			if (streamingApi != null) {
				Log.d(TAG, "Stopping playBack");
			}
			currentStatus = newStatus;
		}

		@Override
		public void onStateChange(StreamingApi.State state) {
			LOGD(TAG, "onStateChange(" + state + ")");
			switch (state) {
			case STATE_PREPARING:
				onConnecting();
				break;
			case STATE_PLAYING_STREAM:
			case STATE_PLAYING_ON_DEMAND:
				onConnected();

				// mIdTag holds the title last set by SongsObserver or onChange, or "" if none has
				// arrived.
				lastTrackInfo = mIdTag;
				Log.d(TAG, "CAA song playing " + lastTrackInfo);
				currentStatus = STATUS_PLAYING;
				showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), lastTrackInfo, lastTrackInfo);
				for (IPlayerListener listener : listeners) {
					try {
						listener.onTrackChange(lastTrackInfo);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				closeAdBroadcast = new Intent(EVENT_CLOSE_AD_POSITION);
				closeAdBroadcast.putExtra("ad_close_position", new Date().getTime());
				sendBroadcast(closeAdBroadcast);
				break;
			case STATE_PLAYING_PRE_ROLL:
			case STATE_PLAYING_REPLACEMENT:
				// playing ad
				onConnected();
				Log.d(TAG, "ad playing");
				lastTrackInfo = getString(R.string.advertisement);
				currentStatus = STATUS_PLAYING_AD;
				showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), lastTrackInfo, lastTrackInfo);
				// The ad id is read from the API and mirrored into the application through
				// setCurrentAdId.
				setCurrentAdId(streamingApi.getCurrentAdId());

				if (streamingApi.isInPreRoll()) {

					setAdType(PRE_ROLL);
					for (IPlayerListener listener : listeners) {
						try {
							listener.onAdAhead(0, -1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					Log.d(TAG, "BROADCASTING PRE ROLL AD PLAY POSITION: " + EVENT_SHOW_AD_POSITION);

					Intent nextAdPositionEvent = new Intent(EVENT_SHOW_AD_POSITION);
					nextAdPositionEvent.putExtra("ad_id", getCurrentAdId());
					nextAdPositionEvent.putExtra("ad_playback_position", new Date().getTime());
					nextAdPositionEvent.putExtra("ad_event_type", PRE_ROLL);
					sendBroadcast(nextAdPositionEvent);
				} else {

					setAdType(IN_STREAM);
					Log.d(TAG, "BROADCASTING AD PLAY POSITION: " + EVENT_SHOW_AD_POSITION);
					Intent nextAdPositionEvent = new Intent(EVENT_SHOW_AD_POSITION);
					nextAdPositionEvent.putExtra("ad_id", getCurrentAdId());
					nextAdPositionEvent.putExtra("ad_playback_position", new Date().getTime());
					nextAdPositionEvent.putExtra("ad_event_type", IN_STREAM);
					sendBroadcast(nextAdPositionEvent);
				}

				break;
			default:
				break;
			}
		}

		@Override
		public void onChange(String key) {
			LOGD(TAG, "onChange(" + key + ")");
			if (streamingApi != null && (streamingApi.isAdPlaying() || streamingApi.isInPreRoll())) {
				Log.d(TAG, "ad playing");
				lastTrackInfo = getString(R.string.advertisement);
				currentStatus = STATUS_PLAYING_AD;
				showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), lastTrackInfo, lastTrackInfo);
				setCurrentAdId(streamingApi.getCurrentAdId());

				if (streamingApi.isInPreRoll()) {

					setAdType(PRE_ROLL);
					for (IPlayerListener listener : listeners) {
						try {
							listener.onAdAhead(0, -1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					Log.d(TAG, "BROADCASTING PRE ROLL AD PLAY POSITION: " + EVENT_SHOW_AD_POSITION);

					Intent nextAdPositionEvent = new Intent(EVENT_SHOW_AD_POSITION);
					nextAdPositionEvent.putExtra("ad_id", getCurrentAdId());
					nextAdPositionEvent.putExtra("ad_playback_position", new Date().getTime());
					nextAdPositionEvent.putExtra("ad_event_type", PRE_ROLL);
					sendBroadcast(nextAdPositionEvent);
				} else {

					setAdType(IN_STREAM);
					Log.d(TAG, "BROADCASTING AD PLAY POSITION: " + EVENT_SHOW_AD_POSITION);
					Intent nextAdPositionEvent = new Intent(EVENT_SHOW_AD_POSITION);
					nextAdPositionEvent.putExtra("ad_id", getCurrentAdId());
					nextAdPositionEvent.putExtra("ad_playback_position", new Date().getTime());
					nextAdPositionEvent.putExtra("ad_event_type", IN_STREAM);
					sendBroadcast(nextAdPositionEvent);
				}
			} else {
				// Keeps mIdTag in step, so a later playing-stream state shows the same title.
				lastTrackInfo = mIdTag = key;
				Log.d(TAG, "CAA song playing " + lastTrackInfo);
				currentStatus = STATUS_PLAYING;
				showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), lastTrackInfo, lastTrackInfo);

				for (IPlayerListener listener : listeners) {
					try {
						listener.onTrackChange(lastTrackInfo);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				closeAdBroadcast = new Intent(EVENT_CLOSE_AD_POSITION);
				closeAdBroadcast.putExtra("ad_close_position", new Date().getTime());
				sendBroadcast(closeAdBroadcast);
			}
		}

		@Override
		public void onChange(String key, String value) {

		}

		public void onMediaError(int errorCode, String errorMessage) {
			// The generic message is replaced with the no-network one when no connection is
			// active. The notification uses the application's current station name, state resets
			// to STOPPED, listeners are told onStop, and the original errorMessage is broadcast.
			String error = getString(R.string.ups_something_went_wrong);
			if (!isNetworkAvailable()) {
				error = getString(R.string.no_network_available);
			}
			showNotification(utmApp.getCurrentStation().getName(), error, error);

			showToast(error);

			stopAndReinitialize(STATUS_STOPPED);
			stopStationPlayback();

			Intent errorEventLogBroadcast = new Intent(AppConstants.EVENT_ERROR_INTERACTION);
			errorEventLogBroadcast.putExtra("error_text", errorMessage);
			errorEventLogBroadcast.putExtra("error_type", "streaming API Media Error");
			sendBroadcast(errorEventLogBroadcast);

		}

		@Override
		public void onError(String error) {
			// Defaults to the station-unreachable text. An exact "SessionExpired" refreshes the
			// session token, and no network overrides either text; only the no-network case shows
			// a toast. Example: "SessionExpired" while offline shows no-network text and still
			// refreshes the token. The broadcast carries the raw error, or "" for null.
			String message = getString(R.string.station_unreachable);

			if (error == null) {
				error = "";
			}

			if (error.equals("SessionExpired")) {
				message = getString(R.string.something_went_wrong);
				utmApp.refreshSessionToken();
			}

			if (!isNetworkAvailable()) {
				message = getString(R.string.no_network_available);
				showToast(message);
			}
			showNotification(StationUtils.getName(UTMPlayerService.this, mStationId), message, message);

			stopAndReinitialize(STATUS_STOPPED);

			try {
				for (IPlayerListener listener : listeners) {
					listener.onStop();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Intent errorEventLogBroadcast = new Intent(AppConstants.EVENT_ERROR_INTERACTION);
			errorEventLogBroadcast.putExtra("error_text", error);
			errorEventLogBroadcast.putExtra("error_type", "streaming API Other Error");
			sendBroadcast(errorEventLogBroadcast);

		}

		@Override
		public void onConnecting() {
			// Each listener is called in its own try, so one failure does not skip the others.
			currentStatus = STATUS_BUFFERING;
			for (IPlayerListener listener : listeners) {
				try {
					listener.onBuffering();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onConnected() {
			Log.d(TAG, "ONCONNECTED!");
			for (IPlayerListener listener : listeners) {
				try {
					listener.onPlay();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onDisConnected() {
			// The notification is left showing; only state and listeners are reset.
			stopAndReinitialize(STATUS_STOPPED);
			stopStationPlayback();
		}

		@Override
		public void onPlaybackComplete() {
			Log.d(TAG, "onPlaybackComplete");
			for (IPlayerListener listener : listeners) {
				try {
					listener.onAdPlaybackComplete();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onDurationUpdated(Long duration) {

		}

		@Override
		public void reportClientEvent(final String eventId, final String cpId, final String event, final String context) {

			if (streamingApi != null) {

			}
		}

		public void setCurrentAdId(String trackId) {
			// Also stored in the application so other components can read the current ad id.
			currentAdId = trackId;
			utmApp.setCurrentAdId(trackId);
		}
		
		@Override
		public String getCurrentAdId() {
			return currentAdId;
		}
		
		public void setAdType(int type)
		{
			adType=type;
		}
		
		
		@Override
		public int getAdType() {
			return adType;
		}
	}

	// Shows the toast messages posted by showToast
	private Handler toastHandler = new Handler(new Handler.Callback() {

		// The handler is created with the service, on the main thread, so showToast can be called
		// from any thread. Messages without the DATA string are ignored; returning false leaves
		// the Handler's own handleMessage to run as well.
		@Override
		public boolean handleMessage(Message message) {
			String messageText = null;

			if (message != null && message.getData() != null) {
				messageText = message.getData().getString(DATA);
			}

			if (messageText != null) {
				Toast t = Toast.makeText(getApplicationContext(), messageText, Toast.LENGTH_LONG);
				ToastMaster.setToast(t);
				t.show();
			}
			return false;
		}
	});

	// Handles exit requests on the worker thread: clears notifications and stops the service
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			LOGD(TAG, "Handle Message EXIT ");
			try {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancelAll();
			} catch (Exception re) {
				LOGD(TAG, "Handle Message Exception " + re);
			}
			stopSelf(msg.arg1);
		}
	}

	// To send the message to the handler
	public void showToast(String message) {
		// Hands the text to toastHandler, which shows it as a long toast.
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString(DATA, message);
		msg.setData(b);
		toastHandler.sendMessage(msg);
	}

	/* Service Details END */

	private boolean isNetworkAvailable() {
		// True when the active network is connected or connecting; false when no active network
		// exists.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Starts empty and is shared by SongsObserver, onStateChange and onChange as the current track
	 * title.
	 */
	private  String mIdTag = "";

}
