package com.melverex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melverex.domain.AdFav;
import com.melverex.domain.User;
import com.melverex.provider.AdsContract;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsServiceTest {

    /**
     * The ad's row must already exist, because the cursor is read right after moveToFirst.
     */
    private static long downloadIdOf(Application app, String adId) {
        Cursor c = AdsContract.Ads.query(app.getContentResolver(), new String[] {"download_id"},
                "ad_id=?", new String[] {adId});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** What the device's DownloadManager does: fetch the file, mark the download, announce it. */
    private static void completeDownload(Application app, long downloadId) throws Exception {
        finishDownload(app, downloadId, DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * Looks up the request the service queued under this id, copies the bytes at its URI into its
     * destination file, and sets the given status. Only then does it broadcast
     * ACTION_DOWNLOAD_COMPLETE, so the file and status are in place before anything handling that
     * broadcast reads them.
     */
    private static void finishDownload(Application app, long downloadId, int status) throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        DownloadManager.Request request = sdm.getRequest(downloadId);
        File target = new File(shadowOf(request).getDestination().getPath());
        // Creates the destination's parent directories first so the copy does not fail on a
        // missing folder.
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // REPLACE_EXISTING lets the copy overwrite a file already at the destination instead
            // of failing.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    }

    @Test
    public void updateAdsCachesTheStationsAdsAndTheirAudio() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        final Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");

        // The intent passes the user and station ids as extras; startCommand(0, 1) delivers it
        // with no flags and start id 1.
        Robolectric.buildService(AdsService.class, new Intent(app, AdsService.class)
                .setAction("com.melverex.intent.action.UPDATE_ADS")
                .putExtra("com.melverex.intent.extra.USER_ID", "u1")
                .putExtra("com.melverex.intent.extra.STATION_ID", "st1")).create().startCommand(0, 1);
        // Waits until the cached-ads list for st1 is exactly ["ad1"].
        Device.waitFor(() -> AdsContract.CachedAds.getCachedAds(app.getContentResolver(), "st1")
                .equals(Collections.singletonList("ad1")));
        // Before the download completes, the ad's audio must not yet count as cached.
        assertTrue(!AdsContract.Ads.isAudioCached(app.getContentResolver(), "ad1"));

        completeDownload(app, downloadIdOf(app, "ad1"));
        // The condition here is already true, so this call adds only what waitFor does around its
        // check. The cache assertion below expects the completion broadcast to have been handled
        // by this point.
        Device.waitFor(() -> true);

        assertTrue(AdsContract.Ads.isAudioCached(app.getContentResolver(), "ad1"));
        // The test's own ACTION_DOWNLOAD_COMPLETE broadcast is also recorded, so
        // PRE_ROLL_ADS_UPDATED being last means the service announced the update after that
        // completion.
        assertEquals("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void updateFavoritedAdsMirrorsTheUsersFavouritesAndFetchesTheirAudio() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        final Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");
        // The user favourites ad2 on the server, as the ad details screen does.
        RestClient client = RestFactory.getClientInstance();
        // ad2 is favourited with the current time as its last-played time.
        AdFav fav = client.addAdFav(new AdFav(client.getAd("ad2"), "Radio Two", System.currentTimeMillis()));
        User user = client.getUser("u1");
        user.addAdFavourite(fav);
        // A favourite the server holds with no time it was last played.
        user.addAdFavourite(client.addAdFav(new AdFav(client.getAd("ad1"), "Test FM")));
        // Saves both favourites on the server so the service can read them when it syncs.
        client.updateUser(user);

        Robolectric.buildService(AdsService.class, new Intent(app, AdsService.class)
                .setAction("com.melverex.intent.action.UPDATE_FAVORITED_ADS")
                .putExtra("com.melverex.intent.extra.USER_ID", "u1")).create().startCommand(0, 1);
        // Waits until both favourites appear in the local favourites table.
        Device.waitFor(() -> AdsContract.FavoritedAds.isFavorited(app.getContentResolver(), "ad2")
                && AdsContract.FavoritedAds.isFavorited(app.getContentResolver(), "ad1"));

        // Exactly two favourited rows means the local table matches the two server favourites,
        // with no extras.
        assertEquals(2, AdsContract.FavoritedAds.getCount(app.getContentResolver()));
        // Only ad2's download is completed, so only ad2's audio is checked afterwards.
        completeDownload(app, downloadIdOf(app, "ad2"));
        Device.waitFor(() -> true);
        assertTrue(AdsContract.Ads.isAudioCached(app.getContentResolver(), "ad2"));
    }

    @Test
    public void failedPreRollDownloadLeavesTheAdUncachedAndUnannounced() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        final Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");

        Robolectric.buildService(AdsService.class, new Intent(app, AdsService.class)
                .setAction("com.melverex.intent.action.UPDATE_PRE_ROLL_ADS")
                .putExtra("com.melverex.intent.extra.USER_ID", "u1")
                .putExtra("com.melverex.intent.extra.STATION_ID", "st2")).create().startCommand(0, 1);
        Device.waitFor(() -> AdsContract.CachedAds.getCachedAds(app.getContentResolver(), "st2")
                .equals(Collections.singletonList("ad2")));
        // The file is still copied into place, but the request is marked STATUS_FAILED.
        finishDownload(app, downloadIdOf(app, "ad2"), DownloadManager.STATUS_FAILED);
        Device.waitFor(() -> true);

        // The ad stays uncached even though the file exists, so the cache state follows the
        // download status, not the file alone.
        assertFalse(AdsContract.Ads.isAudioCached(app.getContentResolver(), "ad2"));
        // None of the recorded broadcasts may be the pre-roll update announcement.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.melverex.intent.action.PRE_ROLL_ADS_UPDATED".equals(broadcast.getAction()));
        }
    }
}
