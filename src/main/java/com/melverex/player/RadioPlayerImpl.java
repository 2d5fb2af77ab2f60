/*
 * Coordinates a live radio stream and pre-roll or replacement ads through a state machine, using
 * one stream player and one ad player. Public requests such as select and start, and the stream
 * player's callbacks, become PlayerMessage objects passed to MessageHandler.handle. That handler
 * switches on the current state and the message type, changes state through setState, drives both
 * players and notifies the registered listeners. stop, reset, the mute and volume setters and the
 * stream onError callback act directly instead of going through the handler. A station must be
 * stored before a start request is sent, and the station id, title, ad id, mute flag and volume
 * are shared fields that these paths read and change.
 */
package com.melverex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melverex.AdPlayerMessenger;
import com.melverex.PlayerMessage;
import com.melverex.PlayerMessageHandler;
import com.melverex.RadioPlayer;
import com.melverex.provider.RadioStationsContract.RecentlyPlayedStations;
import com.melverex.service.Constants;
import com.melverex.service.ListeningSessionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

/**
 * One instance owns one stream player and one ad player for its whole life, both created in the
 * constructor.
 */
public class RadioPlayerImpl implements RadioPlayer {

    private static final String TAG = makeLogTag(RadioPlayerImpl.class);

    /**
     * Current state, starting at IDLE. It is volatile so getState() sees the latest value from any
     * thread, while writes go through the synchronized setState.
     */
    volatile State mState = State.IDLE;

    /**
     * State before the most recent setState call. It is initialised from mState, so it starts as
     * IDLE.
     */
    volatile State mPreviousState = mState;

    /**
     * Copy-on-write, so the notification loops can keep iterating while a listener registers or
     * unregisters from inside a callback, with no ConcurrentModificationException.
     */
    private List<Listener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * The single state machine that every message-based request and event passes through. Its
     * handle() override runs on whichever thread calls it.
     */
    MessageHandler mMessageHandler = new MessageHandler();

    /**
     * Last error reported to listeners. It is set by the stream onError callback and by a stream
     * error during a replacement ad, and reset() leaves it alone.
     */
    Throwable mError;

    /**
     * User-level mute flag, changed only through setMuted. Muting the stream player directly
     * during a pre-roll leaves it untouched, so it records what the user chose once the pre-roll
     * ends.
     */
    private boolean mIsMuted = false;

    /**
     * Last volume passed to setVolume, starting at full volume 1.0. It is reapplied to both
     * players whenever they are unmuted.
     */
    private float mVolume = 1.0f;

    /**
     * Latest non-empty StreamTitle metadata value. reset() sets it back to empty.
     */
    private String mStreamTitle = "";

    /**
     * Empty means no station is selected: start() then returns early and isStationSelected()
     * returns false. reset() keeps this value.
     */
    private String mStationId = "";

    /**
     * Pre-roll flag from the latest select or start request. The start request's value is the one
     * that decides whether a pre-roll is played.
     */
    boolean mStartWithPreRoll = false;

    /**
     * Id of the ad currently or last playing, taken from AD_PLAYER_AD_STARTED messages. reset()
     * clears it.
     */
    String mAdId = "";

    /**
     * True from a pre-roll start until the ad request completes or reset() runs. While it is set,
     * a stream connect does not move to PLAYING_STREAM and stream errors restart the stream
     * instead of entering ERROR. It is initialised from mStartWithPreRoll, which is still false at
     * that point.
     */
    boolean mIsGoingForPreRoll = mStartWithPreRoll;

    private String mUserId;

    private Context mContext;

    /**
     * Used to write recently played station rows.
     */
    private ContentResolver mResolver;

