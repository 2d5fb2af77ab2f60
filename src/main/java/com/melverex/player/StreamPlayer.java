package com.melverex.player;

import java.util.HashMap;

/**
 * Contract for a live stream player that reports progress to registered listeners.
 */
public interface StreamPlayer {

	// Values for mState
	public enum State {
		/**
		 * Players start and return here after reset or stop.
		 */
		IDLE,		// Stream is not playing and there is no pending playback
		CONNECTING,	// Pending playback to begin
		/**
		 * Reached once audio actually plays; getSongTitle may return non-null only in this state.
		 */
		CONNECTED,	// Stream is playing
		STOPPING,	// Playback is stopping
		ERROR       // There was an error performing the requested operation
	};

    public interface Listener {

        void onConnecting(StreamPlayer player, String stationId);
        void onConnected(StreamPlayer player, String stationId);
        void onStopping(StreamPlayer player, String stationId);
        void onStopped(StreamPlayer player, String stationId);
        void onMetadataChanged(StreamPlayer player, String stationId, HashMap<String, String> metadata);
        void onError(StreamPlayer player, String stationId, Throwable error);
        /**
         * Reports an ad break of durationMs to be replaced from url; the player is told the
         * replacement ended via adReplacementFinished.
         */
        void onAdBreakDetected(StreamPlayer player, String stationId, long durationMs, String url);

    }

    /**
	 * Returns the playback state
	 *
	 * @return
	 *     Current playback state
	 */
	public State getState();

    /**
     * Returns current station id.
     *
     * @return station Id of currently playing stream
     */
    public String getStationId();

    /**
     * Returns an error occurred during playback
     *
     * @return an instance of Throwable or null
     */
    public Throwable getError();

    /**
     * Returns metadata of currently playing track.
     * The function must return null if player's state
     * is not CONNECTED.
     *
     * @return metadata of currently played track or null
     */
    public String getSongTitle();

    /**
     * Set the audio player's volume.
     *
     * @param newVolume
     *     Volume value in the 0 to 1 range
     */
    public void setVolume(float newVolume);

    /**
     * Returns the audio player's current volume.
     *
     * @return
     *     Volume value in the 0 to 1 range
     */
    public float getVolume();

    /**
     * Set player's audio muted.
     *
     * @param  isMuted  boolean, to mute audio set true
     */
    public void setMuted(final boolean isMuted);

    /**
     * Reports the mute flag set by setMuted, separate from the volume value.
     */
    public boolean isMuted();

    /**
     * Start playing music stream from given URL.
     *
     * @param url stream's URL
     */
    public void start(String url);

    /**
     * Stop playing stream.
     */
    public void stop();

    /**
     * Resets to initial state.
     */
    public void reset();

    /**
     * Register a listener.
     */
    public void registerListener(Listener listener);

    /**
     * Unregister a listener.
     */
    public void unregisterListener(Listener listener);

    /**
     * Called after an ad replacement ends, with how long the replacement played in milliseconds.
     */
    public void adReplacementFinished(long durationMs);
}
