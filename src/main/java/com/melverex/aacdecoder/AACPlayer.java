/*
 * Runs one stream session per player thread. playAsync starts play, which connects, wraps the body
 * in an IcyInputStream and runs decode until the stream ends, the proxy refuses data or stop is
 * called. stop may be called from any thread: it sets the volatile stopped flag, stops the proxy
 * and closes the socket, which ends a read blocked in decode. Every session, failed or not, ends
 * in play's finally block with the proxy thread stopped and playerStopped(0) sent. The first
 * decoded frame fixes the proxy's sample rate and channel count.
 */
package com.melverex.aacdecoder;

import android.media.AudioTrack;

import com.melverex.aacdecoder.types.IdTag;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.service.Constants;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.io.NIOUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays a live stream over HTTP/ICY on its own thread: asks for ICY metadata and strips it, places
 * each StreamTitle at its sample position in a PcmBufferClipperProxy, decodes ADTS AAC to 16-bit
 * PCM and feeds the proxy, which plays it through PCMFeed. Subclasses add codecs in createDecoder.
 * Events reach the callback set last; once it is set to null the player is silent.
 */
public class AACPlayer {
    /**
     * Converted to bytes for the proxy once the format is known; for example 1500 ms at 44100 Hz
     * stereo gives 1500*44100*2*2/1000 = 264600 bytes.
     */
    private final int audioBufferCapacityMs;
    /**
     * Every event goes through this wrapper, so a callback swapped or cleared by setPlayerCallback
     * takes effect from the next event on.
     */
    private final PlayerCallback forwarder = new Forwarder();
    private volatile PlayerCallback playerCallback;
    private AdTriggerStrategy adTriggerStrategy;
    /**
     * Kept here as well as in the proxy because the proxy is only created at the first frame, and
     * it takes this value then.
     */
    private volatile float volume = 1f;
    private volatile boolean stopped = false;
    /**
     * Null until decode has its first frame; stop, setVolume and adPlayEnd read it from other
     * threads.
     */
    private volatile PcmBufferClipperProxy proxy;
    /**
     * Published before connecting so that stop can close the socket from another thread.
     */
    private volatile IcyURLConnection connection;

