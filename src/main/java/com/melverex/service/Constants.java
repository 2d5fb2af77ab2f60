/*
 * Shared string keys for the listening service and its callers. The ACTION_ values name intent
 * actions, the EXTRA_ values name intent extras, and the EVENT_ values are plain event names. The
 * three nested enums each map a constant to a fixed wire string, and can turn such a string back
 * into the constant. Fields declared in an interface are implicitly public static final, and
 * nested enums are implicitly static, so all of these can be used without an instance.
 */
package com.melverex.service;

public interface Constants {

    String PREFERENCES_FILE = "com.melverex.prefs";

    /**
     * ListeningSessionService switches on three of these actions: LISTENING_STARTED,
     * LISTENING_STOPPED and REPORT_LISTENING_TIME. The value of ACTION_LISTENING_STOPPED ends in
     * LISTENING_FINISHED, so senders must use the constant rather than a string built from its
     * name.
     */
    String ACTION_LISTENING_STARTED = "com.melverex.intent.action.LISTENING_STARTED";
    String ACTION_LISTENING_STOPPED = "com.melverex.intent.action.LISTENING_FINISHED";
    String ACTION_UPDATE_STATION = "com.melverex.intent.action.UPDATE_STATION";
    String ACTION_UPDATE_STATIONS = "com.melverex.intent.action.UPDATE_STATIONS";
    String ACTION_UPDATE_ADS = "com.melverex.intent.action.UPDATE_ADS";
    String ACTION_SEND_CLIENT_EVENT = "com.melverex.intent.action.SEND_CLIENT_EVENT";
    String ACTION_REPORT = "com.melverex.intent.action.REPORT";
    String ACTION_AD_STARTED = "com.melverex.intent.action.AD_STARTED";
    String ACTION_AD_FINISHED = "com.melverex.intent.action.AD_FINISHED";
    String ACTION_REPORT_LISTENING_TIME = "com.melverex.intent.action.REPORT_LISTENING_TIME";
    String ACTION_PRE_ROLL_ADS_UPDATED = "com.melverex.intent.action.PRE_ROLL_ADS_UPDATED";
    String ACTION_UPDATE_PRE_ROLL_ADS = "com.melverex.intent.action.UPDATE_PRE_ROLL_ADS";
    String ACTION_UPDATE_FAVORITED_ADS = "com.melverex.intent.action.UPDATE_FAVORITED_ADS";
    String ACTION_SEND_COLLECTED_CLIENT_EVENT = "com.melverex.intent.action.SEND_COLLECTED_CLIENT_EVENTS";


    /**
     * Extra keys. For ACTION_LISTENING_STARTED the service reads the station id, user id and
     * content type as strings, and the location as a Parcelable.
     */
    String EXTRA_USER_ID = "com.melverex.intent.extra.USER_ID";
    String EXTRA_STATION_ID = "com.melverex.intent.extra.STATION_ID";
    String EXTRA_PODCAST_ID = "com.melverex.intent.extra.PODCAST_ID";
    String EXTRA_EPISODE_ID = "com.melverex.intent.extra.EPISODE_ID";
    String EXTRA_AD_ID = "com.melverex.intent.extra.AD_ID";
    String EXTRA_LOCATION = "com.melverex.intent.extra.EXTRA_LOCATION";
    String EXTRA_SONG_INTERACTION = "com.melverex.intent.extra.SONG_INTERACTION";
    String EXTRA_CLIENT_EVENT_TEXT = "com.melverex.intent.extra.CLIENT_EVENT_TEXT";
    String EXTRA_SONG_ID = "com.melverex.intent.extra.SONG_ID";
    String EXTRA_EVENT = "com.melverex.intent.extra.EXTRA_REPORT";
    String EXTRA_AD_INTERACTION = "com.melverex.intent.extra.AD_INTERACTION";
    String EXTRA_AD_SLOT_TYPE = "com.melverex.intent.extra.AD_SLOT_TYPE";
    String EXTRA_AD_SLOT_LENGTH = "com.melverex.intent.extra.AD_SLOT_LENGTH";
    String EXTRA_AD_SLOT_DECLINE_REASON = "com.melverex.intent.extra.AD_SLOT_DECLINE_REASON";
    String EXTRA_LISTENING_TIME = "com.melverex.intent.extra.EXTRA_LISTENING_TIME";
    String EXTRA_PRE_ROLL_UPDATE_STATUS = "com.melverex.intent.extra.PRE_ROLL_UPDATE_STATUS";
    String EXTRA_AD_IMPRESSION_ID = "com.melverex.intent.extra.AD_IMPRESSION_ID";
    String EXTRA_CONTENT_TYPE = "com.melverex.intent.extra.EXTRA_CONTENT_TYPE";
    String EXTRA_ERROR_MESSAGE = "com.melverex.intent.extra.ERROR_MESSAGE";
    String EXTRA_CURRENT_POSITION = "com.melverex.intent.extra.EXTRA_CURRENT_POSITION";
    String EXTRA_SEEK_POSITION = "com.melverex.intent.extra.EXTRA_SEEK_POSITION";
    String EXTRA_COLLECTED_CLIENT_EVENT_ID = "com.melverex.intent.extra.EXTRA_COLLECTED_CLIENT_EVENT_ID";

