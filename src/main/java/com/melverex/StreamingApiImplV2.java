/*
 * Implements the streaming API as one facade over three players: a live radio player, an on-demand
 * player and an out-of-stream ad player, chosen by a Mode field that select and selectOnDemand
 * set. Player callbacks arrive through three listener fields and go into setState and
 * notifyOnChange, which post to the main thread and drop repeated metadata and state before
 * calling the app's event listener. Stopping live playback does not stop the radio player right
 * away: StopTimer mutes it and reports idle, and only after sixty seconds without a play call does
 * it reset the player. A play inside that window unmutes the player and restores the earlier
 * state. Location, listening-session, ad-refresh and song-resolution work is handed to background
 * services by intents that carry the user and station ids stored by setUser and select.
 */
package com.melverex;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;

import com.melverex.aacdecoder.AudioTrackInitializationError;
import com.melverex.aacdecoder.IcyURLConnection;
import com.melverex.aacdecoder.SampleRateOrChannelsNumberConflict;
import com.melverex.clientEvent.Sender;
import com.melverex.domain.AdInteraction;
import com.melverex.domain.type.ContextEnum;
import com.melverex.location.LocationTracker;
import com.melverex.player.AdPlacementArbiter;
import com.melverex.player.AdPlayer;
import com.melverex.player.AdPlayerImpl;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.AdsService;
import com.melverex.service.Constants;
import com.melverex.service.ListeningSessionService;
import com.melverex.service.SongService;
import com.melverex.util.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGI;
import static com.melverex.util.LogUtils.LOGW;

/**
 * Each public method logs its call together with a status snapshot from composeApiStatus, then
 * sends the call to the player for the current mode.
 */
public class StreamingApiImplV2 implements StreamingApi {
    private static final String TAG = LogUtils.makeLogTag(StreamingApiImplV2.class);
    Location mLocation;
    StreamingApiEventListener mStreamingApiEventListener;
    /**
     * Volatile because player callbacks and the public getters may run on different threads; it is
     * written only through setState.
     */
    volatile State mState = State.STATE_IDLE;
    /**
     * Holds the state before the last setState; StopTimer.stop restores it, and onPlayingContent
     * reads it to detect the first start from idle.
     */
    volatile State mPreviousState = mState;
    /**
     * Its started flag gates isPlaying, isAdPlaying, isInPreRoll and every listener notification
     * that goes through runOnUiThread.
     */
    StopTimer mStopTimer = new StopTimer();
    /**
     * Cached title; in LIVE mode getSongTitle reloads it from the radio player, and
     * onMetadataChanged overwrites it with the StreamTitle value.
     */
    String mSongTitle = "";
    RadioPlayer mRadioPlayer;
    OnDemandPlayer mOnDemandPlayer;
    AdPlayer mOutOfStreamAdPlayer;
    final Context mContext;
    final String mBaseUrl;
    final String mProductCode;
    final RestClient mRestClient;
    private String mUserId;
    private String mStationId;
    /**
     * Starts as NONE, so until a station is selected, stop, play and getCurrentStationId use the
     * on-demand player, while getCurrentAdId uses the radio player.
     */
    Mode mMode = Mode.NONE;
    /**
     * Cached gain with an initial value of 1.0; setVolume compares against it and forwards changes
     * only to the radio player.
     */
    private float mVolume = 1.0f;
    /**
     * These three hold what the listener was last told; notifyOnChange compares against them to
     * suppress repeats, so the initial STATE_IDLE is never fired on its own.
     */
    String mPreviouslyReportedMetadata = "";
    State mPreviouslyReportedState = State.STATE_IDLE;
    String mPreviouslyReportedAdId = "";

    /**
     * Order matters here: RestFactory is initialized before the client is fetched, and the players
     * get their listeners before any play call can reach them.
     */
    protected StreamingApiImplV2(Context context, String baseURL, String productCode) {
        LOGD(TAG, "StreamingApiImplV2(" + context + ", " + baseURL + ", " + productCode + ") SDK version 2.1.4");
        LOGD(TAG, "Melverex ActiveRadio SDK_VERSION=" + getSdkVersion() + ", SDK_BUILD_NUMBER=" + getSdkBuildNumber());
        mContext = context;
        mBaseUrl = baseURL;
        mProductCode = productCode;

        RestFactory.initialize(baseURL, productCode);
        mRestClient = RestFactory.getClientInstance();

        // No ad refresh is requested yet, and because user and station ids are still null, the
        // background task skips its REST call entirely.
        updateLocation(false);

        mRadioPlayer = PlayerFactory.getRadioPlayer(mContext, mBaseUrl, mProductCode);
        mRadioPlayer.registerListener(mRadioPlayerListener);

        mOnDemandPlayer = PlayerFactory.getOnDemandPlayer(mContext, mBaseUrl, mProductCode);
        mOnDemandPlayer.setListener(mOnDemandPlayerListener);

        mOutOfStreamAdPlayer = new AdPlayerImpl(mContext, mOutOfStreamAdPlayerListener, Constants.ContentType.NO_CONTENT);

        ReportUtils.reportInitSdk(mContext);

        // The user agent is a static field, so it applies to every IcyURLConnection opened later
        // in the process, not just to this instance's players.
        IcyURLConnection.uaString = "ActiveRadio/2.1.4 (Android; " + Build.VERSION.RELEASE + "; " + Build.MODEL + "/" + Build.ID + ") " + context.getPackageName();

        LOGI(TAG, "User-Agent: " + IcyURLConnection.uaString);
    }

