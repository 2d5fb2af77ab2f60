/*
 * Collects one analytics event before it is sent for reporting. Callers fill in device, app, OS,
 * network, user, station, ad, song and event details, either through the setters or straight into
 * the public fields. The timestamp and the server class name are preset when the object is
 * constructed. toString gives a short summary of only the type, eventType, context, content type
 * and listening time.
 */
package com.melverex.domain;

import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.GenderEnum;
import com.melverex.domain.type.ProfileFieldEnum;
import com.melverex.domain.type.ServiceEnum;

import java.util.Date;

/**
 * Analytics event collected from the application for reporting.
 *
 * @see Ad
 */
public class ClientEvent {

    /**
     * Package-private, unlike the other fields. It is written only by setProfileField and has no
     * getter.
     */
    ProfileFieldEnum profileField;
    public String searchText;

    public Song song;
    public String songName;
    public String errorText;
    /**
     * Despite the name, this holds a whole Product object, not a code string.
     */
    public Product productCode;
    public ServiceEnum service;

    public String deviceId;
    public String deviceIMEI;
    public String appName;
    public String appVersion;

    public String osName;
    public String osVersion;

    public String deviceModel;

    public String mccCode;
    public String mncCode;
    public String contentType;

    public String sdkVersion;

    public String _id;
    /**
     * Preset so that every new event reports this server-side class name, unless the public field
     * is reassigned.
     */
    public String _class = "com.utm.domain.ClientEvent";
    /**
     * A free-form string set through setType, kept separate from the eventType enum. toString
     * prints both.
     */
    public String type;

    public Station station;
    public Station selectedStation;
    public User user;
    public Ad advert;

    public Long seekPosition;

    public Long startPosition;
    /**
     * Stamped when the object is constructed, not when the event is sent. A reused instance keeps
     * its first time.
     */
    public Date ts = new Date();

    /**
     * Boxed. toString appends it only when it is set and non-zero.
     */
    public Long stationListeningTime;
    public EventTypeEnum eventType;

    public ContextEnum context;
    public GenderEnum FBgender;
    /**
     * Primitive, so it reads false until setUserFB is called.
     */
    public boolean userFB;
    public GenderEnum UTMgender;
    /**
     * The two birthday fields use different types: a Date here and a String in FBbirthday.
     */
    public Date UTMbirthday;
    public String FBbirthday;

    /**
     * Boxed, so they stay null when never set. The setters take a primitive double, so they cannot
     * clear a value back to null.
     */
    public Double lat, lon;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public void setType(String s) {
        this.type = s;
    }

    public void setContext(ContextEnum context) {
        this.context = context;
    }

    public void setProductCode(Product productCode) {
        this.productCode = productCode;
    }
    public Product getProductCode() { return productCode; }

    public void setAppName(String appName) { this.appName = appName; }
    public String getAppName() { return appName; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getAppVersion() { return appVersion; }

    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceId() { return deviceId; }

    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public String getDeviceModel() { return deviceModel; }

    public void setOsName(String osName) { this.osName = osName; }
    public String getOsName() { return osName; }

    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }
    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public void setMccCode(String mccCode) { this.mccCode = mccCode; }

    public void setMncCode(String mncCode) { this.mncCode = mncCode; }

    public void setLat(double lat) { this.lat = lat; }

    public void setLon(double lon) { this.lon = lon; }

    public void setUser(User user) {
        this.user = user;
    }
    public User getUser() {
        return this.user;
    }

    public void setUserFB(boolean userFB) {
        this.userFB = userFB;
    }

    public void setUTMgender(GenderEnum UTMgender) { this.UTMgender = UTMgender; }
    public GenderEnum getUTMgender() {
        return UTMgender;
    }

    public void setUTMbirthday(Date bDay) {
        UTMbirthday = bDay;
    }
    public Date getUTMbirthday() { return UTMbirthday; }

    public void setFBbirthday(String bDay) {
        FBbirthday = bDay;
    }
    public String getFBbirthday() {
        return FBbirthday;
    }

    public GenderEnum getFBgender() { return FBgender; }
    public void setFBgender(GenderEnum FBgender) { this.FBgender = FBgender; }

    public boolean isUserFB() {
        return userFB;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public void setAdvert(Ad advert) {
        this.advert = advert;
    }
    public Ad getAdvert() {
        return this.advert;
    }

    public void setStationListeningTime(long l) {
        this.stationListeningTime = l;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public ServiceEnum getService() {
        return service;
    }

    public void setService(ServiceEnum service) {
        this.service = service;
    }

    public Station getSelectedStation() {
        return selectedStation;
    }

    public void setSelectedStation(Station selectedStation) {
        this.selectedStation = selectedStation;
    }

    public void setProfileField(ProfileFieldEnum profileField) {
        this.profileField = profileField;
    }

    public Station getStation() {
        return station;
    }

    @Override
    public String toString() {
        // The result starts with ": ". For example, type "play" with nothing else set gives ":
        // type=play, eventType=null, context=null, content=null".
        String s = ": type=" + type + ", eventType=" +  eventType + ", context=" + context + ", content=" + contentType;
        // The null test comes first so the comparison with 0L never unboxes a null. A time of 0 is
        // left out. A time of 120 adds " (120)".
        if (stationListeningTime != null && stationListeningTime != 0L) {
            s += " (" + stationListeningTime + ")";
        }

        return s;
    }
}