    /* Stream player stuff */
    StreamPlayer mStreamPlayer;
    /**
     * Turns each stream player callback except onError into a PlayerMessage and hands it to the
     * message handler. Stream events are therefore decided by the same state switch as user
     * requests.
     */
    final StreamPlayer.Listener mStreamPlayerListener = new StreamPlayer.Listener() {

        @Override
        public void onConnecting(StreamPlayer streamPlayer, String stationId) {
            LOGD(TAG, "onConnecting(" + streamPlayer + ", " + stationId + ")");
            PlayerMessage playerMessage = PlayerMessage.buildStreamPlayerConnecting(streamPlayer, stationId);
            mMessageHandler.handle(playerMessage);
        }

        @Override
        public void onConnected(StreamPlayer streamPlayer, String stationId) {
            LOGD(TAG, "onConnected(" + streamPlayer + ", " + stationId + ")");
            PlayerMessage playerEvent = PlayerMessage.buildStreamPlayerConnected(streamPlayer, stationId);
            mMessageHandler.handle(playerEvent);
        }

        @Override
        public void onMetadataChanged(StreamPlayer streamPlayer, String stationId,
                                      HashMap<String, String> metadata) {
            LOGD(TAG, "onMetadataChanged(" + streamPlayer + ", " + stationId + ", " + metadata + ")");
            // The metadata map is passed on unchanged. The handler reads only its StreamTitle
            // entry.
            PlayerMessage playerEvent = PlayerMessage.buildStreamPlayerMetadataChanged(streamPlayer, stationId, metadata);
            mMessageHandler.handle(playerEvent);
        }

        @Override
        public void onAdBreakDetected(StreamPlayer streamPlayer, String stationId,
                                      long adLength, String streamTitle) {
            LOGD(TAG, "onAdBreakDetected(" + streamPlayer + ", " + stationId + ", " + adLength + ")");
            // The ad length and stream title travel in the message to the PLAYING_STREAM branch,
            // which gives them to the ad player as the replacement's length and song title.
            PlayerMessage playerEvent =
                    PlayerMessage.buildStreamPlayerAdBreakDetected(streamPlayer, stationId, adLength, streamTitle);
            mMessageHandler.handle(playerEvent);
        }

        @Override
        public void onStopping(StreamPlayer streamPlayer, String stationId) {
            LOGD(TAG, "onStopping(" + streamPlayer + ", " + stationId + ")");
            PlayerMessage playerEvent = PlayerMessage.buildStreamPlayerStopping(streamPlayer, stationId);
            mMessageHandler.handle(playerEvent);
        }

        @Override
        public void onStopped(StreamPlayer streamPlayer, String stationId) {
            LOGD(TAG, "onStopped(" + streamPlayer + ", " + stationId + ")");
            PlayerMessage playerEvent = PlayerMessage.buildStreamPlayerStopped(streamPlayer, stationId);
            mMessageHandler.handle(playerEvent);
        }

        // This callback does not go through the message handler. While a pre-roll is pending or
        // playing it restarts the stream. Otherwise it switches to ERROR first, stops
        // and resets both players, and then notifies listeners. From ERROR the handler accepts
        // only a new station selection or a start request.
        @Override
        public void onError(StreamPlayer streamPlayer, String stationId, Throwable ex) {
            LOGD(TAG, "onError(" + streamPlayer + ", " + stationId + ", " + ex + ")");
            if (mIsGoingForPreRoll || mState == State.PLAYING_PRE_ROLL) {
                LOGE(TAG, "Restarting stream player...");
                mStreamPlayer.reset();
                mStreamPlayer.start(mStationId);
                return;
            }
            setState(State.ERROR);
            // getError() returns this wrapper, with the callback's exception as its cause, while
            // listeners receive the unwrapped exception.
            mError = new Throwable(ex);
            // The players are stopped and reset after the switch to ERROR. Any stopping or stopped
            // messages that result are therefore dispatched in the ERROR state and logged as
            // ignored.
            mStreamPlayer.stop();
            mAdPlayer.stop();
            mStreamPlayer.reset();
            mAdPlayer.reset();
            for (Listener listener : mListeners) {
                listener.onError(RadioPlayerImpl.this, mStationId, ex);
            }
        }
    };

    /* Ad player stuff */
    AdPlayer mAdPlayer;
    /**
     * Listener handed to the ad player. It is built from mMessageHandler, the same handler that
     * processes the AD_PLAYER messages.
     */
    AdPlayer.Listener mAdPlayerMessenger;

