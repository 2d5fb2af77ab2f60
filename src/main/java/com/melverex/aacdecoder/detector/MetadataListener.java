/*
 * Single-method callback through which an IdTag metadata value is handed to a listener.
 */
package com.melverex.aacdecoder.detector;

import com.melverex.aacdecoder.types.IdTag;

public interface MetadataListener {
    void onMetadata(final IdTag idTag);
}
