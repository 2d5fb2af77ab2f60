/*
 * Declares the contract for an on-demand episode player. Callers pick a station and an episode
 * list with select, then drive playback with start, pause, seek and stop, while a registered
 * Listener hears about each phase, from preparing through pre-roll, content, mid-roll and
 * post-roll ads to stopping and errors. The State enum lists the phases getState can report. Seek
 * completion is reported through its own listener, set apart from the main Listener.
 */
package com.melverex;

import java.util.HashMap;

public interface OnDemandPlayer {
    public State getState();
    public String getStationId();
    public boolean isContentSelected();
    public String getAdId();

    public int getPosition();
    public int getDuration();

    public void setUserId(String userId);
    public void setListener(Listener listener);
    /**
     * Selection and start are separate calls, and isContentSelected reports whether a selection is
     * in place; playAds says whether ad breaks belong to this selection.
     */
    public void select(String stationId, String[] episodes, boolean playAds);
    public void start();
    public void stop();
    public void pause();

    /**
     * The target is an int, like getPosition and getDuration, while OnSeekCompleteListener reports
     * the reached position as a long.
     */
    public void seek(int seekTo);
    public void setOnSeekListener(OnSeekCompleteListener listener);

    interface Listener {
        // Preparing onDemand station
        public void onPreparing(OnDemandPlayer player, String stationId, String episode);
        public void onStopping(OnDemandPlayer player, String stationId, String episode);
        public void onStopped(OnDemandPlayer player, String stationId, String episode);

        // PreRoll callbacks
        public void onPlayingPreRoll(OnDemandPlayer player, String stationId, String episode, String adId);
        public void onFinishedPreRoll(OnDemandPlayer player, String stationId, String episode, String adId);

        // PostRoll callbacks
        public void onPlayingPostRoll(OnDemandPlayer player, String stationId, String episode, String adId, String adTitle);
        public void onFinishedPostRoll(OnDemandPlayer player, String stationId, String episode, String adId, String adTitle);

        // Episode content callbacks
        public void onPlayingContent(OnDemandPlayer player, String stationId, String episode);

        // Playing state callbacks
        public void onPaused(OnDemandPlayer player, String stationId);
        public void onContentSelected(OnDemandPlayer player, String stationId, String episode);

        // Auxiliary callbacks
        public void onDurationUpdated(OnDemandPlayer player, String stationId, int duration, boolean inexact);
        public void onMetadataChanged(OnDemandPlayer player, String stationId, String episode, HashMap<String, String> values);
        /**
         * The mid-roll pair sits here, apart from the other ad groups, but takes the same ad id
         * and ad title arguments as the post-roll pair.
         */
        public void onPlayingMidRoll(OnDemandPlayer player, String stationId, String episode, String adId, String adTitle);
        public void onFinishedMidRoll(OnDemandPlayer player, String stationId, String episode, String adId, String adTitle);
        public void onError(OnDemandPlayer player, String stationId, String episode, Throwable throwable);
    }

    /**
     * Implement this interface to perform actions when a seek has completed.
     */
    public interface OnSeekCompleteListener {
        public void onSeekComplete(OnDemandPlayer player, long position);
    }

    /**
     * The PLAYING_* states split playback by ad slot in the same way as the pre-, mid- and
     * post-roll constants in AdSlotType; REPLACEMENT has no matching state here.
     */
    public enum State {
        IDLE, INITIALIZED, PREPARING,

        PLAYING_PRE_ROLL, PLAYING_CONTENT,
        PLAYING_MID_ROLL, PLAYING_POST_ROLL,

        PAUSED, STOPPING, ERROR
    }
}
