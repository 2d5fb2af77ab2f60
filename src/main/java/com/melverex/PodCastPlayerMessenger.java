/*
 * Turns podcast player callbacks into PlayerMessages and hands each one at once to the handler's
 * handle method, on the callback's own thread instead of through the handler's queue. Each
 * callback logs, builds the matching PODCAST_PLAYER_* message and forwards it. The player
 * reference appears only in the connecting log line and never goes into a message, so receivers
 * identify the source by the station id.
 */
package com.melverex;

import com.melverex.player.PodcastPlayer;
import com.melverex.util.LogUtils;

import java.util.HashMap;

public class PodCastPlayerMessenger implements PodcastPlayer.Listener {
    private static final String TAG = LogUtils.makeLogTag(PodCastPlayerMessenger.class);
    /**
     * Set once by the constructor, and each callback sends its message to it.
     */
    private final PlayerMessageHandler mHandler;

    public PodCastPlayerMessenger(PlayerMessageHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onConnecting(PodcastPlayer player, String stationId, String episode) {
        LogUtils.LOGD(TAG, "onConnecting(player=" + player + ", stationId=" +
                stationId + ")");

        // The episode travels in the message's package-private episode field, which has no getter.
        PlayerMessage msg = PlayerMessage.buildPodcastPlayerConnecting(stationId, episode);

        mHandler.handle(msg);
    }

    @Override
    public void onConnected(PodcastPlayer player, String stationId, String episode) {
        LogUtils.LOGD(TAG, "onConnected");

        PlayerMessage msg = PlayerMessage.buildPodcastPlayerConnected(stationId, episode);

        mHandler.handle(msg);
    }

    @Override
    public void onMetadataChanged(PodcastPlayer player, String stationId, HashMap<String, String> values) {
        LogUtils.LOGD(TAG, "onMetadataChanged");

        PlayerMessage msg = PlayerMessage.buildPodcastPlayerMetadataChanged(stationId, values);

        mHandler.handle(msg);
    }

    @Override
    public void onDurationUpdated(PodcastPlayer player, String stationId, int duration, boolean inexact) {
        LogUtils.LOGD(TAG, "onDurationUpdated");

        // The duration and its inexact flag go through unchanged, and the int duration is widened
        // to long inside the message.
        PlayerMessage msg = PlayerMessage.buildPodcastPlayerDurationChanged(stationId, duration, inexact);

        mHandler.handle(msg);
    }

    @Override
    public void onPaused(PodcastPlayer player, String stationId, String episode) {
        LogUtils.LOGD(TAG, "onPaused");

        PlayerMessage msg = PlayerMessage.buildPodcastPlayerPaused(stationId, episode);

        mHandler.handle(msg);
    }

    @Override
    public void onCompleted(PodcastPlayer player, String stationId, String episode) {
        LogUtils.LOGD(TAG, "onCompleted");

        PlayerMessage msg = PlayerMessage.buildPodcastPlayerCompleted(stationId, episode);

        mHandler.handle(msg);
    }

    @Override
    public void onStopping(PodcastPlayer player, String stationId) {
        LogUtils.LOGD(TAG, "onStopping");

        // The stopping and stopped builders take no arguments, so these messages carry only their
        // type and no station id.
        PlayerMessage msg = PlayerMessage.buildPodcastPlayerStopping();

        mHandler.handle(msg);
    }

    @Override
    public void onStopped(PodcastPlayer player, String stationId) {
        LogUtils.LOGD(TAG, "onStopped");

        PlayerMessage msg = PlayerMessage.buildPodcastPlayerStopped();

        mHandler.handle(msg);
    }

    @Override
    public void onEpisodeChanged(PodcastPlayer player, String stationId, int episodeNumber) {
        LogUtils.LOGD(TAG, "onEpisodeChanged");

        // The episode number becomes its decimal string, so episode 3 travels as "3" in the same
        // field that connecting and connected messages fill with the episode string they receive.
        String episode = Integer.toString(episodeNumber);
        PlayerMessage msg = PlayerMessage.buildPodcastPlayerEpisodeChanged(stationId, episode);

        mHandler.handle(msg);
    }

    @Override
    public void onError(PodcastPlayer player, String stationId, Throwable error) {
        LogUtils.LOGD(TAG, "onError");

        // The error lands in the same field stream errors use, so a receiver reads it with
        // getError for both kinds.
        PlayerMessage msg = PlayerMessage.buildPodcastPlayerError(stationId, error);

        mHandler.handle(msg);
    }
}
