/*
 * Names forty string-labelled contexts spanning ad placements, listening sources, user actions,
 * social services, app lifecycle points and playback outcomes. Every label repeats its constant
 * name exactly, so getLabel and name() give the same string for each constant.
 */
package com.melverex.domain.type;

public enum ContextEnum {
    PRE_ROLL("PRE_ROLL"),
    IN_STREAM("IN_STREAM"),
    MID_ROLL("MID_ROLL"),
    POST_ROLL("POST_ROLL"),
    FAV_AD("FAV_AD"),
    RECENT_AD("RECENT_AD"),
    SONG("SONG"),
    RECENT("RECENT"),
    MAIN("MAIN"),
    STARRED("STARRED"),
    BROWSE("BROWSE"),
    I_FEEL_LUCKY("I_FEEL_LUCKY"),
    APP_CLOSE("APP_CLOSE"),
    LOST_FOCUS("LOST_FOCUS"),
    SHOW("SHOW"),
    POST("POST"),
    LIKE("LIKE"),
    SHARE("SHARE"),
    TWEET("TWEET"),
    FOLLOW("FOLLOW"),
    SOCIAL_NETWORKS("SOCIAL_NETWORKS"),
    START_UP("START_UP"),
    SETTINGS_PAGE("SETTINGS_PAGE"),
    STOP("STOP"),
    START("START"),
    STATION("STATION"),
    MUTE("MUTE"),
    UNMUTE("UNMUTE"),
    PRIVACY("PRIVACY"),
    TERMS("TERMS"),
    FACEBOOK("FACEBOOK"),
    TWITTER("TWITTER"),
    FEEDBACK("FEEDBACK"),
    CONTENT_AD("CONTENT_AD"),
    REPLACED("REPLACED"),
    NO_SILENCE("NO_SILENCE"),
    NO_CONTENT("NO_CONTENT"),
    TOO_EARLY("TOO_EARLY"),
    OTHER("OTHER"),
    AD("AD");

	private final String label;
	
	private ContextEnum(final String label) {
		this.label = label;
	}

	/**
	 * Because each label equals the constant name, renaming a constant without updating its label
	 * would make the two strings diverge.
	 */
	public String getLabel() {
		return label;
	}
}
