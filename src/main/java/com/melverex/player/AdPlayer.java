package com.melverex.player;

import com.melverex.service.Constants.AdSlotType;

/**
 * Plays cached ads: a single ad out of the stream, a pre-roll before a station, or a break of
 * ads chosen by AdPlacementArbiter. Callbacks go to every registered listener.
 */
public interface AdPlayer {
    /**
     * Every registered listener gets each callback. Lengths and positions are in milliseconds.
     */
    interface Listener {
        void onRequestStarted(boolean hasAdsToPlay, long requestedAdBreakLengthInMillis);
        void onRequestCompleted(long actualAdBreakLengthInMillis);
        void onAdStarted(String adId, long adLengthInMillis);
        void onAdCompleted(String adId, long playedTimeInMillis);
        void onPaused(String adId, long positionInMillis);
        void onStopped(String adId, long positionInMillis);
    }

    enum State {
        IDLE, PLAYING, PAUSED
    }

    void setUserId(String userId);
    void registerListener(Listener listener);
    void unregisterListener(Listener listener);
    State getState();
    /**
     * A single ad outside any break, unlike playPreRoll and playReplacement.
     */
    void play(String adId);
    void playPreRoll(String stationId);
    /**
     * group is the UTMAD tag that announced the break, or null.
     */
    void playReplacement(String stationId, long replacementLengthInMillis, String group);
    /**
     * Takes the slot kind as an argument, rather than having a method for each kind.
     */
    void play(AdSlotType adSlotType, String stationId, long replacementLengthInMillis);
    void setVolume(float v);
    float getVolume();
    void pause();
    void start();
    void stop();
    void reset();
    void setMuted(boolean muted);
    boolean isMuted();
}
