/*
 * Runs listening-session tracking as a started Android service. onStartCommand forwards each
 * non-null intent to a Handler on a background HandlerThread, so intents are handled one at a time
 * in arrival order, off the main thread. Based on the intent's action, the handler starts a
 * ListeningSession, stops the current one, or reports rows left without stopped_at.
 * mCurrentListeningSession holds at most one session, and starting a new one stops any running one
 * first. After each message the service asks to stop itself with that command's start id, unless a
 * session is still held, so it stays alive while tracking.
 */
package com.melverex.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.melverex.clientEvent.Sender;
import com.melverex.provider.RadioStationsContract.ListeningSessions;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.Constants.ContentType;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

public class ListeningSessionService extends Service {

    private static final String TAG = makeLogTag(ListeningSessionService.class);

    private ServiceHandler mServiceHandler;
    /**
     * Written on the handler thread and read by the synchronized leftover report; volatile makes
     * each write visible to other threads.
     */
    private volatile ListeningSession mCurrentListeningSession;

    /**
     * Requires a non-null session. Callers check for null first.
     */
    private void stopCurrentSession(Location location) {
        mCurrentListeningSession.stop(location);
        mCurrentListeningSession = null;
    }

    /**
     * A running session is stopped, and so reported, before being replaced. The new
     * ListeningSession is built before the assignment, so if its constructor throws on an empty
     * id, the field keeps the old, already stopped session.
     */
    private void startTracking(ContentType contentType, String stationId, String userId, Location location) {
        LOGD(TAG, "Start tracking station #" + stationId);

        if (mCurrentListeningSession != null && mCurrentListeningSession.isRunning()) {
            LOGD(TAG, "Tracking is active for station #" + mCurrentListeningSession.getStationId() +
                    ", stop it before starting the new one.");
            mCurrentListeningSession.stop(location);
        }

        mCurrentListeningSession = new ListeningSession(this, contentType, stationId, userId);
        mCurrentListeningSession.start(location);
    }

    /**
     * Mismatched station or user ids are only logged; the held session is stopped regardless of
     * which station the intent names.
     */
    private void stopTracking(String userId, String stationId, Location location) {
        LOGD(TAG, "Stop tracking station #" + stationId);

        if (mCurrentListeningSession != null) {
            String currentStationId = mCurrentListeningSession.getStationId();
            String currentUserId = mCurrentListeningSession.getUserId();

            if (!currentStationId.equals(stationId)) {
                LOGW(TAG, "Station is mismatch: current == " + currentStationId + " incoming == " + stationId);
            }

            if (!currentUserId.equals(userId)) {
                LOGW(TAG, "User id mismatch: current == " + currentUserId + " incoming == " + userId);
            }

            stopCurrentSession(location);
            // The service is stopped by handleMessage with this command's start id.
        } else {
            LOGW(TAG, "No active listening session found");
        }
    }

    /**
     * Reports rows that never got stopped_at, for example rows from a session whose process ended.
     * The elapsed time is taken up to their last heartbeat. The currently running session is
     * excluded because its row is legitimately still open.
     */
    private synchronized void reportUncompletedListeningSessions(String userId) {
        LOGD(TAG, "reportUncompletedListeningSessions");

        String currentId = null;
        if (mCurrentListeningSession != null) {
            currentId = mCurrentListeningSession.getId();
        }

        ContentResolver resolver = getContentResolver();
        String[] projection = new String[]{"_id", "station_id", "started_at",
                "timestamp", "content_type"};
        String selection;
        if (currentId != null) {
            // The current id is concatenated into the selection. Requiring a non-null timestamp
            // skips rows that never received a heartbeat.
            selection = "_id != " + currentId + " AND stopped_at is null AND timestamp is not null";
        } else {
            selection = "stopped_at is null AND timestamp is not null";
        }

        Cursor cursor = ListeningSessions.query(resolver, projection, selection, null);
        // On an empty cursor the log is the only effect; the loop body never runs.
        if (cursor.getCount() == 0) {
            LOGD(TAG, "No incomplete sessions found");
        }
        while (cursor.moveToNext()) {
            RestClient client = RestFactory.getClientInstance();
            String sessionId = cursor.getString(0);
            String stationId = cursor.getString(1);
            long startedAt = cursor.getLong(2);
            long timestamp = cursor.getLong(3);
            // Converts to seconds with truncation. For example, started_at 2,000,000 and last
            // timestamp 2,047,500 report 47 seconds.
            long listeningTime = (timestamp - startedAt) / 1000;
            // An unrecognised content_type string throws here, after earlier rows in this loop
            // have already been reported and closed.
            ContentType contentType = ContentType.fromString(cursor.getString(4));

            LOGD(TAG, "Reporting incomplete listening time: " + listeningTime + "sec for station #" + stationId);
            Sender.stationStopInteraction(client, this, userId, stationId, contentType, listeningTime);

            Uri uri = ListeningSessions.buildListeningSessionUri(sessionId);
            // stopped_at is set to the last heartbeat rather than the current time, and the row no
            // longer matches the selection on the next report.
            ListeningSessions.updateStoppedAt(resolver, uri, timestamp);
        }
        cursor.close();
    }

    @Override
    public void onCreate() {
        LOGD(TAG, "onCreate()");

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ListeningSessionServiceArgs", 1);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        // The handler is bound to the background looper, so handleMessage and everything it calls
        // run on that thread, never on the main thread.
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGD(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        /*
        For each start request, send a message to start a job and deliver the
        start ID so we know which request we're stopping when we finish the job
         */
        Message msg = mServiceHandler.obtainMessage();
        // Nothing is queued for a null intent, so such a start id is never handled.
        if (intent != null) {
            msg.obj = intent;
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);
        }

        /*
        If we get killed after returning from here, don't restart
         */
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LOGD(TAG, "onDestroy()");
        // Quitting the looper ends the HandlerThread; messages still queued are discarded.
        mServiceHandler.getLooper().quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LOGD(TAG, "handleMessage(" + msg + ")");

            Intent intent = (Intent) msg.obj;
            final String action = intent.getAction();
            String stationId, userId;
            Location location;
            // Switching on a String compares with equals, so the action must match a Constants
            // value exactly.
            switch (action) {
                case Constants.ACTION_LISTENING_STARTED:
                    stationId = intent.getStringExtra(Constants.EXTRA_STATION_ID);
                    userId = intent.getStringExtra(Constants.EXTRA_USER_ID);
                    location = intent.getParcelableExtra(Constants.EXTRA_LOCATION);
                    String content = intent.getStringExtra(Constants.EXTRA_CONTENT_TYPE);
                    // ContentType.fromString throws IllegalArgumentException if the content-type
                    // extra is missing or unrecognised, before startTracking is reached.
                    startTracking(ContentType.fromString(content), stationId, userId, location);
                    break;
                case Constants.ACTION_LISTENING_STOPPED:
                    stationId = intent.getStringExtra(Constants.EXTRA_STATION_ID);
                    userId = intent.getStringExtra(Constants.EXTRA_USER_ID);
                    location = intent.getParcelableExtra(Constants.EXTRA_LOCATION);
                    stopTracking(userId, stationId, location);
                    break;
                case Constants.ACTION_REPORT_LISTENING_TIME:
                    userId = intent.getStringExtra(Constants.EXTRA_USER_ID);
                    reportUncompletedListeningSessions(userId);
                    break;
                default:
                    LOGE(TAG, "Invalid action: " + action);
            }

            // Stop service if no listening session is active
            if (mCurrentListeningSession == null) {
                stopSelf(msg.arg1);
            }
        }
    }
}
