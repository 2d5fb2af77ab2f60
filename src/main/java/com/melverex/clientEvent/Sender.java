/*
 * Builds ClientEvent records describing the device, app and network, and reports station start,
 * stop and error events to the server. Each public report method runs on UTMBackgroundExecutor. It
 * fills a fresh event from createClientEvent, adds the product, user and station fetched through
 * RestClient, and sends the result. Start and stop events go straight through
 * restService.sendEvent. Error events are serialized to JSON by toString and handed to
 * ClientEventService through an intent.
 */
package com.melverex.clientEvent;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melverex.domain.ClientEvent;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.rest.RestClient;
import com.melverex.service.ClientEventService;
import com.melverex.service.Constants;
import com.melverex.service.ReportService;
import com.melverex.util.LogUtils;
import com.melverex.utils.UTMBackgroundExecutor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

public class Sender {
	private static final String TAG = LogUtils.makeLogTag(Sender.class);

	/**
	 * Builds a User that carries only the id, so stop events can skip a user download.
	 */
	private static User createUser(String userId) {
		User user = new User();
		user._id = userId;
		return user;
	}

	/**
	 * Each optional block is guarded and caught on its own, so a failure in one still leaves the
	 * device and build fields set.
	 */
	private static ClientEvent createClientEvent(Context context) {
		ClientEvent clientEvent = new ClientEvent();
		clientEvent.setDeviceId(Build.ID);
		clientEvent.setDeviceModel(Build.MODEL);
		clientEvent.setOsName(Build.VERSION.RELEASE);
		clientEvent.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
		clientEvent.setSdkVersion("2.1.4");

		if (context != null) {
			try {
				PackageInfo pInfo = context.getApplicationContext().getPackageManager()
						.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
				clientEvent.setAppName(context.getPackageName());
				clientEvent.setAppVersion(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				LOGE(TAG, "Exception:cannot find the package name" + e.getMessage());
			}
		}

		if (context != null) {
			try {
				TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// This call can throw without the phone-state permission; the exception is logged
				// and the IMEI stays unset.
				String imeiStr = telManager.getDeviceId();

				clientEvent.setDeviceIMEI(imeiStr);
			} catch (Exception ex) {
				LOGE(TAG, "Exception:cannot find device IMEI" + ex);
			}
		}

		if (context != null) {
			try {
				int networkType;
				String networkOperator = null;
				TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// CDMA phones report the SIM operator instead of the network operator.
				if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					networkOperator = telManager.getNetworkOperator();// GSM or similar
				} else {
					networkOperator = telManager.getSimOperator();// SIM
				}

				if (networkOperator != null) {
					// The operator code is split into MCC and MNC: "23401" gives MCC "234" and MNC
					// "1", because the int round trip drops leading zeros; a code of three
					// characters or fewer sets neither.
					if (networkOperator.length() > 3) {
						networkType = Integer.parseInt(networkOperator.substring(0, 3));
						clientEvent.setMccCode(String.valueOf(networkType));

						networkType = Integer.parseInt(networkOperator.substring(3));
						// If the remainder is not numeric, the parse throws after the MCC has
						// already been set, leaving only the MCC on the event.
						clientEvent.setMncCode(String.valueOf(networkType));
					}
				}
			} catch (Exception e) {
				LOGE(TAG, "error fetching operator" + e);
			}
		}
		return clientEvent;
	}

