/*
 * Plays one live AAC radio stream at a time through a state machine held in the State field
 * mState, and forwards player events to registered listeners. start looks up the station's stream
 * URL in the content provider. If no URL is cached, it downloads station data on a background
 * thread and plays after success; otherwise it plays at once and refreshes the data in the
 * background. playStation builds a MultiPlayer whose PlayerCallback moves the state to CONNECTED,
 * IDLE or ERROR and relays metadata and ad-break detections. stop, reset, setVolume and setMuted
 * act on the current player, and mute keeps the prior volume in mSavedVolume. start is accepted
 * only in IDLE, so a finished or failed session must be stopped or reset first.
 */
package com.melverex.player;

import android.content.Context;
import android.media.AudioTrack;

import com.melverex.ReportUtils;
import com.melverex.StreamingApiFactory;
import com.melverex.aacdecoder.AACPlayer;
import com.melverex.aacdecoder.MultiPlayer;
import com.melverex.aacdecoder.PlayerCallback;
import com.melverex.domain.Station;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.melverex.provider.RadioStationsContract.Stations.queryAdTriggerStrategy;
import static com.melverex.provider.RadioStationsContract.Stations.queryStreamUrl;
import static com.melverex.provider.RadioStationsContract.Stations.updateData;
import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

public class AACStreamPlayer implements StreamPlayer {

    private static final String TAG = makeLogTag(AACStreamPlayer.class);

    // Event listeners.
    //
    private List<Listener> mListeners;

    /**
     * Shared client from RestFactory, handed to each UpdateStationData task.
     */
    private RestClient mRestService;

    private Context mContext;

    // Download station data tasks
    private Thread mUpdateStationDataThread;

    /**
     * volatile because player callbacks and the download thread write it, as well as the caller's
     * thread.
     */
    private volatile State mState = State.IDLE;

    // Main player used to play AAC streams.
    //
    private AACPlayer mAACStreamPlayer;

    // Current volume: 0.0 - soundless, 1.0 - maximum.
    //
    private float mCurrentVolume = 1.0f;

    // Stores volume while muted.
    private float mSavedVolume = mCurrentVolume;

    // Flag indicating, whether player is muted or not.
    //
    private boolean mIsMuted = false;

    // Identifies station being played.
    private String mStationId = "";

    // Current song title.
    private String mSongTitle = "";

    // Holds player error.
    private Throwable mError = null;

    // Listener that listens to AACStreamPlayer events.
    private PlayerCallback mAACStreamPlayerListener = new PlayerCallback() {
        @Override
        public void playerStarted() {
            LOGD(TAG, "Player is started");
            // Moves CONNECTING to CONNECTED only once the player reports it started, not when
            // playAsync returns.
            mState = State.CONNECTED;
            notifyOnConnected(mStationId);
        }

        @Override
        public void playerPCMFeedBuffer(boolean bufferCapacityChanged,
                                        int liveBufferCapacity,
                                        int altBufferCapacity) {
            // PCM packet is fetched.
            // Don't care about it.
        }

        @Override
        public void playerStopped(int perf) {
            LOGD(TAG, "Player is stopped");
            mState = State.IDLE;
            // The callback is detached before listeners hear of the stop, so this player raises no
            // further events.
            mAACStreamPlayer.setPlayerCallback(null);
            notifyOnStopped(mStationId);
        }

        @Override
        public void playerException(Throwable t) {
            LOGD(TAG, "Error: " + t);
            // The state stays ERROR until stop or reset, and start throws while in it.
            mState = State.ERROR;
            mError = t;
            notifyOnError(mStationId, t);
        }

        @Override
        public void playerMetadata(final String key, final String value) {
            // Send new metadata to listeners.
            LOGD(TAG, "Metadata is changed: " + key + "/" + value);
            // Each metadata event carries exactly one key/value pair in a fresh map.
            HashMap<String, String> data = new HashMap<String, String>() {{
                put(key, value);
            }};

            notifyOnMetadataChanged(mStationId, data);
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            LOGD(TAG, "Audio track is created");
        }

        @Override
        public void clipRecorded(String path, short[] clip) {
            // PCM clip was recorded.
            // Don't care.
        }

        @Override
        public void trackEnded() {
            LOGD(TAG, "Track ended");
            // Should never get here for a live stream.
            throw new IllegalStateException("Unexpected end of stream");
        }

        @Override
        public void adPlayStarted(String adUrl) {
            // AAC player doesn't ask to play actual ad.
            // So, ensure it doesn't happen again.
            String message = "adStarted(" + adUrl + ")";
            LOGE(TAG, message);
            // requestAdPlay below declines every ad, so these two callbacks throw if they are ever
            // reached.
            throw new IllegalAccessError("Don't touch this method");
        }

        @Override
        public void adPlayEnded(int actualAdReplacementLengthInMillis) {
            String message = "adPlayEnded(" + actualAdReplacementLengthInMillis + ")";
            LOGE(TAG, message);
            throw new IllegalAccessError("Don't touch this method");
        }

        @Override
        public boolean requestAdPlay(int timeToPlayAtLeastInMillis,
                                     boolean replacementContinuation,
                                     String unfilteredContent) {
            LOGD(TAG, "Ad replacement " + timeToPlayAtLeastInMillis + " ms long is detected. "
                    + (replacementContinuation ? "Continuation of previous "
                    : "New ") + "replacement");
            // Listeners get the break length and raw content; returning false leaves the break to
            // them, and adReplacementFinished later passes the actual length back to the player.
            notifyOnAdBreakDetected(mStationId, timeToPlayAtLeastInMillis, unfilteredContent);

            // The ad itself is never played by this player.
            return false;
        }

        @Override
        public void reportUnusedSlot(Constants.AdSlotDeclineReason reason,
                                     Long lengthInMillis) {
            // lengthInMillis is not forwarded; the report carries only the reason, the station,
            // the current user and the live in-stream slot type.
            ReportUtils.reportSlotDeclined(mContext,
                    Constants.ContentType.LIVE,
                    Constants.AdSlotType.IN_STREAM,
                    reason, mStationId,
                    StreamingApiFactory.getInstance().getUser());
        }
    };


