/*
 * Builds analytics events and sends each one to two places: a Localytics session and the backend
 * through RestFactory's client. Every public addEvent overload follows the same steps on a new
 * background thread. It builds a ClientEvent with device, app and user data in createClientObject,
 * then adds the event's own fields to both the ClientEvent and a string map. setClientData copies
 * the shared client fields into that map, and tagEventForLocalytics tags the map before sendEvent
 * posts the object. The one shared mutable state is the static Localytics session, which is
 * created lazily and released by closeLocalytics.
 */
package com.melverex.client.event;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.service.OnetimeLocationService;
import com.melverex.domain.Ad;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Song;
import com.melverex.domain.Station;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ProfileFieldEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.rest.RestFactory;
import com.melverex.util.LogUtils;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

public class Events {

    private static final String TAG = LogUtils.makeLogTag(Events.class);
    /**
     * Shared by every thread that logs an event. It is created lazily by createClientObject or
     * checkAndInitiateLocalytics, and reset to null by closeLocalytics so that the next use builds
     * a new one.
     */
    private static LocalyticsSession localyticsSession = null;

    /**
     * Returns a ClientEvent filled with device, package, telephony and user-profile data read from
     * UtmApp and the system. Every lookup that can fail is guarded separately, so a failure only
     * leaves that field unset and the object is still returned. Each addEvent overload calls this
     * first and then adds its own event-specific fields.
     */
    public static ClientEvent createClientObject(Context context) {
        final UtmApp app = UtmApp.getInstance();
        final ClientEvent client = new ClientEvent();
        // android.os.Build.ID is the platform build label, so setDeviceId receives a build string
        // here, not a per-handset identifier.
        client.setDeviceId(android.os.Build.ID);
        client.setDeviceModel(android.os.Build.MODEL);
        client.setOsName(android.os.Build.VERSION.RELEASE);

        // Creates the shared session if none exists yet, but does not call open().
        // checkAndInitiateLocalytics then sees a non-null session and skips its own open(), so
        // opening such a session is left to openLocalytics.
        if (localyticsSession == null) {
            localyticsSession = new LocalyticsSession(context);
        }

        // Any exception from reading the current session's device, including a null session, is
        // caught and printed, and the product code is left unset.
        try {
            client.setProductCode(app.getCurrentSession().getDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // versionName is stored as the app name, and versionCode is stored as a decimal string as
        // the app version. For example, versionCode 27 becomes "27".
        try {
            PackageInfo packInfo = app.getApplicationContext().getPackageManager()
                    .getPackageInfo(app.getApplicationContext().getPackageName(), 0);
            client.setAppName(packInfo.versionName);
            client.setAppVersion(Integer.toString(packInfo.versionCode));

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Exception:cannot find the package name" + e.getMessage());
        }

        // getDeviceId can throw SecurityException when the phone-state permission is not granted,
        // and a missing telephony service gives a null manager. Both cases end in this catch, and
        // the IMEI stays unset.
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context
                    .TELEPHONY_SERVICE);
            client.setDeviceIMEI(telephonyManager.getDeviceId());
        } catch (Exception e) {
            Log.d(TAG, "Exception:cannot find device IMEI" + e.getMessage());
        }

        // The user object is attached only when it has an id. The profile fields below are still
        // copied for a current user whose id is null.
        if (app.getCurrentUser() != null && app.getCurrentUser().getId() != null) {
            client.setUser(app.getCurrentUser());
        }

        // Gender and birthday come from the in-app profile and from the Facebook profile
        // separately. Each null value is skipped, so either profile may contribute zero, one or
        // two fields.
        if (app.getCurrentUser() != null) {
            if (app.getCurrentUser().getUTuneMeProfile() != null) {
                if (app.getCurrentUser().getUTuneMeProfile().getGender() != null)
                    client.setUTMgender(app.getCurrentUser().getUTuneMeProfile().getGender());

                if (app.getCurrentUser().getUTuneMeProfile().getBirthday() != null)
                    client.setUTMbirthday(app.getCurrentUser().getUTuneMeProfile().getBirthday());
            }
            if (app.getCurrentUser().getFacebookProfile() != null) {
                if (app.getCurrentUser().getFacebookProfile().getGender() != null)
                    client.setFBgender(app.getCurrentUser().getFacebookProfile().getGender());

                if (app.getCurrentUser().getFacebookProfile().getBirthday() != null)
                    client.setFBbirthday(app.getCurrentUser().getFacebookProfile().getBirthday());
            }

            // userFB is true only when a Facebook profile exists and reports being logged on.
            if (app.getCurrentUser().getFacebookProfile() != null && app.getCurrentUser().getFacebookProfile()
                    .isLoggedOn()) {
                client.setUserFB(true);
            } else {
                client.setUserFB(false);
            }

        } else {
            // With no current user, userFB is set to false only when shared preferences still hold
            // a "user_id". Otherwise it keeps whatever default ClientEvent gives it.
            if (app.getSharedPreferences().getString("user_id", null) != null) {
                client.setUserFB(false);
            }
        }
        return client;
    }

