package com.melverex.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Pulls 16-bit PCM from a PcmSinkCallback and writes it to an AudioTrack on its own thread. Writes
 * are paced by the wall clock so that at most the track buffer (feedSize bytes) lies ahead of
 * playback. "Samples" are interleaved values over all channels.
 */
public class PCMFeed implements Runnable {
    private static final int CHUNK_MS = 100;

    private final int sampleRate;
    private final int channels;
    private final int feedSize;
    private final PcmSinkCallback sink;
    private volatile AudioTrack audioTrack;
    private volatile float volume = 1f;
    private volatile boolean stopped = false;
    private volatile boolean drain = false;

    public PCMFeed(int sampleRate, int channels, int feedSize, PcmSinkCallback sink) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.feedSize = feedSize;
        this.sink = sink;
    }

    public static int msToBytes(int ms, int sampleRate, int channels) {
        // Example: 1000 ms at 44100 Hz stereo gives 1000*44100*2*2/1000 = 176400 bytes. Using long
        // keeps the product from overflowing.
        return (int) ((long) ms * sampleRate * channels * 2 / 1000);
    }

    public static int msToSamples(int ms, int sampleRate, int channels) {
        return (int) ((long) ms * sampleRate * channels / 1000);
    }

    public static int samplesToMs(int samples, int sampleRate, int channels) {
        // Example: 8820 samples at 44100 Hz stereo give 1000*8820/88200 = 100 ms.
        return (int) (1000L * samples / ((long) sampleRate * channels));
    }

    public void setVolume(float volume) {
        this.volume = volume;
        AudioTrack track = audioTrack;
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /**
     * Never blocks, as it is also called from the feed thread inside nextSamples. With drain the
     * samples already taken are played out first; either way the sink gets trackEnded(drain).
     */
    public void stop(boolean drain) {
        this.drain = drain;
        stopped = true;
    }

    @Override
    public void run() {
        // Any channel count other than 1 is opened as stereo.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, feedSize, AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            sink.playerException(new AudioTrackInitializationError("AudioTrack not initialized: "
                    + sampleRate + " Hz, " + channels + " channels"));
            // On this path the sink gets playerException but no trackEnded.
            return;
        }
        audioTrack = track;
        track.setVolume(volume);
        sink.playerAudioTrackCreated();
        int capacityMs = samplesToMs(feedSize / 2, sampleRate, channels);
        // Rounded down to whole frames across channels. Example: 100 ms at 11025 Hz stereo gives
        // 2205, cut to 2204.
        short[] chunk = new short[msToSamples(CHUNK_MS, sampleRate, channels) / channels * channels];
        byte[] bytes = new byte[chunk.length * 2];
        // wall-clock time (ns) at which everything written so far has been played
        long playedAt = System.nanoTime();
        track.play();
        try {
            int n;
            while (!stopped && (n = sink.nextSamples(chunk)) > 0) {
                for (int i = 0; i < n; i++) {
                    // Low byte first, as little-endian 16-bit PCM.
                    bytes[2 * i] = (byte) chunk[i];
                    bytes[2 * i + 1] = (byte) (chunk[i] >> 8);
                }
                track.write(bytes, 0, n * 2);
                long now = System.nanoTime();
                // After an underrun the time restarts from now rather than from the past. Example:
                // 8820 samples at 44100 Hz stereo add 100 ms.
                playedAt = Math.max(playedAt, now) + n * 1000000000L / ((long) sampleRate * channels);
                long aheadMs = (playedAt - now) / 1000000;
                sink.playerPCMFeedBuffer(true, (int) aheadMs, capacityMs);
                // Sleeps off the excess so that no more than the track buffer lies ahead of
                // playback.
                if (aheadMs > capacityMs) {
                    Thread.sleep(aheadMs - capacityMs);
                }
            }
            // Waits until the last written audio has played before the track is released.
            while (drain && System.nanoTime() < playedAt) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // An interrupt skips draining, and the sink gets trackEnded(false).
            drain = false;
        }
        audioTrack = null;
        track.release();
        sink.trackEnded(drain);
    }
}
