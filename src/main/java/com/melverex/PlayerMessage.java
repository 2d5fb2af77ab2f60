/*
 * Defines the single message type passed through the player layer. One object carries a Type tag
 * plus whichever fields that type needs, and every other field keeps its default. The constructor
 * is private, so instances come only from the static build methods, and no setters exist. Readers
 * switch on getType and then pick the getter that matches; for example, after
 * AD_PLAYER_AD_COMPLETED or AD_PLAYER_STOPPED they call getAdPlayedTime. Requests such as select,
 * start, seek and stop flow in from callers, and the AD_PLAYER_* and PODCAST_PLAYER_* events come
 * from the messenger adapters.
 */
package com.melverex;

import com.melverex.player.AdPlayer;
import com.melverex.player.StreamPlayer;

import java.util.HashMap;

@SuppressWarnings("unused")
public class PlayerMessage {
    /**
     * REQUEST_* values are commands to a player, AD_PLAYER_* and PODCAST_PLAYER_* values are built
     * for the ad and podcast messengers, and STREAM_PLAYER_* values also carry the stream player
     * that raised them.
     */
    public static enum Type {
        REQUEST_SELECT_STATION,
        REQUEST_SELECT_ON_DEMAND,
        REQUEST_START,
        REQUEST_STOP,
        REQUEST_SEEK,
        REQUEST_PAUSE,

        AD_PLAYER_REQUEST_STARTED,
        AD_PLAYER_REQUEST_COMPLETED,
        AD_PLAYER_AD_STARTED,
        AD_PLAYER_AD_COMPLETED,
        AD_PLAYED_PAUSED,
        AD_PLAYER_STOPPED,
        AD_PLAYER_ERROR,

        STREAM_PLAYER_CONNECTING,
        STREAM_PLAYER_CONNECTED,
        STREAM_PLAYER_METADATA_CHANGED,
        STREAM_PLAYER_STOPPING,
        STREAM_PLAYER_STOPPED,
        STREAM_PLAYER_ERROR,
        STREAM_PLAYER_AD_BREAK_DETECTED,

        PODCAST_PLAYER_CONNECTING,
        PODCAST_PLAYER_CONNECTED,
        PODCAST_PLAYER_METADATA_CHANGED,
        PODCAST_PLAYER_DURATION_CHANGED,
        PODCAST_PLAYER_PAUSED,
        PODCAST_PLAYER_COMPLETED,
        PODCAST_PLAYER_STOPPING,
        PODCAST_PLAYER_STOPPED,
        PODCAST_PLAYER_EPISODE_CHANGED,
        PODCAST_PLAYER_ERROR,

        NOT_DEFINED
    }

    /**
     * Each build method overwrites this, so NOT_DEFINED never reaches a reader of a built message.
     */
    private Type mType = Type.NOT_DEFINED;
    /**
     * Non-null defaults (empty strings, false, zero, an empty map) give a harmless value when the
     * chosen builder leaves a field alone; for example, getStationId on a stop request returns an
     * empty string.
     */
    private String mStationId = "";
    /**
     * The boxed fields are filled from primitive builder arguments by autoboxing, so they are
     * never null after building.
     */
    private Boolean mStartWithPreRoll = false;
    /**
     * The only builder that fills this is buildStreamPlayerAdBreakDetected, which stores its tag
     * string here.
     */
    private String mSongTitle = "";
    private HashMap<String, String> mMetadata = new HashMap<>();
    private Long mDetectedAdBreakLength = 0L;
    /**
     * Set only by the stream player builders; null for requests and for ad and podcast messages.
     */
    private StreamPlayer mStreamPlayer = null;
    private Throwable mError = null;
    private String mAdId = "";
    private Long mAdLength = 0L;
    private Long mAdPlayedTime = 0L;
    /**
     * The requested and actual lengths are filled by the request-started and request-completed ad
     * builders, in the milliseconds AdPlayerMessenger passes.
     */
    private Long mRequestedAdReplacementLength = 0L;
    private Long mActualAdReplacementLength = 0L;
    private AdPlayer mAdPlayer = null;
    private Throwable mAdPlayerError = null;
    /**
     * Set by the podcast connecting, connected and episode-changed builders; it is package-private
     * with no getter, so only same-package code reads it.
     */
    String mEpisode;
    /**
     * Null unless the message came from buildSelectOnDemandRequest, since this field has no
     * default.
     */
    String[] mEpisodeUrls;

    Throwable mPodcastPlayerError = null;
    /**
     * A primitive, so it reads 0 unless the duration builder ran; that builder widens its int
     * argument into this long.
     */
    long mDuration;
    /**
     * Defaults to true, so any message other than a duration change reports an inexact duration.
     */
    boolean mDurationInexact = true;
    /**
     * Only buildSeekRequest sets this.
     */
    private long mPosition = 0L;

