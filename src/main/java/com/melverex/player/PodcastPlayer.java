/*
 * Defines the contract for a podcast player that selects a station's episodes from a list of URLs.
 * It covers transport control, seeking and position and duration queries, and reports progress
 * through one Listener plus a separate seek-completion listener. State names the stages a player
 * can be in, and getError exposes a Throwable.
 */
package com.melverex.player;

import java.util.HashMap;

public interface PodcastPlayer {
    interface Listener {
        void onConnected(PodcastPlayer player, String url, String extra);
        void onConnecting(PodcastPlayer player, String url, String extra);
        void onDurationUpdated(PodcastPlayer player, String url, int duration, boolean durationKnown);
        void onMetadataChanged(PodcastPlayer player, String url, HashMap<String, String> metadata);
        void onPaused(PodcastPlayer player, String url, String extra);
        void onStopping(PodcastPlayer player, String url);
        void onStopped(PodcastPlayer player, String url);
        void onError(PodcastPlayer player, String url, Throwable error);
        void onCompleted(PodcastPlayer player, String url, String extra);
        void onEpisodeChanged(PodcastPlayer player, String url, int episodeNumber);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(PodcastPlayer player, long position);
    }

    public enum State {
        IDLE, CONNECTING, CONNECTED, STARTED, PAUSED, STOPPING,
        ERROR
    }

    /**
     * Each setter holds a single listener, not a list.
     */
    void setListener(Listener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener mListener);
    State getState();
    String getStationId();
    void reset();
    void select(String stationId, String urls[]);
    void start();
    void pause();
    void stop();

    String getCurrentEpisodeUrl();
    int getCurrentEpisodeNumber();
    int getDuration();
    int getPosition();
    void seek(int position);

    Throwable getError();
}
