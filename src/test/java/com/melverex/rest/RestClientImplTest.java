/*
 * Drives the RestClient handed out by RestFactory after ServiceConfig.initServerConfig, against
 * the server StandInServer keeps running. It covers session and product, a new user, that user's
 * stations and ads, a favourite song added to the user, a client event, and an unknown song. Later
 * calls use the user id and song returned by earlier ones, so the steps depend on their order. The
 * expected counts and ids depend on the data that server holds.
 */
package com.melverex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melverex.domain.Ad;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;
import com.melverex.domain.User;
import com.melverex.domain.type.AdInventoryTypeEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.service.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RestClientImplTest {

    @Test
    public void clientKeepsWhatItSendsAndReportsUnknownSongs() throws Exception {
        StandInServer.ensureRunning();
        // The SDK start-up path: it initialises RestFactory, whose client is then handed out.
        ServiceConfig.initServerConfig(RuntimeEnvironment.getApplication(), "http://localhost", "RADIO");
        RestClient client = RestFactory.getClientInstance();

        // A session key is already present when the client is handed out, before any user call is
        // made.
        assertNotNull(client.getSessionKey());
        assertEquals("RADIO", client.getProduct().getProductCode());

        // addUser returns the server's copy of the user with an id assigned, and every later user
        // call uses that id.
        User user = client.addUser(new User());
        assertNotNull(user.getId());
        assertEquals(user.getId(), client.getUser(user.getId()).getId());

        List<SimpleStation> stations = client.getSimpleStationsForUser(user.getId()).getSimpleStations();
        assertEquals(2, stations.size());
        // For a newly created user, the first station is not marked as a favourite.
        assertFalse(stations.get(0).isFavourite());
        assertEquals("Test FM", client.getStation("st1").getName());

        List<Ad> ads = client.getAdsForUserStation(user.getId(), "st1").getAds();
        assertEquals("ad1", ads.get(0).getId());
        assertTrue(ads.get(0).getAdInventoryTypes().contains(AdInventoryTypeEnum.IN_STREAM));

        // As the player screen does it: the favourite is saved, added to the user, and the user saved.
        Song song = client.getSong("Blue Harbour - Morning Light");
        SongFav fav = client.addSongFav(new SongFav(song, "Test FM", System.currentTimeMillis()));
        assertNotNull(fav.getId());
        // The favourite is attached to the local user object and only counts once updateUser saves
        // it. getUserFavourites then reports exactly one entry.
        user.getFavourites().addSongFavourite(fav);
        client.updateUser(user);
        List<SongFav> favs = client.getUserFavourites(user.getId()).getSongFavourites();
        assertEquals(1, favs.size());
        assertEquals("Blue Harbour - Morning Light", favs.get(0).getSong().getName());

        ClientEvent event = new ClientEvent();
        event.setEventType(EventTypeEnum.SONG_INTERACTION);
        // The returned event carries an _id that the server assigned.
        assertNotNull(client.sendEvent(event)._id);

        // 404 is how SongService learns that a title is not on the server yet.
        assertThrows(FileNotFoundException.class, () -> client.getSong("Nobody - Unknown Song"));
    }
}
