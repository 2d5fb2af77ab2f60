package com.melverex.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import com.melverex.provider.SongsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SongServiceTest {

    /**
     * JUnit creates a new instance for each test, so these fields are set up again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void configure() throws Exception {
        StandInServer.ensureRunning();
        Device.createProviders();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO");
    }

    /**
     * Returns the id of the last played song once one exists. This needs the recently played list
     * to be empty when the test starts; otherwise the wait could end at once with an older id.
     */
    private String playTitle(String title) throws Exception {
        Robolectric.buildService(SongService.class, new Intent(app, SongService.class)
                .putExtra(SongService.KEY_ID3_TAG, title)
                .putExtra(SongService.KEY_CURRENT_STATION, "st1")).create().startCommand(0, 1);
        Device.waitFor(() -> SongsContract.RecentlyPlayedSongs.getLastSong(cr) != null);
        return SongsContract.RecentlyPlayedSongs.getLastSong(cr);
    }

    @Test
    public void unknownTitleIsAddedWithLastFmCoverAndStored() throws Exception {
        String songId = playTitle("The Lanterns - Slow River");

        assertEquals("The Lanterns - Slow River", SongsContract.Songs.getNameTag(cr, songId));
        assertEquals("http://localhost/img/lfm1.png", SongsContract.Songs.getCoverArtUrl(cr, songId));
    }

    @Test
    public void hyphenInTheArtistsNameStaysInTheArtistForTheCover() throws Exception {
        // "Sun-Ra" has a hyphen with no spaces, while " - " with spaces separates artist from
        // title. The expected cover is the one for artist "Sun-Ra Trio".
        String songId = playTitle("Sun-Ra Trio - Night Bus");

        assertEquals("http://localhost/img/lfm4.png", SongsContract.Songs.getCoverArtUrl(cr, songId));
    }

    @Test
    public void titleKnownToTheServerKeepsTheServerSongAndCover() throws Exception {
        String songId = playTitle("Blue Harbour - Morning Light");

        // The title matches server song so1, so the service uses that existing id and the server's
        // cover rather than creating a new song.
        assertEquals("so1", songId);
        assertEquals("http://localhost/img/so1.png", SongsContract.Songs.getCoverArtUrl(cr, songId));
    }
}
