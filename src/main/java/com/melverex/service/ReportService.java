/*
 * Runs a started, unbound Android service that turns report intents into client events and sends
 * them through the shared REST client. Each start request becomes a message on one background
 * handler thread, so reports are built and sent one at a time, in arrival order, off the main
 * thread. The handler checks that the REST layer is initialized and that the action and event name
 * are valid, then dispatches on the event name to a report method. Each report method that sends
 * starts from an event prefilled with cached device and package details, adds its own type,
 * context and extras, then adds product code and station before sending. Every normal exit from
 * the handler calls stopSelf with that request's start id.
 */
package com.melverex.service;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGI;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.melverex.domain.ClientEvent;
import com.melverex.domain.Song;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.provider.SongsContract;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.Constants.AdSlotDeclineReason;
import com.melverex.service.Constants.AdSlotType;
import com.melverex.service.Constants.ContentType;

import java.io.IOException;

/**
 * The service is created on demand by start intents and lives only while requests are queued;
 * state kept here is the handler thread's looper, the package manager and the lazily built device
 * details.
 */
public class ReportService extends Service {
	private static final String TAG = makeLogTag(ReportService.class);
	
	/**
	 * Set in onCreate and quit in onDestroy; messages still queued when it quits are never
	 * handled.
	 */
	Looper mServiceLooper;
	ServiceHandler mServiceHandler;
	
	/**
	 * Captured once in onCreate so prePopulatedClientEvent can read the app's version name without
	 * asking the context again.
	 */
	PackageManager mPackageManager;
	/**
	 * Cache filled on first use by getDeviceInfo; volatile so a value written by one thread is
	 * seen complete by another, although the shown callers all run on the handler thread.
	 */
	volatile DeviceInfo mDeviceInfo;
	
	/**
	 * Processes one queued start request per message, so the report methods never run concurrently
	 * with each other.
	 */
	final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// onStartCommand puts the start intent in obj and its start id in arg1; both are read
			// back here.
			Intent intent = (Intent)msg.obj;
			String action = intent.getAction();
			// Checked before anything else, because populateValues and every send need a REST
			// client from RestFactory.
			if (!RestFactory.isInitialized())
			{
				LOGE(TAG, "Api is not initialized");
				// stopSelf(startId) only stops the service if this is the most recent start id, so
				// a newer queued request keeps it alive until that request is handled too.
				stopSelf(msg.arg1);
				return;
			}			
			if (!"com.melverex.intent.action.REPORT".equals(action)) {
				LOGE(TAG, "Invalid action: " + action);
				stopSelf(msg.arg1);
				return;
			}
			
			// The event name picks the report method; a missing or empty name ends the request
			// without reporting.
			String event = intent.getStringExtra("com.melverex.intent.extra.EXTRA_REPORT");
			if (event == null || event.isEmpty()) {
				LOGE(TAG, "No event found to report.");
				stopSelf(msg.arg1);
				return;
			}
			// Names that match no case are logged and ignored, but the request is still finished
			// by the stopSelf below.
			switch (event) {
			case "EVENT_INIT_SDK":
				reportInitSdk(intent);
				break;
			case "EVENT_ERROR": 
				reportError(intent);
				break;
			case "EVENT_CONTENT_SELECTED": 
				reportSelected(intent); 
				break;
			case "EVENT_CONTENT_STARTED": 
				reportStart(intent);
				break;
			case "EVENT_CONTENT_PAUSED": 
				reportPause(intent);
				break;
			case "EVENT_CONTENT_RESUMED": 
				reportResume(intent);
				break;
			case "EVENT_CONTENT_STOPPED": 
				reportStop(intent);
				break;
			case "EVENT_CONTENT_SEEK": 
				reportSeek(intent);
				break;
			case "EVENT_SLOT_DETECTED": 
				reportSlotDetected(intent);
				break;
			case "EVENT_SLOT_CONSUMED": 
				reportSlotConsumed(intent);
				break;
			case "EVENT_SLOT_DECLINED": 
				reportSlotDeclined(intent);
				break;
			case "EVENT_AD_STARTED": 
				reportAdStarted(intent);
				break;
			case "EVENT_AD_COMPLETED":
				reportAdCompleted(intent);
				break;
			case "EVENT_USER_INTERACTION_AD":
				reportUserAdInteraction(intent);
				break;
			case "EVENT_SONG_PLAYED": 
				reportSongPlayed(intent);
				break;
			default:
				LOGW(TAG, "Unknown event: " +  event);
				break;
			}
			// Reached after every dispatched report, whether or not its send succeeded, since each
			// report method catches its own IOException.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LOGI(TAG, "Create.");
		mPackageManager = getPackageManager();
		// A background-priority thread with its own looper gives the service a serial work queue;
		// the UI thread only enqueues messages.
		HandlerThread thread = new HandlerThread("ReportServiceStartArguments",
		        Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOGD(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);        
        // If the process is killed, the service is not restarted to redeliver intents, so any
        // queued reports are lost.
        return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LOGI(TAG, "Destroy.");
		mServiceLooper.quit();
	}
	