    /**
     * Unlike the actions and extras, these event names carry no package prefix; each value equals
     * its field name.
     */
    String EVENT_USER_INTERACTION_AD = "EVENT_USER_INTERACTION_AD";
    String EVENT_AD_STARTED = "EVENT_AD_STARTED";
    String EVENT_AD_COMPLETED = "EVENT_AD_COMPLETED";
    String EVENT_CONTENT_STOPPED = "EVENT_CONTENT_STOPPED";
    String EVENT_CONTENT_PAUSED = "EVENT_CONTENT_PAUSED";
    String EVENT_CONTENT_RESUMED = "EVENT_CONTENT_RESUMED";
    String EVENT_SLOT_DETECTED = "EVENT_SLOT_DETECTED";
    String EVENT_SLOT_DECLINED = "EVENT_SLOT_DECLINED";
    String EVENT_SLOT_CONSUMED = "EVENT_SLOT_CONSUMED";
    String EVENT_INIT_SDK = "EVENT_INIT_SDK";
    String EVENT_CONTENT_SELECTED = "EVENT_CONTENT_SELECTED";
    String EVENT_CONTENT_STARTED = "EVENT_CONTENT_STARTED";
    String EVENT_SONG_PLAYED = "EVENT_SONG_PLAYED";
    String EVENT_ERROR = "EVENT_ERROR";
    String EVENT_CONTENT_SEEK = "EVENT_CONTENT_SEEK";

    /**
     * The service parses the content_type column of listening-session rows with fromString. That
     * column must therefore hold one of these strings, in any letter case, or the parse throws.
     */
    enum ContentType {

        /**
         * toString returns the string in parentheses, not the enum constant name. For example,
         * LIVE.toString() gives "CONTENT_TYPE_LIVE".
         */
        LIVE("CONTENT_TYPE_LIVE"), OM_DEMAND("CONTENT_TYPE_ON_DEMAND"), NO_CONTENT("CONTENT_TYPE_NO_CONTENT");

        private String name;

        private ContentType(String string) {
            this.name = string;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * The lookup is a linear scan that ignores case, so "content_type_live" returns LIVE.
         * Null, empty or unmatched text throws IllegalArgumentException with no message, so
         * callers passing a missing intent extra get an exception rather than null.
         */
        public static ContentType fromString(String text) {
            if (text == null || text.isEmpty()) {
                throw new IllegalArgumentException();
            }
            for (ContentType c : ContentType.values()) {
                if (text.equalsIgnoreCase(c.name)) {
                    return c;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same pattern as ContentType, except that the name field has package access rather than
     * private access.
     */
    enum AdSlotType {
        PRE_ROLL("AD_SLOT_TYPE_PRE_ROLL"),
        MID_ROLL("AD_SLOT_TYPE_MID_ROLL"),
        POST_ROLL("AD_SLOT_TYPE_POST_ROLL"),
        IN_STREAM("AD_SLOT_TYPE_IN_STREAM");
        String name;

        private AdSlotType(String string) {
            this.name = string;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Case-insensitive match against the wire strings: "ad_slot_type_mid_roll" gives MID_ROLL.
         * Null, empty or unknown input throws IllegalArgumentException.
         */
        public static AdSlotType fromString(String text) {
            if (text == null || text.isEmpty()) {
                throw new IllegalArgumentException();
            }
            for (AdSlotType c : AdSlotType.values()) {
                if (text.equalsIgnoreCase(c.name)) {
                    return c;
                }
            }
            throw new IllegalArgumentException();
        }

    }

    /**
     * The wire string for NOT_CONTENT ends in NO_CONTENT, so parsing must go through fromString,
     * not valueOf.
     */
    enum AdSlotDeclineReason {
        NOT_CONTENT("AD_SLOT_DECLINE_REASON_NO_CONTENT"),
        TOO_EARLY("AD_SLOT_DECLINE_REASON_TOO_EARLY"),
        NO_SILENCE("AD_SLOT_DECLINE_REASON_NO_SILENCE");

        String name;

        private AdSlotDeclineReason(String string) {
            this.name = string;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Matches the strings in parentheses, ignoring case, and throws IllegalArgumentException
         * for null, empty or unmatched text. The NOT_CONTENT constant is reached only via
         * "AD_SLOT_DECLINE_REASON_NO_CONTENT".
         */
        public static AdSlotDeclineReason fromString(String text) {
            if (text == null || text.isEmpty()) {
                throw new IllegalArgumentException();
            }
            for (AdSlotDeclineReason c : AdSlotDeclineReason.values()) {
                if (text.equalsIgnoreCase(c.name)) {
                    return c;
                }
            }
            throw new IllegalArgumentException();
        }
    }

}
