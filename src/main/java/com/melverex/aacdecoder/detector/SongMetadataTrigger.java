package com.melverex.aacdecoder.detector;

import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.types.IdTag;

public class SongMetadataTrigger extends BufferOperator {
    private final IdTag idTag;

    public SongMetadataTrigger(PcmBufferClipperProxy buffer, int samplesPos, IdTag idTag) {
        // A point operation that fires the song metadata when the buffer reaches the given sample
        // position.
        super(buffer, samplesPos);
        this.idTag = idTag;
    }

    @Override
    public boolean exec() {
        buffer.triggerSongMetadata(idTag);
        return true;
    }
}