	/**
	 * Cached device information
	 */
	class DeviceInfo {
		/**
		 * Build fields are fixed for the device, which is why caching them for the life of the
		 * service is enough.
		 */
		String deviceId;
		String deviceModel;
		String osName;
		String osVersion;
		/**
		 * Stays null if the telephony lookup throws before or while reading it.
		 */
		String deviceIMEI;
		/**
		 * MCC and MNC hold the integer-parsed halves of the operator code, so leading zeros are
		 * dropped.
		 */
		String MCC;
		String MNC;
	}
	
	/**
	 * Returns device information {@link DeviceInfo}
	 * @return device information
	 */
	DeviceInfo getDeviceInfo() {
		// Once built, the same object is returned for the rest of the service's life, even if the
		// telephony part failed.
		if (mDeviceInfo != null) {
			return mDeviceInfo;
		}
		final DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.deviceId = Build.ID;
		deviceInfo.deviceModel = Build.MODEL;
		deviceInfo.osName = Build.VERSION.RELEASE;
		deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
		try {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceInfo.deviceIMEI = tm.getDeviceId();

			// CDMA phones take the code from the SIM operator and others from the network
			// operator.
			final String networkOperator = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) ? tm
					.getNetworkOperator() : tm.getSimOperator();
			// A code of three characters or fewer is skipped, leaving MCC and MNC null; e.g.
			// "31026" gives MCC "310" and MNC "26", and "23401" gives MNC "1".
			if (networkOperator != null && networkOperator.length() > 3) {
				int mcc = Integer.parseInt(networkOperator.substring(0, 3));
				deviceInfo.MCC = String.valueOf(mcc);
				// A non-numeric code makes parseInt throw NumberFormatException, which the catch
				// below absorbs after MCC may already be set.
				int mnc = Integer.parseInt(networkOperator.substring(3));
				deviceInfo.MNC = String.valueOf(mnc);
			}

		} catch (Exception e) {
			// Any failure here leaves the fields filled so far and still caches the object, so
			// later calls do not retry the lookup.
			LOGE(TAG, "Failed to get device info: " + e);			
			e.printStackTrace();
		}
		// Assigning and returning in one step stores the freshly built object as the cache for the
		// next call.
		return (mDeviceInfo = deviceInfo);
	}

	/**
	 * Prepares generic client event, includes details about the device, 
	 * application name and user id if supplied
	 * @param userId user identifier
	 * @return client event
	 */
	ClientEvent prePopulatedClientEvent(final String userId) {
		// A new event per report, so values set by one report never leak into the next.
		final ClientEvent clientEvent = new ClientEvent();
		
		final DeviceInfo deviceInfo = getDeviceInfo();
		clientEvent.setDeviceId(deviceInfo.deviceId);
		clientEvent.setDeviceModel(deviceInfo.deviceModel);
		clientEvent.setDeviceIMEI(deviceInfo.deviceIMEI);
		clientEvent.setOsName(deviceInfo.osName);
		clientEvent.setOsVersion(deviceInfo.osVersion);
		clientEvent.setMccCode(deviceInfo.MCC);
		clientEvent.setMncCode(deviceInfo.MNC);
		// The SDK version is a fixed literal sent with every event, independent of the app's own
		// version.
		clientEvent.setSdkVersion("2.1.4");
		
		// A null user id leaves the event without a user, as reportInitSdk does on purpose.
		if (userId != null) {
			clientEvent.setUser(new User(userId));
		}
		
		try {
			// If the package lookup throws, both app name and app version are left unset and the
			// event is still returned.
			PackageInfo pInfo = mPackageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			clientEvent.setAppName(getPackageName());
			clientEvent.setAppVersion(pInfo.versionName);
		} catch (NameNotFoundException e) {
			LOGE(TAG, "Failed to get package name: " + e);
			e.printStackTrace();
		}
		
		return clientEvent;
	}
	
	/**
	 * Populates the event with the product code and, if a station id
	 * is given, the station.
	 * @param clientEvent event to populate
	 * @param stationId station identifier, may be null
	 * @return the populated event
	 * @throws IOException 
	 */
	ClientEvent populateValues(ClientEvent clientEvent, final String stationId) throws IOException {
		// Fetched at send time rather than cached, so it reflects whatever client RestFactory
		// currently holds.
		final RestClient restClient = RestFactory.getClientInstance();
		clientEvent.setProductCode(restClient.getProduct());
		// Only an id is set on the station; a null stationId leaves the event with no station at
		// all.
		if (stationId != null) {
			Station station = new Station();
			station._id = stationId;
			clientEvent.setStation(station);
		}
		return clientEvent;
	}
	
	/**
	 * Turns an ad slot type into the context value the server expects; passing null makes the
	 * switch throw NullPointerException.
	 */
	static ContextEnum map2ClientEventValue(AdSlotType adSlotType) {
		switch (adSlotType) {
		case PRE_ROLL:
			return ContextEnum.PRE_ROLL;
		case MID_ROLL:
			return ContextEnum.MID_ROLL;
		case POST_ROLL:
			return ContextEnum.POST_ROLL;
		case IN_STREAM:
			return ContextEnum.IN_STREAM;
		default:
			// Reached only by an AdSlotType constant that has no matching case here.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Converts the content type to the server's string; callers assign the result straight into
	 * contentType.
	 */
	public static String map2ClientEventValue(ContentType contentType) {
		switch (contentType) {
		case LIVE:
			return "LIVE_STREAM";
		case OM_DEMAND:
			return "ON_DEMAND";
		case NO_CONTENT:
			// NO_CONTENT yields null, so the event goes out with no content type rather than a
			// placeholder string.
			return null;			
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Used to report when the SDK is initialized. 
	 */
	void reportInitSdk(Intent intent) {
		LOGD(TAG, "Reporting about sdk initialization...");
		// Init has no user or station, so both are passed as null and the event carries only
		// device, app and product data.
		ClientEvent clientEvent = prePopulatedClientEvent(null);
		clientEvent.setEventType(EventTypeEnum.INIT_SDK_INTERACTION);
		try {
			clientEvent = populateValues(clientEvent, null);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used to report about internal errors
	 */
	void reportError(Intent intent) {
		LOGD(TAG, "Reporting about error...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.ERROR_INTERACTION);
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used to report when content is selected
	 */
	void reportSelected(Intent intent) {
		LOGD(TAG, "Reporting about selected content...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.START_STOP_INTERACTION);
		clientEvent.setContext(ContextEnum.START);
		clientEvent.setType("START");
		// Selection is sent as a START interaction with START context, and the content type is
		// taken from the intent's extra.
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when current station starts to play
	 */
	void reportStart(Intent intent) {
		LOGD(TAG, "Reporting about start...");		
	}
	
	/**
	 * Used when current station is paused
	 */
	void reportPause(Intent intent) {
		LOGD(TAG, "Reporting about pause...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		// A missing listening time falls back to -1.
		long time = intent.getLongExtra("com.melverex.intent.extra.EXTRA_LISTENING_TIME", -1l);		
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.START_STOP_INTERACTION);
		clientEvent.setType("PAUSE");
		// Integer division by 1000 truncates, so 125400 becomes 125 and the -1 default becomes 0.
		clientEvent.setStationListeningTime(time/1000);
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when current station is resumed (de-paused)
	 */
	void reportResume(Intent intent) {
		LOGD(TAG, "Reporting about resume...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.START_STOP_INTERACTION);
		clientEvent.setType("RESUME");
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}	
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when current station stops to play
	 */
	void reportStop(Intent intent) {
		LOGD(TAG, "Reporting about stop...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		long time = intent.getLongExtra("com.melverex.intent.extra.EXTRA_LISTENING_TIME", -1l);
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.START_STOP_INTERACTION);
		clientEvent.setType("STOP");
		clientEvent.setStationListeningTime(time/1000);
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}	
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when user alters current song time (seek), 
	 * reported as FASTFORWARD or REWIND.  
	 */
	void reportSeek(Intent intent) {
		LOGD(TAG, "Reporting about seek...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		long mediaCurrentPosition = intent.getLongExtra("com.melverex.intent.extra.EXTRA_CURRENT_POSITION", -1l);
		long mediaSeekPosition = intent.getLongExtra("com.melverex.intent.extra.EXTRA_SEEK_POSITION", -1l);
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		// Both positions must be present and non-negative; otherwise nothing is sent, since -1
		// marks a missing extra.
		if (mediaCurrentPosition < 0 || mediaSeekPosition < 0) {
			LOGE(TAG, "Invalid position values: " + mediaCurrentPosition + "/" + mediaSeekPosition);
			return;
		}
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.SEEK_INTERACTION);
		
		LOGD(TAG, "Current/seek positions: " + mediaCurrentPosition + "/" + mediaSeekPosition);
		String type;
		// Only a strictly later seek position counts as FASTFORWARD; e.g. 30000 to 45000 is
		// FASTFORWARD, while 45000 to 30000 or an equal position is REWIND.
		if (mediaSeekPosition > mediaCurrentPosition) {
			type = "FASTFORWARD";
		} else {
			type = "REWIND";
		}
		
		clientEvent.setType(type);
		clientEvent.startPosition = mediaCurrentPosition;
		clientEvent.seekPosition = mediaSeekPosition;
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when ad slot detects
	 */
	void reportSlotDetected(Intent intent) {
		LOGD(TAG, "Reporting about detected slot...");
	}
	
	/**
	 * Used when ad slot declined
	 */
	void reportSlotDeclined(Intent intent) {
		LOGD(TAG, "Report about declined slot...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String type = intent.getStringExtra("com.melverex.intent.extra.AD_SLOT_TYPE");
		String reason = intent.getStringExtra("com.melverex.intent.extra.AD_SLOT_DECLINE_REASON");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.SLOT_INTERACTION);
		// The slot type goes through the ContextEnum mapping and its toString, so the event type
		// field carries the same name as the matching context constant.
		clientEvent.setType(map2ClientEventValue(AdSlotType.fromString(type)).toString());
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		
		// Each known decline reason maps to its own context; NOT_CONTENT is sent as NO_CONTENT.
		switch (AdSlotDeclineReason.fromString(reason)) {
		
		case NOT_CONTENT:
			clientEvent.setContext(ContextEnum.NO_CONTENT);
			break;
		case TOO_EARLY:
			clientEvent.setContext(ContextEnum.TOO_EARLY);
			break;
		case NO_SILENCE:
			clientEvent.setContext(ContextEnum.NO_SILENCE);
			break;
		// Other decline reasons leave the context unset, and the event is sent without one.
		default:
			break;
		}		
		
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when ad slot consumed
	 */
	void reportSlotConsumed(Intent intent) {
		LOGD(TAG, "Reporting about consumed slot...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String type = intent.getStringExtra("com.melverex.intent.extra.AD_SLOT_TYPE");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");

		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.SLOT_INTERACTION);
		clientEvent.setType(map2ClientEventValue(AdSlotType.fromString(type)).toString());
		// A consumed slot is always reported with REPLACED context, unlike declined slots whose
		// context comes from the reason.
		clientEvent.setContext(ContextEnum.REPLACED);
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		try {
			clientEvent = populateValues(clientEvent, stationId);
			RestFactory.getClientInstance().sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}
		
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when ad starts
	 */
	void reportAdStarted(Intent intent) {
		LOGD(TAG, "Reporting about started ad...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String type = intent.getStringExtra("com.melverex.intent.extra.AD_SLOT_TYPE");
		String adId = intent.getStringExtra("com.melverex.intent.extra.AD_ID");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.AD_INTERACTION);
		// For ads the slot type becomes the context and the fixed type PLAYED marks the start.
		clientEvent.setContext(map2ClientEventValue(AdSlotType.fromString(type)));
		clientEvent.setType("PLAYED");
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		
		// The steps run in order inside one try: populate, fetch the ad, send the event, then
		// record the impression; an IOException at any step skips all later ones, so a failed ad
		// lookup sends neither event nor impression.
		try {
			RestClient client = RestFactory.getClientInstance();
			clientEvent = populateValues(clientEvent, stationId);		
			clientEvent.setAdvert(client.getAd(adId));
			client.sendEvent(clientEvent);
			client.sendAdImpression(adId);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}	
		
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when user interacts with ad
	 */
	void reportUserAdInteraction(Intent intent) {
		LOGD(TAG, "Reporting about user ad interaction...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String context = intent.getStringExtra("com.melverex.intent.extra.AD_SLOT_TYPE");
		String adId = intent.getStringExtra("com.melverex.intent.extra.AD_ID");
		String interaction = intent.getStringExtra("com.melverex.intent.extra.AD_INTERACTION");
		String contentType = intent.getStringExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE");
		
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.AD_INTERACTION);
		// valueOf needs the extra to be the exact name of a ContextEnum constant; any other string
		// throws IllegalArgumentException and a null one throws NullPointerException.
		clientEvent.setContext(ContextEnum.valueOf(context));
		// The interaction string from the intent is passed through unchanged as the event type.
		clientEvent.setType(interaction);
		clientEvent.contentType = map2ClientEventValue(ContentType.fromString(contentType));
		
		try {
			RestClient client = RestFactory.getClientInstance();
			clientEvent = populateValues(clientEvent, stationId);
			clientEvent.setAdvert(client.getAd(adId));
			client.sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}	
		
		LOGD(TAG, "Report has been sent.");
	}
	
	/**
	 * Used when ad completes
	 */
	void reportAdCompleted(Intent intent) {
		LOGD(TAG, "Reporting about completed ad...");
	}	
	
	/**
	 * Used when song played
	 */
	void reportSongPlayed(Intent intent) {
		LOGD(TAG, "Reporting about user ad interaction...");
		String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
		String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
		String songId = intent.getStringExtra("com.melverex.intent.extra.SONG_ID");
		
		ClientEvent clientEvent = prePopulatedClientEvent(userId);
		clientEvent.setEventType(EventTypeEnum.SONG_INTERACTION);
		clientEvent.setContext(ContextEnum.SONG);
		clientEvent.setType("PLAYED");
				
		try {
			RestClient client = RestFactory.getClientInstance();
			clientEvent = populateValues(clientEvent, stationId);
			// The song carries only its id; the readable name is added separately below.
			Song song = new Song();
			song._id = songId;
			clientEvent.setSong(song);
			// The name is read through the content resolver using the same song id, so the event
			// holds both the reference and its display name.
			clientEvent.setSongName(SongsContract.Songs.getNameTag(getContentResolver(), songId));
			client.sendEvent(clientEvent);
		} catch (IOException e) {
			LOGE(TAG, "Failed to send report: " + e);
			e.printStackTrace();
		}	
		
		LOGD(TAG, "Report has been sent.");
	}

}
