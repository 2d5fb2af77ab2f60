package com.melverex.aacdecoder;

/**
 * Passed to PlayerCallback.playerException when the AudioTrack for the PCM feed cannot be initialised.
 */
public class AudioTrackInitializationError extends Exception {
    /**
     * The message names the sample rate and channel count that failed.
     */
    public AudioTrackInitializationError(String s) {
        super(s);
    }
}
