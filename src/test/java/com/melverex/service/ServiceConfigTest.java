/*
 * Runs ServiceConfig.initActiveRadio and checks that its callback fires exactly once. It fires
 * when the started RadioStationsService loads the stations and a user id is stored. It must not
 * fire again when that service is started a second time to update stations.
 */
package com.melverex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melverex.provider.RadioStationsContract;
import com.melverex.provider.UserContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceConfigTest {

    @Test
    public void initActiveRadioLoadsStationsAndSignsUpOnce() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        final Application app = RuntimeEnvironment.getApplication();
        // UserService is created here and its binder is registered with the shadow application. A
        // bindService to UserService from the code under test is then answered with this instance.
        UserService userService = Robolectric.setupService(UserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UserService.class), userService.onBind(null));
        final AtomicInteger initialized = new AtomicInteger();

        ServiceConfig.initActiveRadio(app, "http://localhost", "RADIO", new ServiceConfig.Callback() {
            @Override
            public void onInitialized() {
                initialized.incrementAndGet();
            }

            @Override
            public void onInitializationFailure(Throwable cause) {
                // Any failure reported to the callback fails the test and carries its cause.
                throw new AssertionError(cause);
            }
        });
        // Runs the RadioStationsService start that initActiveRadio recorded; with no such start,
        // Device throws an AssertionError.
        Device.runStartedService(app, RadioStationsService.class);
        Device.waitFor(() -> initialized.get() == 1);

        assertEquals("Test FM", RadioStationsContract.Stations.queryName(app.getContentResolver(), "st1"));
        assertNotNull(UserContract.Users.getUid(app.getContentResolver()));

        // A later catalogue refresh (as the login screen sends) must not report start-up again.
        app.startService(new Intent(app, RadioStationsService.class)
                .setAction("com.melverex.intent.action.UPDATE_STATIONS"));
        Device.runStartedService(app, RadioStationsService.class);
        // The sleep, then a waitFor whose condition is already true, idles the main looper once.
        // Any callback posted during the second run is therefore delivered before the count is
        // checked.
        Thread.sleep(1000);
        Device.waitFor(() -> true);
        assertEquals(1, initialized.get());
    }
}
