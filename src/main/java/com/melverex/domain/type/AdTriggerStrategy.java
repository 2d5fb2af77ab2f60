/*
 * Holds tuning values for ad triggering as a mutable bean: a leading trigger type and a separate
 * trailing one, each with its own ZCD algorithm, silence length and volume threshold, plus window
 * sizes, a metadata tag key and regex, and platform strings. Every field starts from a default, so
 * a freshly built instance is usable without calling any setter.
 */
package com.melverex.domain.type;

public class AdTriggerStrategy {

	/**
	 * These non-final statics are read only when an instance's field initializers run, so changing
	 * one later affects only objects built afterwards.
	 */
	private static int RMS_SAMPLE_SIZE_MS = 10;
	private static int DEFAULT_FORWARD_OFFSET_MS = 3000;
	private static int DEFAULT_BACKWARD_OFFSET_MS = 500;
	private static int DEFAULT_TRAILING_OFFSET_MS = 300;
	private static int DEFAULT_SILENT_PERIOD = 100;

	/**
	 * The leading trigger defaults to combining metadata with ZCD, whereas the trailing trigger
	 * defaults to LENGTH.
	 */
	private AdTriggerTypeEnum adTriggerTypeEnum = AdTriggerTypeEnum.META_AND_ZCD;
	private AdTriggerTypeEnum trailingAdTriggerEnum = AdTriggerTypeEnum.LENGTH;
	private ZcdDetectionAlgorithm zcdDetectionAlgorithm = ZcdDetectionAlgorithm.RAISING_EDGE_AFTER_SILENCE;
	/**
	 * Forward and backward window sizes in milliseconds, defaulting to 3000 and 500.
	 */
	private int detectionWindowFwdMs = DEFAULT_FORWARD_OFFSET_MS;
	private int detectionWindowBwdMs = DEFAULT_BACKWARD_OFFSET_MS;
	private int trailingWindowOffsetMs = DEFAULT_TRAILING_OFFSET_MS;
	private int silentPeriodMs = DEFAULT_SILENT_PERIOD;
	private float zeroVolumeThreshold = 0.1f;
	/**
	 * Sample window length in milliseconds for RMS, taken from RMS_SAMPLE_SIZE_MS, 10 by default.
	 */
	private int rsmSampleSizeMs = RMS_SAMPLE_SIZE_MS;
	/**
	 * The default regex accepts text of the form UTMAD/, one to nine digits, a slash, then four to
	 * seven digits captured as group 1, with anything after; for example UTMAD/12/34567x captures
	 * 34567.
	 */
	private String tagKey = "StreamTitle";
	private String tagPattern = "UTMAD/[0-9]{1,9}/([0-9]{4,7}).*";
	private String sdkOs = "Android";
	private String sdkVersion = "2.0.1";

	/**
	 * Trailing counterparts of silentPeriodMs, zcdDetectionAlgorithm and zeroVolumeThreshold; they
	 * start from the same defaults but are set independently.
	 */
	private int trailingSilentPeriodMs = DEFAULT_SILENT_PERIOD;
	private ZcdDetectionAlgorithm trailingZcdDetectionAlgorithm = ZcdDetectionAlgorithm.RAISING_EDGE_AFTER_SILENCE;
	private float trailingZeroVolumeThreshold = 0.1f;


	/**
	 * Adds nothing to the field initializers, which already supply every default.
	 */
	public AdTriggerStrategy()
	{
		
	}

	public String getTagKey() {
		return tagKey;
	}

	public void setTagKey(String tagKey) {
		this.tagKey = tagKey;
	}

	public String getSdkOs() {
		return sdkOs;
	}

	public void setSdkOs(String sdkOs) {
		this.sdkOs = sdkOs;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getTagPattern() {
		return tagPattern;
	}

	public void setTagPattern(String tagPattern) {
		this.tagPattern = tagPattern;
	}

	public AdTriggerTypeEnum getAdTriggerTypeEnum() {
		return adTriggerTypeEnum;
	}

	public void setAdTriggerTypeEnum(AdTriggerTypeEnum adTriggerTypeEnum) {
		this.adTriggerTypeEnum = adTriggerTypeEnum;
	}

	public ZcdDetectionAlgorithm getZcdDetectionAlgorithm() {
		return zcdDetectionAlgorithm;
	}

	public void setZcdDetectionAlgorithm(ZcdDetectionAlgorithm zcdDetectionAlgorithm) {
		this.zcdDetectionAlgorithm = zcdDetectionAlgorithm;
	}

	public int getDetectionWindowFwdMs() {
		return detectionWindowFwdMs;
	}

	public void setDetectionWindowFwdMs(int detectionWindowFwdMs) {
		this.detectionWindowFwdMs = detectionWindowFwdMs;
	}

	public int getDetectionWindowBwdMs() {
		return detectionWindowBwdMs;
	}

	public void setDetectionWindowBwdMs(int detectionWindowBwdMs) {
		this.detectionWindowBwdMs = detectionWindowBwdMs;
	}

	public int getSilentPeriodMs() {
		return silentPeriodMs;
	}

	public void setSilentPeriodMs(int silentPeriodMs) {
		this.silentPeriodMs = silentPeriodMs;
	}

	public float getZeroVolumeThreshold() {
		return zeroVolumeThreshold;
	}

	public void setZeroVolumeThreshold(float zeroVolumeThreshold) {
		this.zeroVolumeThreshold = zeroVolumeThreshold;
	}

	public int getRsmSampleSizeMs() {
		return rsmSampleSizeMs;
	}

	public void setRsmSampleSizeMs(int rsmSampleSizeMs) {
		this.rsmSampleSizeMs = rsmSampleSizeMs;
	}


	public int getTrailingWindowOffsetMs() {
		return trailingWindowOffsetMs;
	}

	public void setTrailingWindowOffsetMs(int trailingWindowOffsetMs) {
		this.trailingWindowOffsetMs = trailingWindowOffsetMs;
	}

	public AdTriggerTypeEnum getTrailingAdTriggerEnum() {
		return trailingAdTriggerEnum;
	}

	public void setTrailingAdTriggerEnum(AdTriggerTypeEnum trailingAdTriggerEnum) {
		this.trailingAdTriggerEnum = trailingAdTriggerEnum;
	}


	public int getTrailingSilentPeriodMs() {
		return trailingSilentPeriodMs;
	}

	public void setTrailingSilentPeriodMs(int trailingSilentPeriodMs) {
		this.trailingSilentPeriodMs = trailingSilentPeriodMs;
	}

	public ZcdDetectionAlgorithm getTrailingZcdDetectionAlgorithm() {
		return trailingZcdDetectionAlgorithm;
	}

	public void setTrailingZcdDetectionAlgorithm(ZcdDetectionAlgorithm trailingZcdDetectionAlgorithm) {
		this.trailingZcdDetectionAlgorithm = trailingZcdDetectionAlgorithm;
	}

	public float getTrailingZeroVolumeThreshold() {
		return trailingZeroVolumeThreshold;
	}

	public void setTrailingZeroVolumeThreshold(float trailingZeroVolumeThreshold) {
		this.trailingZeroVolumeThreshold = trailingZeroVolumeThreshold;
	}

	/**
	 * Summarises only the forward window, silent period and threshold, giving [3000, 100, 0.1]
	 * with defaults; trailing and other settings are omitted.
	 */
	@Override
	public String toString()
	{
		return "[" + detectionWindowFwdMs + ", " + silentPeriodMs + ", " + zeroVolumeThreshold + "]";
	}
}
