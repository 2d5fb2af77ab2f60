package com.melverex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.melverex.StreamingApiFactory;
import com.melverex.client.service.IPlayer;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.domain.User;
import com.melverex.player.AdPlacementArbiter;
import com.melverex.PlayerFactory;
import com.melverex.provider.UserContract;
import com.melverex.rest.RestFactory;
import com.melverex.service.RadioStationsService;
import com.melverex.service.AdsService;
import com.melverex.service.ServiceConfig;
import com.melverex.service.SongService;
import com.melverex.service.UserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/**
 * The device's part for the UI tests: providers, the bound UserService and UTMPlayerService, the
 * main looper, and the start-up the login screen runs before any other screen opens.
 */
public final class Host {

    /**
     * Static, so they hold the last start() results across tests until start() runs again.
     */
    public static UTMPlayerService player;
    public static IPlayer iplayer;
    /** The services the device ran for the app since start(). */
    public static final List<Intent> ranServices = new ArrayList<>();

    private Host() {
    }

    /** Runs ServiceConfig.initActiveRadio as the login screen does and makes its new user current. */
    public static User start() throws Exception {
        StandInServer.ensureRunning();
        // A new process: the SDK left by an earlier test (bound to that test's application) stops.
        if (StreamingApiFactory.getInstance() != null) {
            StreamingApiFactory.getInstance().stop();
        }
        ranServices.clear();
        newProcess();
        IBinder users = AppStart.host();
        Application app = RuntimeEnvironment.getApplication();
        // Later binds get the player's binder (below); UserService's stays with its own intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UserService.class),
                new ComponentName(app, UserService.class), users);
        final AtomicBoolean done = new AtomicBoolean();
        ServiceConfig.initActiveRadio(app, "http://localhost", "RADIO", new ServiceConfig.Callback() {
            public void onInitialized() {
                done.set(true);
            }

            public void onInitializationFailure(Throwable cause) {
                throw new AssertionError(cause);
            }
        });
        // Fails with "timed out" if initialization has not finished within 30 s.
        waitFor(done::get);
        // The device's media player plays any ad file as the 5-second clip the ads are.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(UTMPlayerService.class).create().get();
        IBinder binder = player.onBind(null);
        iplayer = IPlayer.Stub.asInterface(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UTMPlayerService.class), binder);
        String uid = UserContract.Users.getUid(app.getContentResolver());
        // commit() writes synchronously, so the uid is stored before the app reads it back.
        UtmApp.getInstance().getSharedPreferences().edit().putString("user_id", uid).commit();
        User user = RestFactory.getClientInstance().getUser(uid);
        // What the login screen does: the session, and on a guest's first start, resuming.
        UtmApp.getInstance().setCurrentSession(RestFactory.getClientInstance().getSessionToken());
        user.getUserSettings().setResumeFromLastStation(true);
        RestFactory.getClientInstance().updateUser(user);
        UtmApp.getInstance().setCurrentUser(user);
        return user;
    }

    /**
     * Runs the main looper, with the clock going on, until the condition holds, and runs the
     * station, song and ad services the app starts and their downloads, as the device would.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the clock forward by 20 ms, so delayed messages come due as time
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent i;
            // Drains every service started so far. All are recorded, but only these three are
            // actually run.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                ranServices.add(i);
                String name = i.getComponent().getClassName();
                if (name.equals(RadioStationsService.class.getName())) {
                    Robolectric.buildService(RadioStationsService.class, i).create().startCommand(0, 1);
                } else if (name.equals(SongService.class.getName())) {
                    Robolectric.buildService(SongService.class, i).create().startCommand(0, 1);
                } else if (name.equals(AdsService.class.getName())) {
                    Robolectric.buildService(AdsService.class, i).create().startCommand(0, 1);
                }
            }
            completeDownloads();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final check left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As in a new app process: no SDK, players or arbiter bound to another test's application. */
    public static void newProcess() throws Exception {
        // These fields are found by name. Renaming one makes this throw NoSuchFieldException.
        clearStatic(StreamingApiFactory.class, "sInstance");
        clearStatic(AdPlacementArbiter.class, "sInstance");
        clearStatic(PlayerFactory.class, "sRadioPlayerInstance");
        clearStatic(PlayerFactory.class, "sOnDemandPlayer");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What the device's DownloadManager does: fetch each requested file, then announce it. */
    private static void completeDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids without a request return null and are skipped.
        for (long id = 0; id <= dm.getRequestCount() + 1; id++) {
            DownloadManager.Request request = dm.getRequest(id);
            // Finished downloads are skipped, so each file is fetched and announced only once.
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File target = new File(shadowOf(request).getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                // Overwrites a file left at the destination by an earlier run.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        // The condition stores the intent while checking it. The array is what lets the lambda
        // write it.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
