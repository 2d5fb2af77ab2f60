/*
 * Plays a queue of ads through one MediaPlayer for pre-roll, in-stream replacement and other slot
 * types, and reports progress to its listeners. A request gets ad ids from the placement arbiter.
 * handleStartRequest marks the break start, then either ends the break at once or plays the first
 * id. Each completion or failed open takes the next id, until the queue is empty and
 * onRequestCompleted reports the time the break took. State, the current ad id, the station id and
 * the break start are shared by the requests and the MediaPlayer callbacks. A pre-roll first waits
 * on an update timer, which stop, reset and a new pre-roll cancel.
 */
package com.melverex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.melverex.ReportUtils;
import com.melverex.provider.AdsContract.AdImpressions;
import com.melverex.provider.AdsContract.Ads;
import com.melverex.provider.AdsContract.RecentlyPlayedAds;
import com.melverex.service.Constants.AdSlotDeclineReason;
import com.melverex.service.Constants.AdSlotType;
import com.melverex.service.Constants.ContentType;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

public class AdPlayerImpl
        implements AdPlayer, OnPreparedListener, OnCompletionListener, OnErrorListener {
    private static final String TAG = makeLogTag(AdPlayerImpl.class);

    /**
     * Sent to listeners as the requested break length for every pre-roll, since pre-roll ads are
     * not picked by a length.
     */
    private static final long PRE_ROLL_MIN_TIME_IN_MILLIS = 4000;

    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Goes to PLAYING when preparation is requested. It returns to IDLE on completion, stop, reset
     * or a failed open. Only pause() sets PAUSED.
     */
    private AdPlayer.State mState = State.IDLE;
    private List<AdPlayer.Listener> mListeners = new ArrayList<AdPlayer.Listener>();
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private String mStationId = null;
    private String mCurrentAdId = null;
    /**
     * Monotonic clock reading from onPrepared, used for the ad's played time. The wall-clock copy
     * below keys the impression row, so the finish time can later be written to that same row.
     */
    private long mCurrentAdStartedAt = 0;
    private long mCurrentAdStartedTimestamp = 0;
    /**
     * Ids still to play in the current break, removed from the front as each ad starts. Each
     * request replaces the list with its own.
     */
    private List<String> mAdsToPlay = new ArrayList<String>();
    /**
     * Elapsed-realtime mark set by handleStartRequest. For example, a break marked at 10000 that
     * ends at 38000 is reported as 28000.
     */
    private long mAdBreakStartAt = 0;
    private AdPlacementArbiter mArbiter;
    private boolean mIsMuted = false;
    private float mCurrentVolume = 1.0f;
    /**
     * Volume restored on unmute. While muted, setVolume writes here instead of to the player.
     */
    private float mSavedVolume = mCurrentVolume;
    private ContentType mContentType;
    private AdSlotType mAdSlotType = AdSlotType.PRE_ROLL;
    private PreRollUpdateTimer mPreRollUpdateTimer;
    private String mUserId;

    /**
     * The given listener is first in the list, and more can be registered later. The arbiter is
     * the shared instance for this context.
     */
    public AdPlayerImpl(Context context, AdPlayer.Listener listener,
                        ContentType contentType) {
        mContext = context;
        mContentType = contentType;
        mResolver = mContext.getContentResolver();
        mListeners.add(listener);
        mArbiter = AdPlacementArbiter.getInstance(mContext);
    }

    @Override
    public void setUserId(String userId) {
        LOGD(TAG, "setUserId(" + userId + ")");
        mUserId = userId;
    }

    @Override
    public synchronized void registerListener(AdPlayer.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(AdPlayer.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public synchronized State getState() {
        return mState;
    }

    @Override
    public void play(String adId) {
        LOGD(TAG, "Playing ad #" + adId + "...");
        // Acts only from IDLE. Otherwise the id is dropped with a warning and the queue does not
        // advance.
        if (mState == State.IDLE) {
            // Listeners are told the ad started with 0 elapsed before the data source is even
            // opened. If opening then fails, a stop follows and the break goes on with its next ad.
            for (Listener listener : mListeners) {
                listener.onAdStarted(adId, 0);
            }
            try {
                mCurrentAdId = adId;
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // An ad whose audio is not downloaded yet has no descriptor and fails like a bad file.
                ParcelFileDescriptor cached = Ads.openCachedAudio(mResolver, mCurrentAdId);
                if (cached == null) {
                    throw new FileNotFoundException("No cached audio for ad #" + adId);
                }
                FileDescriptor fd = cached.getFileDescriptor();
                mMediaPlayer.setDataSource(fd);
                // The listeners are attached before prepareAsync(), as play() also runs on the
                // audio feed thread (an in-stream break) while the main thread delivers callbacks.
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.prepareAsync();
                // PLAYING is set once preparation is requested, not when audio starts. onPrepared
                // starts the player later.
                mState = State.PLAYING;
            } catch (IOException e) {
                LOGE(TAG, "Failed to play ad #" + adId + ": " + e);
                mState = State.IDLE;
                mMediaPlayer.reset();
                for (Listener listener : mListeners) {
                    listener.onStopped(adId, 0);
                }
                // A failed open goes on as if the ad had ended. If one of three queued files is
                // missing, the other two still play.
                playNextOrEndBreak(SystemClock.elapsedRealtime() - mAdBreakStartAt);
            }
        } else {
            LOGW(TAG, "Trying to start player in not IDLE state");
        }
    }

    /**
     * Common entry of every request. Listeners first get onRequestStarted with the requested
     * length. An empty or null list then completes the break at once, with about 0 elapsed, and is
     * reported as a declined slot. Otherwise the slot is reported consumed and the first id is
     * removed and played. The list passed in becomes the queue itself and is changed as ads are
     * taken.
     */
    private void handleStartRequest(AdSlotType adSlotType, List<String> adsToPlay,
                                    long requestedAdBreakLengthInMillis) {
        mAdBreakStartAt = SystemClock.elapsedRealtime();
        for (Listener listener : mListeners) {
            listener.onRequestStarted(false, requestedAdBreakLengthInMillis);
        }
        if (adsToPlay == null || adsToPlay.isEmpty()) {
            LOGD(TAG, "The set of ads is empty");
            // Kept in a local, because the field is cleared before the decline report needs it.
            String stationId = mStationId;
            mState = State.IDLE;
            mCurrentAdId = null;
            mStationId = null;
            long now = SystemClock.elapsedRealtime();
            long timeSpentPlayingAdBreak = now - mAdBreakStartAt;
            for (Listener listener : mListeners) {
                listener.onRequestCompleted(timeSpentPlayingAdBreak);
            }
            ReportUtils.reportSlotDeclined(mContext, mContentType, adSlotType,
                    AdSlotDeclineReason.NOT_CONTENT, stationId, mUserId);
        } else {
            LOGD(TAG, "Ads to play: " + adsToPlay);
            ReportUtils.reportSlotConsumed(mContext, mContentType, adSlotType, mStationId, mUserId);
            mAdsToPlay = adsToPlay;
            play(mAdsToPlay.remove(0));
        }
    }

    /**
     * Ads are picked only once the timer completes, expires or fails. All three callbacks pick
     * pre-rolls the same way, so a failed update still plays the pre-rolls the arbiter already
     * holds. A timer left from an earlier call is cancelled first, so only one can start a
     * request.
     */
    @Override
    public void playPreRoll(String stationId) {
        LOGD(TAG, "playPreRoll(" + stationId + ")");

        mStationId = stationId;
        mAdSlotType = AdSlotType.PRE_ROLL;
        if (mPreRollUpdateTimer != null) {
            mPreRollUpdateTimer.cancel();
        }
        mPreRollUpdateTimer = new PreRollUpdateTimer(mContext, stationId, mUserId);
        mPreRollUpdateTimer.setCallback(new PreRollUpdateTimer.Callback() {
            @Override
            public void onCompleted() {
                LOGD(TAG, "Pre-rolls successfully updated");
                // The station and slot fields are read when the callback fires, not captured at
                // the call. A request made before the timer fires changes what is picked here.
                handleStartRequest(mAdSlotType,
                        mArbiter.getAdsForPreRoll(mStationId, mContentType),
                        PRE_ROLL_MIN_TIME_IN_MILLIS);
            }

            @Override
            public void onExpired() {
                LOGD(TAG, "Pre-roll timer expired");
                handleStartRequest(mAdSlotType,
                        mArbiter.getAdsForPreRoll(mStationId, mContentType),
                        PRE_ROLL_MIN_TIME_IN_MILLIS);
            }

            @Override
            public void onFailure(Throwable t) {
                LOGE(TAG, "Failed to update pre-rolls: " + t);
                handleStartRequest(mAdSlotType,
                        mArbiter.getAdsForPreRoll(mStationId, mContentType),
                        PRE_ROLL_MIN_TIME_IN_MILLIS);
            }
        });
        mPreRollUpdateTimer.start();
    }

    @Override
    public void playReplacement(String stationId, long replacementLengthInMillis,
                                String group) {
        LOGD(TAG, "Select replacement for " + replacementLengthInMillis + "ms ad break...");
        mStationId = stationId;
        mAdSlotType = AdSlotType.IN_STREAM;
        // Ads are chosen to fit the given length and group. The list is kept and also passed on as
        // the queue.
        mAdsToPlay = mArbiter.getAdsForReplacement(stationId, replacementLengthInMillis, group,
                mContentType);
        handleStartRequest(mAdSlotType, mAdsToPlay, replacementLengthInMillis);
    }

    @Override
    public void play(AdSlotType adSlotType, String stationId, long replacementLengthInMillis) {
        LOGD(TAG, "Select ads for " + replacementLengthInMillis + "ms ad break...");
        mStationId = stationId;
        mAdSlotType = adSlotType;
        mAdsToPlay = mArbiter.getAdsForReplacement(stationId, replacementLengthInMillis, null,
                mContentType);
        handleStartRequest(adSlotType, mAdsToPlay, replacementLengthInMillis);
    }

    @Override
    public void setVolume(float v) {
        LOGD(TAG, "setVolume(" + v + ")");
        if (mCurrentVolume != v) {
            if (mIsMuted) {
                mSavedVolume = v;
            } else {
                mCurrentVolume = v;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(v, v);
                }
            }
        }
    }

    @Override
    public float getVolume() {
        return mCurrentVolume;
    }

    @Override
    public void pause() {
        // PAUSED still counts as an active ad, so stop() will reset the player and notify
        // listeners.
        mState = State.PAUSED;
        mMediaPlayer.pause();
    }

    @Override
    public void start() {
        // Resumes the player without changing the state field.
        mMediaPlayer.start();
    }

    @Override
    public void stop() {
        LOGD(TAG, "stop()");
        // The pre-roll timer is always cancelled. Only an active or paused ad is stopped; in IDLE
        // listeners are not notified.
        if (mPreRollUpdateTimer != null) {
            mPreRollUpdateTimer.cancel();
        }
        if (mState == State.PLAYING || mState == State.PAUSED) {
            // stop then reset returns the MediaPlayer to its idle state, so the next play() can
            // set a new data source. The rest of the queue is left in place and onRequestCompleted
            // is not sent.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mState = State.IDLE;
            for (Listener listener : mListeners) {
                listener.onStopped(mCurrentAdId, 0);
            }
        }
    }

    @Override
    public void reset() {
        if (mPreRollUpdateTimer != null) {
            mPreRollUpdateTimer.cancel();
        }
        mState = State.IDLE;
        setMuted(false);
        mCurrentVolume = 1.0f;
        mSavedVolume = mCurrentVolume;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    @Override
    public void setMuted(boolean muted) {
        LOGD(TAG, "setMuted(" + muted + ")");
        if (mIsMuted != muted) {
            mIsMuted = muted;
            if (mIsMuted) {
                mSavedVolume = mCurrentVolume;
                mCurrentVolume = 0;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                }
            } else {
                mCurrentVolume = mSavedVolume;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                }
            }
        }
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LOGD(TAG, "onPrepared(" + mediaPlayer + ")");
        mCurrentAdStartedAt = SystemClock.elapsedRealtime();
        mCurrentAdStartedTimestamp = System.currentTimeMillis();
        mediaPlayer.start();
        ContentResolver resolver = mContext.getContentResolver();
        AdImpressions.insert(mResolver, mStationId, mCurrentAdId, mCurrentAdStartedTimestamp,
                null);
        RecentlyPlayedAds.insert(resolver, mStationId, mCurrentAdId, System.currentTimeMillis());
        ReportUtils.reportAdStarted(mContext, mContentType, mAdSlotType,
                mStationId, mUserId, mCurrentAdId);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LOGD(TAG, "onCompletion(" + mediaPlayer + ")");
        long now = SystemClock.elapsedRealtime();
        long timestamp = System.currentTimeMillis();
        long timeSpentPlayingAdBreak = now - mAdBreakStartAt;
        long timeSpentPlayingCurrentAd = now - mCurrentAdStartedAt;
        mState = State.IDLE;
        mediaPlayer.reset();
        AdImpressions.updateFinishedAt(mResolver, mStationId , mCurrentAdId,
                mCurrentAdStartedTimestamp, timestamp);
        for (Listener listener : mListeners) {
            listener.onAdCompleted(mCurrentAdId, timeSpentPlayingCurrentAd);
        }
        playNextOrEndBreak(timeSpentPlayingAdBreak);
    }

    /**
     * The id is cleared only after listeners received it, and before the next play() sets a new
     * one. With no ad left, the break is reported finished.
     */
    private void playNextOrEndBreak(long timeSpentPlayingAdBreak) {
        mCurrentAdId = null;
        if (mAdsToPlay.isEmpty()) {
            for (Listener listener : mListeners) {
                listener.onRequestCompleted(timeSpentPlayingAdBreak);
            }
            mStationId = null;
        } else {
            play(mAdsToPlay.remove(0));
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        LOGW(TAG, "onError(" + player + ", " + what + ", " + extra + ")");
        return false;
    }
}
