/*
 * Checks how AdPlacementArbiter chooses cached ads for station st1, using a real AdsProvider and
 * ads parsed from JSON with Jackson. Each test caches 5000 ms ads with a given inventory type,
 * rate limits and audio state. It then asks for pre-roll or replacement lists and compares the ad
 * ids returned.
 */
package com.melverex.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melverex.domain.Ad;
import com.melverex.provider.AdsContract;
import com.melverex.provider.AdsProvider;
import com.melverex.service.Constants.ContentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdPlacementArbiterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void createProvider() {
        // Each test creates the provider fresh, so the contract calls reach it.
        Robolectric.buildContentProvider(AdsProvider.class).create();
    }

    /** Caches an ad for station st1 as AdsService and a finished download leave it. */
    private void cache(String id, String name, String inventory, int minIntervalSec, int maxDaily,
                       boolean audioCached) throws Exception {
        // Every ad is 5000 ms long, for LIVE_STREAM content only, with a weekly limit of 0; the
        // name is passed separately so one ad can carry a tag-like name.
        String json = "{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"length\":5000,"
                + "\"title\":{\"localizedTexts\":{\"default\":\"Ad\"}},"
                + "\"iconUrl\":{\"imageUrls\":{\"ORIGINAL\":{\"url\":\"http://localhost/img/i.png\",\"length\":0}}},"
                + "\"coverArtUrl\":{\"imageUrls\":{\"ORIGINAL\":{\"url\":\"http://localhost/img/c.png\",\"length\":0}}},"
                + "\"audioFileUrl\":{\"url\":\"http://localhost/media/a.mp3\",\"length\":1},"
                + "\"placementRules\":{\"rateLimitMinInterval\":" + minIntervalSec
                + ",\"rateLimitMaxDaily\":" + maxDaily + ",\"rateLimitMaxWeekly\":0},"
                + "\"adInventoryTypes\":[\"" + inventory + "\"],\"contentTypes\":[\"LIVE_STREAM\"]}";
        Ad ad = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, Ad.class);
        // All ads here share download id 1, since no test in this class looks ads up by it.
        AdsContract.Ads.insert(cr, ad, 1L);
        AdsContract.CachedAds.insert(cr, ad, "st1");
        if (audioCached) {
            File audio = File.createTempFile(id, ".mp3");
            // Records a download status and the temp file's path; ads that skip this keep their
            // audio uncached.
            AdsContract.Ads.updateDownloadStatus(cr, id, 8, audio.getPath());
        }
    }

    @Test
    public void choosesCachedAdsThatFitTheSlotAndFillTheBreak() throws Exception {
        cache("pre", "pre", "PRE_ROLL", 0, 0, true);
        cache("in1", "in1", "IN_STREAM", 0, 0, true);
        cache("in2", "in2", "IN_STREAM", 0, 0, true);
        cache("notLoaded", "notLoaded", "IN_STREAM", 0, 0, false);
        cache("tagged", "UTMAD/1/5000", "IN_STREAM", 0, 0, true);
        AdPlacementArbiter arbiter = AdPlacementArbiter.getInstance(app);

        // Only the PRE_ROLL ad qualifies for pre-roll.
        assertEquals(Collections.singletonList("pre"), arbiter.getAdsForPreRoll("st1", ContentType.LIVE));
        // With 5000 ms ads, a 4000 ms slot yields one ad and an 8000 ms slot two, so ads are added
        // until the slot is reached or passed. notLoaded never appears because its audio is not
        // cached, and tagged is left out when no tag is given.
        assertEquals(Collections.singletonList("in1"), arbiter.getAdsForReplacement("st1", 4000, null, ContentType.LIVE));
        assertEquals(Arrays.asList("in1", "in2"), arbiter.getAdsForReplacement("st1", 8000, null, ContentType.LIVE));
        // Passing a tag equal to an ad's name selects that ad alone, although the 8000 ms slot
        // took two ads without a tag.
        assertEquals(Collections.singletonList("tagged"),
                arbiter.getAdsForReplacement("st1", 8000, "UTMAD/1/5000", ContentType.LIVE));
        // Every ad here is for LIVE_STREAM, so on-demand content gets no pre-roll.
        assertEquals(Collections.emptyList(), arbiter.getAdsForPreRoll("st1", ContentType.OM_DEMAND));
    }

    @Test
    public void leavesOutAdsOverTheirRateLimits() throws Exception {
        cache("interval", "interval", "IN_STREAM", 60, 0, true);
        cache("daily", "daily", "IN_STREAM", 0, 1, true);
        cache("free", "free", "IN_STREAM", 0, 0, true);
        long now = System.currentTimeMillis();
        // interval last ended 5 s ago, inside its 60 s minimum gap; daily already has one
        // impression two hours ago against a daily maximum of 1; free has limits of 0 and is kept.
        AdsContract.AdImpressions.insert(cr, "st1", "interval", now - 10000, now - 5000);
        AdsContract.AdImpressions.insert(cr, "st1", "daily", now - 2 * 3600000, now - 2 * 3600000 + 5000);
        AdsContract.AdImpressions.insert(cr, "st1", "free", now - 3 * 3600000, now - 3 * 3600000 + 5000);

        // The 15000 ms slot could take all three 5000 ms ads, yet only free passes the rate
        // limits.
        assertEquals(Collections.singletonList("free"),
                AdPlacementArbiter.getInstance(app).getAdsForReplacement("st1", 15000, null, ContentType.LIVE));
    }
}
