/*
 * Records client error events. On an error-interaction broadcast it builds a ClientEvent snapshot
 * of device, app and user data, flattens it into a string map, tags that map on a Localytics
 * session, and then closes and uploads the session. The session is created lazily and shared
 * through the localyticsSession field. The context field is set by onReceive and read by every
 * helper, so onReceive, or an assignment to context, must come before any other call. When a
 * Localytics call fails, addEvent reports the failure to the melverex backend on a new thread
 * through the application's REST service.
 */
package com.melverex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melverex.client.AppConstants;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.type.EventTypeEnum;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

public class EventLogReceiver extends BroadcastReceiver {
	
	public static final String TAG = EventLogReceiver.class.getName();
	/**
	 * Replaced on each onReceive; createClientObject and setClientData dereference it, so it must
	 * be non-null before they run.
	 */
	public Context context;
	/**
	 * Created by checkAndInitiateLocalytics and reused by every later call on this receiver
	 * instance.
	 */
	public LocalyticsSession localyticsSession;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "EventLogReceiver.onReceive() : Adding a client event");
		this.context = context;
		
		// getAction() is dereferenced directly, so the intent must carry an action; any other
		// action is ignored.
		if (intent.getAction().equals(AppConstants.EVENT_ERROR_INTERACTION)) {
			// The session is opened, tagged, closed and uploaded on this thread, in that order.
			checkAndInitiateLocalytics();
			openLocalytics();
			// Either extra may be null; a null is stored in both the ClientEvent and the map as
			// is, since HashMap accepts null values.
			String errorText = intent.getStringExtra("error_text");
			String errorType = intent.getStringExtra("error_type");
			// Runs synchronously here, unlike tagEventToLocalytics, which does the same work on a
			// new thread.
			tagEventToLocalyticsImpl(errorText, errorType);
			closeLocalytics();
			uploadLocalytics();
		}
	}
	
	
	
	/*
	 * To upload client event to localytics backend
	 */
	private void tagEventToLocalyticsImpl(String errorText, String errorType) {
		UtmApp application = (UtmApp) context.getApplicationContext();
		// Builds the event from device, app and user data, then fills values with the error fields
		// followed by the remaining non-null event fields.
		ClientEvent client = createClientObject();
		client.setEventType(EventTypeEnum.ERROR_INTERACTION);
		Map<String, String> values = new HashMap<String, String>();
		client.setErrorText(errorText);
		values.put("errorText", errorText);
		client.setType(errorType);
		values.put("type", errorType);
		// The station is added only when the app has a current station, as id then name; for
		// example, id 7 and name Jazz give "7 ,  Jazz".
		if(application.getCurrentStation() != null) {
			client.setStation(application.getCurrentStation());
			values.put("station", String.format("%s ,  %s", client.getStation().getId(), client.getStation().getName()));
		}
		
		setClientData(client, values);
		try {
			// The event name is the enum label. A tagging failure is not rethrown; its message is
			// forwarded to the backend through addEvent.
			localyticsSession.tagEvent(EventTypeEnum.ERROR_INTERACTION.getLabel(), values);
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns at once and does not create the session; any exception from tagging, including one
	 * from a missing session, is caught inside and reported through addEvent.
	 */
	public void tagEventToLocalytics(final String errorText, final String errorType) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				tagEventToLocalyticsImpl(errorText, errorType);
			}
		});
		t.start();
		
	}
	
	/**
	 * Sends a ClientEvent of the given type with its type fixed to "Other"; a send failure is only
	 * logged and nothing retries it.
	 */
	private void addEventImpl(EventTypeEnum eventType, String errorText) {
		Log.d(TAG, "Adding Event : "+eventType.getLabel());
		UtmApp application = (UtmApp) context.getApplicationContext();
		ClientEvent clientEvent = createClientObject();
		clientEvent.setEventType(eventType);
		clientEvent.setErrorText(errorText);
		clientEvent.setType("Other");
		try {
			application.getMelverexRestService().sendEvent(clientEvent);
		} catch(Exception e) {
			Log.d(TAG, "Exception adding event to backend"+e);
		}	
	}
	
	/*
	 * To upload client event to melverex backend, we need async request for this
	 */
	public void addEvent(final EventTypeEnum eventType, final String errorText){
		// Each call starts its own unmanaged thread, so events may reach the backend in any order
		// and the caller never waits for them.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				addEventImpl(eventType, errorText);
			}
		});
		t.start();
	}
	
	/*
	 * Creating the client object that can be uploaded to melverex backend
	 */
	public ClientEvent createClientObject(){
		
		// Each optional part is guarded separately, so one failure leaves only that field unset
		// and the rest of the object is still filled.
		UtmApp utmApp = (UtmApp) context.getApplicationContext();
		ClientEvent client = new ClientEvent();
		// Build.ID identifies the platform build rather than the individual device; the OS name
		// gets the release string.
		client.setDeviceId(Build.ID);
		client.setDeviceModel(Build.MODEL);
		client.setOsName(Build.VERSION.RELEASE);
		try {
			// Any exception here, including one caused by a null current session, leaves the
			// product code unset.
			client.setProductCode(utmApp.getCurrentSession().getDevice());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Flags of 0 request no extra package data; versionName becomes the app name and a
			// versionCode of 12 becomes the string "12".
			PackageInfo info = utmApp.getApplicationContext().getPackageManager().getPackageInfo(utmApp.getApplicationContext().getPackageName(), 0);
			client.setAppName(info.versionName);
			client.setAppVersion(Integer.toString(info.versionCode));
		} catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Exception:cannot find the package name"+e.getMessage());
		}
		
		try {
			// A SecurityException or a missing telephony service is caught and only logged, which
			// leaves the IMEI unset.
			TelephonyManager telephonyManager = (TelephonyManager)utmApp.getSystemService(Context.TELEPHONY_SERVICE);
			client.setDeviceIMEI(telephonyManager.getDeviceId());
		} catch (Exception e) {
			Log.d(TAG, "Exception:cannot find device IMEI"+e.getMessage());
		}
		// Set even when null. A profile field below is copied only when both the profile and that
		// value are non-null.
		client.setUser(utmApp.getCurrentUser());
		if(utmApp.getCurrentUser() != null) {
			if(utmApp.getCurrentUser().getUTuneMeProfile() != null) {
				if(utmApp.getCurrentUser().getUTuneMeProfile().getGender()!= null){
					client.setUTMgender(utmApp.getCurrentUser().getUTuneMeProfile().getGender());
				}
				
				if(utmApp.getCurrentUser().getUTuneMeProfile().getBirthday() != null){
					client.setUTMbirthday(utmApp.getCurrentUser().getUTuneMeProfile().getBirthday());
				}
			}
			if(utmApp.getCurrentUser().getFacebookProfile() != null) {
				if(utmApp.getCurrentUser().getFacebookProfile().getGender()!= null){
					client.setFBgender(utmApp.getCurrentUser().getFacebookProfile().getGender());
				}
				
				if(utmApp.getCurrentUser().getFacebookProfile().getBirthday() != null){
					client.setFBbirthday(utmApp.getCurrentUser().getFacebookProfile().getBirthday());
				}
			}
			// userFB is true only when a Facebook profile exists and reports being logged on.
			if(utmApp.getCurrentUser().getFacebookProfile()!= null && 
					utmApp.getCurrentUser().getFacebookProfile().isLoggedOn()){
				client.setUserFB(true);
			}
			else{
				client.setUserFB(false);
			}
		} 
		else {
			// With no current user, userFB is set explicitly only if a user_id is stored;
			// otherwise it keeps ClientEvent's default.
			if(utmApp.getSharedPreferences().getString("user_id", null) != null) {
				// There has been a problem retrieving the user from session or preference, he might be logged in as guest
				client.setUserFB(false);
			}
		}
		return client;
	}
	
	/*
	 * set client object data into map
	 */
	private void setClientData(ClientEvent clientEvent, Map<String, String> values) {
		// A null event leaves values untouched; otherwise only non-null fields are added, except
		// userFB and user, which are always written.
		if (clientEvent != null) {

			if (clientEvent.getDeviceId() != null)
				values.put("deviceId", clientEvent.getDeviceId());

			if (clientEvent.getDeviceModel() != null)
				values.put("deviceModel", clientEvent.getDeviceModel());

			if (clientEvent.getOsName() != null)
				values.put("osName", clientEvent.getOsName());

			try {
				// A null anywhere along this chain throws, and the exception is caught, so
				// productCode is simply left out of the map.
				values.put("productCode",	clientEvent.getProductCode().getProductCode().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (clientEvent.getAppName() != null)
				values.put("appName", clientEvent.getAppName());

			if (clientEvent.getAppVersion() != null)
				values.put("appVersion", clientEvent.getAppVersion());

			if (clientEvent.getDeviceIMEI() != null)
				values.put("deviceIMEI", clientEvent.getDeviceIMEI());

			// Formats the boolean as "true" or "false".
			values.put("userFB", String.format("%s", clientEvent.isUserFB()));

			if (clientEvent.getFBbirthday() != null)
				values.put("fbUserBirthday", clientEvent.getFBbirthday().toString());

			if (clientEvent.getFBgender() != null)
				values.put("fbUserGender", clientEvent.getFBgender().getLabel());

			if (clientEvent.getUTMbirthday() != null)
				values.put("utmUserBirthday", clientEvent.getUTMbirthday().toString());

			if (clientEvent.getUTMgender() != null)
				values.put("utmUserGender", clientEvent.getUTMgender().getLabel());

			// The user is written as "id ,  name", using the Facebook name when a profile exists
			// and the guest label otherwise; with no user, the id part formats as the text "null".
			if (clientEvent.getUser() != null && clientEvent.getUser().getFacebookProfile() != null)
				values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), clientEvent.getUser().getFacebookProfile().getName()));
			else if (clientEvent.getUser() != null)
				values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), context.getResources().getString(R.string.logged_as_guest)));
			else
				values.put("user", String.format("%s ,  %s", null, context.getResources().getString(R.string.logged_as_guest)));
		} 

	}
	
	public void checkAndInitiateLocalytics() {
		// Creates and opens the session only on first use; later calls do nothing. When open
		// fails, the failure is reported through addEvent and the session object is still kept.
		if (localyticsSession == null) {
			localyticsSession = new LocalyticsSession(context);
			try {
				localyticsSession.open();
			} catch (Exception e) {
				addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
				e.printStackTrace();
			}
		}

	}
	
	/* This is required to be called, or no uploading of data will occur. */
	public void openLocalytics() {
		// Creates the session first if needed, so that open() has an object to act on.
		checkAndInitiateLocalytics();
		try {
			localyticsSession.open();
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Like the other tag and upload helpers, this creates the session on demand and reports
	 * failures through addEvent instead of throwing, so callers cannot tell whether the call
	 * succeeded.
	 */
	public void tagScreenForLocalytics(String screen) {
		checkAndInitiateLocalytics();
		try {
			localyticsSession.tagScreen(screen);
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void tagEventForLocalytics(String event, Map<String, String> value) {
		checkAndInitiateLocalytics();
		try {
			localyticsSession.tagEvent(event, value);
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void uploadLocalytics() {
		checkAndInitiateLocalytics();
		try {
			localyticsSession.upload();
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/* This is required to be called, so that we know the session is over. */
	public void closeLocalytics() {
		// Unlike the other helpers, this does not create the session; when none exists, the
		// resulting exception is caught and reported through addEvent.
		try {
			localyticsSession.close();
		} catch (Exception e) {
			addEvent(EventTypeEnum.ERROR_INTERACTION, e.getMessage());
			e.printStackTrace();
		}
	}
}
