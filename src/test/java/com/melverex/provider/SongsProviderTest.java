/*
 * Exercises the songs provider through SongsContract. Songs with a title and cover art, recently
 * played entries and favourites are each written and then read back through the application's
 * ContentResolver. A provider is created before each test, so the contract's URIs resolve while
 * the test runs.
 */
package com.melverex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.melverex.domain.Song;
import com.melverex.domain.type.FileUrl;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.domain.type.ScaledImageUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongsProviderTest {

    @Before
    public void createProvider() {
        // Registered under the authority the manifest declares.
        Robolectric.buildContentProvider(SongsProvider.class).create();
    }

    /**
     * JUnit builds a new test instance for each method, so each test gets its own resolver field.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storesSongAndRecentPlay() {
        Song song = new Song();
        song._id = "so1";
        song.setTitle("Artist - Title");
        song.setCoverArtUrl(new ScaledImageUrl(ImageSizeEnum.ORIGINAL, new FileUrl("http://localhost/img/so1.png")));
        SongsContract.Songs.insert(cr, song);
        // Records so1 as played on station st1 with the value 5. It is the only recent entry, so
        // getLastSong below must return it.
        SongsContract.RecentlyPlayedSongs.insert(cr, "st1", "so1", 5L);

        assertEquals("Artist - Title", SongsContract.Songs.getNameTag(cr, "so1"));
        assertEquals("http://localhost/img/so1.png", SongsContract.Songs.getCoverArtUrl(cr, "so1"));
        assertEquals("so1", SongsContract.RecentlyPlayedSongs.getLastSong(cr));

        ContentValues values = new ContentValues();
        values.put(SongsContract.Songs.TAG, "Artist - Other");
        // A raw update by the song's URI returns the number of rows it changed. The count of 1
        // shows that only so1 matched. The next assertion shows that TAG is the column getNameTag
        // reads.
        assertEquals(1, cr.update(SongsContract.Songs.buildSongUri("so1"), values, null, null));
        assertEquals("Artist - Other", SongsContract.Songs.getNameTag(cr, "so1"));
    }

    @Test
    public void deletingOneFavoriteKeepsTheOthers() {
        // Both favourites are on the same station, so the delete below has to select by song id
        // alone.
        SongsContract.FavoritedSongs.insert(cr, "so1", "Test FM", 1L);
        SongsContract.FavoritedSongs.insert(cr, "so2", "Test FM", 2L);

        // The delete returns the number of rows removed: exactly 1, which leaves so2 still
        // favourited.
        assertEquals(1, SongsContract.FavoritedSongs.delete(cr, "so1"));
        assertFalse(SongsContract.FavoritedSongs.isFavorited(cr, "so1"));
        assertTrue(SongsContract.FavoritedSongs.isFavorited(cr, "so2"));
    }
}
