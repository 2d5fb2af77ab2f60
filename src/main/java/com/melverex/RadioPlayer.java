/*
 * Declares the contract of a station player: a caller selects a station by id, starts it with or
 * without a pre-roll ad, stops or resets it, and adjusts volume and mute. Progress is pushed to
 * registered Listener objects, each callback receiving the player and the station id, while State
 * and the getters let callers poll the same progress.
 */
package com.melverex;

import java.util.HashMap;

public interface RadioPlayer {

    /**
     * Stages a player reports through getState; ERROR pairs with getError for the cause.
     */
    public enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PLAYING_PRE_ROLL,
        PLAYING_STREAM,
        PLAYING_REPLACEMENT,
        STOPPING,
        ERROR
    }


    public interface Listener {

        void onStationSelected(RadioPlayer radioPlayer, String stationId);

        void onPreparing(RadioPlayer radioPlayer, String stationId);

        void onPlayingPreRoll(RadioPlayer radioPlayer, String stationId, String adId);

        void onFinishedPreRoll(RadioPlayer radioPlayer, String stationId, String adId);

        void onPlayingReplacement(RadioPlayer radioPlayer, String stationId, String adId);

        void onFinishedReplacement(RadioPlayer radioPlayer, String stationId, String adId);

        void onPlayingStream(RadioPlayer radioPlayer, String stationId, String url);

        void onMetadataChanged(RadioPlayer radioPlayer, String stationId, HashMap<String, String> metadata);

        void onStopping(RadioPlayer radioPlayer, String stationId);

        void onStopped(RadioPlayer radioPlayer, String stationId);

        void onError(RadioPlayer radioPlayer, String stationId, Throwable error);
    }

    /**
     * The boolean chooses whether playback begins as part of the selection itself.
     */
    void select(String stationId, boolean playImmediately);

    void reset();

    boolean isStationSelected();

    String getStationId();

    void start();

    void start(boolean performPreRoll);

    void stop();

    State getState();

    Throwable getError();

    String getStreamTitle();

    String getAdId();

    float getVolume();

    void setVolume(float volume);

    boolean isMuted();

    void setMuted(boolean targetVolume);

    void setUserId(String userId);

    // Listeners

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);
}