    /**
     * url and tlaCode are only logged. The AAC stream player and the live-content ad player are
     * created first, and the message handler is started last, once both players exist.
     */
    public RadioPlayerImpl(final Context context, String url, String tlaCode) {
        LOGD(TAG, "RadioPlayerImpl(" + context + ", " + url + ", " + tlaCode + ")");
        mContext = context;
        mResolver = mContext.getContentResolver();
        mStreamPlayer = new AACStreamPlayer(mContext, mStreamPlayerListener);
        mAdPlayerMessenger = new AdPlayerMessenger(mMessageHandler);
        mAdPlayer = new AdPlayerImpl(mContext, mAdPlayerMessenger, Constants.ContentType.LIVE);
        mMessageHandler.start();
    }

    /**
     * Records the old state in mPreviousState and sets the new one. It is synchronized so the pair
     * changes together. Listeners are notified by the callers, not here.
     */
    private synchronized void setState(State state) {
        LOGD(TAG, "State transition: " + mState + " => " + state);
        mPreviousState = mState;
        mState = state;
    }

    @Override
    public synchronized void registerListener(final Listener listener) {
        // Null is ignored. Duplicates are not checked, so a listener added twice receives every
        // callback twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterListener(final Listener listener) {
        if (listener != null) {
            // Removes one occurrence. A null listener, or one that was never registered, makes no
            // change.
            mListeners.remove(listener);
        }
    }

    /**
     * Clears the ad id, title and any pending pre-roll, unmutes, and resets both players. Listeners
     * see onStopping and then onStopped, and the player always ends in IDLE. The station id is kept.
     */
    @Override
    public void reset() {
        mAdId = "";
        mStreamTitle = "";
        mIsGoingForPreRoll = false;
        // Going through setMuted means the unmute also reapplies mVolume to both players, and does
        // nothing if the player was not muted.
        setMuted(false);
        setState(State.STOPPING);
        for (Listener listener : mListeners) {
            listener.onStopping(this, mStationId);
        }
        // Both player resets happen between the two notifications, so listeners observe STOPPING
        // during onStopping and IDLE during onStopped.
        mStreamPlayer.reset();
        mAdPlayer.reset();
        setState(State.IDLE);
        for (Listener listener : mListeners) {
            listener.onStopped(this, mStationId);
        }
    }

    /**
     * Records the station as recently played, resets both players and this player to IDLE, then
     * re-dispatches the same request. In IDLE the handler stores the id, writes its own recently
     * played row and moves to INITIALIZED.
     */
    private void processSelectStationRequest(final PlayerMessage request) {

        RecentlyPlayedStations.insert(mResolver, request.getStationId(), System.currentTimeMillis() );
        // DO NOT set player state to preparing in this method
        mAdPlayer.reset();
        mStreamPlayer.reset();
        reset();
        // reset() already ends in IDLE. Setting IDLE again here means the re-dispatched request is
        // handled by the IDLE branch.
        setState(State.IDLE);
        mMessageHandler.handle(request);
    }

    /**
     * Called only after stop() in the PREPARING, PLAYING_STREAM, PLAYING_PRE_ROLL and
     * PLAYING_REPLACEMENT branches. A message of the wrong type, or with a null or empty station
     * id, throws IllegalArgumentException before anything changes.
     */
    private void selectStation(PlayerMessage event) {

        if (event.getType() != PlayerMessage.Type.REQUEST_SELECT_STATION) {
            throw new IllegalArgumentException("Invalid event type: " + event.getType());
        }
        if (event.getStationId() == null || event.getStationId().isEmpty()) {
            throw new IllegalArgumentException("Station id cannot be empty");
        }
        LOGD(TAG, "selectStation(" + event.getStationId() + ", " + event.startWithPreRoll() + ")");
        processSelectStationRequest(event);
    }

    @Override
    public State getState() {
        // Read without locking, relying on mState being volatile.
        return mState;
    }

    @Override
    public void select(String stationId, boolean withPreRoll) {
        // Only builds a REQUEST_SELECT_STATION message; what happens depends on the current state.
        // For example, in IDLE select("s1", true) stores s1 and moves to INITIALIZED, but in
        // INITIALIZED the same request is logged and ignored.
        LOGD(TAG, "select(" + stationId + ", " + withPreRoll + ")");
        PlayerMessage message = PlayerMessage.buildSelectStationRequest(stationId, withPreRoll);
        mMessageHandler.handle(message);
    }

