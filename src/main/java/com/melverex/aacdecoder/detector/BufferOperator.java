package com.melverex.aacdecoder.detector;

import android.util.Log;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.util.LogUtils;

/**
 * Facilitates direct interaction with the buffer.
 */
public abstract class BufferOperator {
    private static final String LOG = LogUtils.makeLogTag("BufferOperator");
    protected PcmBufferClipperProxy buffer;
    /**
     * Both bounds stay null for point operations; isRangeOperation needs both to be set.
     */
    protected Integer startPosition = null;
    protected Integer endPosition = null;
    protected int position;

    protected BufferOperator(PcmBufferClipperProxy buffer, int estPos) {
        this(buffer, estPos, null, null);
    }

    protected BufferOperator(PcmBufferClipperProxy buffer, int estPos, Integer windowFwd, Integer windowBwd) {
        this.buffer = buffer;
        this.position = estPos;
        // The forward window reaches back before the estimate and the backward window reaches past
        // it, so estPos 1000 with windows 200 and 300 gives the range 800 to 1300.
        this.startPosition = windowFwd == null ? null : estPos - windowFwd;
        this.endPosition = windowBwd == null ? null : estPos + windowBwd;
    }

    protected BufferOperator(PcmBufferClipperProxy buffer, int estPos, int windowFwdMs, int windowBwdMs,
                             int sampleRate, int channels) {
        // Window lengths in ms become sample counts that span every channel, so they share units
        // with positions.
        this(buffer, estPos, PCMFeed.msToSamples(windowFwdMs, sampleRate, channels),
                PCMFeed.msToSamples(windowBwdMs, sampleRate, channels));
    }

    public boolean isRangeOperation() {
        return startPosition != null && endPosition != null;
    }

    public int getPosition() {
        return position;
    }

    public abstract boolean exec();

    /**
     * A range is judged by its start, since its earliest sample leaves the tail first; true means
     * the operation can no longer run.
     */
    public boolean pastOperation(int tailExtSamples) {
        boolean ret;

        if (isRangeOperation()) {
            ret = startPosition < tailExtSamples;
        } else {
            ret = position < tailExtSamples;
        }

        if (ret) {
            Log.w(LOG, "Operation passed the detection buffer - possibly too short minimum buffer size.");
        }

        return ret;
    }

    /**
     * At the end of the buffer some operations may not be possible to execute
     * (Event positioned towards the end of the buffer)
     * E.g. ZCD detection end may not be present at the time we're processing
     * detection of the beginning so it must be delayed.
     *
     * @param from - Left boundary of a buffer
     * @param to   - Right boundary of a buffer
     * @return - true if operation can be executed
     */
    public boolean withinBuffer(int from, int to) {
        boolean ret;

        if (isRangeOperation()) {
            // The end is exclusive, matching the right boundary: a range ending exactly at 'to' is
            // still delayed.
            ret = (startPosition >= from && endPosition < to);
        } else {
            ret = (position >= from && position < to);
        }

        return ret;
    }

}