    protected AACPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs) {
        this.playerCallback = playerCallback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /**
     * Must be set, non-null, before playAsync.
     */
    public void setAdTriggerStrategy(AdTriggerStrategy adTriggerStrategy) {
        this.adTriggerStrategy = adTriggerStrategy;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // Copied to a local so the null check and the call see the same proxy while the player
        // thread may be creating it.
        PcmBufferClipperProxy p = proxy;
        if (p != null) {
            p.setVolume(volume);
        }
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }).start();
    }

    /**
     * Returns at once; the player thread ends with playerStopped.
     */
    public void stop() {
        // The flag is set first so that play's catch does not report the error the disconnect
        // causes, and decode does not start another frame.
        stopped = true;
        PcmBufferClipperProxy p = proxy;
        if (p != null) {
            p.stop(true);
        }
        IcyURLConnection c = connection;
        if (c != null) {
            // Closing the socket makes a read blocked on the player thread fail, which ends
            // decode.
            c.disconnect();
        }
    }

    /**
     * Resumes the programme after an ad break that was played elsewhere.
     */
    public void adPlayEnd(int playedMs) {
        // Needs the proxy, which exists only once the first frame has been decoded.
        proxy.adPlayEnd(playedMs);
    }

    private void play(String url) {
        try {
            IcyURLConnection c = new IcyURLConnection(new URL(url));
            c.setRequestProperty("Icy-MetaData", "1");
            connection = c;
            // A stop() that came before the connection was published had no socket to close, so
            // the flag is checked here and the session ends without connecting.
            if (stopped) {
                return;
            }
            c.connect();
            forwarder.playerStarted();
            // Without an icy-metaint header the interval is 0 and IcyInputStream passes every byte
            // through as audio.
            IcyInputStream in = new IcyInputStream(c.getInputStream(), c.getHeaderFieldInt("icy-metaint", 0));
            decode(createDecoder(c.getContentType(), in), in);
        } catch (Throwable t) {
            // After stop the error is most likely the closed socket, so it is not reported.
            if (!stopped) {
                forwarder.playerException(t);
            }
        } finally {
            // Set on every exit, including a normal end of stream, so that later readers of
            // stopped see the session as over.
            stopped = true;
            PcmBufferClipperProxy p = proxy;
            if (p != null) {
                p.stop(true);
                try {
                    p.stopThread();
                } catch (InterruptedException e) {
                    // stopping anyway
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Sent on every path, including a stop before connecting and a failure, and always
            // with 0.
            forwarder.playerStopped(0);
        }
    }

    private void decode(FrameDecoder decoder, IcyInputStream in) throws Exception {
        int sampleRate = 0;
        int channels = 0;
        int samplesFed = 0;
        // Audio byte offset where the current frame's bytes began; with frameEnd it spans the
        // compressed bytes read for one frame.
        long frameStart = in.audioBytes;
        int n;
        // stopped is checked before each frame, so a stop between frames ends the loop without
        // reading more.
        while (!stopped && (n = decoder.next()) >= 0) {
            // The first frame fixes the format. A later frame with a different rate or channel
            // count aborts the session with an exception that play reports.
            if (proxy == null) {
                sampleRate = decoder.sampleRate;
                channels = decoder.channels;
                proxy = new PcmBufferClipperProxy(sampleRate, channels,
                        PCMFeed.msToBytes(audioBufferCapacityMs, sampleRate, channels), adTriggerStrategy, forwarder);
                proxy.setVolume(volume);
                proxy.startThread();
            } else if (decoder.sampleRate != sampleRate || decoder.channels != channels) {
                throw new SampleRateOrChannelsNumberConflict(sampleRate + "/" + channels + " -> "
                        + decoder.sampleRate + "/" + decoder.channels);
            }
            // When the proxy returns false, decoding ends; play's finally then stops the proxy.
            if (!proxy.feed(decoder.pcm, n)) {
                break;
            }
            // Counts the interleaved samples fed so far; each title is marked at this position.
            samplesFed += n;
            // A title read inside this frame lies up to one frame before its end (negative time).
            long frameEnd = in.audioBytes;
            long frameMs = PCMFeed.samplesToMs(n, sampleRate, channels);
            for (Map.Entry<IdTag, Long> mark : in.marks.entrySet()) {
                // Example: a frame read from byte 1000 to 1400 that decodes to 2048 samples at
                // 44100 Hz stereo lasts 1000*2048/88200 = 23 ms. A title found at byte 1100 gives
                // (1100-1400)*23/400 = -17 ms after integer division. max(1, …) avoids a division
                // by zero when the frame took no new bytes.
                int ms = (int) ((mark.getValue() - frameEnd) * frameMs / Math.max(1, frameEnd - frameStart));
                proxy.markMetaPosition(ms, samplesFed, mark.getKey());
            }
            // Cleared so that each title is marked once, against the frame during which it was
            // read.
            in.marks.clear();
            frameStart = frameEnd;
        }
    }

    /**
     * The base version decodes everything as ADTS AAC and ignores the content type.
     */
    protected FrameDecoder createDecoder(String contentType, InputStream in) {
        return new AdtsDecoder(in);
    }

    /**
     * Decodes one frame at a time into interleaved 16-bit PCM.
     */
    protected abstract static class FrameDecoder {
        /**
         * Reused between calls; only the first values, as many as next returns, are valid.
         */
        short[] pcm;
        int sampleRate;
        int channels;

        /**
         * Returns the number of samples put in pcm, or -1 at the end of the stream.
         */
        abstract int next() throws Exception;
    }

    private static class AdtsDecoder extends FrameDecoder {
        private final DataInputStream in;
        /**
         * 8192 bytes hold any ADTS frame, since the 13-bit length field tops out at 8191.
         */
        private final byte[] frame = new byte[8192];
        private final SampleBuffer buffer = new SampleBuffer();
        /**
         * Created from the first frame's header, so later frames are decoded with that header's
         * stream settings.
         */
        private Decoder decoder;

        AdtsDecoder(InputStream in) {
            this.in = new DataInputStream(in);
            // Little-endian output matches the LITTLE_ENDIAN read further down.
            buffer.setBigEndian(false);
        }

        @Override
        int next() throws IOException {
            ADTSParser.Header header;
            try {
                in.readFully(frame, 0, 7);
                // resync byte by byte until a valid ADTS header
                while ((header = ADTSParser.read(ByteBuffer.wrap(frame, 0, 7))) == null) {
                    // Resync example: if bytes 0..6 are not a header, bytes 1..6 move to 0..5 and
                    // one new byte fills slot 6, so the window slides one byte at a time.
                    System.arraycopy(frame, 1, frame, 0, 6);
                    frame[6] = in.readByte();
                }
                in.readFully(frame, 7, header.getSize() - 7);
            } catch (EOFException e) {
                return -1;
            }
            if (decoder == null) {
                decoder = new Decoder(NIOUtils.toArray(ADTSParser.adtsToStreamInfo(header)));
            }
            // The payload starts after the 7-byte header, or at 9 when a 2-byte CRC follows it
            // (crcAbsent 0).
            decoder.decodeFrame(Arrays.copyOfRange(frame, header.getCrcAbsent() == 1 ? 7 : 9, header.getSize()), buffer);
            byte[] data = buffer.getData();
            // The array only grows, so a shorter frame reuses it.
            if (pcm == null || pcm.length < data.length / 2) {
                pcm = new short[data.length / 2];
            }
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm, 0, data.length / 2);
            sampleRate = buffer.getSampleRate();
            channels = buffer.getChannels();
            // Two bytes per sample, so the result is the count of interleaved samples.
            return data.length / 2;
        }
    }

    /**
     * Audio bytes of an ICY stream without its metadata blocks (one length byte L, then L*16 bytes,
     * after every metaint audio bytes). Each StreamTitle is kept in marks with its audio byte offset.
     */
    private static class IcyInputStream extends FilterInputStream {
        /**
         * addTitle fills this; decode reads and clears it after each frame. Insertion order keeps
         * the titles in stream order.
         */
        final Map<IdTag, Long> marks = new LinkedHashMap<IdTag, Long>();
        /**
         * Counts only audio bytes, never the length byte or the metadata, so the offsets line up
         * with frameStart and frameEnd in decode.
         */
        long audioBytes = 0;
        private final int metaint;
        /**
         * Audio bytes left before the next metadata block is due.
         */
        private int untilMeta;

        IcyInputStream(InputStream in, int metaint) {
            super(in);
            this.metaint = metaint;
            this.untilMeta = metaint;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the block-aware read below, so metadata is stripped for
            // them too.
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A metadata block is due. Its length byte is read first: 2 means 32 bytes follow, and
            // 0 gives an empty block and no title.
            if (metaint > 0 && untilMeta == 0) {
                int length = in.read() * 16;
                // End of stream reads as -1, and -1 times 16 is -16, so any negative length means
                // end.
                if (length < 0) {
                    return -1;
                }
                byte[] meta = new byte[length];
                new DataInputStream(in).readFully(meta);
                addTitle(new String(meta, "UTF-8"));
                untilMeta = metaint;
            }
            // Reads are capped at untilMeta, so no read runs into a metadata block; with metaint 0
            // they pass straight through.
            int n = in.read(b, off, metaint > 0 ? Math.min(len, untilMeta) : len);
            // A result of 0 or -1 leaves both counters as they are.
            if (n > 0) {
                untilMeta -= n;
                audioBytes += n;
            }
            return n;
        }

        private void addTitle(String meta) {
            int start = meta.indexOf("StreamTitle='");
            if (start < 0) {
                return;
            }
            start += "StreamTitle='".length();
            // Example: "StreamTitle='A - B';StreamUrl='';" yields "A - B"; without a closing "';"
            // the rest of the block is taken.
            int end = meta.indexOf("';", start);
            IdTag tag = new IdTag();
            try {
                tag.addTag("StreamTitle", (end < 0 ? meta.substring(start) : meta.substring(start, end)).trim());
            } catch (RuntimeException e) {
                // a UTMAD title without a numeric length: the title is stored all the same
            }
            // The value is the count of audio bytes read before this block, which decode turns
            // into a time within the frame.
            marks.put(tag, audioBytes);
        }
    }

    /**
     * Passes events to the current callback; the ad and track-end events are not for a live stream.
     */
    private class Forwarder implements PlayerCallback {
        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs) {
            // Read once into a local so a concurrent setPlayerCallback(null) cannot make it null
            // between the check and the call.
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.playerPCMFeedBuffer(isPlaying, bufferSizeMs, bufferCapacityMs);
            }
        }

        @Override
        public void playerException(Throwable t) {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.playerException(t);
            }
        }

        @Override
        public void playerStarted() {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.playerStarted();
            }
        }

        @Override
        public void playerStopped(int what) {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.playerStopped(what);
            }
        }

        @Override
        public void playerMetadata(String key, String value) {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.playerMetadata(key, value);
            }
        }

        @Override
        public boolean requestAdPlay(int requiredMs, boolean continuation, String tagString) {
            PlayerCallback cb = playerCallback;
            // With no callback an ad request is declined.
            return cb != null && cb.requestAdPlay(requiredMs, continuation, tagString);
        }

        @Override
        public void reportUnusedSlot(Constants.AdSlotDeclineReason reason, Long timeSec) {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                cb.reportUnusedSlot(reason, timeSec);
            }
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
        }

        @Override
        public void clipRecorded(String name, short[] clip) {
        }

        @Override
        public void adPlayStarted(String tagString) {
        }

        @Override
        public void adPlayEnded(int playedMs) {
        }

        @Override
        public void trackEnded() {
        }
    }
}
