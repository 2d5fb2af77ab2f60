package com.melverex.util;

/**
 * The 4-byte MPEG audio frame header at an offset of a buffer.
 */
public class Mp3FrameHeader {

    // Bitrates in kbit/s by index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I and layers II/III.
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final int version;   // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 = reserved
    private final int layer;     // 3 = layer I, 2 = layer II, 1 = layer III, 0 = reserved
    private final int bitrateIndex;
    private final int sampleRateIndex;
    private final int padding;

    /**
     * Reads only bytes offset+1 and offset+2 and does not check the sync bits, so offset must
     * point at a frame start. Sign extension does no harm because every field is masked.
     */
    public Mp3FrameHeader(byte[] buf, int offset) {
        version = (buf[offset + 1] >> 3) & 0x03;
        layer = (buf[offset + 1] >> 1) & 0x03;
        bitrateIndex = (buf[offset + 2] >> 4) & 0x0F;
        sampleRateIndex = (buf[offset + 2] >> 2) & 0x03;
        padding = (buf[offset + 2] >> 1) & 0x01;
    }

    /**
     * The frame length in bytes, header included, or 0 for an invalid or free-format header.
     */
    public int getSize() {
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
            return 0;
        }
        int row = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
        int bitrate = BITRATES[row][bitrateIndex] * 1000;
        // MPEG-2 halves the rate and MPEG-2.5 quarters it: 44100 becomes 22050 or 11025.
        int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
        if (layer == 3) {
            return (12 * bitrate / sampleRate + padding) * 4;
        }
        if (layer == 1 && version != 3) {
            // MPEG-2/2.5 layer III frames hold half the samples of MPEG-1, hence 72.
            return 72 * bitrate / sampleRate + padding;
        }
        // MPEG-1 layer III at 128 kbit/s and 44100 Hz: 144*128000/44100 = 417, plus padding.
        return 144 * bitrate / sampleRate + padding;
    }
}
