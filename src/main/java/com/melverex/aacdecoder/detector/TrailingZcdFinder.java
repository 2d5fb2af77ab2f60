/*
 * Refines the end of an ad replacement by searching for silence around the estimated end and
 * writing the result into the shared ReplaceInfo. Its window is symmetric, with the trailing
 * window offset on both sides of the estimate. Unlike the leading detectors, it passes true as the
 * search's last argument and does not catch exceptions from the search.
 */
package com.melverex.aacdecoder.detector;

import android.util.Log;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.util.ZCDUtil;
import com.melverex.domain.type.AdTriggerStrategy;

public class TrailingZcdFinder extends BufferOperator {
    private static final String LOG = "TrailingZcdFinder";
    private final PcmBufferClipperProxy.ReplaceInfo replaceInfo;
    private final int sampleRate;
    private final int channels;
    private final AdTriggerStrategy adTriggerStrategy;

    public TrailingZcdFinder(PcmBufferClipperProxy buffer, PcmBufferClipperProxy.ReplaceInfo replaceInfo, int estPos,
                             AdTriggerStrategy adTriggerStrategy, int sampleRate, int channels) {
        super(buffer, estPos, adTriggerStrategy.getTrailingWindowOffsetMs(),
                adTriggerStrategy.getTrailingWindowOffsetMs(), sampleRate, channels);

        this.replaceInfo = replaceInfo;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.adTriggerStrategy = adTriggerStrategy;
    }

    @Override
    public boolean exec() {
        Log.w(LOG, "Trailing Estimated position " + position);
        Log.w(LOG, "Trailing Start position " + startPosition + ", offset=" + (startPosition - position));
        Log.w(LOG, "Trailing End position " + endPosition + ", offset=" + (endPosition - position));
        // Offset marks the estimate inside the slice; e.g. estimate 200000 with a 4000-sample
        // offset gives slice 196000 to 204000, and a relative result of 1200 sets the end to
        // 201200.
        int offset = PCMFeed.msToSamples(adTriggerStrategy.getTrailingWindowOffsetMs(), sampleRate, channels);

        int relativePos =
                ZCDUtil.findSilenceRelativeToPosition(buffer.getPcmBuffer(startPosition, endPosition),
                        offset, adTriggerStrategy, sampleRate, channels, true);
        Log.w(LOG, "Relative position " + PCMFeed.samplesToMs(relativePos, sampleRate, channels) + " millis.");

        replaceInfo.endPos = position + relativePos;

        return true;
    }

}
