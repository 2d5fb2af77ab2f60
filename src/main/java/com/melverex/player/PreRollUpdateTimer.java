/*
 * Asks AdsService to refresh pre-roll ads for a station and user, then waits up to ten seconds for
 * a PRE_ROLL_ADS_UPDATED broadcast. start() registers the receiver, sends the service intent and
 * starts the countdown. Whichever comes first, the broadcast or the countdown ending, calls
 * stop(), which cancels the timer, unregisters the receiver and reports onCompleted, onExpired or
 * onFailure. cancel() does the same teardown without calling back, and mIsRunning makes repeated
 * start or stop calls no-ops.
 */
package com.melverex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;

import com.melverex.service.AdsService;
import com.melverex.util.LogUtils;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;

public class PreRollUpdateTimer
{
    private static final String TAG = LogUtils.makeLogTag(PreRollUpdateTimer.class);

    /**
     * Ten seconds in ms; ticks come every second and are only logged.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10 * 1000;

    private Context mContext;
    private Callback mCallback;
    private Throwable mUpdateError;

    private String mStationId;
    private String mUserId;    

    /**
     * Guards start() and stop() so that each runs once per cycle; it also keeps a late timer
     * finish from reporting after a broadcast has already stopped the cycle.
     */
    private boolean mIsRunning = false;
    private boolean mIsReceiverRegistered = false;
    private boolean mIsExpired = false;

    private boolean mSuccessfulUpdate = false;
    
    public interface Callback
    {
        void onCompleted();

        void onFailure(Throwable error);

        void onExpired();
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LOGD(TAG, "onReceive()");
            intent.getAction();
            intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
            // Any broadcast with the registered action counts as success; stop() then reports
            // onCompleted.
            mSuccessfulUpdate = true;
            stop();
        }
    };

    private final CountDownTimer mTimer = new CountDownTimer(DEFAULT_TIMEOUT_MS, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished) {
            LOGD(TAG, millisUntilFinished + "ms left to stop timer...");
        }

        @Override
        public void onFinish() {
            LOGD(TAG, "Timer is finished");
            // If the broadcast already stopped the cycle, the finish is ignored; otherwise the
            // cycle is marked expired so stop() reports onExpired.
            if (isRunning()) {
                LOGD(TAG, "Still running, stop it...");
                mIsExpired = true;
                stop();
            }
        }
    };


    public PreRollUpdateTimer(Context context, String stationId, String userId) {
        LOGD(TAG, "PreRollTimer(stationId=" + stationId + ", userId=" + userId + ")");
        mContext = context;
        mStationId = stationId;
        mUserId = userId;
    }
    
    private void firePreRollAdsUpdate()
    {
        LOGD(TAG, "Sending intent to update pre-roll ads...");
        Intent intent = new Intent(mContext, AdsService.class);
        intent.setAction("com.melverex.intent.action.UPDATE_PRE_ROLL_ADS");
        intent.putExtra("com.melverex.intent.extra.USER_ID", mUserId);
        intent.putExtra("com.melverex.intent.extra.STATION_ID", mStationId);
        mContext.startService(intent);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public String getStationId() {
        return mStationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void registerReceiver() {
        LOGD(TAG, "registerReceiver()");
        if (!mIsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED");
            mContext.registerReceiver(mReceiver, intentFilter);
            mIsReceiverRegistered = true;
        } else {
            LOGW(TAG, "Skipped, broadcast receiver is already registered.");
        }
    }

    private void startCountDown() {
        LOGD(TAG, "Starting countdown...");
        mTimer.start();
    }

    public void start() {
        LOGD(TAG, "start()");
        if (mIsRunning) {
            LOGW(TAG, "Already running, skipped...");
            return;
        }

        // Outcome flags are cleared so that a reused timer reports only this cycle's result.
        mIsExpired = false;
        mSuccessfulUpdate = false;
        mIsRunning = true;
        // The receiver is registered before the intent is sent, so a quick reply from the service
        // is not missed.
        registerReceiver();
        firePreRollAdsUpdate();
        startCountDown();
    }

    private void unregisterReceiver() {
        LOGD(TAG, "unregisterReceiver()");
        if (mIsReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        } else {
            LOGW(TAG, "Skipped, broadcast receiver is not registered.");
        }
    }

    private void stopCountDown() {
        LOGD(TAG, "Stop countdown.");
        mTimer.cancel();
    }

    /**
     * notify=false is used by cancel() to tear down silently. Callbacks go in priority order:
     * success first, then expiry, then failure with mUpdateError.
     */
    private void stop(boolean notify) {
        LOGD(TAG, "stop()");
        if (!mIsRunning) {
            LOGW(TAG, "Not running, skipped...");
            return;
        }
        
        mIsRunning = false;
        // The countdown is cancelled and the receiver removed first, so neither can fire again
        // after the callback runs.
        stopCountDown(); 
        unregisterReceiver();
        
        if (notify) {
            if (mSuccessfulUpdate) {
                if (mCallback != null) {
                    mCallback.onCompleted();
                }
            } else {                
                if (mCallback != null) {
                    if (mIsExpired) {
                        mCallback.onExpired();
                    } else {
                        mCallback.onFailure(mUpdateError);
                    }
                }
            }
        }
    }

    public void stop() {
        stop(true);
    }

    public void cancel() { stop(false); }
}
