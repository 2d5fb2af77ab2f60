package com.melverex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melverex.client.service.UTMPlayerService;
import com.melverex.domain.User;
import com.melverex.provider.AdsProvider;
import com.melverex.provider.RadioStationsProvider;
import com.melverex.provider.SongsProvider;
import com.melverex.provider.UserContract;
import com.melverex.provider.UserProvider;
import com.melverex.rest.RestFactory;
import com.melverex.service.RadioStationsService;
import com.melverex.service.ServiceConfig;
import com.melverex.service.UserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/**
 * The device's part for the UI tests: providers, the bound UserService and UTMPlayerService, the
 * main looper, and the start-up the login screen runs before any other screen opens.
 */
public final class Host {

    public static UTMPlayerService player;

    private Host() {
    }

    /** Runs ServiceConfig.initActiveRadio as the login screen does and makes its new user current. */
    public static User start() throws Exception {
        StandInServer.ensureRunning();
        Robolectric.buildContentProvider(RadioStationsProvider.class).create();
        Robolectric.buildContentProvider(AdsProvider.class).create();
        Robolectric.buildContentProvider(SongsProvider.class).create();
        Robolectric.buildContentProvider(UserProvider.class).create();
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            // UtmApp.onCreate bound UserService before a test could register its binder.
        }
        UserService users = Robolectric.setupService(UserService.class);
        ComponentName usersName = new ComponentName(app, UserService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UserService.class),
                usersName, users.onBind(null));
        UtmApp.getInstance().userConnection.onServiceConnected(usersName, users.onBind(null));
        final AtomicBoolean done = new AtomicBoolean();
        ServiceConfig.initActiveRadio(app, "http://localhost", "RADIO", new ServiceConfig.Callback() {
            public void onInitialized() {
                done.set(true);
            }

            public void onInitializationFailure(Throwable cause) {
                throw new AssertionError(cause);
            }
        });
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(RadioStationsService.class.getName())) {
                Robolectric.buildService(RadioStationsService.class, i).create().startCommand(0, 1);
            }
        }
        waitFor(done::get);
        player = Robolectric.buildService(UTMPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UTMPlayerService.class),
                player.onBind(null));
        String uid = UserContract.Users.getUid(app.getContentResolver());
        UtmApp.getInstance().getSharedPreferences().edit().putString("user_id", uid).commit();
        User user = RestFactory.getClientInstance().getUser(uid);
        UtmApp.getInstance().setCurrentUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
