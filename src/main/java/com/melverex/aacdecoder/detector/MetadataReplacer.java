/*
 * Point operation that sets the replaced range straight from the metadata position, with no
 * silence search: exec writes start as the position and end as position plus the replaced sample
 * count, e.g. 48000 and 96000 give 48000 to 144000.
 */
package com.melverex.aacdecoder.detector;

import com.melverex.aacdecoder.PcmBufferClipperProxy;

/**
 * Operator that marks the replaced range starting from the metadata position.
 */
public class MetadataReplacer extends BufferOperator {
    private final PcmBufferClipperProxy.ReplaceInfo replaceInfo;
    private final int replacedSamplesCount;

    public MetadataReplacer(PcmBufferClipperProxy buffer, PcmBufferClipperProxy.ReplaceInfo replaceInfo, int estPos,
                            int replacedSamplesCount) {
        super(buffer, estPos);

        this.replacedSamplesCount = replacedSamplesCount;
        this.replaceInfo = replaceInfo;
    }

    @Override
    public boolean exec() {
        replaceInfo.startPos = position;
        replaceInfo.endPos = position + replacedSamplesCount;
        return true;
    }
}
