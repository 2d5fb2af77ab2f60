/*
 * Runs on-demand podcast playback with pre-roll, mid-roll and post-roll ad slots through a single
 * state machine. Public calls such as select, start, pause, seek and stop are wrapped as
 * PlayerMessage requests and passed to the inner MessageHandler. The podcast and ad players are
 * built with messengers around that same handler, so user requests and player events are decided
 * in one place from mState. Each transition goes through setState, which keeps mPreviousState so a
 * pause can later resume the phase it interrupted. A ListeningSession is started on selection,
 * paused and resumed with playback, and stopped on stop or when the post-roll request finishes.
 */
package com.melverex;

import android.content.Context;

import com.melverex.player.AdPlayer;
import com.melverex.player.AdPlayerImpl;
import com.melverex.player.PodcastPlayer;
import com.melverex.player.PodcastPlayerImpl;
import com.melverex.service.Constants.AdSlotDeclineReason;
import com.melverex.service.Constants.AdSlotType;
import com.melverex.service.Constants.ContentType;
import com.melverex.service.ListeningSession;

import java.util.Arrays;

import static com.melverex.ReportUtils.reportContentSeek;
import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

public class OnDemandPlayerImpl implements OnDemandPlayer {
    /**
     * Field initializers run before this body, so mMessageHandler already exists when the two
     * messengers wrap it. Each messenger is created before its player because the player takes it
     * as an argument. The handler is started only after both players exist.
     */
    protected OnDemandPlayerImpl(final Context context,
                                 final String baseUrl,
                                 final String productCode) {
        mContext = context;
        mBaseUrl = baseUrl;
        mProductCode = productCode;
        mPodcastPlayerMessenger = new PodCastPlayerMessenger(mMessageHandler);
        mPodcastPlayer = new PodcastPlayerImpl(context, mPodcastPlayerMessenger);
        mAdPlayerMessenger = new AdPlayerMessenger(mMessageHandler);
        mAdPlayer = new AdPlayerImpl (context,
                                      mAdPlayerMessenger,
                                      ContentType.OM_DEMAND);
        mMessageHandler.start();
    }

    @Override
    public State getState() {
        return mState;
    }