    /**
     * Starts location tracking and, on each fix, stores it and runs an AsyncTask that posts the
     * user location, and when refreshAds is true, also asks AdsService for new ads.
     */
    private void updateLocation(final boolean refreshAds) {
        LOGD(TAG, "Requesting updated location.");
        LocationTracker.startTracking(mContext, new LocationTracker.LocationNotifier() {
            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
                LOGI(TAG, "User Location:" + mLocation.getLatitude() + "," + mLocation.getLongitude());
                new AsyncTask<Integer, Void, Void>() {

                    @Override
                    protected Void doInBackground(Integer... params) {
                        // The REST call and ad refresh run only once both setUser and a select
                        // call have stored ids; earlier fixes just update mLocation.
                        if (mRestClient != null && mUserId != null && mStationId != null) {
                            try {
                                mRestClient.updateUserLocation(mUserId);
                                // Ads are refreshed only after the location upload succeeds; an
                                // IOException skips updateAds and is printed, not rethrown.
                                if (refreshAds) {
                                    updateAds(mStationId);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }.execute();

            }
        });
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setStreamingApiEventListener(StreamingApiEventListener listener) {
        mStreamingApiEventListener = listener;
    }

    @Override
    public void setUser(String userId) {
        LOGI(TAG, "[apilog] Issuing setUser(" + userId + ") " + composeApiStatus());
        this.mUserId = userId;
        this.mRadioPlayer.setUserId(userId);
        this.mOnDemandPlayer.setUserId(userId);
    }

    @Override
    public String getUser() {
        return mUserId;
    }

    @Override
    public boolean select(String stationId, boolean startWithPreRoll) {
        LOGI(TAG, "[apilog] Issuing select(" + stationId + "," + startWithPreRoll + ") " + composeApiStatus());
        stopAd();
        if (mMode == Mode.ON_DEMAND) {
            mOnDemandPlayer.stop();
        }
        mMode = Mode.LIVE;
        // Cancelling the timer also unmutes the radio player, which simulateStop muted, so the new
        // station is heard.
        if (mStopTimer.isStarted()) {
            mStopTimer.stop();
        }
        mRadioPlayer.select(stationId, startWithPreRoll);
        mRadioPlayer.start(startWithPreRoll);
        // The station id is stored after the player starts, and listeningSessionStarted reads it
        // right after.
        mStationId = stationId;
        listeningSessionStarted();
        return true;
    }

    @Override
    public void selectOnDemand(String stationId, String[] episodeUrls, boolean startWithPreRoll) {
        LOGI(TAG, "[apilog] Issuing selectOnDemand(" + stationId + "," + Arrays.toString(episodeUrls) + ", " + startWithPreRoll + ") " + composeApiStatus());
        stopAd();
        if (mMode == Mode.LIVE) {
            listeningSessionStopped();
            mRadioPlayer.stop();
            mStopTimer.stop();
        }
        mMode = Mode.ON_DEMAND;
        mStationId = stationId;
        mOnDemandPlayer.select(stationId, episodeUrls, startWithPreRoll);
        mOnDemandPlayer.start();
    }

    @Override
    public void pause() {
        LOGI(TAG, "[apilog] Issuing pause() " + composeApiStatus());
        if (mMode == Mode.ON_DEMAND) {
            mOnDemandPlayer.pause();
        }
    }

    @Override
    public boolean stop() {
        LOGI(TAG, "[apilog] Issuing stop() " + composeApiStatus());
        if (mMode == Mode.LIVE) {
            simulateStop();
            listeningSessionStopped();
        } else {
            mOnDemandPlayer.stop();
        }
        return true;
    }

    @Override
    public boolean play(boolean preRoll) {
        LOGI(TAG, "[apilog] Issuing play() " + preRoll + ")" + composeApiStatus());
        stopAd();
        if (mMode == Mode.LIVE) {
            if (mStopTimer.isStarted()) {
                LOGD(TAG, "Stop timer is active, cancel it...");
                mStopTimer.stop();
                notifyOnChange(getSongTitle());
                listeningSessionStarted();
                return true;
            }
            if (mRadioPlayer.isStationSelected()) {
                if (mRadioPlayer.getState() == RadioPlayer.State.IDLE) {
                    mRadioPlayer.select(mStationId, preRoll);
                    mRadioPlayer.start(preRoll);
                } else {
                    mRadioPlayer.start(preRoll);
                }
                return true;
            } else {
                mRadioPlayer.select(mStationId, preRoll);
            }
        } else {
            // The on-demand branch also covers NONE mode and returns false even though playback is
            // started.
            mOnDemandPlayer.start();
        }
        return false;
    }

    @Override
    public void playAd(String adId, ContextEnum contextEnum) {
        LOGI(TAG, "[apilog] Issuing playAd(" + adId + ", " + contextEnum + ") " + composeApiStatus());
        stop();
        mOutOfStreamAdPlayer.play(adId);
    }

    @Override
    public boolean stopAd() {
        LOGI(TAG, "[apilog] Issuing stopAd() " + composeApiStatus());
        mOutOfStreamAdPlayer.stop();
        return false;
    }

    @Override
    public boolean isPlaying() {
        return !mStopTimer.isStarted() && (mState == State.STATE_PLAYING_PRE_ROLL || mState == State.STATE_PREPARING || mState == State.STATE_PLAYING_STREAM || mState == State.STATE_PLAYING_ON_DEMAND || mState == State.STATE_PLAYING_REPLACEMENT);
    }

    @Override
    @Deprecated
    public boolean isAdPlaying() {
        return !mStopTimer.isStarted() && (mState == State.STATE_PLAYING_PRE_ROLL || mState == State.STATE_PLAYING_REPLACEMENT);
    }

    @Override
    public boolean isInPreRoll() {
        return !mStopTimer.isStarted() && mState == State.STATE_PLAYING_PRE_ROLL;
    }

    @Override
    public String getCurrentStationId() {
        return mMode == Mode.LIVE ? mRadioPlayer.getStationId() : mOnDemandPlayer.getStationId();
    }

    @Override
    public String getCurrentAdId() {
        return mMode == Mode.ON_DEMAND ? mOnDemandPlayer.getAdId() : mRadioPlayer.getAdId();
    }

    @Override
    public String getSongTitle() {
        if (mMode == Mode.LIVE) {
            mSongTitle = mRadioPlayer.getStreamTitle();
        }
        return mState == State.STATE_PLAYING_PRE_ROLL || mState == State.STATE_PLAYING_REPLACEMENT ? "Advertisement" : mSongTitle;
    }

    @Override
    public Throwable getError() {
        return null;
    }

    @Override
    public void setMuted(boolean mute) {
        LOGI(TAG, "[apilog] Issuing setMuted(" + mute + ") " + composeApiStatus());
        if (mRadioPlayer != null) {
            mRadioPlayer.setMuted(mute);
        }
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public void setVolume(float gain) {
        LOGI(TAG, "[apilog] Issuing setVolume(" + gain + ") " + composeApiStatus());
        if (mVolume == gain) {
            com.melverex.util.LogUtils.LOGW(TAG, "Volume is already " + mVolume + ", skipped");
        } else {
            mVolume = gain;
            if (mRadioPlayer != null) {
                mRadioPlayer.setVolume(gain);
            }
        }
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    @Override
    public int getPosition() {
        return (mMode == Mode.ON_DEMAND) ? mOnDemandPlayer.getPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (mMode == Mode.ON_DEMAND) ? mOnDemandPlayer.getDuration() : 0;
    }

    @Override
    public void seek(int destination) {
        LOGI(TAG, "[apilog] Issuing seek(" + destination + ") " + composeApiStatus());
        if (mMode == Mode.ON_DEMAND) {
            mOnDemandPlayer.seek(destination);
        } else {
            LOGW(TAG, "Seek has been called on live stream.");
        }
    }


    @Override
    public String getSdkVersion() {
        return "2.1.4";
    }

    @Override
    public String getSdkBuildNumber() {
        return "f03ed2e8a39270cbd5b923b735f7381497886982";
    }

    @Override
    public void reportInteraction(String adId, AdInteraction interaction) {
        LOGI(TAG, "[apilog] Issuing reportInteraction(" + adId + ", " + interaction.getType() + ") " + composeApiStatus());
        String adInteractionType = "COVER_ART";
        switch (interaction.getType()) {
            case COVER_ART:
                adInteractionType = "COVER_ART";
                break;
            case WEB:
                adInteractionType = "WEB";
                break;
            case MAP:
                adInteractionType = "MAP";
                break;
        }
        // Any mode other than LIVE, including NONE, is reported as the on-demand content type.
        Constants.ContentType contentType = mMode == Mode.LIVE ? Constants.ContentType.LIVE : Constants.ContentType.OM_DEMAND;
        ReportUtils.reportUserInteractionAd(mContext, contentType, ContextEnum.RECENT.toString(), mStationId, adId, adInteractionType, mUserId);
    }

    @Override
    public boolean hasAdsToPlay(long adBreakLengthInMillis, boolean isContinuation, String tagString) {
        com.melverex.util.LogUtils.LOGD(TAG, "hasAdsToPlay(" + adBreakLengthInMillis + ", " + isContinuation + ")");

        String stationId = mRadioPlayer.getStationId();
        if (stationId != null) {
            AdPlacementArbiter arbiter = AdPlacementArbiter.getInstance(mContext);
            Constants.ContentType contentType = mMode == Mode.LIVE ? Constants.ContentType.LIVE : Constants.ContentType.OM_DEMAND;
            List<String> ads = arbiter.getAdsForReplacement(stationId, adBreakLengthInMillis, tagString, contentType);
            com.melverex.util.LogUtils.LOGD(TAG, "Ads to play: " + (ads.isEmpty() ? "no ads to play" : ads));
            // An empty answer triggers a location update with ad refresh, so a later call may find
            // ads; this call still returns false.
            if (ads.isEmpty()) {
                updateLocation(true);
            }
            return !ads.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Calling it twice does not restart the countdown; the timer started by the first call keeps
     * running.
     */
    private void simulateStop() {
        LOGD(TAG, "simulateStop()");
        if (mStopTimer.isStarted()) {
            LOGD(TAG, "Stop timer is already active");
        } else {
            // Start stop timer
            mStopTimer.start();
            // Notify listener that metadata has been changed
            notifyOnChange(getSongTitle());
        }
    }

    /**
     * Called by the stop timer after it fires; it only logs.
     */
    void reset() {
        LOGD(TAG, "reset()");
    }

    /**
     * Asks AdsService, through an intent, to refresh ads for the user and station; it is called
     * from the AsyncTask in updateLocation, so off the main thread.
     */
    private void updateAds(String stationId) {
        LOGD(TAG, "updateAds(" + stationId + ")");
        Intent intent = new Intent(mContext, AdsService.class);
        intent.setAction("com.melverex.intent.action.UPDATE_ADS");
        intent.putExtra("com.melverex.intent.extra.USER_ID", mUserId);
        intent.putExtra("com.melverex.intent.extra.STATION_ID", stationId);
        mContext.startService(intent);
    }

    /**
     * Synchronized so the previous/current pair is updated together when callbacks come from
     * different threads; callers that call notifyOnChange again right after are deduplicated
     * there.
     */
    private synchronized void setState(State state) {
        LOGD(TAG, "State transition: " + mState + " => " + state);
        mPreviousState = mState;
        mState = state;
        notifyOnChange(getSongTitle());
    }

    /**
     * Reports the session start with content type LIVE; mLocation stays null until the first fix
     * arrives.
     */
    private void listeningSessionStarted() {
        LOGD(TAG, "listeningSessionStarted()");
        // Notify Melverex service
        Intent intent = new Intent(mContext, ListeningSessionService.class);
        intent.setAction("com.melverex.intent.action.LISTENING_STARTED");
        intent.putExtra("com.melverex.intent.extra.USER_ID", mUserId);
        intent.putExtra("com.melverex.intent.extra.STATION_ID", mStationId);
        intent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", Constants.ContentType.LIVE.toString());
        intent.putExtra("com.melverex.intent.extra.EXTRA_LOCATION", mLocation);
        mContext.startService(intent);
    }

    /**
     * Sends the matching LISTENING_FINISHED intent with the same user, station, content type and
     * location extras.
     */
    private void listeningSessionStopped() {
        LOGD(TAG, "listeningSessionStopped()");
        // Notify Melverex service
        Intent intent = new Intent(mContext, ListeningSessionService.class);
        intent.setAction("com.melverex.intent.action.LISTENING_FINISHED");
        intent.putExtra("com.melverex.intent.extra.USER_ID", mUserId);
        intent.putExtra("com.melverex.intent.extra.STATION_ID", mStationId);
        intent.putExtra("com.melverex.intent.extra.EXTRA_CONTENT_TYPE", Constants.ContentType.LIVE.toString());
        intent.putExtra("com.melverex.intent.extra.EXTRA_LOCATION", mLocation);
        mContext.startService(intent);
    }


    /**
     * While the stop timer runs, notifications are dropped, not queued; the check is made when
     * scheduling, and the runnable is posted to the main looper so listener calls run on the UI
     * thread.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mStopTimer.isStarted()) {
            LOGD(TAG, "Stop timer is active, skip listener notification");
        } else {
            Handler mainHandler = new Handler(mContext.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    /**
     * Builds the log snapshot from the public getters; in ON_DEMAND mode this also queries the
     * on-demand player for station, ad and position.
     */
    private String composeApiStatus() {
        return "API Status: [" +
                "state=" + getState() +
                ", playing=" + isPlaying() +
                ", muted=" + isMuted() +
                ", station=" + getCurrentStationId() +
                ", ad=" + getCurrentAdId() +
                ", vol=" + getVolume() +
                ", pos=" + getPosition() +
                ", error=" + getError() + "]";
    }

    /**
     * Turns radio player callbacks into API states; the preparing, pre-roll, stream, replacement,
     * stopped and error callbacks each go through setState.
     */
    RadioPlayer.Listener mRadioPlayerListener = new RadioPlayer.Listener() {
        @Override
        public void onStationSelected(RadioPlayer player, String stationId) {
            LOGD(TAG, "RadioPlayer.Listener::onStationSelected(player=" + player + ", stationId=" + stationId + ")");

            // Update location in background and update ads after
            updateLocation(true);
        }

        @Override
        public void onPreparing(RadioPlayer player, String stationId) {
            LOGD(TAG, "RadioPlayer.Listener::onPreparing(player=" + player + ", stationId=" + stationId + ")");
            // notifyOnConnecting only logs, so setState's notification is the only one the app
            // sees.
            setState(State.STATE_PREPARING);
            notifyOnConnecting();
        }

        @Override
        public void onPlayingPreRoll(RadioPlayer player, String stationId, String adId) {
            LOGD(TAG, "RadioPlayer.Listener::onPlayingPreRoll(player=" + player + ", stationId=" + stationId + ", adId=" + adId + ")");
            setState(State.STATE_PLAYING_PRE_ROLL);
            notifyOnChange(getSongTitle());
        }

        @Override
        public void onFinishedPreRoll(RadioPlayer player, String stationId, String adId) {
            LOGD(TAG, "RadioPlayer.Listener::onFinishedPreRoll(player=" + player + ", stationId=" + stationId + ", adId=" + adId + ")");
        }

        @Override
        public void onPlayingStream(RadioPlayer player, String stationId, String metadata) {
            LOGD(TAG, "RadioPlayer.Listener::onPlayingStream(player=" + player + ", stationId=" + stationId + ", metadata=" + metadata + ")");
            // The listener is told the player's current stream title, not the metadata argument.
            setState(State.STATE_PLAYING_STREAM);
            notifyOnChange(mRadioPlayer.getStreamTitle());
        }

        @Override
        public void onMetadataChanged(RadioPlayer player, String stationId, HashMap<String, String> values) {
            LOGD(TAG, "RadioPlayer.Listener::onMetadataChanged(player=" + player + ", stationId=" + stationId + ", values=" + values + ")");
            // Only the StreamTitle key is used; a missing or empty title keeps the old one. During
            // an ad, mSongTitle is still updated, but getSongTitle returns "Advertisement" until
            // the ad ends.
            String streamTitle = values.get("StreamTitle");
            if (streamTitle != null && !streamTitle.isEmpty()) {
                mSongTitle = streamTitle;
                notifyOnChange(getSongTitle());
            }
        }

        @Override
        public void onPlayingReplacement(RadioPlayer player, String stationId, String adId) {
            LOGD(TAG, "RadioPlayer.Listener::onPlayingReplacement(player=" + player + ", stationId=" + stationId + ", adId=" + adId + ")");
            setState(State.STATE_PLAYING_REPLACEMENT);
            notifyOnChange(getSongTitle());
        }

        @Override
        public void onFinishedReplacement(RadioPlayer player, String stationId, String adId) {
            LOGD(TAG, "RadioPlayer.Listener::onFinishedReplacement(player=" + player + ", stationId=" + stationId + ", adId=" + adId + ")");
            // The state is not changed here; location and ads are refreshed after each replacement
            // ad.
            updateLocation(true);
        }

        @Override
        public void onStopping(RadioPlayer player, String stationId) {
            LOGD(TAG, "RadioPlayer.Listener::onStopping(player=" + player + ", stationId=" + stationId + ")");
        }

        @Override
        public void onStopped(RadioPlayer player, String stationId) {
            LOGD(TAG, "RadioPlayer.Listener::onStopped(player=" + player + ", stationId=" + stationId + ")");
            // notifyOnDisconnected only logs, so the IDLE notification from setState is what
            // reaches the app.
            setState(State.STATE_IDLE);
            notifyOnDisconnected();
        }

        @Override
        public void onError(RadioPlayer player, String stationId, Throwable error) {
            LOGD(TAG, "RadioPlayer.Listener::onError(player=" + player + ", stationId=" + stationId + ", error=" + error + ")");

            // Audio-track and sample-rate or channel-count errors are handled by restarting the
            // same station (the radio player is in ERROR, where start resets it first), so the app
            // sees no error state; any other error is reported as a network error and moves to
            // STATE_ERROR.
            if (error instanceof AudioTrackInitializationError) {
                LOGE(TAG, "Failed to create audio track, restart...");
                Sender.errorInteraction(mRestClient, mContext, "STREAMING_API_MEDIA_ERROR", mUserId, mStationId, mLocation);
                mRadioPlayer.start();
            } else if (error instanceof SampleRateOrChannelsNumberConflict) {
                LOGE(TAG, "Conflict of sample rate or channels number detected, restart...");
                Sender.errorInteraction(mRestClient, mContext, "STREAMING_API_MEDIA_ERROR", mUserId, mStationId, mLocation);
                mRadioPlayer.start();
            } else {
                Sender.errorInteraction(mRestClient, mContext, "NETWORK_ERROR", mUserId, mStationId, mLocation);
                setState(State.STATE_ERROR);
                notifyOnError(error);
            }
        }
    };

    /**
     * Turns on-demand player callbacks into API states; content selection, finished ads, metadata
     * and stopping only log.
     */
    OnDemandPlayer.Listener mOnDemandPlayerListener = new OnDemandPlayer.Listener() {
        @Override
        public void onContentSelected(OnDemandPlayer player, String stationId, String contentId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onContentSelected(player=" + player + ", stationId=" + stationId + ", contentId=" + contentId + ")");
        }

        @Override
        public void onDurationUpdated(OnDemandPlayer player, String stationId, int duration, boolean inexact) {
            LOGD(TAG, "OnDemandPlayer.Listener::onDurationUpdated(player=" + player + ", stationId=" + stationId + ", duration=" + duration + ", inexact=" + inexact + ")");
            // The duration goes through the string-based notifyOnChange and is parsed back there;
            // the inexact flag is ignored.
            notifyOnChange("length", String.valueOf(duration));
        }

        @Override
        public void onPreparing(OnDemandPlayer player, String stationId, String contentId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPreparing");
            setState(State.STATE_PREPARING);
            notifyOnConnecting();
        }

        @Override
        public void onPlayingPreRoll(OnDemandPlayer player, String stationId, String contentId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPlayingPreRoll(player=" + player + ", adId=" + adId + ")");
            setState(State.STATE_PLAYING_PRE_ROLL);
            notifyOnConnected();
            notifyOnChange(getSongTitle());
        }

        @Override
        public void onFinishedPreRoll(OnDemandPlayer player, String stationId, String contentId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onFinishedPreRoll(player=" + player + ", stationId=" + stationId + ", contentId=" + contentId + ", adId=" + adId + ")");

        }

        @Override
        public void onPlayingContent(OnDemandPlayer player, String stationId, String contentId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPlayingContent(player=" + player + ", stationId=" + stationId + ")");
            // Checked before setState overwrites mPreviousState; notifyOnConnected only logs,
            // whatever the result.
            if (mPreviousState == State.STATE_IDLE) {
                notifyOnConnected();
            }
            setState(State.STATE_PLAYING_ON_DEMAND);
            notifyOnChange(mRadioPlayer.getStreamTitle());
            // Location and ads are refreshed every time content starts playing, not only the first
            // time.
            updateLocation(true);
        }

        @Override
        public void onMetadataChanged(OnDemandPlayer player, String stationId, String contentId, HashMap<String, String> values) {
            LOGD(TAG, "OnDemandPlayer.Listener::onMetadataChanged");
        }

        @Override
        public void onPlayingMidRoll(OnDemandPlayer player, String stationId, String contentId, String episodeId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPlayingMidRoll(player=" + player + ", stationId=" + stationId + ", contentId=" + contentId + ", adId=" + adId + ")");
            // Mid-roll and post-roll both map to STATE_PLAYING_REPLACEMENT. The empty value skips
            // metadata, and consecutive ads with different on-demand ad ids each fire a state
            // change.
            setState(State.STATE_PLAYING_REPLACEMENT);
            notifyOnChange("");
        }

        @Override
        public void onFinishedMidRoll(OnDemandPlayer player, String stationId, String contentId, String episodeId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onFinishedMidRoll");
        }

        @Override
        public void onPlayingPostRoll(OnDemandPlayer player, String stationId, String contentId, String episodeId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPlayingPostRoll");
            setState(State.STATE_PLAYING_REPLACEMENT);
            notifyOnChange("");
        }

        @Override
        public void onFinishedPostRoll(OnDemandPlayer player, String stationId, String contentId, String episodeId, String adId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onFinishedPostRoll");
        }

        @Override
        public void onPaused(OnDemandPlayer player, String stationId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onPaused()");
            // Sets STATE_PAUSED; the empty value means only the state change can reach the
            // listener.
            setState(State.STATE_PAUSED);
            notifyOnChange("");
        }

        @Override
        public void onStopping(OnDemandPlayer player, String stationId, String contentId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onStopping");
        }

        @Override
        public void onStopped(OnDemandPlayer player, String stationId, String contentId) {
            LOGD(TAG, "OnDemandPlayer.Listener::onStopped");
            setState(State.STATE_IDLE);
            notifyOnDisconnected();
        }

        @Override
        public void onError(OnDemandPlayer player, String stationId, String contentId, Throwable error) {
            LOGD(TAG, "OnDemandPlayer.Listener::onError(player=" + player + ", stationId=" + stationId + ", contentId=" + contentId + ", error=" + error + ")");
            // Unlike the radio listener, every on-demand error goes straight to STATE_ERROR with
            // no restart.
            setState(State.STATE_ERROR);
            notifyOnError(error);
        }
    };

    /**
     * Only onAdCompleted affects the app; the other out-of-stream ad callbacks just log.
     */
    final AdPlayer.Listener mOutOfStreamAdPlayerListener = new AdPlayer.Listener() {
        @Override
        public void onRequestStarted(boolean hasAdsToPlay, long requestedAdBreakLengthInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onRequestStarted");
        }

        @Override
        public void onRequestCompleted(long actualAdBreakLengthInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onRequestCompleted");
        }

        @Override
        public void onAdStarted(String adId, long adInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onAdStarted");
        }

        @Override
        public void onAdCompleted(String adId, long playedTimeInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onAdCompleted");
            // Posted directly: playAd's stop() starts the stop timer, and runOnUiThread would drop this.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs on the main thread, so a
                    // listener replaced in between receives the callback.
                    if (mStreamingApiEventListener != null) {
                        mStreamingApiEventListener.onPlaybackComplete();
                    }
                }
            });
        }

        @Override
        public void onPaused(String adId, long positionInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onPaused");
        }

        @Override
        public void onStopped(String adId, long positionInMillis) {
            LOGD(TAG, "OutOfStreamAdPlayerListener.Listener::onStopped");
        }
    };

    /**
     * Wraps a sixty-second CountDownTimer, which offers no running query of its own, in an
     * explicit started flag that the rest of the class checks.
     */
    class StopTimer {
        private boolean mIsStarted = false;
        /**
         * 60000 ms total with a tick every 10000 ms; ticks only log the time left, and onFinish
         * does the real stop.
         */
        private final CountDownTimer mTimer = new CountDownTimer(60000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOGD(TAG, millisUntilFinished + "ms left to fire stop timer...");
            }

            @Override
            public void onFinish() {
                LOGD(TAG, "Firing stop timer...");
                // The flag is cleared first so the idle state set below reaches the listener;
                // mRadioPlayer.reset() also unmutes it, so a later start path plays with sound.
                mIsStarted = false;
                // Stop if playing
                mRadioPlayer.reset();
                // Notify UI to show IDLE state
                setState(State.STATE_IDLE);
                reset();
            }
        };

        public boolean isStarted() {
            return mIsStarted;
        }

        /**
         * IDLE is set before the flag, so its notification passes runOnUiThread; setting the flag
         * first would drop it. The radio player is then muted but keeps streaming.
         */
        public void start() {
            LOGD(TAG, "Stop timer is started");
            setState(State.STATE_IDLE);
            notifyOnDisconnected();
            mIsStarted = true;
            mTimer.start();
            mRadioPlayer.setMuted(true);
        }

        /**
         * The flag is cleared first so the restored state reaches the listener. For example,
         * PLAYING_STREAM → start (previous PLAYING_STREAM, current IDLE) → stop sets
         * PLAYING_STREAM again, with previous now IDLE.
         */
        public void stop() {
            LOGD(TAG, "Stop timer is stopped");
            mIsStarted = false;
            mTimer.cancel();
            mRadioPlayer.setMuted(false);
            setState(mPreviousState);
            notifyOnConnected();
        }
    }

    /**
     * NONE lasts only until the first select or selectOnDemand call; no method sets it back.
     */
    enum Mode {NONE, LIVE, ON_DEMAND}

    // Fire onChange if song is new or ad is new
    private void notifyOnChange(final String value) {
        LOGD(TAG, "Scheduling notifyOnChange(value=" + value + ") " + composeApiStatus());
        // State and ad id are captured when scheduling, so the runnable reports them as they were
        // then, even if they change before it runs.
        final State newState = mState;
        final String newAd = getCurrentAdId();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStreamingApiEventListener != null) {

                    // Metadata never goes straight to the app: a new, non-empty, non-ad title is
                    // sent to SongService for resolution, and a repeat of the last one is logged
                    // and skipped.
                    if (value != null && !value.isEmpty() && !value.equals("Advertisement")) {
                        if (!mPreviouslyReportedMetadata.equals(value)) {
                            resolveSongMetadata(value);
                            mPreviouslyReportedMetadata = value;
                        } else {
                            LOGD(TAG, "Suppressing repetition of metadata: " + value);
                        }
                    }

                    // A state change is suppressed if it equals the last reported one, unless it
                    // is an ad state with a new ad id. For example, REPLACEMENT with ad A then
                    // REPLACEMENT with ad B fires twice, while PLAYING_STREAM twice fires once.
                    if (mPreviouslyReportedState == newState && (!(newState == State.STATE_PLAYING_PRE_ROLL || newState == State.STATE_PLAYING_REPLACEMENT) || mPreviouslyReportedAdId.equals(newAd))) {
                        LOGD(TAG, "[apilog] Suppressing repetition of state change: " + newState + " (" + newAd + ")");
                    } else {
                        LOGI(TAG, "[apilog] Firing onStateChange(value=" + newState + ") " + composeApiStatus());
                        mStreamingApiEventListener.onStateChange(newState);
                        mPreviouslyReportedState = newState;
                        // The ad id is kept only for ad states, so leaving an ad clears it and the
                        // next ad always fires.
                        mPreviouslyReportedAdId = (newState == State.STATE_PLAYING_PRE_ROLL || newState == State.STATE_PLAYING_REPLACEMENT) ? newAd : "";
                    }
                }
            }
        });
    }

