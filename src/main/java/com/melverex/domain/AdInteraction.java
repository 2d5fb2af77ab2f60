/*
 * Describes one interaction attached to an ad. The _class string names a server-side class, and
 * getType turns that name into a Type value. Which payload fields matter (number, lat/lon,
 * messages, url) depends on that type.
 */
package com.melverex.domain;

import com.melverex.domain.type.LocalizedText;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AdInteraction {

    public enum Type {
        UNKNOWN,
        CALENDAR,
        CALL,
        COVER_ART,
        MAP,
        REMINDER,
        SMS,
        WEB
    }

    /**
     * The full names are compared whole and case-sensitively. If the package or class name differs
     * in any way, the result is UNKNOWN.
     */
    private static final String PKG = "com.utm.domain.interaction.";
    private static final String CLASS_INTERACTION_CALENDAR = PKG + "CalendarInteraction";
    private static final String CLASS_INTERACTION_CALL = PKG + "CallInteraction";
    private static final String CLASS_INTERACTION_COVER_ART = PKG + "CoverArtInteraction";
    private static final String CLASS_INTERACTION_MAP = PKG + "MapInteraction";
    private static final String CLASS_INTERACTION_REMINDER = PKG + "ReminderInteraction";
    private static final String CLASS_INTERACTION_SMS = PKG + "SMSInteraction";
    private static final String CLASS_INTERACTION_WEB = PKG + "WebPageInteraction";

    // server-side class name of the interaction
    public String _class;

    public LocalizedText number;

    /**
     * Boxed, so a null means the server left the coordinate out. There are no getters for these.
     */
    public Float lat;
    public Float lon;

    public LocalizedText message;
    public LocalizedText smsMessage;

    public String url;

    /**
     * JsonIgnore keeps this derived value out of Jackson's property handling, so it is neither
     * written nor expected as a "type" field.
     */
    @JsonIgnore
    public Type getType() {
        // Null or empty is checked first, so the equals calls below never see a missing value.
        // Example: "com.utm.domain.interaction.SMSInteraction" gives SMS, but plain
        // "SMSInteraction" falls through to UNKNOWN.
        if ((_class == null) || (_class.isEmpty())) {
            return Type.UNKNOWN;
        }

        if (CLASS_INTERACTION_CALENDAR.equals(_class))
            return Type.CALENDAR;

        if (CLASS_INTERACTION_CALL.equals(_class))
            return Type.CALL;

        if (CLASS_INTERACTION_COVER_ART.equals(_class))
            return Type.COVER_ART;

        if (CLASS_INTERACTION_MAP.equals(_class))
            return Type.MAP;

        if (CLASS_INTERACTION_REMINDER.equals(_class))
            return Type.REMINDER;

        if (CLASS_INTERACTION_SMS.equals(_class))
            return Type.SMS;

        if (CLASS_INTERACTION_WEB.equals(_class))
            return Type.WEB;

        return Type.UNKNOWN;
    }

    public String getUrl() {
        return url;
    }

    public LocalizedText getNumber() {
        return number;
    }

    public LocalizedText getMessage() {
        return message;
    }

    public LocalizedText getSmsMessage() {
        return smsMessage;
    }
}
