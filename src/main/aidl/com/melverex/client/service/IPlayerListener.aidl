package com.melverex.client.service;

/**
 * Callbacks from UTMPlayerService to the screens that show the player state.
 */
interface IPlayerListener {
	void onPrepareToPlay();
	void onPlay();
	void onPause();
	void onStop();
	void onBuffering();
	void onTrackChange(String title);
	void onTrackAhead(long slotId, long millisecs);
	void onAdAhead(long slotId, long millisecs);
	void onAirtimeOffline();
	void onPlayPreRoll();
	void onClosePreRoll();
	void onAdPlaybackComplete();
}
