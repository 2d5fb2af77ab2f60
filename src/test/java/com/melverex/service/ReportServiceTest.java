/*
 * Reports an ad start for live pre-roll ad1 through ReportUtils, then runs the ReportService start
 * this causes. It waits for the service's "Report has been sent." log. It then checks that
 * RestClientImpl logged an impression for ad1, that no failure was logged, and that the service
 * stopped itself.
 */
package com.melverex.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.melverex.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportServiceTest {

    @Test
    public void adStartedEventAndImpressionReachTheServerAndTheServiceStops() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");

        ReportUtils.reportAdStarted(app, Constants.ContentType.LIVE, Constants.AdSlotType.PRE_ROLL,
                "st1", "u1", "ad1");
        // Device.runStartedService throws an AssertionError if ReportUtils recorded no
        // ReportService start.
        ReportService service = Device.runStartedService(app, ReportService.class);
        Device.waitFor(() -> Device.logged("ReportService", "Report has been sent."));

        assertTrue(Device.logged("RestClientImpl", "sendAdImpression(ad1)"));
        assertFalse(Device.logged("ReportService", "Failed to send report"));
        // isStoppedBySelf is true only after the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
