/*
 * Adds MP3 playback to AACPlayer by overriding createDecoder. The chosen FrameDecoder is driven by
 * AACPlayer.decode exactly like the ADTS one, reading from the metadata-stripped stream.
 */
package com.melverex.aacdecoder;

import android.content.Context;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.InputStream;
import java.util.Locale;

/**
 * Stream player choosing the codec by Content-Type: audio/mpeg, audio/mp3 and audio/mpg are MP3
 * (JLayer), anything else is ADTS AAC.
 */
public class MultiPlayer extends AACPlayer {

    public MultiPlayer(Context context, PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        super(playerCallback, audioBufferCapacityMs);
    }

    @Override
    protected FrameDecoder createDecoder(String contentType, InputStream in) {
        // The \b lets values with parameters such as "audio/mpeg; charset=x" match, while
        // "audio/mpegurl" does not and falls through to AAC.
        if (contentType != null && contentType.toLowerCase(Locale.US).matches("audio/(mpeg|mp3|mpg)\\b.*")) {
            return new Mp3Decoder(in);
        }
        return super.createDecoder(contentType, in);
    }

    private static class Mp3Decoder extends FrameDecoder {
        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();

        Mp3Decoder(InputStream in) {
            bitstream = new Bitstream(in);
        }

        @Override
        int next() throws Exception {
            Header header = bitstream.readFrame();
            if (header == null) {
                // A null header means the bitstream has no further frame, reported to decode as
                // the end.
                return -1;
            }
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            // JLayer needs closeFrame after each decoded frame before the next readFrame.
            bitstream.closeFrame();
            // pcm points at the decoder's buffer, and only the returned number of interleaved
            // samples is valid.
            pcm = buffer.getBuffer();
            sampleRate = buffer.getSampleFrequency();
            channels = buffer.getChannelCount();
            return buffer.getBufferLength();
        }
    }
}