    private PlayerMessage() { }

    public Type getType() {
        return mType;
    }

    public String getStationId() {
        return mStationId;
    }

    /**
     * Returns the boxed flag; it is true only when the select-station, select-on-demand or
     * one-argument start builder was given true, and false otherwise.
     */
    public Boolean startWithPreRoll() {
        return mStartWithPreRoll;
    }

    /**
     * Returns the map the builder was given, or the empty default map, so a reader's changes to it
     * show in the message.
     */
    public HashMap<String, String> getMetadata() {
        return mMetadata;
    }

    public Long detectedAdBreakLength() {
        return mDetectedAdBreakLength;
    }

    public StreamPlayer getStreamPlayer() {
        return mStreamPlayer;
    }

    public Throwable getError() {
        return mError;
    }

    public String getAdId() {
        return mAdId;
    }

    public Long getAdLength() {
        return mAdLength;
    }

    public Long getAdPlayedTime() {
        return mAdPlayedTime;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

    public Long getRequestedAdReplacementLength() {
        return mRequestedAdReplacementLength;
    }

    public Long getActualAdReplacementLength() {
        return  mActualAdReplacementLength;
    }

    public AdPlayer getAdPlayer() {
        return mAdPlayer;
    }

    public long getDuration() {
        return  mDuration;
    }

    public boolean getDurationInexact() {
        return mDurationInexact;
    }

    public long getPosition() {
        return mPosition;
    }

    public String[] getEpisodeUrls() {
        return mEpisodeUrls;
    }

    public static PlayerMessage buildSelectStationRequest(String stationId, boolean startWithPreRoll) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.REQUEST_SELECT_STATION;
        event.mStationId = stationId;
        event.mStartWithPreRoll = startWithPreRoll;

        return event;
    }

    /**
     * The playPreRoll flag reuses mStartWithPreRoll, so readers query it through startWithPreRoll
     * just as for a station selection.
     */
    public static PlayerMessage buildSelectOnDemandRequest(String stationId, String[] urls, boolean playPreRoll) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.REQUEST_SELECT_ON_DEMAND;
        msg.mStationId = stationId;
        // The caller's array reference is stored as is, so later changes to its elements show
        // through getEpisodeUrls.
        msg.mEpisodeUrls = urls;
        msg.mStartWithPreRoll = playPreRoll;