	public static void stationStartInteraction(final RestClient restService, final Context context,
			final String userId, final String stationId, final Constants.ContentType type) {

		UTMBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				ClientEvent client = createClientEvent(context);
				User user = null;
				boolean isFirstAttempt = true;
				Station station = null;
				try {
					// A failure here only leaves the product code unset; the event is still sent.
					client.setProductCode(restService.getProduct());
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					// isFirstAttempt is true at this point, so getUser is always called.
					if (isFirstAttempt || user.getId().toString().equals(userId) == false) {
						// If getUser throws, getStation is skipped and the event is sent with both
						// user and station null.
						user = restService.getUser(userId);
					}
					station = restService.getStation(stationId);
				} catch (Exception e) {
					Log.w(TAG, "Could not download user. Still proceeding" + e);
				}

				client.setUser(user);
				client.setStation(station);
				// Round-trips the type through its string form before mapping it to the value
				// stored on the event.
				client.setContentType(ReportService.map2ClientEventValue(Constants.ContentType.fromString(type.toString())));
				client.setEventType(EventTypeEnum.START_STOP_INTERACTION);
				client.setContext(ContextEnum.START);
				client.setType("START");

				try {
					restService.sendEvent(client);
				} catch (Exception ex) {
					LOGE(TAG, "Problem reporting the station event to server: " + ex);
					ex.printStackTrace();
				}
			}
		});
	}

	public static void stationStopInteraction(final RestClient restService, final Context context,
			final String userId, final String stationId, final Constants.ContentType type,final long listeningTime) {
		LOGD(TAG,"stationStopInteraction(userId=" + userId + ",  stationId="+ stationId+")");
		UTMBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				ClientEvent client = createClientEvent(context);
				// Unlike the start event, no user download happens here; only the id is sent.
				User user = createUser(userId);
				try {
					client.setProductCode(restService.getProduct());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				client.setUser(user);
				Station station = null;
				try {
					station = restService.getStation(stationId);
					client.setStation(station);
				} catch (Exception ex) {
					LOGE(TAG, "Could not download station." + ex);
					// A stop event with no station is not sent at all, so that listening time is
					// lost.
					return;
				}

				client.setStationListeningTime(listeningTime);
				client.setContentType(ReportService.map2ClientEventValue(Constants.ContentType.fromString(type.toString())));
				client.setEventType(EventTypeEnum.START_STOP_INTERACTION);
				client.setContext(ContextEnum.STOP);
				client.setType("STOP");

				try {
					restService.sendEvent(client);
				} catch (Exception ex) {
					LOGE(TAG, "Problem reporting the listening time to server: " + ex);
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Serializes an event to indented JSON, leaving out null fields and reading fields directly
	 * whatever their visibility; empty beans are written instead of throwing.
	 */
	public static String toString(ClientEvent value) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();

		// Make the JSON parser simply ignore unknown fields
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Don't write null fields to json
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);

		return objectMapper.writeValueAsString(value);
	}

	public static void errorInteraction(final RestClient restService, final Context context, final String type, 
			final String userId, final String stationId, final Location location ){
		
		UTMBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				ClientEvent client = createClientEvent(context);

				User user = null;
				Station station = null;
				try {
					client.setProductCode(restService.getProduct());
				} catch (Exception e1) {
					e1.printStackTrace();
				}


				try {
					// If getUser throws, the station is left null too, and the error event still
					// goes out.
					user = restService.getUser(userId);
					station = restService.getStation(stationId);
				} catch (Exception e) {
					Log.w(TAG, "Could not download user. Still proceeding" + e);
				}

				if (location != null) {
					client.setLat(location.getLatitude());
					client.setLon(location.getLongitude());
				} else {
					Log.w(TAG, "No location set. Adding event without location");
				}

				client.setUser(user);
				client.setStation(station);
				client.setEventType(EventTypeEnum.ERROR_INTERACTION);
				client.setType(type);
				
				try{
					// Error events go through ClientEventService as JSON text in an intent extra
					// rather than a direct REST call; a serialization or startService failure is
					// only logged.
					Intent intent = new Intent(context, ClientEventService.class);
					intent.setAction("com.melverex.intent.action.SEND_CLIENT_EVENT");
					String eventText = Sender.toString(client);
					intent.putExtra("com.melverex.intent.extra.CLIENT_EVENT_TEXT", eventText);
					context.startService(intent);	
				} catch (Exception ex){
					LOGE(TAG, "Problem reporting the ad event to server"+ex);
				}
			}

		});
	}

}
