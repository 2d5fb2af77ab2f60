/*
 * Follows an error event from Sender.errorInteraction to the server. The call has to start
 * ClientEventService; the test then runs that start itself through Device. It passes once the
 * service logs an HTTP 200 status line.
 */
package com.melverex.service;

import android.app.Application;

import com.melverex.clientEvent.Sender;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientEventServiceTest {

    @Test
    public void errorEventIsPostedToTheServer() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        final Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");

        Sender.errorInteraction(RestFactory.getClientInstance(), app, "NETWORK_ERROR", "u1", "st1", null);
        // Robolectric only records startService calls. The test therefore waits until the start is
        // recorded, then creates and starts the service from that intent.
        Device.waitFor(() -> Device.wasStarted(app, ClientEventService.class));
        Device.runStartedService(app, ClientEventService.class);

        Device.waitFor(() -> Device.logged("ClientEventService", "Status: HTTP/1.1 200"));
    }
}