    @Override
    public void start(final boolean startWithPreRoll) {
        LOGD(TAG, "start(" + startWithPreRoll + ")");
        // With no station stored, this returns without sending anything, so the state stays as it
        // is.
        if (mStationId == null || mStationId.isEmpty()) {
            LOGW(TAG, "No station selected");
            return;
        }
        // Only the INITIALIZED and ERROR branches handle this request. In IDLE, PREPARING or any
        // playing state it is logged and ignored, so calling start() while PLAYING_STREAM does
        // nothing.
        PlayerMessage message = PlayerMessage.buildStartRequest(startWithPreRoll);
        mMessageHandler.handle(message);
    }

    @Override
    public void start() {
        // Both pre-roll flags are cleared before a start request without pre-roll is sent.
        mStartWithPreRoll = false;
        mIsGoingForPreRoll = false;
        start(false);
    }

    @Override
    public void stop() {
        LOGD(TAG, "stop()");
        // Acts directly rather than through the handler. Because reset() sends its own onStopping
        // and onStopped pair, listeners receive onStopping, onStopping, onStopped, onStopped in
        // that order. The player ends IDLE with the station id kept.
        setState(State.STOPPING);
        for (Listener listener : mListeners) {
            listener.onStopping(this, mStationId);
        }
        mStreamPlayer.reset();
        mAdPlayer.reset();
        this.reset();
        setState(State.IDLE);
        for (Listener listener : mListeners) {
            listener.onStopped(this, mStationId);
        }
    }

    @Override
    public void setUserId(String userId) {
        LOGD(TAG, "setUser(" + userId + ")");
        mUserId = userId;
        // The user id goes to the ad player, and then ListeningSessionService is started to report
        // listening time for that user and the current station. If no station is selected, the
        // station extra is the empty string.
        mAdPlayer.setUserId(mUserId);

        Intent intent = new Intent(mContext, ListeningSessionService.class);
        intent.setAction("com.melverex.intent.action.REPORT_LISTENING_TIME");
        intent.putExtra("com.melverex.intent.extra.USER_ID", mUserId);
        intent.putExtra("com.melverex.intent.extra.STATION_ID", mStationId);
        mContext.startService(intent);
    }

    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public String getStationId() {
        return mStationId;
    }

    @Override
    public boolean isStationSelected() {
        // Treats both null and empty as no station selected. The field starts out empty.
        return (mStationId != null) && (!mStationId.isEmpty());
    }

