/*
 * Turns a Song into ContentValues for the songs table, holding its id, its name as tag and, when
 * present, the original-size cover art URL.
 */
package com.melverex.provider;

import android.content.ContentValues;

import com.melverex.domain.Song;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.util.LogUtils;

public final class SongsProviderUtils {

    private static final String TAG = LogUtils.makeLogTag(SongsProviderUtils.class);

    private static ContentValues convertForSongs(Song song) {
        ContentValues values = new ContentValues();

        values.put("song_id", song.getId());
        values.put("tag", song.getName());

        // Both the image set and its original-size entry must be non-null; otherwise cover_art_url
        // is left out and an insert stores null there.
        if (song.getCoverArtUrl() != null && song.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL) != null) {
                values.put("cover_art_url", song.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
        }

        return values;
    }

    /**
     * Only SongsContract.Songs.class is accepted; any other target throws
     * IllegalArgumentException.
     */
    public static ContentValues convertToValues(Song song, Class target) {
        if (SongsContract.Songs.class == target) {
            return convertForSongs(song);
        }
        throw new IllegalArgumentException("Invalid target: " + target.getName());
    }

}
