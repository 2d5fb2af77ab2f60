/*
 * Keeps a local ad cache in step with the server, and serves both started and bound clients. Start
 * intents go to a background HandlerThread. Its handler reads the action, may store the user id in
 * mUserId, and calls one of three update methods, each of which runs on a new thread of its own.
 * Those threads fetch ad lists or favourites over REST, write rows through AdsContract, and queue
 * audio downloads with DownloadManager into the external cache. DownloadCompleteReceiver later
 * finds the ad by its download id, records the status and local path, and broadcasts
 * PRE_ROLL_ADS_UPDATED for pre-roll ads.
 */
package com.melverex.service;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.AdList;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.AdInventoryTypeEnum;
import com.melverex.provider.AdsContract;
import com.melverex.rest.RestFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AdsService extends Service {

    private static final String TAG = makeLogTag(AdsService.class);

    /**
     * Both subpaths are appended to getExternalCacheDir(). downloadAudio saves each audio file in
     * the audio folder, named by its ad id.
     */
    private static final String DIR_CACHED_AUDIO = "/cachedAds/audio/";
    private static final String DIR_CACHED_SERIALIZED = "/cachedAds/serialized/";

    /**
     * Built in startArgsHandler during onCreate. onStartCommand posts to the handler, so it must
     * exist first. onDestroy quits the looper.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * The same binder goes to every client. Through getService, bound clients can call
     * updateAdsCache and the other public methods directly, without the handler.
     */
    private final IBinder mBinder = new Binder();

    private ImpressionsObserver mImpressionObserver;

    private ContentResolver mResolver;
    private DownloadManager mDownloadManager;

    /**
     * Stays null until an UPDATE_ADS or UPDATE_PRE_ROLL_ADS message sets it. loadAdList reads it
     * on the update thread, so each fetch uses the user from the latest such message.
     */
    private String mUserId;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void startArgsHandler() {
        // getLooper() blocks until the new thread has prepared its looper. That is why the handler
        // can be built right after start() without a race.
        HandlerThread startArgsHandler = new HandlerThread("startArgumentsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        startArgsHandler.start();

        mServiceLooper = startArgsHandler.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    private File getAudioCacheDir() {
        return new File(getExternalCacheDir() + DIR_CACHED_AUDIO);
    }

    private File getSerializedCacheDir() {
        return new File(getExternalCacheDir() + DIR_CACHED_SERIALIZED);
    }

    @Override
    public void onCreate() {
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mResolver = getContentResolver();

        startArgsHandler();

        try {
            final File audioCacheDir = getAudioCacheDir();
            final File serializedCacheDir = getSerializedCacheDir();
            LOGD(TAG, "Audio cache: " + audioCacheDir);
            LOGD(TAG, "Serialized cache: " + serializedCacheDir);

            // mkdirs also returns false when the folder already exists, so "false" is normal on
            // every launch after the first. Exceptions are only logged, and creation of the
            // service goes on.
            boolean created = audioCacheDir.mkdirs();
            LOGD(TAG, "Is audio cache directory created: " + created);
            created = serializedCacheDir.mkdirs();
            LOGD(TAG, "Is serialized cache directory created: " + created);
        } catch (final Exception e) {
            LOGE(TAG, "Failed to create caching directories: " + e);
        }

        // Register the change observer.
        mImpressionObserver = new ImpressionsObserver(null);
        // Passing true for notifyForDescendants makes the observer fire for the impressions URI
        // and for any URI below it.
        mResolver.registerContentObserver(
                AdsContract.AdImpressions.getContentUri(),
                true,
                mImpressionObserver);
    }

    @Override
    public void onDestroy() {
        mResolver.unregisterContentObserver(mImpressionObserver);
        // Quitting the looper drops any queued start messages that have not been handled yet.
        // Update threads already started keep running.
        mServiceLooper.quit();
        super.onDestroy();
    }

    // An observer for the content of the ad impressions table.
    private final class ImpressionsObserver extends ContentObserver {

        public ImpressionsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Only logs each change; no cache work follows from an impression change.
         */
        public void onChange(boolean selfChange, Uri uri) {
            LOGD(TAG, "onChange(" + selfChange + ", " + uri + ")");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGD(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        // A START_STICKY service restarted by the system with no pending start gets a null intent,
        // which posts nothing.
        if (intent != null) {
            final Message msg = mServiceHandler.obtainMessage();
            // The startId travels in arg1 so handleMessage can pass it to stopSelf(int) once the
            // message is processed.
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        return Service.START_STICKY;
    }

    AdList loadAdList(final String stationId) throws IOException {
        // A blocking network call, so it is only called from the update threads, never from the
        // main thread.
        return RestFactory.getClientInstance().getAdsForUserStation(mUserId, stationId);
    }

    private boolean isAdInGlobalCache(final String adId) {
        boolean retVal = false;
        final String[] projection = { "ad_id" };
        final String selection = "ad_id=?";
        final String[] selectionArgs = { adId };
        final Cursor cursor = AdsContract.Ads.query(mResolver, projection, selection, selectionArgs);
        // Any row matching the ad id counts as cached. A null cursor counts as not cached, and a
        // non-null cursor is closed in both cases.
        if (cursor != null && cursor.moveToFirst()) {
            retVal = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return retVal;
    }

    public class Binder extends android.os.Binder {
        public AdsService getService() {
            return AdsService.this;
        }
    }

    /**
     * Queues a hidden download of the ad's audio URL to cachedAds/audio/<adId> and returns at once
     * with the DownloadManager id. Callers store that id with the ad so DownloadCompleteReceiver
     * can map the finished download back to the ad.
     */
    private long downloadAudio(final Ad ad) {
        LOGD(TAG, "[adlog] downloadAudio(" + ad.getId() + ")");
        final Uri uri = Uri.parse(ad.getAudioFileUrl().getUrl());
        final Request request = new Request(uri);
        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        final File destinationFile = new File(getExternalCacheDir() + DIR_CACHED_AUDIO + ad.getId());
        final Uri destinationUri = Uri.fromFile(destinationFile);
        request.setDestinationUri(destinationUri);

        return mDownloadManager.enqueue(request);
    }

    private void putAdToGlobalCache(final Ad ad, final String baseStationId) {
        LOGD(TAG, "putAdToGlobalCache(" + ad.getId() + ")");

        // TODO: Should be part of a single transaction.
        AdsContract.Ads.insert(mResolver, ad, downloadAudio(ad));
        // Adds a station link for the new ad, after the global Ads row has been written with its
        // download id.
        AdsContract.CachedAds.insert(mResolver, ad, baseStationId);
    }

    /**
     * Check if audio for specified ad is cached and update if it's not.
     * @param ad
     */
    private void checkAndUpdateAudio(final Ad ad) {
        final String adId = ad.getId();
        LOGD(TAG, "checkAndUpdateAudio(" + adId + ")");
        // A download starts only when no cached audio is recorded. The new download id is stored
        // with STATUS_PENDING, so the completion receiver can find this ad and overwrite the
        // status.
        if (!AdsContract.Ads.isAudioCached(mResolver, adId)) {
            LOGD(TAG, "Audio for ad #" + adId + "is not cached. Loading...");
            final long downloadId = downloadAudio(ad);
            int downloadStatus = DownloadManager.STATUS_PENDING;
            AdsContract.Ads.updateDownloadStatus(mResolver, adId, downloadId, downloadStatus);
        } else {
            LOGD(TAG, "Audio for ad #" + adId + " is cached, skip.");
        }
    }

    public void updateAdsCache(final String stationId) {
        LOGD(TAG, "[adlog] Updating ads cache.");
        // updateAdsCache returns at once; fetching and writing happen on a new thread. An
        // exception at any step stops the loop, and station rows already deleted stay deleted.
        // Only the ads handled before the failure are linked again.
        final Runnable update = new Runnable() {

            @Override
            public void run() {
                try {
                    final AdList adList = loadAdList(stationId);
                    LOGD(TAG, "Number of ads received from server: " + adList.getAds().size());
                    // Clearing the station's links first makes the station's CachedAds match the
                    // latest server list exactly: ads the server no longer sends lose their link,
                    // while their global Ads rows remain.
                    AdsContract.CachedAds.deleteByStationId(mResolver, stationId);
                    for (final Ad ad : adList.getAds()) {
                        final String adId = ad.getId();
                        // A new ad gets a full insert with a fresh download. For a known ad, its
                        // existing row and download id are kept, its sequencing values are
                        // refreshed, and its audio is downloaded again only if it is not cached.
                        if (!isAdInGlobalCache(adId)) {
                            putAdToGlobalCache(ad, stationId);
                        } else {
                            AdsContract.Ads.updateSequencingParams(mResolver, ad);
                            checkAndUpdateAudio(ad);
                        }
                        AdsContract.CachedAds.insert(mResolver, ad, stationId);
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Failed to update cache: " + e);
                    e.printStackTrace();
                }
            }
        };
        new Thread(update).start();
    }

    /**
     * Returns true if any ad carries the PRE_ROLL inventory type, or has no inventory types (stored
     * as both pre-roll and in-stream); an empty list returns false.
     */
    private boolean hasPreRoll(final List<Ad> ads) {
        for (final Ad ad : ads) {
            if (ad.getAdInventoryTypes() == null || ad.getAdInventoryTypes().contains(AdInventoryTypeEnum.PRE_ROLL)) {
                return true;
            }
        }
        return false;
    }

    public void updatePreRollAdsCache(final String stationId) {
        LOGD(TAG, "[adlog] Update pre-rolls cache");
        // This follows the same flow as updateAdsCache, but only ads that hasPreRoll would accept
        // are linked to the station. The ready broadcast is sent here when the server has no
        // pre-roll at all, or when some already-known pre-roll has cached audio. Example: one new
        // pre-roll A is stored and its download queued, the flag stays false and nothing is sent
        // here; the receiver broadcasts once A's download succeeds.
        final Runnable update = new Runnable() {

            @Override
            public void run() {
                try {
                    final AdList adList = loadAdList(stationId);

                    LOGD(TAG, "[adlog] Number of ads received from server: " + adList.getAds().size());
                    AdsContract.CachedAds.deleteByStationId(mResolver, stationId);
                    // The broadcast goes out even when no pre-roll arrives, so the listener is not
                    // left waiting for one.
                    if (!hasPreRoll(adList.getAds())) {
                        LOGD(TAG, "[adlog] No pre-rolls coming from server");
                        final Intent intent = new Intent("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED");
                        sendBroadcast(intent);
                    } else {
                        boolean foundPrerollWithAudio = false;
                        for (final Ad ad : adList.getAds()) {
                            // This is the same test as hasPreRoll. Ads with null inventory types
                            // count as pre-rolls, and all other ads are skipped and get no station
                            // link.
                            if (ad.getAdInventoryTypes() == null || ad.getAdInventoryTypes().contains(AdInventoryTypeEnum.PRE_ROLL)) {
                                final String adId = ad.getId();
                                LOGD(TAG, "[adlog] Found pre-roll ad " + adId);
                                if (!isAdInGlobalCache(adId)) {
                                    putAdToGlobalCache(ad, stationId);
                                } else {
                                    AdsContract.Ads.updateSequencingParams(mResolver, ad);
                                    // The flag is set only for ads already in the cache whose
                                    // audio is recorded as cached. A newly inserted ad never sets
                                    // it here, because its download has only just been queued.
                                    if (AdsContract.Ads.isAudioCached(mResolver, ad.getId())) {
                                        foundPrerollWithAudio = true;
                                    } else {
                                        // TODO: This may fail and there will be no further call
                                        // to update it again.
                                        checkAndUpdateAudio(ad);
                                    }
                                }
                                AdsContract.CachedAds.insert(mResolver, ad, stationId);
                            }
                        }

                        // If found pre-roll and it's audio was already cached,
                        // signal the activity here.
                        if (foundPrerollWithAudio) {
                            LOGD(TAG, "[adlog] Signaling preroll with audio available.");
                            final Intent intent = new Intent("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED");
                            sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Failed to update pre-rolls: " + e);
                    e.printStackTrace();
                }
            }
        };
        new Thread(update).start();
    }

    public void updateFavoritedAdsCache(final String userId) {
        LOGD(TAG, "Updating favourited ads cache...");
        // Uses the userId argument, not mUserId. The FavoritedAds table is rebuilt from scratch.
        // Favourited ads not yet cached are added to Ads with a new audio download but get no
        // station link. A null response returns before the delete, so old favourites stay.
        // Exceptions are only logged.
        Runnable update = new Runnable() {

            @Override
            public void run() {
                try {
                    final UserFavourites userFavourites = RestFactory.getClientInstance().getUserFavourites(userId);
                    if (userFavourites == null) {
                        LOGD(TAG, "User favorites are empty");
                        return;
                    }
                    final List<AdFav> favoritedAds = userFavourites.getAdFavourites();
                    final int numFavorited = favoritedAds.size();
                    LOGD(TAG, "Number of favorited ads: " + numFavorited);

                    // Deleting everything before the loop means an exception partway through
                    // leaves only the favourites inserted so far.
                    AdsContract.FavoritedAds.deleteAll(mResolver);

                    for (final AdFav adFav : favoritedAds) {
                        LOGD(TAG, "Favorited: " + adFav);
                        final Ad ad = adFav.getAd();
                        final String adId = ad.getId();
                        if (!isAdInGlobalCache(adId)) {
                            AdsContract.Ads.insert(mResolver, ad, downloadAudio(ad));
                        }
                        AdsContract.FavoritedAds.insert(mResolver,
                                adId,
                                adFav.getStationName(),
                                adFav.getLastPlayed());
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Failed to update favorited ads: " + e);
                }
            }
        };
        new Thread(update).start();
    }

    /**
     * Handles one start message at a time on the background looper, in the order they arrived. The
     * real work is handed to the update threads, so each message finishes quickly.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            LOGD(TAG, "handleMessage(" + msg + ")");
            final Intent intent = (Intent) msg.obj;
            final String action = intent.getAction();
            for (final String key: intent.getExtras().keySet()) {
                LOGD(TAG, "Extra: " + key + "/" + intent.getExtras().get(key));
            }
            switch (action) {
            case "com.melverex.intent.action.UPDATE_ADS":
                {
                    final String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
                    final String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
                    // mUserId is assigned before the update thread is started. Thread.start makes
                    // that write visible to the new thread when it calls loadAdList.
                    mUserId = userId;
                    updateAdsCache(stationId);
                }
                break;
            case "com.melverex.intent.action.UPDATE_PRE_ROLL_ADS": {
                final String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
                final String stationId = intent.getStringExtra("com.melverex.intent.extra.STATION_ID");
                LOGD(TAG, "");
                mUserId = userId;
                updatePreRollAdsCache(stationId);
                }
                break;
            case "com.melverex.intent.action.UPDATE_FAVORITED_ADS":
                {
                    final String userId = intent.getStringExtra("com.melverex.intent.extra.USER_ID");
                    updateFavoritedAdsCache(userId);
                }
                break;
            default:
                LOGW(TAG, "Invalid action: " + action);
                break;
            }

            // stopSelf(int) stops the service only if this startId is the latest one received. A
            // later start request keeps it alive. The update threads launched above are not waited
            // for.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Being static, the receiver holds no reference to a service instance and does all its work
     * through the Context passed to onReceive.
     */
    public static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final ContentResolver resolver = context.getContentResolver();
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                LOGW(TAG, "Invalid broadcast intent received: " + action);
            } else {
                // -1 is the default when the broadcast carries no download id, and such broadcasts
                // are ignored.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == -1) {
                    LOGW(TAG, "Invalid download id: " + downloadId);
                } else {
                    // Looks up the ad whose stored download id equals this one. Null means the
                    // download is not linked to any ad row, so nothing is updated.
                    final String relatedAd = AdsContract.Ads.getAdByDownloadId(resolver, downloadId);
                    if (relatedAd == null) {
                        LOGD(TAG, "No related ad found for download #" + downloadId);
                    } else {
                        final DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                        final Query query = new Query();
                        query.setFilterById(downloadId);
                        final Cursor cursor = dm.query(query);
                        // An empty cursor means DownloadManager no longer knows this id; no status
                        // is written, but the cursor is still closed.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            final String localUri = cursor.getString(columnIndex);
                            // COLUMN_LOCAL_URI holds a file URI, and getPath reduces it to a plain
                            // filesystem path. It stays null when no local file is reported.
                            final String localFilename = localUri == null ? null : Uri.parse(localUri).getPath();
                            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            final int status = cursor.getInt(columnIndex);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                LOGD(TAG, "Downloaded successfully: " + downloadId + "/" + localFilename);
                                // Only a successful download of a pre-roll ad sends the ready
                                // broadcast. It pairs with updatePreRollAdsCache, which does not
                                // broadcast for audio still downloading.
                                if (AdsContract.Ads.isPreRoll(resolver, relatedAd)) {
                                    // Signal the related activity.
                                    final Intent notify = new Intent("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED");
                                    context.sendBroadcast(notify);
                                }
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                int reason = cursor.getInt(reasonIndex);
                                LOGD(TAG, "Download #" + downloadId + " failed: " + reason);
                            } else {
                                LOGD(TAG, "Download #" + downloadId + " status: " + status);
                            }
                            // Every final or intermediate status is recorded, including failures,
                            // and the path may be null.
                            AdsContract.Ads.updateDownloadStatus(resolver, relatedAd, status, localFilename);
                        }
                        cursor.close();
                    }
                }
            }
        }
    }
}
