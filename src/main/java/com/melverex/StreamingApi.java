/*
 * Declares the streaming-player contract: select a live url, or an on-demand url with extra urls,
 * then play, pause, seek and stop, while ads can be played, stopped and have user interactions
 * reported by ad id. State is exposed both by polling getState and through the single
 * StreamingApiEventListener passed to setStreamingApiEventListener.
 */
package com.melverex;

import android.location.Location;

import com.melverex.domain.AdInteraction;
import com.melverex.domain.type.ContextEnum;

/**
 *  Interface which supplies Audio/Video Streaming Api interactions needed to manage the selection and playing of a stream.
 */
public interface StreamingApi {

    /**
     * Separate from RadioPlayer.State: it adds PAUSED and PLAYING_ON_DEMAND and has no INITIALIZED
     * value.
     */
    public enum State {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PLAYING_PRE_ROLL,
        STATE_PLAYING_STREAM,
        STATE_PLAYING_ON_DEMAND,
        STATE_PLAYING_REPLACEMENT,
        STATE_PAUSED,
        STATE_STOPPING,
        STATE_ERROR
    }

    //Player actions, state control and selection
    public boolean select(String url, boolean startPlayback);
    /**
     * Takes the main url plus an array of further urls; unlike select it returns nothing.
     */
    public void selectOnDemand(String url, String[] supplimentUrls, boolean startPlayback);
    public boolean stop();
    public void pause();
    public boolean play(boolean startTransactionFirst);
    
    public void playAd(String id, ContextEnum context);
    public boolean stopAd();
    @Deprecated
    public boolean isAdPlaying();
    public String getCurrentAdId();
    public String getCurrentStationId();
    public void reportInteraction(String adId, AdInteraction interaction);

    //State
    public boolean isPlaying();
    public State getState();
    public Throwable getError();

    //Track/Ad data
    @Deprecated
    public String getSongTitle();
    public int getDuration();
    public int getPosition();

    //Audio levels
    public float getVolume();
    public void setVolume(float vol);
    public boolean isMuted();
    public void setMuted(boolean mute);

    //Seek
    public void seek(int msec);

    //User identification and location
    public void setUser(String user);
    public String getUser();
    public Location getLocation();
    
    /**
     * Asks whether ads are due, given the player position, whether pre-roll is in progress and the
     * url.
     */
    public boolean hasAdsToPlay(long playerPosition, boolean inPreRoll, String url);

    public void setStreamingApiEventListener(StreamingApiEventListener streamingApiEventListener);
    
    //Deprecated Methods
    @Deprecated
    public boolean isInPreRoll();

    public String getSdkVersion();
    public String getSdkBuildNumber();
}
