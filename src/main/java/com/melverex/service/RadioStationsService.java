/*
 * Runs background refreshes of a radio station list in an Android service. Each start intent is
 * queued onto one background HandlerThread, where its action picks either a full refresh or a
 * single-station update, and the service then stops itself for that start id. A full refresh
 * fetches stations from a REST client and inserts them through the content resolver as one batch.
 * Bound clients get the service instance through the local binder and can call the update methods
 * from any thread.
 */
package com.melverex.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.melverex.domain.SimpleStationList;
import com.melverex.provider.RadioStationsContract;
import com.melverex.provider.RadioStationsProviderUtils;
import com.melverex.rest.RestFactory;
import com.melverex.util.LogUtils;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;

public class RadioStationsService extends Service {
    private final static String TAG = LogUtils.makeLogTag(RadioStationsService.class);

    private final IBinder mBinder = new Binder();
    /**
     * Shared by onDestroy, which quits it, and by updateStations, which compares it with the
     * calling thread's looper.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private ContentResolver mResolver;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LOGD(TAG, "handleMessage(" + msg + ")");
            // Messages come only from onStartCommand, which queues an intent only when it is
            // non-null.
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();

            // String.valueOf turns a null action into the text "null", so the switch falls to
            // default instead of throwing.
            switch (String.valueOf(action)) {
                case "com.melverex.intent.action.UPDATE_STATIONS":
                    updateStations();
                    break;
                case "com.melverex.intent.action.UPDATE_STATION":
                    String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
                    updateStation(stationId);
                    break;
                default:
                    LOGW(TAG, "Invalid action: " + action);
                    break;
            }

            // Stops the service only if this is the most recent start request
            stopSelf(msg.arg1);

        }
    }


    private void startArgsHandler() {
        //Create a new thread where the start arguments will be handled.
        HandlerThread thread = new HandlerThread("startArgumentsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to that background thread.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onCreate() {
        LOGD(TAG, "onCreate()");
        mResolver = getContentResolver();
        startArgsHandler();
    }

    @Override
    public void onDestroy() {
        LOGD(TAG, "onDestroy()");
        // Quitting ends the handler thread, and messages still queued are dropped.
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGD(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        // Restarts after START_STICKY can deliver a null intent, which is ignored here.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage();
            // The start id travels with the intent so that handleMessage can pass it to stopSelf.
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    public void updateStation(String stationId) {
        LOGD(TAG, "updateStation(" + stationId + ")");
        //TODO: Implement
    }

    public void updateStations() {
        LOGD(TAG, "Updating stations...");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleStationList response = RestFactory.getClientInstance().getSimpleStations();
                    LOGD(TAG, "Number of station received from server: " + response.getSimpleStations().size());

                    // All inserts go through one applyBatch call. Any exception from the fetch or
                    // the batch is caught below and only logged, so the service keeps running.
                    mResolver.applyBatch(RadioStationsContract.getContentAuthority(),
                            RadioStationsProviderUtils.buildInsertBatch(response.getSimpleStations()));
                } catch (Exception e) {
                    LOGE(TAG, "Failed to update stations: " + e);
                    e.printStackTrace();
                }
                LOGD(TAG, "Done");
            }
        };

        // On the service looper the fetch and batch insert run in place, so they end before
        // stopSelf; other callers get a new thread.
        if (Looper.myLooper() == mServiceLooper) {
            runnable.run();
        } else {
            new Thread(runnable).start();
        }
    }

    public class Binder extends android.os.Binder {
        /**
         * Hands in-process bound clients the service itself. Their calls to updateStations run off
         * the service looper and so start a new thread.
         */
        public RadioStationsService getService() {
            return RadioStationsService.this;
        }
    }
}