        return msg;
    }

    public static PlayerMessage buildStartRequest() {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.REQUEST_START;

        return event;
    }

    /**
     * Builds on the no-argument form, so the type is still REQUEST_START and only the flag
     * differs; the no-argument form leaves the flag false.
     */
    public static PlayerMessage buildStartRequest(boolean startWithPreRoll) {
        PlayerMessage event = buildStartRequest();
        event.mStartWithPreRoll = startWithPreRoll;
        return event;
    }

    public static PlayerMessage buildStopRequest() {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.REQUEST_STOP;

        return event;
    }

    public static PlayerMessage buildPauseRequest() {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.REQUEST_PAUSE;

        return event;
    }

    public static PlayerMessage buildSeekRequest(String stationId, long position) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.REQUEST_SEEK;
        event.mStationId = stationId;
        event.mPosition = position;

        return event;
    }

    /**
     * Each stream player builder records the raising player and its station id, so the receiver
     * can tell which player sent the event.
     */
    public static PlayerMessage buildStreamPlayerConnecting(StreamPlayer player, String stationId) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_CONNECTING;
        event.mStreamPlayer = player;
        event.mStationId = stationId;

        return event;
    }

    public static PlayerMessage buildStreamPlayerConnected(StreamPlayer player, String stationId) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_CONNECTED;
        event.mStreamPlayer = player;
        event.mStationId = stationId;

        return event;
    }

    /**
     * The values map is stored by reference, not copied.
     */
    public static PlayerMessage buildStreamPlayerMetadataChanged(StreamPlayer player, String stationId,
                                                                 HashMap<String, String> values) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_METADATA_CHANGED;
        event.mStreamPlayer = player;
        event.mStationId = stationId;
        event.mMetadata = values;

        return event;
    }

    public static PlayerMessage buildStreamPlayerAdBreakDetected(StreamPlayer player, String stationId,
                                                                 long adBreakLengthInMillis, String tagString)
    {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_AD_BREAK_DETECTED;
        event.mStreamPlayer = player;
        event.mStationId = stationId;
        event.mDetectedAdBreakLength = adBreakLengthInMillis;
        // The tag string goes into the song-title field, so consumers read it with getSongTitle,
        // while the break length is read with detectedAdBreakLength.
        event.mSongTitle = tagString;

        return event;
    }

    public static PlayerMessage buildStreamPlayerStopping(StreamPlayer player, String stationId) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_STOPPING;
        event.mStreamPlayer = player;
        event.mStationId = stationId;

        return event;
    }

    public static PlayerMessage buildStreamPlayerStopped(StreamPlayer player, String stationId) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_STOPPED;
        event.mStreamPlayer = player;
        event.mStationId = stationId;

        return event;
    }

    public static PlayerMessage buildStreamPlayerError(StreamPlayer player, String stationId, Throwable error) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.STREAM_PLAYER_ERROR;
        event.mStreamPlayer = player;
        event.mStationId = stationId;
        event.mError = error;

        return event;
    }

    /**
     * The ad player builders leave the stream player and station id at their defaults, so an ad
     * message carries no station.
     */
    public static PlayerMessage buildAdPlayerRequestStarted(long requestedAdReplacementLength) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.AD_PLAYER_REQUEST_STARTED;
        event.mRequestedAdReplacementLength = requestedAdReplacementLength;

        return event;
    }

    public static PlayerMessage buildAdPlayerRequestCompleted(long actualAdBreakLength) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.AD_PLAYER_REQUEST_COMPLETED;
        // The actual break length is stored in the actual-replacement-length field, read back with
        // getActualAdReplacementLength.
        event.mActualAdReplacementLength = actualAdBreakLength;

        return event;
    }

    /**
     * Ad started records the id and length, while completed and stopped record the id and played
     * time instead, so getAdLength reads 0 on those two.
     */
    public static PlayerMessage buildAdPlayerAdStarted(String adId, long adLength) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.AD_PLAYER_AD_STARTED;
        event.mAdId = adId;
        event.mAdLength = adLength;

        return event;
    }

    public static PlayerMessage buildAdPlayerAdCompleted(String adId, long adPlayedTime) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.AD_PLAYER_AD_COMPLETED;
        event.mAdId = adId;
        event.mAdPlayedTime = adPlayedTime;

        return event;
    }

    /**
     * The stop builder stores its position in mAdPlayedTime, the same field the ad-completed
     * builder fills.
     */
    public static PlayerMessage buildAdPlayerStopped(String adId, long adPlayedTime) {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.AD_PLAYER_STOPPED;
        event.mAdId = adId;
        event.mAdPlayedTime = adPlayedTime;

        return event;
    }

    /**
     * The podcast builders never set mStreamPlayer, so getStreamPlayer returns null for
     * PODCAST_PLAYER_* messages.
     */
    public static PlayerMessage buildPodcastPlayerConnecting(String stationId, String episode) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_CONNECTING;
        msg.mStationId = stationId;
        msg.mEpisode = episode;

        return msg;
    }

    public static PlayerMessage buildPodcastPlayerConnected(String stationId, String episode) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_CONNECTED;
        msg.mStationId = stationId;
        msg.mEpisode = episode;

        return msg;
    }

    public static PlayerMessage buildPodcastPlayerMetadataChanged(String stationId,
                                                                  HashMap<String, String> values) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_METADATA_CHANGED;
        msg.mStationId = stationId;
        msg.mMetadata = values;

        return msg;
    }

    public static PlayerMessage buildPodcastPlayerCompleted(String stationId, String episode) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_COMPLETED;
        msg.mStationId = stationId;

        return msg;
    }

    /**
     * The stopping and stopped builders take no arguments and set only the type, so these messages
     * carry an empty station id.
     */
    public static PlayerMessage buildPodcastPlayerStopping() {
        PlayerMessage event = new PlayerMessage();

        event.mType = Type.PODCAST_PLAYER_STOPPING;

        return event;
    }

    public static PlayerMessage buildPodcastPlayerStopped() {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_STOPPED;

        return msg;
    }

    public static PlayerMessage buildPodcastPlayerEpisodeChanged(String stationId, String episode) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_EPISODE_CHANGED;
        msg.mStationId = stationId;
        msg.mEpisode = episode;

        return msg;
    }

    /**
     * The error goes into mError, the field stream errors also use, so getError serves both kinds.
     */
    public static PlayerMessage buildPodcastPlayerError(String stationId, Throwable error) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_ERROR;
        msg.mStationId = stationId;
        msg.mError = error;

        return msg;
    }

    public static PlayerMessage buildPodcastPlayerPaused(String stationId, String episode) {
        PlayerMessage msg= new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_PAUSED;
        msg.mStationId = stationId;

        return msg;
    }

    /**
     * The inexact flag is copied as given, overriding the default of true.
     */
    public static PlayerMessage buildPodcastPlayerDurationChanged(String stationId, int duration, boolean inexact) {
        PlayerMessage msg = new PlayerMessage();

        msg.mType = Type.PODCAST_PLAYER_DURATION_CHANGED;
        msg.mDuration = duration;
        msg.mDurationInexact = inexact;

        return msg;
    }
}
