/*
 * Turns a station's cached-ad rows into an ordered list of candidates. Both public methods build
 * that list through getPlayableAds, which queries the cached ads of the station and calls
 * isWithinRateLimits for each one that passes the cheaper checks; that method in turn queries
 * impressions. Pre-roll takes the first candidate. A replacement first looks for the tagged ad and
 * otherwise fills by length. The public methods are synchronized on the single instance, so only
 * one choice runs at a time.
 */
package com.melverex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.melverex.provider.AdsContract.AdImpressions;
import com.melverex.provider.AdsContract.Ads;
import com.melverex.provider.AdsContract.CachedAds;
import com.melverex.service.Constants.ContentType;
import com.melverex.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.melverex.util.LogUtils.LOGD;

/**
 * Chooses which cached ads of a station play in a pre-roll or an ad break. Only ads whose audio is
 * cached, that allow the slot and the content type, and that are within their rate limits
 * (minimum interval in seconds, plays per day, plays per week, counted from the impressions) are
 * chosen; the least recently played come first. A UTMAD tag naming a cached ad picks that ad; ads
 * named like a tag are otherwise left out. Returns ad ids, never null.
 */
public class AdPlacementArbiter {
    private static final String TAG = LogUtils.makeLogTag(AdPlacementArbiter.class);

    private static final String TAGGED_AD_NAME_PATTERN = "UTMAD/[0-9]{1,9}/([0-9]{4,7}).*";
    /**
     * Equals 86,400,000 ms; the L keeps this value and 7 * DAY_IN_MILLIS (604,800,000) in long
     * arithmetic.
     */
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static AdPlacementArbiter sInstance;

    private final ContentResolver mResolver;

    private AdPlacementArbiter(Context context) {
        mResolver = context.getContentResolver();
    }

