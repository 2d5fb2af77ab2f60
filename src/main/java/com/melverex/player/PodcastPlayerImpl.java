/*
 * Plays a podcast station as one continuous timeline built from an ordered list of episode URLs,
 * one MediaPlayer per episode. select() stores the list and starts a background DurationEstimator
 * that fills mEpisodeDurations. getPosition(), getDuration() and seek() turn those per-episode
 * durations into absolute positions across the whole list. start() prepares the first episode
 * asynchronously, and onPrepared() starts it, applying any offset left by a seek. onCompletion()
 * moves on to the next episode, and every state change is reported through the notify helpers to
 * the registered Listener.
 */
package com.melverex.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.melverex.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGV;
import static com.melverex.util.LogUtils.LOGW;

public class PodcastPlayerImpl implements PodcastPlayer,
        OnPreparedListener, OnErrorListener, OnCompletionListener, OnInfoListener {

    private static final String TAG = LogUtils.makeLogTag(PodcastPlayerImpl.class);

    /**
     * Volatile so that a read from another thread sees the latest value, such as
     * DurationEstimator.start() reading it.
     */
    private volatile State mState        = State.IDLE;
    private Throwable      mError;
    private PodcastPlayer.Listener mListener;

    private Context      mContext;
    private MediaPlayer  mMediaPlayer;
    private String       mStationId      = "";
    private String[]     mEpisodeUrls    = new String[0];
    private boolean      mStartWithPreRoll    = false;
    private DurationEstimator mDurationEstimator;
    /**
     * Maps an episode URL string to its duration in ms. It is written from the estimator's worker
     * thread while the player's own methods read it, hence the concurrent map.
     */
    private Map<String, Integer> mEpisodeDurations = new ConcurrentHashMap<String, Integer>();

    /**
     * Set only by onPrepared() and cleared whenever a new player is created or the old one is
     * released; seek() refuses to act while it is false.
     */
    private boolean mMediaPlayerIsPrepared = false;

    private int mCurrentEpisode  = 0;
    private int mAbsolutePosition= 0;
    /**
     * A pending in-episode offset in ms that is applied once, by the next onPrepared(), and then
     * cleared.
     */
    private int mEpisodeOffset   = 0;


    public PodcastPlayerImpl(Context context, Listener listener) {
        mContext        = context;
        mListener       = listener;
    }

    // MediaPlayer.OnPreparedListener callback
    // 1. Seek to the pending offset, if any
    // 2. Start the player immediately.
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Control reaches here after prepareAsync() from start(), onCompletion() or seek().
        LOGV(TAG, "onPrepared(episode == " + mCurrentEpisode + ")");

        mMediaPlayerIsPrepared = true;

        LOGD(TAG, "Episode #" + mCurrentEpisode + " is ready to start...");

        if (mEpisodeOffset != 0) {
            LOGD(TAG, "Seeking to position " + mEpisodeOffset + " in the episode #" + mCurrentEpisode + "...");
            // The offset is cleared after use, so a later episode reached through onCompletion()
            // starts at 0 and not at an old seek target.
            mMediaPlayer.seekTo(mEpisodeOffset);
            mEpisodeOffset = 0;
        }

        mMediaPlayer.start();

        // the first episode of a new playback is reported via onConnected only
        if (mState != State.CONNECTING) {
            notifyOnEpisodeChanged();
        }

        // PAUSED and CONNECTED keep their state, so onConnected fires once per playback, on the
        // CONNECTING to CONNECTED step.
        if (mState != State.PAUSED && mState != State.CONNECTED) {
            mState = State.CONNECTED;
            notifyOnConnected();
        }
    }

    // OnErrorListener callback. Playback errors are reported to the listener.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOGV(TAG, "onError(..., " + what + ", " + extra + ")");
        LOGE(TAG, "Error playing episode #" + mCurrentEpisode + ": " + what + "/" + extra);

        mError = new PlaybackException();
        resetMediaPlayer();
        mState = State.ERROR;
        notifyOnError(mError);

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // OnCompletionListener callback.
    // This is called when we receive 'complete' event from mediaplayer.
    @Override
    public void onCompletion(MediaPlayer mp) {
        LOGV(TAG, "onCompletion(...)");

        // Example: with 3 URLs, finishing episode 2 gives 2 + 1 == 3, which ends playback and
        // rewinds the indexes to 0.
        if ((mCurrentEpisode + 1) == mEpisodeUrls.length) {
            // this is the last song in the current episodes list
            LOGD(TAG, "The end");
            mState          = State.IDLE;
            mAbsolutePosition = 0;
            mEpisodeOffset    = 0;
            mCurrentEpisode   = 0;

            notifyOnCompleted();
        } else {
            // play next episode
            ++mCurrentEpisode;

            LOGD(TAG, "Moving to the next episode #" + mCurrentEpisode + "...");

            resetMediaPlayer();
            try {
                Uri uri = Uri.parse(mEpisodeUrls[mCurrentEpisode]);
                // The new player is built before the old one's slot is reused; onPrepared() will
                // start it and report the episode change.
                mMediaPlayer = createMediaPlayer(uri, this);
                mMediaPlayerIsPrepared = false;

                mMediaPlayer.prepareAsync();

            } catch (Exception e) {
                LOGE(TAG, "Failed to start episode #" + mCurrentEpisode + ": " + e);
                mError = e;
                notifyOnError(e);
            }
        }
    }

    // OnInfoListener callback. Info events are only logged.
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOGD(TAG, "onInfo(" + mp + ", " + what + ", " + extra +")");

        // Returning false means the info event is not treated as handled.
        return false;
    }

    // Release the current media player, if any
    private void resetMediaPlayer()
    {
        LOGD(TAG, "Resetting media player...");

        if (mMediaPlayer != null) {
            mMediaPlayerIsPrepared = false;
            // reset() comes before release(), and the field is nulled so that the null checks
            // elsewhere see that no player exists.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        } else {
            LOGW(TAG, "No media player to reset");
        }
    }

    // Reset the currently playing episodes list to an initial blank state.
    @Override
    public void reset() {
        resetMediaPlayer();
        mState = State.IDLE;

        mCurrentEpisode  = 0;
        mAbsolutePosition= 0;
        mEpisodeOffset   = 0;
        // After this, methods that index mEpisodeUrls need select() to store a new array first.
        mEpisodeUrls     = null;
        // A fresh map, not clear(), so the old station's durations are dropped along with the
        // list.
        mEpisodeDurations= new ConcurrentHashMap<String, Integer>();
    }

    // Creates a music stream player for the given uri; listeners are attached only when given
    private MediaPlayer createMediaPlayer(Uri uri, Object listener) throws java.io.IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The application context is used so the data source does not hold on to a shorter-lived
        // context.
        mediaPlayer.setDataSource(mContext.getApplicationContext(), uri);
        if (listener != null) {
            mediaPlayer.setOnPreparedListener((OnPreparedListener)listener);
            mediaPlayer.setOnErrorListener((OnErrorListener)listener);
            mediaPlayer.setOnCompletionListener((OnCompletionListener)listener);
            mediaPlayer.setOnInfoListener((OnInfoListener)listener);
        }

        return mediaPlayer;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public String getStationId() {
        return mStationId;
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    /**
     * Sums durations of the episodes before the current one. Episodes without a known duration
     * count as zero.
     */
    private int getPreviousEpisodesDuration() {
        int duration = 0;
        if (mEpisodeUrls != null && mEpisodeDurations != null) {
            for (int i = 0; i < mCurrentEpisode; i++) {
                Integer episodeDuration = mEpisodeDurations.get(mEpisodeUrls[i]);
                if (episodeDuration != null) {
                    duration += episodeDuration;
                }
            }
        }
        return duration;
    }

    // Returns the current playback position over all episodes in milliseconds
    @Override
    public int getPosition() {
        // Example: with episode 0 known to last 60000 ms and the player 5000 ms into episode 1,
        // this returns 65000. When idle, only the earlier episodes' total is returned.
        mAbsolutePosition = getPreviousEpisodesDuration();
        if (mMediaPlayer != null && mState != State.IDLE) {
            mAbsolutePosition += mMediaPlayer.getCurrentPosition();
        }
        return mAbsolutePosition;
    }

    // Returns the sum of the known episode durations in milliseconds
    @Override
    public int getDuration() {
        int duration = 0;

        // Only durations reported so far are counted, so the total grows while the estimator is
        // still running.
        for (int durationInc: mEpisodeDurations.values()) {
            duration += durationInc;
        }

        return duration;
    }

    // Returns the currently playing episodes number
    @Override
    public int getCurrentEpisodeNumber() {
        return mCurrentEpisode;
    }

    // Returns the currently playing song url
    @Override
    public String getCurrentEpisodeUrl() {
        return mEpisodeUrls[mCurrentEpisode];
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {

    }

    //-----------------------------------------------------------------------------
    // Helper functions
    //

    // convert an array of strings to a List<Uri>
    List<Uri> strings2uris(String[] uriString) {
        List<Uri> uris = new ArrayList<Uri>();
        for (String uri: uriString) {
            uris.add(Uri.parse(uri));
        }
        return uris;
    }

    // Change the currently played podcast station
    // playlist with the given array of podcast episodes
    @Override
    public void select(String stationId, String[] episodeUrls) {
        // Any earlier estimator is stopped and the player reset before the new list is stored, so
        // callbacks from the old list stop adding to the new map.
        LOGD(TAG, "select(" + stationId + ", " + Arrays.toString(episodeUrls) + ")");

        // stop duration estimation
        if (mDurationEstimator != null) {
            mDurationEstimator.stop();
        }

        // cleanup
        reset();

        mStationId      = stationId;
        mEpisodeUrls    = episodeUrls;

        List<Uri> uris = strings2uris(episodeUrls);

        mDurationEstimator = new DurationEstimator(uris, new DurationEstimatorCallback() {
            @Override
            public void onFailure(Uri uri, Throwable error) {
                LOGD(TAG, "DurationEstimator::onFailure(" + uri + ", " + error +")");
                mListener.onError(PodcastPlayerImpl.this, mStationId, error);
            }

            @Override
            public void onDurationReceived(Uri uri, int duration) {
                LOGD(TAG, "DurationEstimator::onDurationReceived(" + uri + ", " + duration +")");
                // Keys are the Uri strings, which match mEpisodeUrls entries.
                mEpisodeDurations.put(uri.toString(), duration);
                // The total passed is the sum of all durations received so far, not only the one
                // just added.
                mListener.onDurationUpdated(PodcastPlayerImpl.this, mStationId, getDuration(), true);
            }
        });

        // reset() has just set the state to IDLE, so this call always launches the background
        // estimation.
        mDurationEstimator.start();
    }

    @Override
    public void start() {
        LOGD(TAG, "start()");

        switch (mState) {
        case IDLE:
        case ERROR:
            // start playback from the very first episode

            try {
                // Playback always begins at episode 0, and onPrepared() will start it.
                Uri uri = Uri.parse(mEpisodeUrls[0]);
                mMediaPlayer = createMediaPlayer(uri, this);
                mMediaPlayerIsPrepared = false;

                mMediaPlayer.prepareAsync();

                // As soon onPrepared() is called, MediaPlayer immediately starts
                // playback.
                mState = State.CONNECTING;
                notifyOnConnecting();

            } catch (IOException e) {
                LOGE(TAG, "Failed to start playback: " + e);
                notifyOnError(e);
            }
            break;

        case PAUSED:
            if (mMediaPlayer != null) {
                // Resuming a paused player only restarts the existing MediaPlayer; no listener
                // event is sent.
                mMediaPlayer.start();
                mState = State.CONNECTED;
            }
            break;

        default:
            // ignore start request if current state is NONE of upper
            LOGW(TAG, "Start request has been ignored, state == " + mState);
            break;
        }
    }

    @Override
    public void pause() {
        LOGD(TAG, "pause()");

        if (mMediaPlayer != null) {
            mState = State.PAUSED;
            mMediaPlayer.pause();
            if (mListener != null) {
                mListener.onPaused(this, mStationId, "");
            }
        } else {
            LOGW(TAG, "No media player to pause");
        }
    }

    /**
     * Subtracts the known durations of episodes before episodeNumber from an absolute position.
     * Example: with durations [60000, 90000], relativeOffset(1, 100000) is 40000.
     */
    int relativeOffset(int episodeNumber, int absoluteOffset) {
        int relativeOffset = absoluteOffset;

        for (int i = 0; i < episodeNumber; i++) {
            Integer episodeDuration = mEpisodeDurations.get(mEpisodeUrls[i]);
            if (episodeDuration != null) {
                relativeOffset -= episodeDuration;
            }
        }

        return relativeOffset;
    }

    @Override
    public void seek(int position) {
        LOGD(TAG, "seek(" + position / 1000.0f  + ")");

        // A player still preparing, or one that was never created, cannot seek, so the request is
        // dropped.
        if (!mMediaPlayerIsPrepared) {
            LOGW(TAG, "Media player is not ready to seek.");
            return;
        }

        // The range is the known total only, so while durations are still arriving a seek past the
        // known part stops playback.
        if (position < 0 || position > getDuration()) {
            LOGW(TAG, "Position is out of range");
            stop();
            return;
        }

        if (mMediaPlayer != null) {

            mAbsolutePosition = position;

            // define episode number which is corresponds the position
            int episode = 0;
            int bound   = 0;

            // Finds the first episode whose cumulative end reaches the position. Example: with
            // [60000, 90000] and 100000, bound is 60000 at i=0, so episode becomes 1; bound is
            // 150000 at i=1, so the loop breaks. A position of exactly 60000 maps to the end of
            // episode 0.
            for (int i = 0; i < mEpisodeUrls.length; i++) {
                Integer episodeDuration = mEpisodeDurations.get(mEpisodeUrls[i]);
                bound += episodeDuration != null ? episodeDuration : 0;
                if (bound >= position) {
                    LOGD(TAG, "Seek to episode number "
                            + " == " + episode + " offset == " + relativeOffset(episode, position) / 1000.0f);
                    break;
                }
                episode++;
            }

            // now we have 'episode' number and the offset according to the current overall position
            // then delegate seek logic according them:

            if (mCurrentEpisode == episode) {
                // the new position corresponds to  the current episode,
                // just make the seek operation
                mMediaPlayer.seekTo(relativeOffset(episode, position));
            } else {
                // the new position corresponds to the another episode
                // seek relative to that another episode

                mCurrentEpisode = episode;
                // This offset cannot be applied until the new player is prepared, so it is parked
                // for onPrepared().
                mEpisodeOffset  = relativeOffset(episode, position);

                resetMediaPlayer();

                Uri uri = Uri.parse(mEpisodeUrls[episode]);
                try {
                    mMediaPlayer = createMediaPlayer(uri, this);
                    mMediaPlayerIsPrepared = false;
                    mMediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // resetMediaPlayer() discards the partly built player, so a later start() from
                    // ERROR begins again cleanly.
                    resetMediaPlayer();
                    mState = State.ERROR;
                    notifyOnError(e);
                    return;
                }
            }

        } else {
            LOGW(TAG, "Media player is not ready");
        }
    }

    // stop entire playback
    @Override
    public void stop() {
        LOGD(TAG, "stop()");
        // Only active states are torn down. IDLE, ERROR and any other state are ignored, so no
        // stopping or stopped events are sent.
        switch (mState) {

        case PAUSED:
        case CONNECTING:
        case CONNECTED:
        case STARTED:
            notifyOnStopping();

            resetMediaPlayer();

            // reset() also drops the episode list and durations, so playing again needs a new
            // select().
            reset();

            mState = State.IDLE;

            notifyOnStopped();
            break;

        default:
            break;
        }
    }

    private void notifyOnError(Throwable e) {
        LOGD(TAG, "Notify on error...");
        if (mListener != null) {
            mListener.onError(this, mStationId, e);
        }
    }

    private void notifyOnConnecting() {
        LOGD(TAG, "Notify on connecting....");
        if (mListener != null) {
            mListener.onConnecting(this, mStationId, "");
        }
    }

    private void notifyOnConnected() {
        LOGD(TAG, "Notify on connected...");
        if (mListener != null) {
            mListener.onConnected(this, mStationId, "");
        }
    }

    private void notifyOnCompleted() {
        LOGD(TAG, "Notify on completed...");
        if (mListener != null) {
            mListener.onCompleted(this, mStationId, "");
        }
    }

    private void notifyOnStopping() {
        if (mListener != null) {
            mListener.onStopping(this, mStationId);
        }
    }

    private void notifyOnEpisodeChanged() {
        if (mListener != null) {
            mListener.onEpisodeChanged(this, mStationId, mCurrentEpisode);
        }
    }

    private void notifyOnStopped() {
        if (mListener != null) {
            mListener.onStopped(this, mStationId);
        }
    }

    // Prepares each episode on a background thread to find out its duration
    class DurationEstimator {

        ExecutorService mExecutor;
        List<Uri> mUris;
        DurationEstimatorCallback mCallback;
        /**
         * Volatile so that stop(), called on the caller's thread, is seen by the worker loop.
         */
        volatile boolean mStopped = false;

        DurationEstimator(List<Uri> uris, DurationEstimatorCallback cb) {
            mUris      = uris;
            mCallback  = cb;
        }

        private void start(){
            // A non-IDLE state only resumes the current player and no estimation runs; select()
            // always reaches the other path.
            if (mState != State.IDLE) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                }
                return;
            }

            mExecutor = Executors.newSingleThreadExecutor();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Uri uri: mUris) {
                        if (mStopped) {
                            break;
                        }
                        try {
                            MediaPlayer mediaPlayer = createMediaPlayer(uri, null);
                            // prepare() blocks the worker until the media is ready, which is why
                            // this runs off the caller's thread.
                            mediaPlayer.prepare();
                            // Checked again after the blocking prepare(), because stop() may have
                            // been called while it waited.
                            if (!mStopped) {
                                mCallback.onDurationReceived(uri, mediaPlayer.getDuration());
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        } catch (IOException e) {
                            LOGE(TAG, "Failed to get episode duration");
                            // A failing URI is reported and the loop goes on to the next, so that
                            // episode simply has no duration in the map.
                            mCallback.onFailure(uri, e);
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        private void stop() {
            mStopped = true;
            if (mExecutor != null) {
                // shutdown() does not interrupt a prepare() already running; mStopped keeps its
                // result from being reported.
                mExecutor.shutdown();
                mExecutor = null;
            }
        }
    }

    interface DurationEstimatorCallback {
        void onFailure(Uri Uri, Throwable error);
        void onDurationReceived(Uri Uri, int duration);
    }
}
