/*
 * Sets the start of an ad replacement by searching the strategy's detection window around the
 * metadata-estimated position for silence, then chooses how the end is found. The start is the
 * estimate plus the found offset, and the estimated end adds the replaced sample count. Depending
 * on the trailing trigger type, the end is either fixed at that estimate by a ReplacementEndMarker
 * or refined by a TrailingZcdFinder. That operator is registered with the buffer and shares the
 * same ReplaceInfo.
 */
package com.melverex.aacdecoder.detector;

import android.util.Log;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.util.ZCDUtil;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.domain.type.AdTriggerTypeEnum;
import com.melverex.util.LogUtils;

public class MetaZcdReplacer extends BufferOperator {
    private static final String LOG = LogUtils.makeLogTag("MetaZcdReplacer");
    private final PcmBufferClipperProxy.ReplaceInfo replaceInfo;
    /**
     * Length of the replacement in samples; added to the found start to give the estimated end.
     */
    private final int replacedSamplesCount;
    private final int sampleRate;
    private final int channels;
    private final AdTriggerStrategy adTriggerStrategy;

    public MetaZcdReplacer(PcmBufferClipperProxy buffer, PcmBufferClipperProxy.ReplaceInfo replaceInfo, int estPos,
                           AdTriggerStrategy adTriggerStrategy, int replacedSamplesCount,
                           int sampleRate, int channels) {
        super(buffer, estPos, adTriggerStrategy.getDetectionWindowFwdMs(),
                adTriggerStrategy.getDetectionWindowBwdMs(), sampleRate, channels);

        this.replacedSamplesCount = replacedSamplesCount;
        this.replaceInfo = replaceInfo;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.adTriggerStrategy = adTriggerStrategy;
        Log.i(LOG, "Created ZCD Detector.");
    }

    @Override
    public boolean exec() {
        Log.i(LOG, "Starting ZCD Estimated position " + position);
        Log.i(LOG, "Starting ZCD Start position " + startPosition + ", offset=" + (startPosition - position));
        Log.i(LOG, "Starting ZCD End position " + endPosition + ", offset=" + (endPosition - position));
        // Equals the distance from the slice start to the estimate, so the search knows where the
        // estimate lies within the slice.
        int replOffset = PCMFeed.msToSamples(adTriggerStrategy.getDetectionWindowFwdMs(), sampleRate, channels);
        boolean result = false;

        try {
            int relativePos =
                    ZCDUtil.findSilenceRelativeToPosition(buffer.getPcmBuffer(startPosition, endPosition),
                            replOffset, adTriggerStrategy, sampleRate, channels, false);
            Log.i(LOG, "Starting ZCD Relative position " + PCMFeed.samplesToMs(relativePos, sampleRate, channels) + " millis.");
            replaceInfo.startPos = position + relativePos;
            // E.g. estimate 50000, relative -300 and 96000 replaced samples give start 49700 and
            // estimated end 145700.
            replaceInfo.estimatedEndPos = replaceInfo.startPos + replacedSamplesCount;

            if (adTriggerStrategy.getTrailingAdTriggerEnum().equals(AdTriggerTypeEnum.LENGTH)) {
                Log.i(LOG, "Trailing end calculated from length");
                replaceInfo.endDetector = new ReplacementEndMarker(buffer, replaceInfo, replaceInfo.estimatedEndPos);
            } else if (adTriggerStrategy.getTrailingAdTriggerEnum().equals(AdTriggerTypeEnum.ZCD)) {
                Log.i(LOG, "Trailing end calculated from len ZCD range +-" + adTriggerStrategy
                        .getTrailingWindowOffsetMs() + " ms.");
                replaceInfo.endDetector =
                        new TrailingZcdFinder(buffer, replaceInfo, replaceInfo.estimatedEndPos,
                                adTriggerStrategy, sampleRate, channels);
            }

            // The end is not set here; the registered operator writes it when its own exec runs.
            buffer.addBufferOperator(replaceInfo.endDetector);
            result = true;
        } catch (IllegalArgumentException iae) {
            // Detection failed; report the operation as not executed.
        }

        // False only when an IllegalArgumentException was caught; if the search threw it,
        // replaceInfo is untouched and no end operator was added.
        return result;
    }

}
