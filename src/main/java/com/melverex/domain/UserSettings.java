/*
 * Plain mutable holder of a user's playback and privacy preferences; its fields are public and
 * also reachable through matching getters and setters, so either path reads or writes the same
 * state.
 */
package com.melverex.domain;

public class UserSettings {
	
	public boolean allowPersonalization;
	public Language language;
	public long bufferAmount;
	public boolean resumeFromLastStation;
	public boolean useLocation;
	
	public UserSettings( ) {}
	
	/**
	 * Sets only the three playback values, leaving allowPersonalization false and language null as
	 * Java defaults.
	 */
	public UserSettings(long bufferAmount,
			boolean resumeFromLastStation, boolean useLocation) {
		this.bufferAmount = bufferAmount;
		this.resumeFromLastStation = resumeFromLastStation;
		this.useLocation = useLocation;
	}
	
	public boolean isAllowPersonalization() {
		return allowPersonalization;
	}

	public void setAllowPersonalization(boolean allowPersonalization) {
		this.allowPersonalization = allowPersonalization;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public long getBufferAmount() {
		return bufferAmount;
	}

	public void setBufferAmount(long bufferAmount) {
		this.bufferAmount = bufferAmount;
	}

	public boolean isResumeFromLastStation() {
		return resumeFromLastStation;
	}

	public void setResumeFromLastStation(boolean resumeFromLastStation) {
		this.resumeFromLastStation = resumeFromLastStation;
	}

	public boolean isUseLocation() {
		return useLocation;
	}

	public void setUseLocation(boolean useLocation) {
		this.useLocation = useLocation;
	}
}
