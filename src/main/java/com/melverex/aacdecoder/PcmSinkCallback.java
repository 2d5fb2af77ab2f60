/*
 * Pull-side contract of the PCM playback feed: it requests samples and reports track end, errors,
 * track creation and buffer levels.
 */
package com.melverex.aacdecoder;

public interface PcmSinkCallback {
	public int nextSamples(short[] target);

	public void trackEnded(boolean eof);

	public void playerException(Throwable t);

	public void playerAudioTrackCreated();

	public void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs);
}
