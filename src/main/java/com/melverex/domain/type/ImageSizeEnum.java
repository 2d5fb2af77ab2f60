package com.melverex.domain.type;

/**
 * Keys of ScaledImageUrl.imageUrls; the server sends only ORIGINAL.
 */
public enum ImageSizeEnum {
    /**
     * The only constant, so ORIGINAL is the only size a caller can ask for.
     */
    ORIGINAL
}
