/*
 * Times one user's listening on one station and records it in the ListeningSessions provider.
 * start and resume each insert a new row and report the start. A single-thread scheduler then
 * rewrites that row's timestamp every 10 seconds until pause or stop. pause and stop cancel the
 * scheduler, read back started_at, report the elapsed time and write stopped_at. LIVE content is
 * reported through Sender in seconds, and other content through ReportUtils in milliseconds.
 * mIsRunning enforces the call order: start and resume throw if already running, while pause and
 * stop only log if not running. Because resume inserts a fresh row, each stretch between a resume
 * and the next pause or stop is timed on its own.
 */
package com.melverex.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.melverex.ReportUtils;
import com.melverex.clientEvent.Sender;
import com.melverex.provider.RadioStationsContract.ListeningSessions;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.Constants.ContentType;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

public class ListeningSession {

    private static final String TAG = makeLogTag(ListeningSession.class);

    /**
     * Seconds between heartbeat writes. The service times abandoned rows from their last
     * timestamp, so such a report can fall short by up to this period.
     */
    private static final int UPDATE_PERIOD = 10;

    private final String mStationId;
    private final String mUserId;
    private final Context mContext;

    /**
     * Created on each start or resume and nulled on pause or stop, so it is non-null only while
     * mIsRunning is true.
     */
    private ScheduledExecutorService mExecutor;

    /**
     * Volatile so that the service's handler thread sees the latest value through isRunning.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Row id of the current segment, parsed from the insert URI. It is null before the first start
     * and replaced on each resume.
     */
    private String mId;

    private ContentType mContentType;

    /**
     * contentType is not checked, so a null passes the constructor and takes the non-LIVE branches
     * later. A null context throws IllegalArgumentException, while an empty station or user id
     * throws IllegalStateException.
     */
    public ListeningSession(Context context, ContentType contentType, String stationId, String userId) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        if (stationId == null || stationId.isEmpty()) {
            throw new IllegalStateException("Station id must not be null or empty");
        }

        if (userId == null || userId.isEmpty()) {
            throw new IllegalStateException("User id must not be null or empty");
        }

