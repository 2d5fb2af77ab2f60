package com.melverex.player;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.melverex.provider.AdsContract.AdImpressions;
import com.melverex.provider.AdsContract.Ads;
import com.melverex.provider.AdsContract.CachedAds;
import com.melverex.provider.AdsProvider;
import com.melverex.service.Constants.ContentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** Which cached ads of a station play, from the rows AdsService and the ad player leave behind. */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementArbiterTest {
    private static final long MINUTE = 60 * 1000L;

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private AdPlacementArbiter arbiter;

    @Before
    public void createArbiter() throws Exception {
        Robolectric.buildContentProvider(AdsProvider.class).create();
        Field instance = AdPlacementArbiter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null); // one per application (process)
        arbiter = AdPlacementArbiter.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An ad of st1 with the given slots (pre-roll, in-stream), live only, audio cached unless told. */
    private void ad(String id, String name, long length, boolean preRoll, boolean cached, int minIntervalSec, int maxDaily)
            throws Exception {
        ContentValues v = new ContentValues();
        v.put(Ads.ID, id);
        v.put(Ads.NAME, name);
        v.put(Ads.LENGTH, length);
        v.put(Ads.IS_PRE_ROLL, preRoll);
        v.put(Ads.IS_IN_STREAM, !preRoll);
        v.put(Ads.PLAY_FOR_LIVE, true);
        v.put(Ads.PLAY_FOR_OD, false);
        v.put(Ads.RATE_LIMIT_MIN_INTERVAL, minIntervalSec);
        v.put(Ads.RATE_LIMIT_MAX_DAILY, maxDaily);
        v.put(Ads.RATE_LIMIT_MAX_WEEKLY, 0);
        v.put(Ads.DOWNLOAD_STATUS, cached ? 8 : 2);
        v.put(Ads.LOCAL_AUDIO_FILE, File.createTempFile(id, ".mp3").getPath());
        cr.insert(Ads.getContentUri(), v);
        ContentValues c = new ContentValues();
        c.put(CachedAds.AD_ID, id);
        c.put(CachedAds.STATION_ID, "st1");
        cr.insert(CachedAds.getContentUri(), c);
    }

    private void played(String id, long minutesAgo) {
        long at = System.currentTimeMillis() - minutesAgo * MINUTE;
        AdImpressions.insert(cr, "st1", id, at, at + 5000);
    }

    @Test
    public void preRollIsTheLeastRecentlyPlayedCachedPreRollForTheContent() throws Exception {
        ad("old", "old", 5000, true, true, 0, 0);
        ad("fresh", "fresh", 5000, true, true, 0, 0);
        ad("notCached", "notCached", 5000, true, false, 0, 0);
        ad("inStream", "inStream", 5000, false, true, 0, 0);
        played("fresh", 30);
        played("old", 90);

        assertEquals(Collections.singletonList("old"), arbiter.getAdsForPreRoll("st1", ContentType.LIVE));
        assertEquals(Collections.emptyList(), arbiter.getAdsForPreRoll("st1", ContentType.OM_DEMAND));
        assertEquals(Collections.emptyList(), arbiter.getAdsForPreRoll("st2", ContentType.LIVE));
    }

    @Test
    public void breakIsFilledUpToItsLengthWithTaggedAdsOnlyOnTheirTag() throws Exception {
        ad("a", "a", 3000, false, true, 0, 0);
        ad("b", "b", 3000, false, true, 0, 0);
        ad("c", "c", 3000, false, true, 0, 0);
        ad("spot", "UTMAD/1/5000", 5000, false, true, 0, 0);

        assertEquals(Arrays.asList("a", "b"), arbiter.getAdsForReplacement("st1", 5000, null, ContentType.LIVE));
        assertEquals(Arrays.asList("a", "b"), arbiter.getAdsForReplacement("st1", 5000, "UTMAD/1/4000", ContentType.LIVE));
        assertEquals(Collections.singletonList("spot"),
                arbiter.getAdsForReplacement("st1", 5000, "UTMAD/1/5000", ContentType.LIVE));
    }

    @Test
    public void rateLimitsLeaveOutAdsPlayedTooRecentlyOrTooOften() throws Exception {
        ad("interval", "interval", 3000, false, true, 600, 0);
        ad("daily", "daily", 3000, false, true, 0, 2);
        ad("once", "once", 3000, false, true, 0, 2);
        played("interval", 5);
        played("daily", 60);
        played("daily", 120);
        played("once", 60);

        assertEquals(Collections.singletonList("once"), arbiter.getAdsForReplacement("st1", 9000, null, ContentType.LIVE));
    }
}
