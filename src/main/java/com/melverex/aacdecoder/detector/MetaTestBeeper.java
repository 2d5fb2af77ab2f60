/*
 * Test operator that marks a metadata-estimated position with audible beeps: a high beep goes at
 * the estimate and a low beep at the silence point found near it. The search window runs from the
 * estimate minus the forward window to the estimate plus the backward window, both converted to
 * samples from the ad trigger strategy.
 */
package com.melverex.aacdecoder.detector;

import android.util.Log;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.util.BeepGenerationUtil;
import com.melverex.aacdecoder.util.ZCDUtil;
import com.melverex.domain.type.AdTriggerStrategy;

/**
 * Inserts a beep based on meta data.
 */
public class MetaTestBeeper extends BufferOperator {

    private static final String LOG = "MetaTestBeeper";
    private static final boolean BEEP_ALSO_ZCD = true;
    private final int sampleRate;
    private final int channels;
    private final AdTriggerStrategy adTriggerStrategy;

    public MetaTestBeeper(PcmBufferClipperProxy buffer, int estPos, AdTriggerStrategy adTriggerStrategy,
                          int sampleRate, int channels) {
        super(buffer, estPos, adTriggerStrategy.getDetectionWindowFwdMs(),
                adTriggerStrategy.getDetectionWindowBwdMs(), sampleRate, channels);

        this.sampleRate = sampleRate;
        this.channels = channels;
        this.adTriggerStrategy = adTriggerStrategy;
    }

    @Override
    public boolean exec() {
        int relativePos = 0;
        Log.i(LOG, "BEEP Estimated position " + position);
        Log.i(LOG, "BEEP Start position " + startPosition + ", offset=" + (startPosition - position));
        Log.i(LOG, "BEEP End position " + endPosition + ", offset=" + (endPosition - position));
        // Same conversion as the constructor's start offset, so offset is the estimate's index
        // inside the slice; e.g. estimate 10000 with a 2000-sample forward window gives slice
        // start 8000 and offset 2000.
        int offset = PCMFeed.msToSamples(adTriggerStrategy.getDetectionWindowFwdMs(), sampleRate, channels);

        if (BEEP_ALSO_ZCD) {
            relativePos =
                    ZCDUtil.findSilenceRelativeToPosition(buffer.getPcmBuffer(startPosition, endPosition),
                            offset, adTriggerStrategy, sampleRate, channels, false);
        }

        buffer.setBeep(BeepGenerationUtil.HIGH_BEEP, position);

        if (BEEP_ALSO_ZCD) {
            // relativePos is measured from the estimate, not from the slice start, so a result of
            // -500 puts the low beep at 9500.
            buffer.setBeep(BeepGenerationUtil.LOW_BEEP, position + relativePos);
        }

        return true;
    }

}
