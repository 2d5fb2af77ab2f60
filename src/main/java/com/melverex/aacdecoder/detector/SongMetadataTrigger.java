package com.melverex.aacdecoder.detector;

import com.melverex.aacdecoder.PcmBufferClipperProxy;
import com.melverex.aacdecoder.types.IdTag;

public class SongMetadataTrigger extends BufferOperator {
    private final IdTag idTag;

    public SongMetadataTrigger(PcmBufferClipperProxy buffer, int samplesPos, IdTag idTag) {
        // A point operation that fires the song metadata once playback passes the given sample
        // position (the start of the buffer, which is handed to the audio track, is beyond it).
        super(buffer, samplesPos);
        this.idTag = idTag;
    }

    @Override
    public boolean pastOperation(int tailExtSamples) {
        return false;
    }

    @Override
    public boolean withinBuffer(int from, int to) {
        return position < from;
    }

    @Override
    public boolean exec() {
        buffer.triggerSongMetadata(idTag);
        return true;
    }
}