    public static synchronized AdPlacementArbiter getInstance(Context context) {
        if (sInstance == null) {
            // The first call fixes the context that is kept; context arguments of later calls are
            // ignored.
            sInstance = new AdPlacementArbiter(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public synchronized List<String> getAdsForPreRoll(String stationId, ContentType contentType) {
        List<String> ads = new ArrayList<String>();
        List<Candidate> candidates = getPlayableAds(stationId, true, contentType);
        if (!candidates.isEmpty()) {
            // Only one ad: the one started least recently, and an ad with no recent impression
            // (lastStartedAt 0) comes first.
            ads.add(candidates.get(0).adId);
        }
        LOGD(TAG, "getAdsForPreRoll(" + stationId + "): " + ads);
        return ads;
    }

    /**
     * Adds ads until their lengths together reach lengthMillis.
     */
    public synchronized List<String> getAdsForReplacement(String stationId, long lengthMillis,
                                                          String tagString, ContentType contentType) {
        List<String> ads = new ArrayList<String>();
        List<Candidate> candidates = getPlayableAds(stationId, false, contentType);
        // The tagged ad is picked only if it also passed every filter in getPlayableAds; a null or
        // filtered-out id matches no candidate, so the length-based fill runs.
        String taggedAdId = CachedAds.getCachedAdByTag(mResolver, stationId, tagString);
        for (Candidate candidate : candidates) {
            if (candidate.adId.equals(taggedAdId)) {
                ads.add(taggedAdId);
                LOGD(TAG, "getAdsForReplacement(" + stationId + ", " + tagString + "): " + ads);
                return ads;
            }
        }
        // Greedy fill: an ad is added while the running total is still below lengthMillis, so the
        // last ad can overrun. Example: with 30000 ms requested and candidates of 20000, 15000 and
        // 10000 ms, the first two are taken (total 35000) and the third is skipped. A request of 0
        // ms returns an empty list.
        long total = 0;
        for (Candidate candidate : candidates) {
            // Uses continue, not break, so ads with tagged names are skipped anywhere in the list;
            // once the total reaches the limit, every later ad is skipped as well.
            if (total >= lengthMillis || candidate.name != null
                    && candidate.name.matches(TAGGED_AD_NAME_PATTERN)) {
                continue;
            }
            ads.add(candidate.adId);
            total += candidate.length;
        }
        LOGD(TAG, "getAdsForReplacement(" + stationId + ", " + lengthMillis + "ms): " + ads);
        return ads;
    }

    private List<Candidate> getPlayableAds(String stationId, boolean preRoll, ContentType contentType) {
        List<Candidate> candidates = new ArrayList<Candidate>();
        if (stationId == null) {
            return candidates;
        }
        // Only the column for the slot being filled is read, at index 3; the cursor indices below
        // depend on this projection order.
        String slotColumn = preRoll ? CachedAds.IS_PRE_ROLL : CachedAds.IS_IN_STREAM;
        String[] projection = new String[] {CachedAds.AD_ID, CachedAds.NAME, CachedAds.LENGTH,
                slotColumn, CachedAds.PLAY_FOR_LIVE, CachedAds.PLAY_FOR_OD,
                CachedAds.RATE_LIMIT_MIN_INTERVAL, CachedAds.RATE_LIMIT_MAX_DAILY,
                CachedAds.RATE_LIMIT_MAX_WEEKLY};
        Cursor cursor = CachedAds.query(mResolver, projection, CachedAds.STATION_ID + "=?",
                new String[] {stationId});
        // Taken once, so every ad is measured against the same moment.
        long now = System.currentTimeMillis();
        while (cursor != null && cursor.moveToNext()) {
            Candidate candidate = new Candidate();
            candidate.adId = cursor.getString(0);
            candidate.name = cursor.getString(1);
            candidate.length = cursor.getLong(2);
            boolean slotAllowed = cursor.getInt(3) > 0;
            // A content type other than LIVE or OM_DEMAND, including null, passes this check.
            boolean contentAllowed = contentType == ContentType.LIVE ? cursor.getInt(4) > 0
                    : contentType == ContentType.OM_DEMAND ? cursor.getInt(5) > 0 : true;
            // Through && short-circuiting, the provider lookups run only for ads that pass the
            // slot and content checks. isWithinRateLimits also fills lastStartedAt, which the sort
            // below needs.
            if (slotAllowed && contentAllowed && Ads.isAudioCached(mResolver, candidate.adId)
                    && isWithinRateLimits(candidate, cursor.getLong(6), cursor.getInt(7),
                    cursor.getInt(8), now)) {
                candidates.add(candidate);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Ascending by last start, so never-played ads (0) come first; Collections.sort is stable,
        // so ties keep cursor order.
        Collections.sort(candidates, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate a, Candidate b) {
                return Long.compare(a.lastStartedAt, b.lastStartedAt);
            }
        });
        return candidates;
    }

    /**
     * A limit of 0 or less (or none stored) does not apply. Fills in the last start time.
     */
    private boolean isWithinRateLimits(Candidate candidate, long minIntervalSeconds, int maxDaily,
                                       int maxWeekly, long now) {
        int daily = 0;
        int weekly = 0;
        // Only impressions from the last seven days are read, so an ad last played earlier than
        // that counts as never played.
        Cursor cursor = AdImpressions.query(mResolver, new String[] {AdImpressions.STARTED_AT},
                AdImpressions.AD_ID + "=? AND " + AdImpressions.STARTED_AT + ">?",
                new String[] {candidate.adId, String.valueOf(now - 7 * DAY_IN_MILLIS)}, null);
        while (cursor != null && cursor.moveToNext()) {
            long startedAt = cursor.getLong(0);
            weekly++;
            // A rolling 24-hour window, not a calendar day.
            if (startedAt > now - DAY_IN_MILLIS) {
                daily++;
            }
            candidate.lastStartedAt = Math.max(candidate.lastStartedAt, startedAt);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Example: with a 600 s minimum and a last start 300000 ms ago, 300000 < 600000, so the ad
        // is rejected.
        if (minIntervalSeconds > 0 && candidate.lastStartedAt > 0
                && now - candidate.lastStartedAt < minIntervalSeconds * 1000) {
            return false;
        }
        // Example: maxDaily 3 with three starts in the last 24 hours fails, since 3 < 3 is false.
        return (maxDaily <= 0 || daily < maxDaily) && (maxWeekly <= 0 || weekly < maxWeekly);
    }

    private static class Candidate {
        String adId;
        String name;
        long length;
        /**
         * Stays 0 unless an impression from the last week is found.
         */
        long lastStartedAt;
    }
}