    /**
     * Starts SongService with the raw title tag and the stored station id; no intent action is
     * set.
     */
    void resolveSongMetadata(String idtag){
        final Intent intent = new Intent(mContext, SongService.class);
        LOGI(TAG, "Resolving song with ID3-tag: " + idtag);
        intent.putExtra(SongService.KEY_ID3_TAG, idtag);
        intent.putExtra(SongService.KEY_CURRENT_STATION, mStationId);
        mContext.startService(intent);
    }

    /**
     * Only the "length" key is handled; other keys are dropped. Its only caller passes
     * String.valueOf of an int, so Long.valueOf parses it without error.
     */
    private void notifyOnChange(final String key, final String value) {
        LOGD(TAG, "Scheduling notifyOnChange(" + key + ", " + value + ") " + composeApiStatus());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStreamingApiEventListener != null) {
                    if ("length".equals(key)) {
                        LOGI(TAG, "[apilog] Firing onDurationUpdated(" + key + ", " + value + ") " + composeApiStatus());
                        long millisUntilFinished = Long.valueOf(value);
                        mStreamingApiEventListener.onDurationUpdated(millisUntilFinished);
                    }
                }
            }
        });
    }

    /**
     * This and the two methods below only log, so connection events are not forwarded to the app
     * listener.
     */
    private void notifyOnConnecting() {
        LOGD(TAG, "Suppressing deprecated call to notifyOnConnecting() " + composeApiStatus());
    }

    private void notifyOnConnected() {
        LOGD(TAG, "Suppressing deprecated call to notifyOnConnected() " + composeApiStatus());
    }

    private void notifyOnDisconnected() {
        LOGD(TAG, "Suppressing deprecated call to notifyOnDisconnected() " + composeApiStatus());
    }

    /**
     * throwable must be non-null because getMessage is called on it right away. Only the message,
     * which may be null, reaches the app, and errors raised while the stop timer runs are dropped
     * by runOnUiThread.
     */
    private void notifyOnError(final Throwable throwable) {
        LOGD(TAG, "Scheduling notifyOnError(" + throwable.getMessage() + ")", throwable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStreamingApiEventListener != null) {
                    LOGI(TAG, "[apilog] Firing onError(" + throwable.getMessage() + ")", throwable);
                    mStreamingApiEventListener.onError(throwable.getMessage());
                }
            }
        });
    }
}
