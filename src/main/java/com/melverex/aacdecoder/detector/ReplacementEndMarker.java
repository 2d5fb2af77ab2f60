/*
 * Point operation that closes a replacement at a fixed sample position: exec copies its position
 * into the shared ReplaceInfo's endPos and always returns true.
 */
package com.melverex.aacdecoder.detector;

import com.melverex.aacdecoder.PcmBufferClipperProxy;

public class ReplacementEndMarker extends BufferOperator {
    private final PcmBufferClipperProxy.ReplaceInfo replaceInfo;

    public ReplacementEndMarker(PcmBufferClipperProxy buffer, PcmBufferClipperProxy.ReplaceInfo replaceInfo,
                                int estPos) {
        super(buffer, estPos);
        this.replaceInfo = replaceInfo;
    }

    @Override
    public boolean exec() {
        replaceInfo.endPos = position;
        return true;
    }
}
