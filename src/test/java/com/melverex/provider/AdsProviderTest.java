/*
 * Exercises the AdsContract helpers over a real AdsProvider. One test caches an ad for a station,
 * maps its download id back, marks its audio cached and deletes the cache. Another checks that
 * deleting one favourited ad keeps the others. Ads are built from JSON with Jackson, which ignores
 * unknown properties.
 */
package com.melverex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melverex.domain.Ad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsProviderTest {

    @Before
    public void createProvider() {
        // Registered under the authority the manifest declares.
        Robolectric.buildContentProvider(AdsProvider.class).create();
    }

    /**
     * Resolves through the application's content resolver, which reaches the provider created
     * before each test.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private static Ad ad(String id) throws Exception {
        // Builds a 15000 ms PRE_ROLL ad for LIVE_STREAM content, with the id used as its name too.
        String json = "{\"_id\":\"" + id + "\",\"name\":\"" + id + "\",\"length\":15000,"
                + "\"title\":{\"localizedTexts\":{\"default\":\"Test Ad\"}},"
                + "\"iconUrl\":{\"imageUrls\":{\"ORIGINAL\":{\"url\":\"http://localhost/img/i.png\",\"length\":0}}},"
                + "\"coverArtUrl\":{\"imageUrls\":{\"ORIGINAL\":{\"url\":\"http://localhost/img/c.png\",\"length\":0}}},"
                + "\"audioFileUrl\":{\"url\":\"http://localhost/ads/a.mp3\",\"length\":1},"
                + "\"placementRules\":{\"rateLimitMinInterval\":0,\"rateLimitMaxDaily\":9,\"rateLimitMaxWeekly\":9},"
                + "\"adInventoryTypes\":[\"PRE_ROLL\"],\"contentTypes\":[\"LIVE_STREAM\"]}";
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, Ad.class);
    }

    @Test
    public void cachesAdForStationUntilDeleted() throws Exception {
        Ad ad = ad("ad1");
        // 7 is the download id that getAdByDownloadId later maps back to ad1.
        AdsContract.Ads.insert(cr, ad, 7L);
        AdsContract.CachedAds.insert(cr, ad, "st1");

        assertEquals(Collections.singletonList("ad1"), AdsContract.CachedAds.getCachedAds(cr, "st1"));
        assertEquals("ad1", AdsContract.Ads.getAdByDownloadId(cr, 7L));
        // isPreRoll follows from the PRE_ROLL inventory type in the JSON.
        assertTrue(AdsContract.Ads.isPreRoll(cr, "ad1"));

        File audio = File.createTempFile("ad1", ".mp3");
        // The audio is not cached yet; once updateDownloadStatus records a status and the temp
        // file's path, it is, and exactly one row is updated.
        assertFalse(AdsContract.Ads.isAudioCached(cr, "ad1"));
        assertEquals(1, AdsContract.Ads.updateDownloadStatus(cr, "ad1", 8, audio.getPath()));
        assertTrue(AdsContract.Ads.isAudioCached(cr, "ad1"));

        // Deleting by station removes the one cached row and leaves the station with an empty
        // list.
        assertEquals(1, AdsContract.CachedAds.deleteByStationId(cr, "st1"));
        assertTrue(AdsContract.CachedAds.getCachedAds(cr, "st1").isEmpty());
    }

    @Test
    public void deletingOneFavoriteKeepsTheOthers() {
        // Both ads are favourited under the same station name, so the later checks show that
        // delete removes by ad id, not by station.
        AdsContract.FavoritedAds.insert(cr, "ad1", "Test FM", 1L);
        AdsContract.FavoritedAds.insert(cr, "ad2", "Test FM", 2L);

        assertEquals(1, AdsContract.FavoritedAds.delete(cr, "ad1"));
        assertFalse(AdsContract.FavoritedAds.isFavorited(cr, "ad1"));
        assertTrue(AdsContract.FavoritedAds.isFavorited(cr, "ad2"));
    }
}
