/*
 * Keeps one FileUrl per image size in a public map; a later put for the same size replaces the
 * earlier entry.
 */
package com.melverex.domain.type;

import java.util.HashMap;
import java.util.Map;

public class ScaledImageUrl {

    public Map<ImageSizeEnum, FileUrl> imageUrls = new HashMap<ImageSizeEnum, FileUrl>();

    public ScaledImageUrl( ) {}

    public ScaledImageUrl( ImageSizeEnum size, FileUrl url ) {
        imageUrls.put(size, url);
    }

    public Map<ImageSizeEnum, FileUrl> getImageUrls() {
        return imageUrls;
    }

    /**
     * Returns null when no URL was stored for the given size.
     */
    public FileUrl getImageUrl(final ImageSizeEnum size) {
        return imageUrls.get(size);
    }
}
