/*
 * Host-side callbacks of the player for playback lifecycle, buffer levels, errors and stream
 * metadata, plus ad-break handling: asking for ads of a given length, announcing their start and
 * end, and reporting slots left unused.
 */
package com.melverex.aacdecoder;

import android.media.AudioTrack;

import com.melverex.service.Constants;

public interface PlayerCallback {
    void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs);

    void playerException(Throwable t);

    void playerAudioTrackCreated(AudioTrack audioTrack);

    void clipRecorded(String name, short[] clip);

    void playerStarted();

    void playerStopped(int what);

    void playerMetadata(String key, String value);

    void adPlayStarted(String tagString);

    void adPlayEnded(int playedMs);

    boolean requestAdPlay(int requiredMs, boolean continuation, String tagString);

    void reportUnusedSlot(Constants.AdSlotDeclineReason reason, Long timeSec);

    void trackEnded();

}
