/*
 * Feeds synthetic tone and silence into a PcmBufferClipperProxy, marks a UTMAD title at a sample
 * position, then checks where the detector puts the stream end and what length it estimates. A
 * dynamic proxy stands in for PlayerCallback, recording decline reasons and otherwise returning
 * false for boolean methods and null for the rest.
 */
package com.melverex.aacdecoder.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.PlayerCallback;
import com.melverex.aacdecoder.types.IdTag;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.service.Constants.AdSlotDeclineReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Ad-break detection in the PCM buffer with the default strategy (META_AND_ZCD, rising edge after
 * at least 100 ms of silence within 3000 ms before / 500 ms after the UTMAD mark, trailing LENGTH).
 */
@RunWith(RobolectricTestRunner.class)
public class AdBreakDetectionTest {
    private static final int RATE = 44100;
    private static final int CHANNELS = 2;

    private final List<AdSlotDeclineReason> declined = new ArrayList<>();
    private final PlayerCallback callback = (PlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {PlayerCallback.class}, (proxy, method, args) -> {
                if (method.getName().equals("reportUnusedSlot")) {
                    declined.add((AdSlotDeclineReason) args[0]);
                }
                // Returns false for boolean methods and null for every other method, so only void,
                // boolean and object-returning callbacks can be served.
                return method.getReturnType() == boolean.class ? false : null;
            });
    private final PcmBufferClipperProxy buffer = new PcmBufferClipperProxy(RATE, CHANNELS,
            PCMFeed.msToBytes(1500, RATE, CHANNELS), new AdTriggerStrategy(), callback);

    private static int samples(int ms) {
        return PCMFeed.msToSamples(ms, RATE, CHANNELS);
    }

    /** Feeds ms of a 440 Hz tone (or of digital silence), in 100 ms pieces as a decoder would. */
    private void feed(int ms, boolean loud) {
        short[] piece = new short[samples(100)];
        for (int i = 0; loud && i < piece.length; i++) {
            // i / CHANNELS is the frame index, so both channels of a frame get the same sample,
            // with a peak of 8000.
            piece[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / CHANNELS) / RATE));
        }
        // Whole 100 ms pieces, so ms is rounded up to a multiple of 100.
        for (int fed = 0; fed < ms; fed += 100) {
            // Fails the test if the buffer refuses a piece.
            assertTrue(buffer.feed(piece, piece.length));
        }
    }

    private void markUtmad(int atMs) {
        IdTag tag = new IdTag();
        // The test expects the last field back as the 5000 ms length estimate.
        tag.addTag("StreamTitle", "UTMAD/1/5000");
        buffer.markMetaPosition(0, samples(atMs), tag);
    }

    @Test
    public void cutStartsAtTheSoundAfterTheSilenceBeforeTheMark() {
        // Timeline: tone from 0 to 10500 ms, silence to 11500, tone to 12000, the mark at 12000,
        // then tone to 13000; the expected cut is at 11500, where sound returns after 1000 ms of
        // silence within 3000 ms before the mark.
        feed(10500, true);
        feed(1000, false);
        feed(500, true);
        markUtmad(12000);
        feed(1000, true); // the detector runs once the buffer holds 500 ms past the mark

        assertEquals(samples(11500), buffer.findNextStreamEndPos(0, samples(14000)));
        assertEquals(samples(5000), buffer.findNextReplacement(0, samples(14000)).getLengthEstimate());
        assertTrue(declined.isEmpty());
    }

    @Test
    public void noSilenceMeansNoCutAndADeclinedSlot() {
        // Tone with no silence before the mark, so no cut is found and the slot is declined once
        // with NO_SILENCE.
        feed(12000, true);
        markUtmad(12000);
        feed(1000, true);

        assertEquals(-1, buffer.findNextStreamEndPos(0, samples(14000)));
        assertEquals(1, declined.size());
        assertEquals(AdSlotDeclineReason.NO_SILENCE, declined.get(0));
    }
}
