/*
 * Checks that the radio stations provider, reached through a ContentResolver and the
 * RadioStationsContract helpers, keeps a station inserted by batch and later updated with stream
 * data. It then reads back the name, the id by name, the stream URL and the ad trigger values. The
 * insert must come before updateData, because the update names the row that the batch created as
 * "st1".
 */
package com.melverex.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import com.melverex.domain.SimpleStation;
import com.melverex.domain.Station;
import com.melverex.domain.type.AdTriggerStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RadioStationsProviderTest {

    @Before
    public void createProvider() {
        // Registered under the authority the manifest declares.
        Robolectric.buildContentProvider(RadioStationsProvider.class).create();
    }

    @Test
    public void storesStationWithStreamUrlAndItsOwnTriggerDefaults() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        SimpleStation simple = new SimpleStation();
        simple._id = "st1";
        simple.name = "Test FM";
        // The batch is applied under the contract's authority, which is the one the provider was
        // registered under in createProvider, so the resolver routes it there.
        cr.applyBatch(RadioStationsContract.getContentAuthority(),
                RadioStationsProviderUtils.buildInsertBatch(Collections.singletonList(simple)));

        // No trigger parameters for this SDK: the station's own ZCD values are stored.
        Station station = new Station();
        station.streamUrl = "http://localhost/live/st1.mp3";
        station.zcdLength = 300;
        station.bufferDelay = 2000;
        RadioStationsContract.Stations.updateData(cr, "st1", station);

        assertEquals("Test FM", RadioStationsContract.Stations.queryName(cr, "st1"));
        assertEquals("st1", RadioStationsContract.Stations.queryIdByName(cr, "Test FM"));
        assertEquals("http://localhost/live/st1.mp3", RadioStationsContract.Stations.queryStreamUrl(cr, "st1"));
        AdTriggerStrategy strategy = RadioStationsContract.Stations.queryAdTriggerStrategy(cr, "st1");
        // zcdLength 300 comes back as the silent period and bufferDelay 2000 as the forward
        // window.
        assertEquals(300, strategy.getSilentPeriodMs());
        assertEquals(2000, strategy.getDetectionWindowFwdMs());
        // The backward window of 1000 is not set anywhere in this test, so it does not come from
        // the station given above.
        assertEquals(1000, strategy.getDetectionWindowBwdMs());
    }
}
