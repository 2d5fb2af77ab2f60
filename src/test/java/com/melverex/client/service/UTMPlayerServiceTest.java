/*
 * Checks that the player service switches stations: st1 plays, then st2 until a Kite Club song
 * shows under Radio Two's title, then after a pause st1 plays again with a Blue Harbour song.
 */
package com.melverex.client.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.melverex.client.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTMPlayerServiceTest {

    /**
     * Polls until the service is playing, its last track info starts with the artist, and the
     * foreground notification carries the station name as its title.
     */
    private static void waitForSong(String station, String artist) throws Exception {
        Host.waitFor(() -> Host.iplayer.getStatus() == UTMPlayerService.STATUS_PLAYING
                && Host.iplayer.getLastTrackInfo().startsWith(artist)
                && station.equals(shadowOf(Host.player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void playingAnotherStationSwitchesToIt() throws Exception {
        Host.start();
        Host.iplayer.play("st1");
        waitForSong("Test FM", "");
        Host.iplayer.play("st2");
        waitForSong("Radio Two", "Kite Club");
        Host.iplayer.pause();
        assertEquals(UTMPlayerService.STATUS_PAUSED, Host.iplayer.getStatus());
        Host.iplayer.play("st1");
        waitForSong("Test FM", "Blue Harbour");
    }
}
