/*
 * Sends ListeningSessionService a listening-started intent, then a listening-stopped one for the
 * same station, user and live content. It checks that one session row is stored whose stop time is
 * at least a second after its start. It also checks that RestClientImpl logged both a START and a
 * STOP event and that Sender logged no reporting problem.
 */
package com.melverex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.melverex.provider.RadioStationsContract.ListeningSessions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListeningSessionServiceTest {

    /**
     * Both commands carry the same extras; only the action differs.
     */
    private static Intent listening(Application app, String action) {
        return new Intent(app, ListeningSessionService.class).setAction(action)
                .putExtra(Constants.EXTRA_STATION_ID, "st1")
                .putExtra(Constants.EXTRA_USER_ID, "u1")
                .putExtra(Constants.EXTRA_CONTENT_TYPE, Constants.ContentType.LIVE.toString());
    }

    /**
     * True once the first session row has a non-null stopped_at. It is false while no row exists,
     * because moveToFirst fails.
     */
    private static boolean sessionStopped(Application app) {
        Cursor c = ListeningSessions.query(app.getContentResolver(), new String[] {"stopped_at"}, null, null);
        boolean stopped = c.moveToFirst() && !c.isNull(0);
        c.close();
        return stopped;
    }

    @Test
    public void startedThenFinishedListeningIsStoredAndReported() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");

        ServiceController<ListeningSessionService> controller = Robolectric.buildService(
                ListeningSessionService.class, listening(app, Constants.ACTION_LISTENING_STARTED)).create();
        controller.startCommand(0, 1);
        // The 1500 ms pause makes the session last at least the 1000 ms asserted below.
        Thread.sleep(1500);
        // The same controller is reused, so the stop reaches the same service instance, with start
        // id 2.
        controller.withIntent(listening(app, Constants.ACTION_LISTENING_STOPPED)).startCommand(0, 2);
        // One event for the start, one for the stop with the listened time.
        Device.waitFor(() -> sessionStopped(app) && Device.logged("RestClientImpl", "type=START")
                && Device.logged("RestClientImpl", "type=STOP"));
        // The extra half second lets any second session row written late appear in the row count.
        Thread.sleep(500);

        Cursor c = ListeningSessions.query(app.getContentResolver(), new String[] {"started_at", "stopped_at"}, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // For example, started at 0 and stopped at 1500 gives 1500, which passes the 1000 ms
        // bound.
        assertTrue(c.getLong(1) - c.getLong(0) >= 1000);
        c.close();
        assertFalse(Device.logged("Sender", "Problem reporting"));
    }
}