    @Override
    public String getStreamTitle() {
        LOGE(TAG, "Stream title: " + mStreamTitle);
        // During a pre-roll or replacement ad, the fixed text Advertisement is returned. The last
        // stream title is kept and returned again once the state leaves those ad states.
        return ((mState == State.PLAYING_PRE_ROLL) || (mState == State.PLAYING_REPLACEMENT))
                ? "Advertisement" : mStreamTitle;
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    @Override
    public void setMuted(boolean muted) {
        LOGD(TAG, "setMuted(" + muted + ")");

        /* Return early if state didn't actually change */
        if (mIsMuted == muted) {
            LOGW(TAG, "Already muted, skip.");
            return;
        }

        mIsMuted = muted;

        /* Mute/unmute stream player */
        if (mStreamPlayer != null) {
            mStreamPlayer.setMuted(muted);

            /* Restore current volume */
            if (!muted) {
                mStreamPlayer.setVolume(mVolume);
            }
        }

        /* Keep stream player muted while the pre-roll is playing */
        if (!muted && mAdPlayer != null && mStreamPlayer != null && mState == State.PLAYING_PRE_ROLL) {
            // During a pre-roll the stream is muted again right after the unmute above, so
            // unmuting makes only the ad audible. The stream is unmuted when the ad request
            // completes.
            mStreamPlayer.setMuted(true);
        }

        /* Mute/unmute ad player */
        if (mAdPlayer != null) {
            mAdPlayer.setMuted(muted);

            /* Restore current volume */
            if (!muted) {
                mAdPlayer.setVolume(mVolume);
            }
        }
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    @Override
    public void setVolume(float volume) {
        LOGD(TAG, "setVolume(" + volume + ")");

        /* Return early if state didn't actually change */
        if (mVolume == volume) {
            LOGW(TAG, "Volume is already " + mVolume + ", skipped");
            return;
        }

        mVolume = volume;

        if (mStreamPlayer != null) {
            mStreamPlayer.setVolume(volume);
        }
        if (mAdPlayer != null) {
            mAdPlayer.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    /********* Logic *********/
    private class MessageHandler extends PlayerMessageHandler {
        /**
         * A two-level switch, first on mState and then on the message type. Pairs that are not
         * listed are logged with their key and dropped. It runs synchronously, so a branch that
         * calls reset() or stop() sees the resulting state changes before it continues.
         */
        @Override
        public void handle(final PlayerMessage message) {
            // The key reads like IDLE/REQUEST_START and is used only in log lines.
            final String eventKey = mState + "/" + message.getType();
            LOGD(TAG, "Process: [" + eventKey + "]");
            switch (mState) {
                // ERROR recovers like IDLE for a station selection and like INITIALIZED for a
                // start request. A start here reuses the station that was playing when the error
                // happened.
                case ERROR:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            String stationId = message.getStationId();
                            mAdPlayer.reset();
                            mStreamPlayer.reset();
                            reset();
                            mStationId = stationId;
                            mStartWithPreRoll = message.startWithPreRoll();
                            long recentlyPlayedStationAddedTimestamp = System.currentTimeMillis();
                            RecentlyPlayedStations.insert(mResolver, mStationId, recentlyPlayedStationAddedTimestamp);
                            // INITIALIZED only waits for a start request. The pre-roll flag stored
                            // above is overwritten by that request.
                            setState(State.INITIALIZED);
                            for (Listener listener : mListeners) {
                                listener.onStationSelected(RadioPlayerImpl.this, mStationId);
                            }
                            break;
                        case REQUEST_START:
                            reset();
                            setState(State.PREPARING);
                            for (Listener listener : mListeners) {
                                listener.onPreparing(RadioPlayerImpl.this, mStationId);
                            }
                            mStartWithPreRoll = message.startWithPreRoll();
                            if(mStartWithPreRoll) {
                                mIsGoingForPreRoll = true;
                                /* Mute stream player while playing preroll */
                                mStreamPlayer.setMuted(true);
                                // Same pre-roll sequence as from INITIALIZED. The stream begins
                                // connecting underneath the muted pre-roll.
                                mStreamPlayer.start(mStationId);
                                mAdPlayer.playPreRoll(mStationId);
                            } else {
                                mStreamPlayer.start(mStationId);
                            }
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                // From IDLE only a station selection is accepted. After stop() the station id is
                // kept, yet a start request in IDLE is ignored, so a select must be sent again
                // first.
                case IDLE:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            String stationId = message.getStationId();
                            mAdPlayer.reset();
                            mStreamPlayer.reset();
                            reset();
                            mStationId = stationId;
                            mStartWithPreRoll = message.startWithPreRoll();
                            long recentlyPlayedStationAddedTimestamp = System.currentTimeMillis();
                            RecentlyPlayedStations.insert(mResolver, mStationId, recentlyPlayedStationAddedTimestamp);
                            setState(State.INITIALIZED);
                            for (Listener listener : mListeners) {
                                listener.onStationSelected(RadioPlayerImpl.this, mStationId);
                            }
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                case INITIALIZED:
                    switch (message.getType()) {
                        case REQUEST_START:
                            // reset() moves the state through STOPPING to IDLE, and then it is set
                            // to PREPARING here. The station id survives reset(), and the
                            // start request sets the pre-roll flag.
                            reset();
                            setState(State.PREPARING);
                            for (Listener listener : mListeners) {
                                listener.onPreparing(RadioPlayerImpl.this, mStationId);
                            }
                            // Read after reset(), which clears mIsGoingForPreRoll but not
                            // mStartWithPreRoll, so this request's own value decides whether a
                            // pre-roll is played.
                            mStartWithPreRoll = message.startWithPreRoll();
                            if(mStartWithPreRoll) {
                                mIsGoingForPreRoll = true;
                                /* Mute stream player while playing preroll */
                                mStreamPlayer.setMuted(true);
                                // Starting the stream now lets it connect while the ad plays. Its
                                // connect events are only logged as long as mIsGoingForPreRoll is
                                // set.
                                mStreamPlayer.start(mStationId);
                                mAdPlayer.playPreRoll(mStationId);
                            } else {
                                mStreamPlayer.start(mStationId);
                            }
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                // PREPARING covers both a plain stream connect and a pending pre-roll, told apart
                // by mIsGoingForPreRoll.
                case PREPARING:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            /* Do current station stopping job (stop and RESET) only if
                            current station differs from the new one. */
                            if (!(mStationId.equals(message.getStationId()))) {
                                // stop() ends in IDLE, so the request that
                                // processSelectStationRequest re-dispatches is handled by the IDLE
                                // branch.
                                stop();
                                selectStation(message);
                            }
                            break;
                        case REQUEST_STOP:
                            RadioPlayerImpl.this.stop();
                            break;
                        case AD_PLAYER_REQUEST_STARTED:
                            LOGD(TAG, "Going to play pre-roll...");
                            break;
                        case AD_PLAYER_AD_STARTED:
                            LOGD(TAG, "Staring pre-roll ad #" + message.getAdId() + ".");
                            // The ad id and the new state are set before listeners are told.
                            // Inside onPlayingPreRoll, getAdId() and getStreamTitle() therefore
                            // already reflect the ad.
                            mAdId = message.getAdId();
                            setState(State.PLAYING_PRE_ROLL);
                            for (Listener listener : mListeners) {
                                listener.onPlayingPreRoll(RadioPlayerImpl.this, mStationId, mAdId);
                            }
                            break;
                        case STREAM_PLAYER_METADATA_CHANGED:
                            // Only a non-empty StreamTitle updates the title and notifies
                            // listeners. A map without that key, or with an empty value, changes
                            // nothing, and a null map would throw here.
                            String metadataStreamTitle = message.getMetadata().get("StreamTitle");
                            if (!TextUtils.isEmpty(metadataStreamTitle)) {
                                mStreamTitle = metadataStreamTitle;
                                for (Listener listener : mListeners) {
                                    listener.onMetadataChanged(RadioPlayerImpl.this, mStationId, message.getMetadata());
                                }
                            }
                            break;
                        case STREAM_PLAYER_CONNECTING:
                            LOGD(TAG, "Is going for pre-roll: " + mIsGoingForPreRoll);
                            if (mIsGoingForPreRoll) {
                                LOGD(TAG, "Stream player is connecting while dealing with pre-roll");
                            } else {
                                LOGD(TAG, "Stream player is connecting...");
                            }
                            break;
                        case STREAM_PLAYER_CONNECTED:
                            // With a pre-roll pending, connecting does not change state. The move
                            // to PLAYING_STREAM happens when the ad request completes and finds
                            // the stream CONNECTED.
                            if (mIsGoingForPreRoll) {
                                LOGD(TAG, "Stream player is connected while dealing with pre-roll.");
                            } else {
                                LOGD(TAG, "Stream player is connected");
                                setState(State.PLAYING_STREAM);
                                for (Listener listener : mListeners) {
                                    listener.onPlayingStream(RadioPlayerImpl.this, mStationId, mStreamTitle);
                                }
                            }
                            break;
                        // Reached when the ad request ends before any ad started. The next step
                        // follows the stream player's state: IDLE starts it, CONNECTING waits for
                        // STREAM_PLAYER_CONNECTED, which with the flag now cleared moves to
                        // PLAYING_STREAM, CONNECTED goes straight to PLAYING_STREAM, and ERROR
                        // resets and restarts it. Any other stream state changes nothing.
                        case AD_PLAYER_REQUEST_COMPLETED:
                            LOGD(TAG, "Pre-roll request has been finished without actual playback.");
                            mIsGoingForPreRoll = false;
                            // The stream player is unmuted directly here, without consulting
                            // mIsMuted.
                            mStreamPlayer.setMuted(false);
                            // Check stream player's state
                            if (mStreamPlayer.getState() == StreamPlayer.State.IDLE) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                                mStreamPlayer.start(mStationId);
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.CONNECTING) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.CONNECTED) {
                                setState(State.PLAYING_STREAM);
                                for (Listener listener : mListeners) {
                                    listener.onPlayingStream(RadioPlayerImpl.this, mStationId, mStreamTitle);
                                }
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.ERROR) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                                mStreamPlayer.reset();
                                mStreamPlayer.start(mStationId);
                            }
                            break;
                        case STREAM_PLAYER_ERROR:
                            // With a pre-roll pending, a stream failure is retried with reset and
                            // start. Otherwise the stream is reset and ERROR is entered before
                            // listeners get the message's error.
                            if (mIsGoingForPreRoll) {
                                LOGE(TAG, "Restarting stream player...");
                                mStreamPlayer.reset();
                                mStreamPlayer.start(mStationId);
                            } else {
                                mStreamPlayer.reset();
                                setState(State.ERROR);
                                for (Listener listener : mListeners) {
                                    listener.onError(RadioPlayerImpl.this, mStationId,
                                            message.getError());
                                }
                            }
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                case PLAYING_STREAM:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            // While playing, a station request always stops first and then
                            // selects, even for the station already playing.
                            stop();
                            selectStation(message);
                            break;
                        case AD_PLAYER_REQUEST_STARTED:
                            // An ad request starting does not change state here; only
                            // AD_PLAYER_AD_STARTED does.
                            break;
                        case AD_PLAYER_AD_STARTED:
                            LOGD(TAG, "Ad #" + message.getAdId() + " started");
                            mAdId = message.getAdId();
                            setState(State.PLAYING_REPLACEMENT);
                            for (Listener listener : mListeners) {
                                listener.onPlayingReplacement(RadioPlayerImpl.this,
                                        mStationId, mAdId);
                            }
                            break;
                        case STREAM_PLAYER_METADATA_CHANGED:
                            String songTitle = message.getMetadata().get("StreamTitle");
                            if (!TextUtils.isEmpty(songTitle)) {
                                mStreamTitle = songTitle;
                                for (Listener listener : mListeners) {
                                    listener.onMetadataChanged(RadioPlayerImpl.this, mStationId, message.getMetadata());
                                }
                            }
                            break;
                        case STREAM_PLAYER_ERROR:
                            setState(State.ERROR);
                            mStreamPlayer.reset();
                            mAdPlayer.reset();
                            for (Listener listener : mListeners) {
                                listener.onError(RadioPlayerImpl.this, mStationId, message.getError());
                            }
                            break;
                        case STREAM_PLAYER_AD_BREAK_DETECTED:
                            // Asks the ad player to fill the detected break. The state stays
                            // PLAYING_STREAM until an ad actually starts.
                            mAdPlayer.playReplacement(mStationId,
                                    message.detectedAdBreakLength(),
                                    message.getSongTitle());
                            break;
                        case STREAM_PLAYER_STOPPED:
                            setState(State.IDLE);
                            // reset() after IDLE passes through STOPPING back to IDLE and sends
                            // onStopping and onStopped, so listeners learn that the stream stopped
                            // on its own.
                            reset();
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                case PLAYING_PRE_ROLL:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            stop();
                            selectStation(message);
                            break;
                        // Once the pre-roll is finished, the stream is unmuted only if the user
                        // has not muted it. The follow-up is the same stream-state check as in
                        // PREPARING.
                        case AD_PLAYER_REQUEST_COMPLETED:
                            LOGD(TAG, "Pre-roll request has been finished.");
                            mIsGoingForPreRoll = false;
                            // Restore muting state on stream player
                            if(!mIsMuted) {
                                mStreamPlayer.setMuted(false);
                            }
                            // Check stream player's state
                            if (mStreamPlayer.getState() == StreamPlayer.State.IDLE) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                                mStreamPlayer.start(mStationId);
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.CONNECTING) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.CONNECTED) {
                                setState(State.PLAYING_STREAM);
                                for (Listener listener : mListeners) {
                                    listener.onPlayingStream(RadioPlayerImpl.this, mStationId, mStreamTitle);
                                }
                            } else if (mStreamPlayer.getState() == StreamPlayer.State.ERROR) {
                                setState(State.PREPARING);
                                for (Listener listener : mListeners) {
                                    listener.onPreparing(RadioPlayerImpl.this, mStationId);
                                }
                                mStreamPlayer.reset();
                                mStreamPlayer.start(mStationId);
                            }
                            break;
                        case REQUEST_STOP:
                            // A stop request during the pre-roll is consumed with no effect. A
                            // direct stop() call still stops the player.
                            break;
                        case AD_PLAYER_AD_COMPLETED:
                            LOGD(TAG, "Ad #" + message.getAdId() + " completed.");
                            break;
                        case STREAM_PLAYER_METADATA_CHANGED:
                            String metadataStreamTitle = message.getMetadata().get("StreamTitle");
                            if (!TextUtils.isEmpty(metadataStreamTitle)) {
                                mStreamTitle = metadataStreamTitle;
                                for (Listener listener : mListeners) {
                                    listener.onMetadataChanged(RadioPlayerImpl.this, mStationId, message.getMetadata());
                                }
                            }
                            break;
                        case STREAM_PLAYER_ERROR:
                            // Stream failures during a pre-roll are retried silently. The ad keeps
                            // playing and the state stays PLAYING_PRE_ROLL.
                            LOGE(TAG, "Restarting stream player...");
                            mStreamPlayer.reset();
                            mStreamPlayer.start(mStationId);
                            break;
                        case STREAM_PLAYER_CONNECTED:
                            // Only logged. The connection is picked up by the stream-state check
                            // when the ad request completes.
                            LOGD(TAG, "Stream player is connected");
                            break;
                        case STREAM_PLAYER_AD_BREAK_DETECTED:
                            LOGW(TAG, "Wow! Stream ad break is detected on pre-roll!");
                            // Reports a replacement length of zero to the stream player, since no
                            // replacement ad is played during a pre-roll.
                            mStreamPlayer.adReplacementFinished(0);
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                case PLAYING_REPLACEMENT:
                    switch (message.getType()) {
                        case REQUEST_SELECT_STATION:
                            stop();
                            selectStation(message);
                            break;
                        case AD_PLAYER_AD_STARTED:
                            LOGD(TAG, "Ad #" + message.getAdId() + " started");
                            mAdId = message.getAdId();
                            // Another ad in the same break keeps the state at PLAYING_REPLACEMENT
                            // with the new ad id, and listeners are told again.
                            setState(State.PLAYING_REPLACEMENT);
                            for (Listener listener : mListeners) {
                                listener.onPlayingReplacement(RadioPlayerImpl.this,
                                        mStationId, mAdId);
                            }
                            break;
                        case AD_PLAYER_AD_COMPLETED:
                            LOGD(TAG, "Ad #" + message.getAdId() + " completed");
                            break;
                        case AD_PLAYER_REQUEST_COMPLETED:
                            // The stream player is told how long the replacement actually lasted
                            // before the state returns to PLAYING_STREAM.
                            mStreamPlayer.adReplacementFinished(message.getActualAdReplacementLength());
                            setState(State.PLAYING_STREAM);
                            for (Listener listener : mListeners) {
                                listener.onPlayingStream(RadioPlayerImpl.this,
                                        mStationId, mStreamTitle);
                            }
                            break;
                        case STREAM_PLAYER_ERROR:
                            // The error is stored before listeners are told, so getError() called
                            // inside onError returns it.
                            mError = message.getError();
                            mStreamPlayer.reset();
                            mAdPlayer.reset();
                            setState(State.ERROR);
                            for (Listener listener : mListeners) {
                                listener.onError(RadioPlayerImpl.this, mStationId, mError);
                            }
                            break;
                        case STREAM_PLAYER_METADATA_CHANGED:
                            String streamTitle = message.getMetadata().get("StreamTitle");
                            if (!TextUtils.isEmpty(streamTitle)) {
                                mStreamTitle = streamTitle;
                                 for (Listener listener : mListeners) {
                                    listener.onMetadataChanged(RadioPlayerImpl.this,
                                            mStationId, message.getMetadata());
                                }
                            }
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
                case STOPPING:
                    switch (message.getType()) {
                        // Only a stopped event from the stream player is handled here. It
                        // completes the move to IDLE without notifying listeners.
                        case STREAM_PLAYER_STOPPED:
                            setState(State.IDLE);
                            break;
                        default:
                            LOGE(TAG, "State/event pair ignored: " + eventKey);
                            break;
                    }
                    break;
            }
        }
    }
}