    /**
     * Copies the client-level fields of clientEvent into the map that is tagged to Localytics,
     * writing a key only when its value is non-null. It runs after each overload has put its
     * event-specific keys. None of the keys written here match those keys, so neither set
     * overwrites the other. A null clientEvent leaves the map untouched.
     */
    private static void setClientData(Context context, ClientEvent clientEvent, final Map<String, String> values) {

        if (clientEvent != null) {
            if (clientEvent.getDeviceId() != null)
                values.put("deviceId", clientEvent.getDeviceId());

            if (clientEvent.getDeviceModel() != null)
                values.put("deviceModel", clientEvent.getDeviceModel());

            if (clientEvent.getOsName() != null)
                values.put("osName", clientEvent.getOsName());

            // Wrapped in try because a null product code makes the nested getProductCode call
            // throw. The exception is printed and the key is omitted.
            try {
                values.put("productCode", clientEvent.getProductCode().getProductCode());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (clientEvent.getAppName() != null)
                values.put("appName", clientEvent.getAppName());

            if (clientEvent.getAppVersion() != null)
                values.put("appVersion", clientEvent.getAppVersion());

            if (clientEvent.getDeviceIMEI() != null)
                values.put("deviceIMEI", clientEvent.getDeviceIMEI());

            // Always written. String.format with %s turns the boolean into "true" or "false".
            values.put("userFB", String.format("%s", clientEvent.isUserFB()));

            if (clientEvent.getFBbirthday() != null)
                values.put("fbUserBirthday", clientEvent.getFBbirthday().toString());

            if (clientEvent.getFBgender() != null)
                values.put("fbUserGender", clientEvent.getFBgender().getLabel());

            if (clientEvent.getUTMbirthday() != null)
                values.put("utmUserBirthday", clientEvent.getUTMbirthday().toString());

            if (clientEvent.getUTMgender() != null)
                values.put("utmUserGender", clientEvent.getUTMgender().getLabel());


            // The "user" key has three forms. With a Facebook profile it is "id ,  name", for
            // example id 42 and name N gives "42 ,  N". With a user but no profile, the guest
            // string from resources takes the place of the name.
            if (clientEvent.getUser() != null && clientEvent.getUser().getFacebookProfile() != null) {
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(),
                        clientEvent.getUser().getFacebookProfile().getName()));
            } else if (clientEvent.getUser() != null) {
                values.put("user", String.format("%s ,  %s", clientEvent.getUser().getId(), context.getResources()
                        .getString(R.string.logged_as_guest)));
            } else {
                // With no user, %s formats the null id as the text "null", giving "null ,  "
                // followed by the guest string.
                values.put("user", String.format("%s ,  %s", null, context.getResources().getString(R.string
                        .logged_as_guest)));
            }
        }
    }

    /**
     * The only overload that returns its started thread, so a caller can join it or check whether
     * it is alive. contextEnum START_UP also gathers operator codes and coordinates before
     * sending. The whole body runs inside one try, so a failure in any step, including Localytics
     * or the REST send, is only logged.
     */
    public static Thread addEvent(final Context context, final EventTypeEnum eventType, final String interactionType,
                                  final ContextEnum contextEnum) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Adding Event : " + eventType.getLabel());
                    Log.d(TAG, "Adding Event interactionType : " + interactionType);
                    // contextEnum may be null here. eventType has no null check, and a null
                    // eventType throws inside the try and is logged as a failure.
                    Log.d(TAG, "Adding Event contextEnum : " + (contextEnum != null ? contextEnum.getLabel() : null));
                    final UtmApp app = UtmApp.getInstance();
                    final ClientEvent clientEvent = createClientObject(context);
                    clientEvent.setEventType(eventType);
                    Map<String, String> values = new HashMap<>();

                    // START_UP is the only context for which this overload reads mobile operator
                    // codes and location.
                    if (contextEnum == ContextEnum.START_UP) {
                        Log.e(TAG, "Adding Event : " + "ContextEnum.START_UP" + eventType.getLabel());
                        try {
                            int mcc, mnc;
                            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String networkOperator;

                            // For CDMA phones the SIM operator is read instead of the network
                            // operator. Both calls return the MCC digits followed by the MNC
                            // digits.
                            if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                                networkOperator = tel.getNetworkOperator();
                            } else {
                                networkOperator = tel.getSimOperator();
                            }
                            // The string must be longer than 3 characters, so at least one MNC
                            // digit follows the 3-digit MCC. For example, "310260" gives mcc 310
                            // and mnc 260.
                            if (networkOperator != null && networkOperator.length() > 3) {

                                mcc = Integer.parseInt(networkOperator.substring(0, 3));

                                if (String.valueOf(mcc) != null)
                                    values.put("mccCode", String.valueOf(mcc));
                                clientEvent.setMccCode(String.valueOf(mcc));

                                // parseInt drops leading zeros, so an MNC of "05" is stored as
                                // "5". A non-numeric part throws and reaches the catch below,
                                // leaving both codes unset or only the MCC set.
                                mnc = Integer.parseInt(networkOperator.substring(3));
                                if (String.valueOf(mnc) != null)
                                    values.put("mncCode", String.valueOf(mnc));
                                clientEvent.setMncCode(String.valueOf(mnc));

                            } else {
                                Log.w(TAG, "Could not find any operator");
                            }
                        } catch (Exception e) {
                            // Covers a null TelephonyManager as well as parse failures. The event
                            // is still sent without operator codes.
                            Log.e(TAG, "Error fetching operator");
                        }

                        // A coordinate of exactly 0.0 is treated as unknown, and either one being
                        // zero starts OnetimeLocationService.
                        if (UtmApp.getInstance().getLocationLatitude() == 0.0 || UtmApp.getInstance()
                                .getLocationLongitude() == 0.0) {
                            Log.d(TAG, "Could not find location coordinates.. Downloading once again...");
                            final Intent adDownloadService = new Intent(context, OnetimeLocationService.class);
                            // startService returns at once and the service runs later, so this
                            // event still carries the coordinates read just below.
                            context.startService(adDownloadService);
                        }

                        // The coordinates are set on the ClientEvent only and not added to the
                        // Localytics map, unlike the overload that takes an int location.
                        clientEvent.setLat(app.getLocationLatitude());
                        clientEvent.setLon(app.getLocationLongitude());
                    }

                    // Each optional field is set on the ClientEvent for the backend and also put
                    // in the map for Localytics.
                    if (contextEnum != null) {
                        clientEvent.setContext(contextEnum);
                        values.put("context", contextEnum.getLabel());
                    }
                    if (interactionType != null) {
                        clientEvent.setType(interactionType);
                        values.put("type", interactionType);
                    }

                    // Must run after the event-specific keys are in the map and before tagging, so
                    // that the Localytics event carries both sets of keys.
                    setClientData(context, clientEvent, values);

                    LogUtils.LOGD(TAG, "241 Client event " + clientEvent);
                    // Localytics is tagged before the backend send. Exceptions from tagging are
                    // caught inside tagEventForLocalytics, so sendEvent still runs.
                    tagEventForLocalytics(context, eventType.getLabel(), values);
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    com.melverex.util.LogUtils.LOGE(TAG, "Failure: " + e);
                    e.printStackTrace();
                }
            }
        });
        // The thread is started before it is returned, so the caller never needs to call start().
        thread.start();
        return thread;
    }

    /**
     * Logs an event about an ad, with optional context and interaction type. Exceptions are caught
     * only around the REST send, so a throw earlier in run ends this thread without the log line.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final Ad ad, final
    ContextEnum contextEnum, final String interactionType) {

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding event to backend");
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<>();

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    // The ad is described as "( id ,  title )" using the title's "en" value. For
                    // example, id 7 with title T gives "( 7 ,  T )".
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);

                // A failed send is only logged at debug level. The event is not retried or queued.
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        thread.start();
    }

    /**
     * Sends an event that carries only the type and the common client data.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<>();

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Reports an error text to the backend only. It does not tag Localytics, which is why the
     * Localytics helpers below can report their own failures through this overload without calling
     * back into themselves.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String errorText) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Error interaction for Localytics: " + errorText);
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                clientEvent.setErrorText(errorText);
                // The type is always set to the fixed string "Other", and no context is attached.
                clientEvent.setType("Other");

                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    Log.e(TAG, "error reporting localytics error " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Covers song, station, ad, service, context and interaction type, each of which is optional.
     * The whole body is in one try, so a failure anywhere is logged and the event is dropped.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final Ad ad, final Song song,
                                final Station station, final ServiceEnum service, final ContextEnum contextEnum,
                                final String interactionType) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Adding Event : " + eventType.getLabel());
                    final ClientEvent clientEvent = createClientObject(context);
                    clientEvent.setEventType(eventType);
                    Map<String, String> values = new HashMap<String, String>();

                    if (song != null) {
                        clientEvent.setSong(song);
                        // Song and station entries use the "id ,  name" format, for example "12 ,
                        // S".
                        values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));

                    }
                    if (station != null) {
                        values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                        clientEvent.setStation(station);
                    }
                    if (ad != null) {

                        clientEvent.setAdvert(ad);
                        values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                    }

                    if (contextEnum != null) {
                        clientEvent.setContext(contextEnum);
                        values.put("context", contextEnum.getLabel());
                    }

                    if (service != null) {
                        clientEvent.setService(service);
                        // The service enum is written through its toString result, not a label.
                        values.put("service", String.format("%s", service));

                    }

                    if (interactionType != null) {
                        clientEvent.setType(interactionType);
                        values.put("type", interactionType);

                    }

                    setClientData(context, clientEvent, values);

                    tagEventForLocalytics(context, eventType.getLabel(), values);

                    // The send is the last step inside the try, so any earlier failure skips it.
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    com.melverex.util.LogUtils.LOGE(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records a theme change. Both theme strings go only into the Localytics map and are not set
     * on the ClientEvent sent to the backend.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String oldTheme, final
    String newTheme) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();
                // Both keys are put even when the value passed in is null.
                values.put("oldTheme", oldTheme);
                values.put("newTheme", newTheme);

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);

                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Attaches an error text along with the optional song, station and ad. The text is stored on
     * both the ClientEvent and the map.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final Ad ad, final Song song,
                                final Station station, final String errorText) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                if (ad != null) {

                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                // Set unconditionally, so a null errorText is sent and tagged as null.
                clientEvent.setErrorText(errorText);
                values.put("errorText", errorText);

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);

                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records a station search. The search text is stored unconditionally on both the ClientEvent
     * and the map, and the station only when non-null.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final Station station, final
    String searchText) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                clientEvent.setSearchText(searchText);
                values.put("searchText", searchText);

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records a profile field. The field is written to the map through toString, and nothing is
     * added when it is null.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final ProfileFieldEnum
            profileField) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (profileField != null) {
                    values.put("profileField", profileField.toString());
                    clientEvent.setProfileField(profileField);
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Has the same fields as the eight-argument overload that begins with an Ad, in a different
     * parameter order. Here only the REST send is guarded, and a debug line is logged after a send
     * that did not throw.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String interactionType,
                                final ContextEnum contextEnum, final Ad ad, final Song song, final Station station,
                                final ServiceEnum service) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                if (service != null) {
                    clientEvent.setService(service);
                    values.put("service", String.format("%s", service));
                }

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                    Log.i(TAG, "Tweet Status onAdShared Successfully");
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Unlike the other overloads, this one always records coordinates and mobile operator codes,
     * whatever the context.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String interactionType,
                                final ContextEnum contextEnum, final Ad ad, final Song song, final Station station,
                                final int location) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                // A zero latitude or longitude starts OnetimeLocationService, and the current
                // values are still used for this event.
                if (UtmApp.getInstance().getLocationLatitude() == 0.0 || UtmApp.getInstance()
                        .getLocationLongitude() == 0.0) {
                    Log.d(TAG, "Could not find location coordinates.. Downloading once again...");
                    final Intent adDownloadService = new Intent(context, OnetimeLocationService.class);
                    context.startService(adDownloadService);
                }

                clientEvent.setLat(UtmApp.getInstance().getLocationLatitude());
                clientEvent.setLon(UtmApp.getInstance().getLocationLongitude());
                // The coordinates are written into the map as decimal strings, for example 0.0
                // when no fix exists yet.
                if (UtmApp.getInstance() != null) {
                    values.put("lat", "" + UtmApp.getInstance().getLocationLatitude());
                    values.put("lon", "" + UtmApp.getInstance().getLocationLongitude());
                }

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }
                // Same operator lookup as the START_UP branch. For example, "23415" gives mcc 234
                // and mnc 15, and a string of 3 characters or fewer only logs a warning.
                try {
                    int mcc, mnc;
                    TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String networkOperator;

                    if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                        networkOperator = tel.getNetworkOperator();
                    } else {
                        networkOperator = tel.getSimOperator();
                    }
                    if (networkOperator != null && networkOperator.length() > 3) {

                        mcc = Integer.parseInt(networkOperator.substring(0, 3));

                        if (String.valueOf(mcc) != null)
                            values.put("mccCode", String.valueOf(mcc));
                        clientEvent.setMccCode(String.valueOf(mcc));

                        mnc = Integer.parseInt(networkOperator.substring(3));
                        if (String.valueOf(mnc) != null)
                            values.put("mncCode", String.valueOf(mnc));
                        clientEvent.setMncCode(String.valueOf(mnc));

                    } else {
                        Log.w(TAG, "Could not find any operator");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error fetching operator");
                }
                // Client data and tagging come after the operator lookup so that the map includes
                // the mccCode and mncCode keys.
                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);

                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * The station recorded here is always the app's current station, read from UtmApp, and not one
     * passed by the caller.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final ContextEnum contextEnum,
                                final Ad ad, final Song song, final SimpleStation simpleStation) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                // getCurrentStation is called separately for the check, id, name and setter. A
                // change between the calls on another thread can mix values from two stations.
                if (UtmApp.getInstance().getCurrentStation() != null) {
                    values.put("station", String.format("%s ,  %s", UtmApp.getInstance().getCurrentStation().getId(),
                            UtmApp.getInstance().getCurrentStation().getName()));
                    clientEvent.setStation(UtmApp.getInstance().getCurrentStation());
                }

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records a station change. The current station goes under "station" and the selected one
     * under "selectedStation", and each is set on the ClientEvent separately.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final ContextEnum contextEnum,
                                final String interactionType, final Station currentStation, final Station
                                        selectedStation) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (currentStation != null) {
                    values.put("station", String.format("%s ,  %s", currentStation.getId(), currentStation.getName()));
                    clientEvent.setStation(currentStation);
                }

                if (selectedStation != null) {
                    values.put("selectedStation", String.format("%s ,  %s", selectedStation.getId(),
                            selectedStation.getName()));
                    clientEvent.setSelectedStation(selectedStation);
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Has the same fields as the previous overload plus an optional song and ad. The ad title
     * still requires a non-null getTitle, or this thread ends at that line.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String interactionType,
                                final ContextEnum contextEnum, final Song song, final Ad ad, final Station
                                        currentStation, final Station selectedStation) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                if (currentStation != null) {
                    values.put("station", String.format("%s ,  %s", currentStation.getId(), currentStation.getName
                            ()));
                    clientEvent.setStation(currentStation);
                }

                if (selectedStation != null) {
                    values.put("selectedStation", String.format("%s ,  %s", selectedStation.getId(),
                            selectedStation.getName()));
                    clientEvent.setSelectedStation(selectedStation);
                }

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records song, station, ad and context without an interaction type. Each value is skipped
     * when null.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final ContextEnum contextEnum,
                                final Ad ad, final Song song, final Station station) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (song != null) {
                    clientEvent.setSong(song);
                    values.put("song", String.format("%s ,  %s", song.getId(), song.getName()));
                }

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                if (ad != null) {
                    clientEvent.setAdvert(ad);
                    values.put("ad", String.format("( %s ,  %s )", ad.getId(), ad.getTitle().getValue("en")));
                }

                if (contextEnum != null) {
                    clientEvent.setContext(contextEnum);
                    values.put("context", contextEnum.getLabel());
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Takes the context before the event type. For START_UP it attaches operator codes and
     * coordinates like the first overload. It never sets the context itself on the ClientEvent or
     * in the map.
     */
    public static void addEvent(final Context context, final ContextEnum contextEnum, final EventTypeEnum eventType) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<>();

                // The codes are put in the map, but the coordinates are set only on the
                // ClientEvent.
                if (contextEnum == ContextEnum.START_UP) {
                    try {
                        int mcc, mnc;
                        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String networkOperator;

                        if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                            networkOperator = tel.getNetworkOperator();
                        } else {
                            networkOperator = tel.getSimOperator();
                        }
                        if (networkOperator != null && networkOperator.length() > 3) {

                            mcc = Integer.parseInt(networkOperator.substring(0, 3));

                            if (String.valueOf(mcc) != null)
                                values.put("mccCode", String.valueOf(mcc));
                            clientEvent.setMccCode(String.valueOf(mcc));

                            mnc = Integer.parseInt(networkOperator.substring(3));
                            if (String.valueOf(mnc) != null)
                                values.put("mncCode", String.valueOf(mnc));
                            clientEvent.setMncCode(String.valueOf(mnc));

                        } else {
                            Log.w(TAG, "Could not find any operator");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error fetching operator");
                    }

                    // Either coordinate being exactly 0.0 starts a one-time location request, and
                    // the event uses the values available now.
                    if (UtmApp.getInstance().getLocationLatitude() == 0.0 || UtmApp.getInstance()
                            .getLocationLongitude() == 0.0) {
                        Log.d(TAG, "Could not find location coordinates.. Downloading once again...");
                        final Intent adDownloadService = new Intent(context, OnetimeLocationService.class);
                        context.startService(adDownloadService);
                    }

                    clientEvent.setLat(UtmApp.getInstance().getLocationLatitude());
                    clientEvent.setLon(UtmApp.getInstance().getLocationLongitude());


                }

                // Unlike the first overload, tagging and sending run outside any shared try. Only
                // sendEvent's exceptions are caught.
                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                LogUtils.LOGD(TAG, "Event data " + clientEvent);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Records an interaction type with an optional station and no context.
     */
    public static void addEvent(final Context context, final EventTypeEnum eventType, final String interactionType,
                                final Station station) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Adding Event : " + eventType.getLabel());
                final ClientEvent clientEvent = createClientObject(context);
                clientEvent.setEventType(eventType);
                Map<String, String> values = new HashMap<String, String>();

                if (interactionType != null) {
                    clientEvent.setType(interactionType);
                    values.put("type", interactionType);
                }

                if (station != null) {
                    values.put("station", String.format("%s ,  %s", station.getId(), station.getName()));
                    clientEvent.setStation(station);
                }

                setClientData(context, clientEvent, values);
                tagEventForLocalytics(context, eventType.getLabel(), values);
                try {
                    RestFactory.getClientInstance().sendEvent(clientEvent);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Failed to send event: " + e);
                }
            }
        });
        t.start();
    }


    /**
     * Tags one named event with its attribute map on the shared session, creating and opening the
     * session first when none exists.
     */
    public static void tagEventForLocalytics(Context context, String event, Map<String, String> value) {
        checkAndInitiateLocalytics(context);
        try {
            Log.e(TAG, "Events tagEventForLocalytics ");
            // Each map entry becomes an attribute of the tagged event.
            localyticsSession.tagEvent(event, value);
        } catch (Exception e) {
            Log.e(TAG, "Events Error : " + e);
            // The failure goes through the error overload, which only posts to the backend. A
            // tagging error therefore cannot trigger another tagging call.
            Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tags a screen name on the shared session, creating the session on demand. Failures are
     * reported to the backend as ERROR_INTERACTION events.
     */
    public static void tagScreenForLocalytics(Context context, String screen) {
        checkAndInitiateLocalytics(context);
        try {
            localyticsSession.tagScreen(screen);
        } catch (Exception e) {
            Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates and opens a session only when none exists. An existing session is reused as is, even
     * if it was created by createClientObject without being opened.
     */
    public static void checkAndInitiateLocalytics(Context context) {
        if (localyticsSession == null) {
            // The application context is used, not the caller's, so the long-lived static session
            // does not hold an Activity.
            localyticsSession = new LocalyticsSession(UtmApp.getInstance().getApplicationContext());
            try {
                localyticsSession.open();
            } catch (Exception e) {
                // If open() fails, the session stays assigned, so later calls skip this branch and
                // use the unopened session.
                Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the shared session to upload its stored events, creating and opening the session first
     * when none exists.
     */
    public static void uploadLocalytics(Context context) {
        checkAndInitiateLocalytics(context);
        try {
            localyticsSession.upload();
        } catch (Exception e) {
            Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the shared session, so it is the call that opens a session created earlier in
     * createClientObject. A session created by checkAndInitiateLocalytics just before is opened a
     * second time.
     */
    public static void openLocalytics(Context context) {
        checkAndInitiateLocalytics(context);
        try {
            localyticsSession.open();
        } catch (Exception e) {
            Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the shared session without creating one first. It is the only place the session is
     * set back to null.
     */
    public static void closeLocalytics(Context context) {
        try {
            localyticsSession.close();
            // Reached only after close() returns normally. If close() throws, the field keeps the
            // old session.
            localyticsSession = null;
        } catch (Exception e) {
            Events.addEvent(context, EventTypeEnum.ERROR_INTERACTION, e.getMessage());
            e.printStackTrace();
        }
    }
}
