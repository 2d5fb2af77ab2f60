package com.melverex.client.service;

import com.melverex.client.service.IPlayerListener;

/**
 * The binder of UTMPlayerService (implemented by UTMPlayerService.IPlayerImpl).
 */
interface IPlayer {
	void play(String stationId);
	boolean changeStation(String stationId);
	void pause();
	void addListener(IPlayerListener listener);
	void removeListener(IPlayerListener listener);
	/** context is a ContextEnum name: "STARRED" or "RECENT". */
	void playAd(String adId, String context);
	boolean stopAd();
	void stopStationPlayback();
	void exitApp();
	String getAdSequence();
	/** 1 STOPPED, 2 CONNECTING, 3 BUFFERING, 4 PLAYING, 5 PAUSED, 6 CHANGING_STATIONS, 7 PLAYING_PREROLL, 8 PLAYING_AD */
	int getStatus();
	String getLastTrackInfo();
	String getLastSongCoverArtUrl();
	void reportClientEvent(String eventId, String cpId, String event, String context);
	String getCurrentAdId();
	/** 1 PRE_ROLL, 2 IN_STREAM */
	int getAdType();
}