        mContext = context;
        mStationId = stationId;
        mContentType = contentType;
        mUserId = userId;
    }

    public String getId() {
        return mId;
    }

    public String getStationId() {
        return mStationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    private void startTimestampUpdate() {
        LOGD(TAG, "Start timestamp updater");

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // The initial delay of 0 writes a timestamp right after the insert, so even a short
        // session has a non-null timestamp. The service's leftover query requires one.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LOGD(TAG, "Update timestamp for listing session #" + mId);
                ContentResolver resolver = mContext.getContentResolver();
                // Runs on the executor thread and reads mId. start and resume assign mId before
                // scheduling, so each run updates the current segment's row.
                ListeningSessions.updateTimestamp(resolver, mId, System.currentTimeMillis());
            }
        }, 0, UPDATE_PERIOD, TimeUnit.SECONDS);
    }

    private void stopTimestampUpdate() {
        LOGD(TAG, "Stop timestamp updater");

        // shutdown prevents further periodic runs, but a run already executing may still finish
        // and write one more timestamp.
        mExecutor.shutdown();
        mExecutor = null;
    }

    public void start(Location location) {
        LOGD(TAG, "Starting listening session for station #" + mStationId);

        // Checked before any row is inserted, so a rejected start leaves the provider untouched.
        if (mIsRunning) {
            throw new IllegalStateException("Requested to start while is already running");
        }
        mIsRunning = true;

        long now = System.currentTimeMillis();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = ListeningSessions.insert(resolver, mContentType, mStationId, now);
        // The id comes from the URI the provider returns; pause and stop rebuild the row URI from
        // it.
        mId = ListeningSessions.getListeningSessionId(uri);

        RestClient client = RestFactory.getClientInstance();
        if (mContentType == ContentType.LIVE)
            Sender.stationStartInteraction(client, mContext, mUserId, mStationId, mContentType);
        else
            ReportUtils.reportContentSelected(mContext, mContentType, mStationId, mUserId);

        // Started last so that mId already names the new row when the first heartbeat fires.
        startTimestampUpdate();
    }

    public void pause() {
        LOGD(TAG, "Stop listening session for station #" + mStationId);
        if (!mIsRunning) {
            LOGE(TAG, "Requested to stop while is not running");
            return;
        }

        // The flag is cleared first, so a repeated pause or stop only logs and never calls
        // shutdown on a null executor.
        mIsRunning = false;

        stopTimestampUpdate();

        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = ListeningSessions.buildListeningSessionUri(mId);
        long now = System.currentTimeMillis();

        // Retrieve started_at field of this session
        Long startedAt = null;
        // Reads only started_at for this segment's row. If no row matches, startedAt stays null,
        // nothing is reported and stopped_at is not written.
        Cursor cursor = ListeningSessions.query(resolver, ListeningSessions.buildListeningSessionUri(mId),
                new String[]{"started_at"}, null, null);
        if (cursor.moveToFirst()) {
            startedAt = cursor.getLong(0);
        }
        cursor.close();

        if (startedAt != null) {
            // listeningTime is in milliseconds. For example, started_at 1,000,000 and now
            // 1,125,900 give 125,900 ms; the LIVE branch sends 125,900 / 1000 = 125 seconds
            // (integer division truncates), while ReportUtils receives the full 125,900.
            final long listeningTime = now - startedAt;
            LOGD(TAG, "Reporting listening time: " + listeningTime + "sec for station #" + mStationId);

            if (mContentType == ContentType.LIVE) {
                RestClient client = RestFactory.getClientInstance();
                Sender.stationStopInteraction(client, mContext, mUserId, mStationId, mContentType, listeningTime / 1000);
            } else {
                ReportUtils.reportContentPaused(mContext, mContentType, mStationId, mUserId, listeningTime);
            }
            // Writing stopped_at marks the row complete, so the service's leftover report, which
            // selects rows with stopped_at null, skips it.
            ListeningSessions.updateStoppedAt(resolver, uri, now);
        } else {
            LOGW(TAG, "No listening session found to report");
        }
    }


    /**
     * Identical to start except for the report: LIVE passes null as the content type to Sender,
     * and other content reports a resume instead of a selection.
     */
    public void resume() {
        LOGD(TAG, "Starting listening session for station #" + mStationId);

        if (mIsRunning) {
            throw new IllegalStateException("Requested to start while is already running");
        }
        mIsRunning = true;

        long now = System.currentTimeMillis();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = ListeningSessions.insert(resolver, mContentType, mStationId, now);
        mId = ListeningSessions.getListeningSessionId(uri);

        RestClient client = RestFactory.getClientInstance();
        if (mContentType == ContentType.LIVE) {
            // The content-type argument here is null, whereas start passes mContentType.
            Sender.stationStartInteraction(client, mContext, mUserId, mStationId, null);
        } else {
            ReportUtils.reportContentResumed(mContext, mContentType, mStationId, mUserId);
        }

        startTimestampUpdate();
    }

    /**
     * Same steps as pause; only the non-LIVE report differs (content stopped instead of paused).
     * After stop, the service drops its reference to this object.
     */
    public void stop(Location location) {
        LOGD(TAG, "Stop listening session for station #" + mStationId);
        if (!mIsRunning)
            LOGE(TAG, "Requested to stop while is not running");
        else {
            mIsRunning = false;

            stopTimestampUpdate();

            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = ListeningSessions.buildListeningSessionUri(mId);
            long now = System.currentTimeMillis();

            // Retrieve started_at field of this session
            Long startedAt = null;
            Cursor cursor = ListeningSessions.query(resolver, ListeningSessions.buildListeningSessionUri(mId),
                    new String[]{"started_at"}, null, null);
            if (cursor.moveToFirst()) {
                startedAt = cursor.getLong(0);
            }
            cursor.close();

            if (startedAt != null) {
                final long listeningTime = now - startedAt;
                LOGD(TAG, "Reporting listening time: " + listeningTime + "sec for station #" + mStationId);

                if (mContentType == ContentType.LIVE) {
                    RestClient client = RestFactory.getClientInstance();
                    Sender.stationStopInteraction(client, mContext, mUserId, mStationId, mContentType, listeningTime / 1000);
                } else {
                    ReportUtils.reportContentStopped(mContext, mContentType, mStationId, mUserId, listeningTime);
                }
                ListeningSessions.updateStoppedAt(resolver, uri, now);
            } else {
                LOGW(TAG, "No listening session found to report");
            }
        }
    }

}
