package com.melverex.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.melverex.provider.AdsProvider;
import com.melverex.provider.RadioStationsProvider;
import com.melverex.provider.SongsProvider;
import com.melverex.provider.UserProvider;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** What the device does around the services under test: providers, the main thread, service starts. */
final class Device {

    private Device() {
    }

    /**
     * All four are created because the services read and write across these providers.
     */
    static void createProviders() {
        Robolectric.buildContentProvider(RadioStationsProvider.class).create();
        Robolectric.buildContentProvider(AdsProvider.class).create();
        Robolectric.buildContentProvider(SongsProvider.class).create();
        Robolectric.buildContentProvider(UserProvider.class).create();
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs main-thread tasks queued so far, such as broadcast delivery and results posted
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to progress between checks.
            Thread.sleep(20);
        }
        // One last drain after the condition holds, so tasks queued alongside it also run;
        // waitFor(() -> true) therefore drains once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean wasStarted(Application app, Class<? extends Service> type) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Returns the next intent started for the given service, dropping starts of other services. */
    static Intent nextStart(Application app, Class<? extends Service> type) {
        Intent intent;
        // Each call consumes a recorded start; starts of other services are dropped, not requeued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Plays the system's part for a startService call: runs the service the intent names. */
    static <T extends Service> T runStartedService(Application app, Class<T> type) {
        // Runs create and one start with start id 1, the way the system would for a single start.
        return Robolectric.buildService(type, nextStart(app, type)).create().startCommand(0, 1).get();
    }

    /** How many messages containing text were logged under tag. */
    static int logCount(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    static boolean logged(String tag, String text) {
        return logCount(tag, text) > 0;
    }
}
