package com.melverex;

/**
 *  Player Event Listener is a call back interface used by the Streaming Api to notify UI components of the
 *  current state of the media player
 *
 */
public interface StreamingApiEventListener {

    //Resource preparation events
    /**
     Deprecated--obsolete
     */
    @Deprecated
    public void onConnecting();
    /**
     Deprecated--obsolete
     */
    @Deprecated
    public void onConnected();

    /**
     Deprecated--obsolete
     */
    @Deprecated
    public void onDisConnected();

    //MetaData events
    /**
     Deprecated--obsolete
     */
    @Deprecated
    public void onChange(String artist, String title);
    /**
     Deprecated--obsolete
     */
    @Deprecated
    public void onChange(String title);
    /**
     * Duration arrives boxed, so a listener should allow for null.
     */
    public void onDurationUpdated(Long duration);


    //Player control events
    public void onPlaybackComplete();

    //Error handling and state and error events
    public void onError(String msg);
    /**
     * Called on each player state transition; the non-deprecated way to follow playback.
     */
    public void onStateChange(StreamingApi.State state);
}