    /**
     * Because this is synchronized, two callers cannot interleave the update of the mState and
     * mPreviousState pair. mPreviousState always holds the state just left, which the PAUSED case
     * uses to resume; any further transition before resuming overwrites it. Only PAUSED is
     * reported to the listener here; every other phase callback is fired by the handler after
     * calling setState. Example: PLAYING_CONTENT to PAUSED leaves mPreviousState equal to
     * PLAYING_CONTENT.
     */
    synchronized void setState(final OnDemandPlayer.State newState) {
        LOGD(TAG, "State transition: " + mState + " => " + newState);
        mPreviousState = mState;
        mState = newState;
        if (mListener != null) {
            switch (newState) {
                case PAUSED:
                    mListener.onPaused(this, mStationId);
                    break;
            }
        }
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setOnSeekListener(OnSeekCompleteListener onSeekCompleteListener) {
        mOnSeekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public void setUserId(String userId) {
        LOGD(TAG, "setUserId(" + userId + ")");
        // The id is kept for later ListeningSessions and reports and is forwarded to the ad
        // player. A session that is already running keeps the id it was created with, and
        // stopTracking later logs the difference as a mismatch.
        mUserId = userId;
        mAdPlayer.setUserId(mUserId);
    }

    @Override
    public void select(String stationId, String[] episodeUrls, boolean startWithPreRoll) {
        LOGD(TAG, "select(" +
                "stationId=" + stationId +
                ", episodeUrls=" + Arrays.toString(episodeUrls) +
                ", startWithPreRoll=" + startWithPreRoll +
                ")");
        // No field is changed here. The station id, URLs and pre-roll flag travel inside the
        // message and are stored by the handler in its IDLE/ERROR case, either directly or after
        // the current playback has been stopped.
        final PlayerMessage selectOnDemandRequest =
                PlayerMessage.buildSelectOnDemandRequest(stationId,
                        episodeUrls,
                        startWithPreRoll);
        mMessageHandler.handle(selectOnDemandRequest);
    }

    @Override
    public void start() {
        LOGD(TAG, "start()");
        final PlayerMessage startRequest =
                PlayerMessage.buildStartRequest();
        mMessageHandler.handle(startRequest);
    }

    @Override
    public void pause() {
        final PlayerMessage pauseRequest =
                PlayerMessage.buildPauseRequest();
        mMessageHandler.handle(pauseRequest);
        // Tracking is paused after the request is handled, only when the state is then PAUSED.
        if (mState == State.PAUSED) {
            pauseTracking();
        }
    }

    @Override
    public void seek(int seekPositionMillis) {
        // The handler forwards the seek only in PLAYING_CONTENT and ignores it in the other
        // states. The seek report below is still sent in every state, with getPosition() read
        // after handle returns and the requested position.
        final PlayerMessage seekRequest = PlayerMessage.buildSeekRequest(mStationId, seekPositionMillis);
        mMessageHandler.handle(seekRequest);
        reportContentSeek(mContext, ContentType.OM_DEMAND, mStationId, mUserId,
                getPosition(), seekPositionMillis);
    }

    @Override
    public void stop() {
        // Tracking is stopped after the request in every state, including states where the handler
        // ignores the stop, such as INITIALIZED, where the session opened on select is ended. If
        // no session exists, stopTracking only warns.
        final PlayerMessage stopRequest = PlayerMessage.buildStopRequest();
        mMessageHandler.handle(stopRequest);
        stopTracking();
    }

    @Override
    public boolean isContentSelected() {
        // Returns true only with a non-empty station id and at least one episode URL. The handler
        // sets both when it processes a selection, and no stop path clears them.
        return (mStationId != null) &&
                !mStationId.isEmpty() &&
                (mEpisodeUrls != null) &&
                (mEpisodeUrls.length > 0);
    }

    @Override
    public String getStationId() {
        return mStationId;
    }

    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public int getPosition() {
        return mPodcastPlayer.getPosition();
    }

    @Override
    public int getDuration() {
        return mPodcastPlayer.getDuration();
    }

    /**
     * A running session is stopped first because a reselect from a playing or paused state passes
     * through IDLE without calling stopTracking, so the old session can still be live. The new
     * session copies the current mStationId and mUserId, so this must run after those fields are
     * updated, as the IDLE case does.
     */
    private void startTracking() {
        LOGD(TAG, "Start tracking station #" + mStationId);
        if ((mListeningSession != null) && mListeningSession.isRunning()) {
            LOGD(TAG, "Tracking is active for station #" + mListeningSession.getStationId() +
                    ", stop it before starting the new one.");
            mListeningSession.stop(null);
        }
        mListeningSession = new ListeningSession(mContext, ContentType.OM_DEMAND, mStationId, mUserId);
        mListeningSession.start(null);
    }

    /**
     * Called only from pause(), and only after the handler has reached PAUSED. With no session
     * there is nothing to pause.
     */
    private void pauseTracking() {
        if (mListeningSession != null) {
            mListeningSession.pause();
        }
    }

    /**
     * Called when the PAUSED case handles a start request. A missing session is logged as an error
     * and skipped; no new session is created.
     */
    private void resumeTracking() {
        if (mListeningSession == null) {
            LOGE(TAG, "Cannot resume tracking: no listening session found");
            return;
        }
        mListeningSession.resume();
    }

    /**
     * Reached from stop() and when the post-roll request completes. The field is nulled
     * afterwards, so a later pause or resume finds no session.
     */
    private void stopTracking() {
        LOGD(TAG, "Stop tracking station #" + mStationId);
        if (mListeningSession != null) {
            String currentId = mListeningSession.getStationId();
            String currentUserId = mListeningSession.getUserId();
            // This assumes the session was created with a non-null station id. A null there
            // throws here. A mismatch only warns, and the session is still stopped.
            if (!currentId.equals(mStationId)) {
                LOGW(TAG, "Station is mismatch: current == " + currentId + " incoming == " + mStationId);
            }
            // The comparison handles null: two null ids match, while one null and one set id count
            // as a mismatch. Like the station check, it only warns.
            if (currentUserId == null ? mUserId != null : !currentUserId.equals(mUserId)) {
                LOGW(TAG, "User id mismatch: current == " + currentUserId + " incoming == " + mUserId);
            }
            mListeningSession.stop(null);
            mListeningSession = null;
        } else {
            LOGW(TAG, "No active listening session found");
        }
    }



    final Context mContext;
    final String mBaseUrl;
    final String mProductCode;
    String mStationId;
    String mUserId;
    private String[] mEpisodeUrls;
    /**
     * Declared volatile so getState on another thread sees the latest value without locking. All
     * writes go through synchronized setState.
     */
    volatile State mState = State.IDLE;
    /**
     * Starts as IDLE, so a resume with no earlier transition would return to IDLE.
     */
    volatile State mPreviousState = mState;
    Listener mListener;
    OnSeekCompleteListener mOnSeekCompleteListener;
    /**
     * Empty until an ad starts. It is updated on AD_PLAYER_AD_STARTED in the pre-roll, mid-roll
     * and post-roll cases and is never cleared.
     */
    String mAdId = "";
    /**
     * Copied from each select request. INITIALIZED reads it to choose between a pre-roll and
     * starting content directly.
     */
    boolean mStartWithPreRoll = false;
    /**
     * Passed as the third argument to mAdPlayer.play for both the mid-roll and the post-roll slot.
     */
    private static final int MIDROLL_BREAK_LEN = 1500;
    /**
     * The value is in milliseconds because it is added to a System.currentTimeMillis timestamp. At
     * least 120000 ms (two minutes) must pass after the last ad before an episode change can
     * trigger a mid-roll.
     */
    long mMidRollTimeout = 120000L;
    /**
     * Time of the last ad, set when a pre-roll ad completes and when a mid-roll break begins.
     * Because it starts at 0, any episode change before the first ad qualifies for a mid-roll,
     * since 0 + 120000 is far below the current time.
     */
    long mLatestAdPlayback = 0L;

    private volatile ListeningSession mListeningSession;
    /**
     * Created during field initialization so it exists before the constructor body hands it to the
     * messengers.
     */
    final MessageHandler mMessageHandler = new MessageHandler();
    final PodcastPlayer mPodcastPlayer;
    final AdPlayerMessenger mAdPlayerMessenger;
    final AdPlayer mAdPlayer;
    private PodCastPlayerMessenger mPodcastPlayerMessenger;


    /**
     * Each message is routed by the current mState, and within a case the message type selects the
     * transition. Unexpected pairs are logged as ignored or silently dropped. A select request
     * arriving in INITIALIZED, PLAYING_PRE_ROLL, PLAYING_CONTENT or PAUSED moves to IDLE and calls
     * handle again, so the IDLE case performs the actual selection. That case never recurses, so
     * the nesting is only one level deep.
     */
    class MessageHandler extends PlayerMessageHandler {
        @Override
        public void handle(final PlayerMessage message) {
            final String stateEventPair = mState + "/" + message.getType() ;

            LOGD(TAG, "Handle state/event: [" + stateEventPair + "]");

            // Common message processing

            if (message.getType() == PlayerMessage.Type.PODCAST_PLAYER_DURATION_CHANGED) {
                // Duration updates are reported before the state switch so the listener receives
                // them in every state. The same message then also enters the switch, where some
                // states log it as an ignored pair.
                if (mListener != null) {
                    mListener.onDurationUpdated(OnDemandPlayerImpl.this,
                                                message.getStationId(),
                                                (int) message.getDuration(),
                                                message.getDurationInexact());
                }
            }

            // State machine
            switch (mState) {

                case IDLE:
                case ERROR: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_SELECT_ON_DEMAND) {
                        // onContentSelected is called before mStationId is updated, so it carries
                        // the id held before this selection. Both players are reset before the new
                        // values are stored. startTracking runs after the store so the session
                        // gets the new station, and the podcast player is selected last, once the
                        // URLs are stored.
                        setState(State.INITIALIZED);
                        if (mListener != null) {mListener.onContentSelected(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.reset();
                        mAdPlayer.reset();
                        mStationId = message.getStationId();
                        mEpisodeUrls = message.getEpisodeUrls();
                        mStartWithPreRoll = message.startWithPreRoll();
                        startTracking();
                        mPodcastPlayer.select(mStationId, mEpisodeUrls);
                    } else {
                        LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                    }
                    break;
                }

                case INITIALIZED: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_START) {
                        // PREPARING is entered and onPreparing fires in both branches. Without a
                        // pre-roll, the state passes straight on to PLAYING_CONTENT in the same
                        // call. With a pre-roll, the state stays PREPARING and waits for ad player
                        // events.
                        setState(State.PREPARING);
                        if (mListener != null) {mListener.onPreparing(OnDemandPlayerImpl.this, mStationId, "");}
                        if (mStartWithPreRoll) {
                            mAdPlayer.playPreRoll(mStationId);
                        } else {
                            setState(State.PLAYING_CONTENT);
                            if (mListener != null) {mListener.onPlayingContent(OnDemandPlayerImpl.this, mStationId, "");}
                            mPodcastPlayer.start();
                        }
                    } else if (type == PlayerMessage.Type.REQUEST_SELECT_ON_DEMAND) {
                        // A second select before start drops to IDLE and is handled again, which
                        // replaces the selection and restarts tracking.
                        setState(State.IDLE);
                        this.handle(message);
                    } else {
                        LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                    }
                    break;
                }

                case PREPARING: {
                    PlayerMessage.Type type = message.getType();
                    // An error resets both players and reports the message's error through
                    // onError. From ERROR, only a new select request leads anywhere.
                    if (type == PlayerMessage.Type.PODCAST_PLAYER_ERROR) {
                        setState(State.ERROR);
                        mAdPlayer.reset();
                        mPodcastPlayer.reset();
                        if (mListener != null) {mListener.onError(OnDemandPlayerImpl.this, mStationId, "", message.getError());}
                    }
                    // AD_PLAYER_REQUEST_STARTED only logs. AD_PLAYER_AD_STARTED means an ad is
                    // actually playing. REQUEST_COMPLETED arriving here, before any ad started,
                    // means no pre-roll played, so content starts directly.
                    if (type == PlayerMessage.Type.AD_PLAYER_REQUEST_STARTED) {
                        LOGD(TAG, "Going to play pre-roll...");
                    } else if (type == PlayerMessage.Type.AD_PLAYER_AD_STARTED) {
                        setState(State.PLAYING_PRE_ROLL);
                        LOGD(TAG, "Playing pre-roll ad #" + message.getAdId() + ".");
                        mAdId = message.getAdId();
                        if (mListener != null) {mListener.onPlayingPreRoll(OnDemandPlayerImpl.this, mStationId, "", message.getAdId());}
                    } else if (type == PlayerMessage.Type.AD_PLAYER_REQUEST_COMPLETED) {
                        setState(State.PLAYING_CONTENT);
                        LOGD(TAG, "Pre-roll request has been finished without actual playback.");
                        if (mListener != null) {mListener.onPlayingContent(OnDemandPlayerImpl.this, mStationId,"");}
                        LOGD(TAG, "Starting podcast player...");
                        mPodcastPlayer.start();
                    } else if (type == PlayerMessage.Type.REQUEST_STOP) {
                        mAdPlayer.stop();
                        mPodcastPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                    } else {
                        LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                    }
                    break;
                }

                case PLAYING_PRE_ROLL: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.PODCAST_PLAYER_ERROR) {
                        setState(State.ERROR);
                        mAdPlayer.reset();
                        mPodcastPlayer.reset();
                        if (mListener != null) {mListener.onError(OnDemandPlayerImpl.this, mStationId, "", message.getError());}
                    } else if (type == PlayerMessage.Type.REQUEST_SELECT_ON_DEMAND) {
                        // A select during a pre-roll stops both players by way of STOPPING and
                        // reports the stop. The message is then handled again from IDLE to load
                        // the new content.
                        setState(State.STOPPING);
                        if (mListener != null) {mListener.onStopping(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        mAdPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        this.handle(message);
                        break;
                    }else if (type == PlayerMessage.Type.REQUEST_STOP) {
                        setState(State.STOPPING);
                        if (mListener != null) {mListener.onStopping(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        mAdPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                    } else if (type == PlayerMessage.Type.REQUEST_PAUSE) {
                        LOGD(TAG, "Pausing ad player...");
                        mAdPlayer.pause();
                        setState(State.PAUSED);
                    } else if (type == PlayerMessage.Type.AD_PLAYED_PAUSED) {
                        setState(State.PAUSED);
                        LOGD(TAG, "Ad player paused.");
                        if (mListener != null) {mListener.onPaused(OnDemandPlayerImpl.this, mStationId);}
                    } else if (type == PlayerMessage.Type.AD_PLAYER_AD_COMPLETED) {
                        LOGD(TAG, "Pre-roll #" + message.getAdId() + " has been finished.");
                        mLatestAdPlayback = System.currentTimeMillis();
                        if (mListener != null) {mListener.onFinishedPreRoll(OnDemandPlayerImpl.this, mStationId, "", message.getAdId());}
                    } else if (type == PlayerMessage.Type.AD_PLAYER_REQUEST_COMPLETED) {
                        LOGD(TAG, "Pre-roll request has been finished, starting podcast player...");
                        setState(State.PLAYING_CONTENT);
                        if (mListener != null) {mListener.onPlayingContent(OnDemandPlayerImpl.this, mStationId,"");}
                        mPodcastPlayer.start();
                    }
                    break;
                }

                case PLAYING_CONTENT: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_SELECT_ON_DEMAND) {
                        setState(State.STOPPING);
                        if (mListener != null) {mListener.onStopping(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        mAdPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        this.handle(message);
                        break;
                    } else if (type == PlayerMessage.Type.PODCAST_PLAYER_ERROR) {
                        setState(State.ERROR);
                        mAdPlayer.reset();
                        mPodcastPlayer.reset();
                        if (mListener != null) {mListener.onError(OnDemandPlayerImpl.this, mStationId, "", message.getError());}
                        break;
                    } else if (type == PlayerMessage.Type.REQUEST_STOP) {
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        break;
                    } else if (type == PlayerMessage.Type.PODCAST_PLAYER_STOPPED) {
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        break;
                    } else if (type == PlayerMessage.Type.PODCAST_PLAYER_EPISODE_CHANGED) {
                        // This is the mid-roll gate. Example: with the last ad at 1,000,000 ms and
                        // an episode change at 1,100,000 ms, 1,120,000 is not below 1,100,000, so
                        // the slot is reported as declined (TOO_EARLY) and content keeps playing.
                        // At 1,130,000 ms the check passes, the state becomes PLAYING_MID_ROLL and
                        // the podcast is paused; the ad itself waits for PODCAST_PLAYER_PAUSED.
                        if ((mLatestAdPlayback + mMidRollTimeout) < System.currentTimeMillis()) {
                            setState(State.PLAYING_MID_ROLL);
                            mPodcastPlayer.pause();
                        } else {
                            ReportUtils.reportSlotDeclined(mContext, ContentType.OM_DEMAND,
                                    AdSlotType.MID_ROLL, AdSlotDeclineReason.TOO_EARLY,
                                    mStationId, mUserId);
                        }
                        break;
                    } else if (type == PlayerMessage.Type.REQUEST_PAUSE) {
                        mPodcastPlayer.pause();
                        setState(State.PAUSED);
                        break;
                    } else if (type == PlayerMessage.Type.PODCAST_PLAYER_COMPLETED) {
                        // When the podcast finishes, the post-roll is requested and the listener
                        // is told. Tracking stops only once that ad request completes.
                        setState(State.PLAYING_POST_ROLL);
                        mAdPlayer.play(AdSlotType.POST_ROLL, mStationId, MIDROLL_BREAK_LEN);
                        if (mListener != null) {mListener.onPlayingPostRoll(OnDemandPlayerImpl.this, mStationId, "", "", "");}
                        break;
                    } else if (type == PlayerMessage.Type.REQUEST_SEEK) {
                        // Only this state forwards seeks to the podcast player. The position is
                        // cast to int.
                        mPodcastPlayer.seek((int)(message.getPosition()));
                        break;
                    } else {
                        LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                    }
                    break;
                }

                case PLAYING_MID_ROLL: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_STOP) {
                        mAdPlayer.stop();
                        mPodcastPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        break;
                    } else if (type == PlayerMessage.Type.REQUEST_PAUSE) {
                        LOGD(TAG, "Pausing ad player...");
                        mAdPlayer.pause();
                        setState(State.PAUSED);
                        break;
                    } else if (type == PlayerMessage.Type.PODCAST_PLAYER_PAUSED) {
                        // The podcast has now paused for the break. The timestamp is taken at the
                        // start of the mid-roll, so the 120000 ms gap is counted from here.
                        // AD_PLAYER_REQUEST_COMPLETED later restarts the content.
                        mLatestAdPlayback = System.currentTimeMillis();
                        mAdPlayer.play(AdSlotType.MID_ROLL, mStationId, MIDROLL_BREAK_LEN);
                        break;
                    } else if (type == PlayerMessage.Type.AD_PLAYER_AD_STARTED) {
                        mAdId = message.getAdId();
                        if (mListener != null) {mListener.onPlayingMidRoll(OnDemandPlayerImpl.this, mStationId, "", "", message.getAdId());}
                        break;
                    } else if (type == PlayerMessage.Type.AD_PLAYER_REQUEST_COMPLETED) {
                        setState(State.PLAYING_CONTENT);
                        if (mListener != null) {mListener.onPlayingContent(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.start();
                        break;
                    }
                    break;
                }

                case PLAYING_POST_ROLL: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_STOP) {
                        mAdPlayer.stop();
                        mPodcastPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                    } else if (type == PlayerMessage.Type.REQUEST_PAUSE) {
                        LOGD(TAG, "Pausing ad player...");
                        mAdPlayer.pause();
                        setState(State.PAUSED);
                    } else if (type == PlayerMessage.Type.AD_PLAYER_AD_STARTED) {
                        // Post-roll ads only update mAdId; no per-ad listener callback is sent
                        // here.
                        mAdId = message.getAdId();
                    } else if (type == PlayerMessage.Type.AD_PLAYER_REQUEST_COMPLETED) {
                        // Completion of the post-roll request ends the session: the state goes to
                        // IDLE and the ListeningSession is stopped. This is the only handler path
                        // that stops tracking itself; the other stop paths leave that to stop().
                        setState(State.IDLE);
                        stopTracking();
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                    }
                    break;
                }

                case PAUSED: {
                    PlayerMessage.Type type = message.getType();
                    if (type == PlayerMessage.Type.REQUEST_START) {
                        // mPreviousState is the interrupted phase, because setState(PAUSED) stored
                        // it. Only the matching player is restarted. Any other previous state
                        // restarts no player but is still restored below.
                        switch (mPreviousState) {
                            case PLAYING_CONTENT:
                                mPodcastPlayer.start();
                                break;

                            case PLAYING_PRE_ROLL:
                            case PLAYING_MID_ROLL:
                            case PLAYING_POST_ROLL:
                                mAdPlayer.start();
                                break;

                            default:
                                break;
                        }
                        // After this call mPreviousState becomes PAUSED. Example:
                        // PLAYING_MID_ROLL, then PAUSED, then start: the ad player is started, the
                        // state returns to PLAYING_MID_ROLL, onPlayingMidRoll fires with empty ad
                        // ids, and tracking resumes.
                        setState(mPreviousState);

                        if (mState == State.PLAYING_CONTENT) {
                            if (mListener != null) {mListener.onPlayingContent(OnDemandPlayerImpl.this, mStationId, "");}
                        } else if (mState == State.PLAYING_PRE_ROLL) {
                            if (mListener != null) {mListener.onPlayingPreRoll(OnDemandPlayerImpl.this, mStationId, "", "");}
                        } else if (mState == State.PLAYING_MID_ROLL) {
                            if (mListener != null) {mListener.onPlayingMidRoll(OnDemandPlayerImpl.this, mStationId, "", "", "");}
                        } else if (mState == State.PLAYING_POST_ROLL) {
                            if (mListener != null) {mListener.onPlayingPostRoll(OnDemandPlayerImpl.this, mStationId, "", "", "");}
                        }
                        resumeTracking();

                    } else if (type == PlayerMessage.Type.REQUEST_STOP) {
                        // A stop from PAUSED stops both players, whichever one was paused.
                        mAdPlayer.stop();
                        mPodcastPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                    } else if (type == PlayerMessage.Type.REQUEST_SELECT_ON_DEMAND) {
                        // Uses the same stop-then-reselect sequence as the playing states.
                        setState(State.STOPPING);
                        if (mListener != null) {mListener.onStopping(OnDemandPlayerImpl.this, mStationId, "");}
                        mPodcastPlayer.stop();
                        mAdPlayer.stop();
                        setState(State.IDLE);
                        if (mListener != null) {mListener.onStopped(OnDemandPlayerImpl.this, mStationId, "");}
                        this.handle(message);
                    } else {
                        LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                    }
                    break;
                }

                // Covers states without a case of their own, such as STOPPING, which is only
                // passed through inside a single handle call.
                default: {
                    LOGW(TAG, "State/event pair ignored: " + stateEventPair);
                }
            }
        }
    }

    /**
     * The tag is built from the OnDemandPlayer interface class, not from this implementation.
     */
    static final String TAG = makeLogTag(OnDemandPlayer.class);
}
