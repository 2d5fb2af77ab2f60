/*
 * Turns ad player callbacks into PlayerMessage objects. Most callbacks log their arguments, build
 * the matching AD_PLAYER_* message with a PlayerMessage factory method and pass it straight to the
 * handler's handle method. Because handle is called directly instead of through putMessage, the
 * message is processed at once on the thread that raised the callback, not queued for the
 * handler's worker thread. Lengths and positions arrive in milliseconds and are stored unchanged.
 */
package com.melverex;

import com.melverex.player.AdPlayer;
import com.melverex.util.LogUtils;

public class AdPlayerMessenger implements AdPlayer.Listener {
    private static final String TAG = LogUtils.makeLogTag(AdPlayerMessenger.class);
    /**
     * Set once by the constructor; a null handler would make each forwarding callback throw
     * NullPointerException.
     */
    private final PlayerMessageHandler mHandler;

    public AdPlayerMessenger(PlayerMessageHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onRequestStarted(boolean hasAdsToPlay, long requestedAdBreakLengthInMillis) {
        LogUtils.LOGD(TAG, "onRequestStarted(hasAdsToPlay=" + hasAdsToPlay +
                ", requestedAdBreakLength" + requestedAdBreakLengthInMillis + "ms)");

        // The requested length lands in the message's requested-replacement-length field, read
        // back with getRequestedAdReplacementLength.
        PlayerMessage event = PlayerMessage.buildAdPlayerRequestStarted(requestedAdBreakLengthInMillis);

        mHandler.handle(event);
    }

    @Override
    public void onRequestCompleted(long actualAdBreakLengthInMillis) {
        LogUtils.LOGD(TAG, "onRequestCompleted(actualAdBreakLength=" + actualAdBreakLengthInMillis + "ms)");

        PlayerMessage event = PlayerMessage.buildAdPlayerRequestCompleted(actualAdBreakLengthInMillis);

        mHandler.handle(event);
    }

    @Override
    public void onAdStarted(String adId, long adLengthInMillis) {
        LogUtils.LOGD(TAG, "onAdStarted(adId=" + adId + ", adLength=" + adLengthInMillis + "ms)");

        PlayerMessage event = PlayerMessage.buildAdPlayerAdStarted(adId, adLengthInMillis);

        mHandler.handle(event);
    }

    @Override
    public void onAdCompleted(String adId, long playedTimeInMillis) {
        LogUtils.LOGD(TAG, "onAdCompleted(adId=" + adId + ", playedTime=" + playedTimeInMillis + ")");

        PlayerMessage event = PlayerMessage.buildAdPlayerAdCompleted(adId, playedTimeInMillis);

        mHandler.handle(event);
    }

    @Override
    public void onPaused(String adId, long positionInMillis) {
        LogUtils.LOGD(TAG, "onPaused()");
    }

    @Override
    public void onStopped(String adId, long positionInMillis) {
        LogUtils.LOGD(TAG, "onStopped(adId=" + adId + ", positionInMillis=" + positionInMillis + ")");

        // The stop position is stored in the message's ad-played-time field, so the receiver reads
        // it with getAdPlayedTime, the same getter used for completed ads.
        PlayerMessage event = PlayerMessage.buildAdPlayerStopped(adId, positionInMillis);

        mHandler.handle(event);
    }
}