    public AACStreamPlayer(Context context, Listener listener)
    {
        this.mListeners = new ArrayList<>();

        this.mContext = context;
        this.mRestService = RestFactory.getClientInstance();

        // A null listener is ignored by registerListener.
        registerListener(listener);
    }

    public State getState() {
        return mState;
    }

    public String getStationId() {
        return mStationId;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

    public Throwable getError() {
        return mError;
    }

    @Override
    public void registerListener(Listener listener) {
        if (listener != null) {
            // Duplicates are allowed: a listener added twice gets every event twice, and each
            // remove call drops one occurrence.
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(Listener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    // Creates a player for the station and starts playing its stream.
    private void playStation(String radioId) {

        // Read again on every call, so after a download this picks up the URL that
        // UpdateStationData just stored.
        String streamUrl = queryStreamUrl(mContext.getContentResolver(),
                radioId);

        AdTriggerStrategy strategy = queryAdTriggerStrategy(mContext.getContentResolver(),
                radioId);

        // Each call creates a new player and replaces the reference to the previous one.
        mAACStreamPlayer = new MultiPlayer(mContext, mAACStreamPlayerListener, 1500, 700);
        mAACStreamPlayer.setAdTriggerStrategy(strategy);
        // Set before playAsync, so a mute that is already active carries over, because
        // mCurrentVolume is 0.0 while muted.
        mAACStreamPlayer.setVolume(mCurrentVolume);
        mAACStreamPlayer.playAsync(streamUrl);

    }

    // Calling this method downloads station data from server.
    private void updateStation(String stationId, final UpdateStationData.Callback callback) {
        Runnable updateStationDataRunnable = new UpdateStationData(mContext,
                mRestService, stationId, callback);

        // Each call replaces mUpdateStationDataThread, so only the newest download's callbacks
        // pass the thread check in start.
        mUpdateStationDataThread = new Thread(updateStationDataRunnable);
        mUpdateStationDataThread.start();
    }

    public void start(String radioId) {
        LOGD(TAG, "start(" + radioId + ")");

        // A null or empty id is logged and ignored, with no state change and no listener event.
        if (radioId != null && !radioId.isEmpty()) {
            switch (mState) {
                case IDLE:
                    // The state is set before listeners are notified, so they already see
                    // CONNECTING.
                    mState = State.CONNECTING;

                    mStationId = radioId;
                    notifyOnConnecting(mStationId);

                    String url = queryStreamUrl(mContext.getContentResolver(),
                            mStationId);

                    if (url.isEmpty()) {
                        // If the URL wasn't previously cached, fetch station data first, then play.
                        updateStation(radioId, new UpdateStationData.Callback() {

                            public void onSuccess(String radioId) {
                                // On success, URL must be saved within the station data.
                                if (mState == State.CONNECTING
                                        && Thread.currentThread() == mUpdateStationDataThread) {
                                    playStation(radioId);
                                }
                            }

                            public void onFailure(String radioId, Exception e) {
                                if (mState != State.CONNECTING
                                        || Thread.currentThread() != mUpdateStationDataThread) {
                                    return;
                                }
                                // The failure is reported only for the current connection attempt,
                                // leaving the player in ERROR.
                                mState = State.ERROR;
                                mError = e;
                                notifyOnError(radioId, e);
                            }
                        });
                    } else {
                        // With a cached URL, playback starts at once and the station data is
                        // refreshed in the background; that refresh's outcome is ignored.
                        playStation(radioId);
                        updateStation(radioId, new UpdateStationData.Callback() {

                            public void onSuccess(String radioId) {
                                // Nothing to do on success.
                            }

                            public void onFailure(String radioId, Exception e) {
                                // We do not have to do anything on failure.
                            }
                        });
                    }

                    break;
                default:
                    // Every state other than IDLE throws, including ERROR, so callers must call
                    // stop or reset first.
                    throw new IllegalArgumentException("Trying to start in state == " + mState);
            }
        } else {
            LOGW(TAG, "Station id is empty");
        }
    }

    public void stop() {
        LOGD(TAG, "stop()");

        // mAACStreamPlayer may still be null in IDLE and ERROR states
        switch (mState) {
            case IDLE:
            case ERROR:
                // IDLE and ERROR return to IDLE without any listener event; any leftover player is
                // detached so it cannot change the state later.
                mState = State.IDLE;
                if (mAACStreamPlayer != null) {
                    mAACStreamPlayer.setPlayerCallback(null);
                }
                break;
            case CONNECTING:
                if (mUpdateStationDataThread != null) {
                    // Interrupting the thread also makes the state check in start's callbacks
                    // reject a late result, because the state no longer equals CONNECTING.
                    mUpdateStationDataThread.interrupt();
                }
                // With no player yet, the stop finishes at once: listeners get both stopping and
                // stopped, and the state returns to IDLE.
                if (mAACStreamPlayer == null) {
                    notifyOnStopping(mStationId);
                    mState = State.IDLE;
                    notifyOnStopped(mStationId);
                    break;
                }
            // CONNECTING with an existing player falls through to here; the state reaches IDLE
            // only when the player later calls playerStopped.
            case CONNECTED:
                mState = State.STOPPING;
                notifyOnStopping(mStationId);
                mAACStreamPlayer.stop();
                break;
            default:
                // Reached in STOPPING, where the player's own stop is still pending.
                LOGW(TAG, "Stop is already in progress...");
                break;
        }
    }

    public void reset() {
        LOGD(TAG, "reset()");

        // Stop downloading station data, if it is being downloaded.
        if (mUpdateStationDataThread != null) {
            mUpdateStationDataThread.interrupt();
        }

        if (mAACStreamPlayer != null) {
            // The callback is detached first, so the stop issued here produces no listener events
            // and cannot overwrite the state set below.
            mAACStreamPlayer.setPlayerCallback(null);
            mAACStreamPlayer.setVolume(0.0f);
            mAACStreamPlayer.stop();
        }

        mStationId = "";
        mState = State.IDLE;
        // Mute is cleared and the volume saved by it restored (the old player stays silent).
        if (mIsMuted) {
            mCurrentVolume = mSavedVolume;
        }
        mIsMuted = false;
        mError = null;
    }

    @Override
    public void adReplacementFinished(long actualAdReplacementLengthInMillis) {
        LOGD(TAG, "adReplacementFinished(" + actualAdReplacementLengthInMillis + ")");
        // Passes the length, narrowed to int, to the current player.
        mAACStreamPlayer.adPlayEnd((int) actualAdReplacementLengthInMillis);
    }

    public void setVolume(float value) {
        LOGD(TAG, "setVolume(" + value + ")");

        // While muted, the new value goes to mSavedVolume and is applied on unmute. For example,
        // when muted (current 0.0), setVolume(0.5) saves 0.5, and setMuted(false) then applies
        // 0.5. The check compares against mCurrentVolume, so while muted setVolume(0.0) is skipped
        // and the saved level keeps its old value.
        if (mCurrentVolume != value) {
            if (mIsMuted) {
                mSavedVolume = value;
            } else {
                mCurrentVolume = value;

                //if player exists
                if (mAACStreamPlayer != null) {
                    mAACStreamPlayer.setVolume(value);
                }
            }
        }
    }

    public float getVolume() {
        return mCurrentVolume;
    }

    public synchronized void setMuted(boolean isMuted) {
        LOGD(TAG, "setMuted(" + isMuted + ")");

        // Repeating the current mute state does nothing, so a second mute cannot overwrite the
        // saved volume with 0.0.
        if (mIsMuted != isMuted) {
            mIsMuted = isMuted;

            if (mIsMuted) {
                // Saving before zeroing lets unmute restore the exact earlier level.
                mSavedVolume = mCurrentVolume;
                mCurrentVolume = 0.0f;
                if (mAACStreamPlayer != null) {
                    mAACStreamPlayer.setVolume(mCurrentVolume);
                }
            } else {
                mCurrentVolume = mSavedVolume;
                if (mAACStreamPlayer != null) {
                    mAACStreamPlayer.setVolume(mCurrentVolume);
                }
            }
        }
    }

    public synchronized boolean isMuted() {
        return mIsMuted;
    }

    private void notifyOnConnecting(String radioId) {
        // Each helper iterates the ArrayList directly, so a listener that registers or unregisters
        // from inside a callback would cause a ConcurrentModificationException.
        for (Listener listener : mListeners) {
            listener.onConnecting(this, radioId);
        }
    }

    private void notifyOnConnected(String radioId) {
        for (Listener listener : mListeners) {
            listener.onConnected(this, radioId);
        }
    }

    private void notifyOnMetadataChanged(String radioId, HashMap<String, String> metadata) {
        for (Listener listener : mListeners) {
            listener.onMetadataChanged(this, radioId, metadata);
        }
    }

    /**
     * The long parameter receives the int length from requestAdPlay, widened.
     */
    private void notifyOnAdBreakDetected(String radioId, long maxReplacementLengthInMilliseconds,
                                         String unParsedData){
        for (Listener listener :
                mListeners) {
            listener.onAdBreakDetected(this, radioId, maxReplacementLengthInMilliseconds,
                    unParsedData);
        }
    }

    private void notifyOnStopping(String radioId) {
        for (Listener listener : mListeners) {
            listener.onStopping(this, radioId);
        }
    }

    private void notifyOnStopped(String radioId) {
        for (Listener listener : mListeners) {
            listener.onStopped(this, radioId);
        }
    }

    private void notifyOnError(String radioId, Throwable t) {
        for (Listener listener : mListeners) {
            listener.onError(this, radioId, t);
        }
    }

    /**
     * Runs on the thread created by updateStation and calls its callback on that same thread,
     * which is why start's callbacks compare Thread.currentThread().
     */
    private static class UpdateStationData implements Runnable {

        final Context mContext;
        final RestClient mRestClient;
        final Callback mCallback;
        final String mStationId;

        interface Callback {
            void onSuccess(String stationId);

            void onFailure(String stationId, Exception e);
        }

        public UpdateStationData(Context context,
                                 RestClient restClient,
                                 String stationId,
                                 Callback callback) {
            this.mContext = context;
            this.mRestClient = restClient;
            this.mCallback = callback;
            this.mStationId = stationId;
        }

        public void run() {
            // Fetch all station info here from the network.
            Station station;

            try {
                station = mRestClient.getStation(mStationId);
                // The data is stored before onSuccess, so playStation's URL query finds the new
                // value.
                updateData(mContext.getContentResolver(), mStationId, station);
                mCallback.onSuccess(mStationId);

            } catch (Exception e) {
                // Any exception lands here, including one thrown by onSuccess itself, which then
                // also triggers onFailure.
                LOGE(TAG, "Failed to update station #" + mStationId + " data: " + e);
                e.printStackTrace();
                mCallback.onFailure(mStationId, e);
            }
        }
    }

}
