/*
 * Exercises the play screen against the client from RestFactory, opening a station by storing it
 * on the app before building PlayActivity. One test follows playback from an ad through a song, a
 * location fix, starring, pausing and a station switch. Another walks the tab pages and their
 * buttons and watches them follow user and station changes, and a third checks that the star
 * refuses a fifty-first favourite. Helpers read the player's foreground notification, ask the
 * server about favourites, broadcast a station change and find a tab's fragment; most checks poll
 * through Host.waitFor.
 */
package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melverex.client.AppConstants;
import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.fragment.ContactTabFragment;
import com.melverex.client.fragment.ProgramListTabFragment;
import com.melverex.client.fragment.TwitterFeedTabFragment;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.client.util.TabsAdapter;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * Shared by every test and helper; favourites are read back through it, so checks see server
     * state rather than the local User object.
     */
    private static final RestClient server = RestFactory.getClientInstance();

    /** Opens the play screen the way the browse screen does once a station was picked. */
    private static PlayActivity open(String stationId) throws Exception {
        // The station is stored on the app before the activity is built, and the intent carries
        // only flags, with no station id.
        UtmApp.getInstance().setCurrentStation(server.getStation(stationId));
        return Robolectric.buildActivity(PlayActivity.class, new Intent(UtmApp.getInstance(), PlayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
    }

    private static String notificationTitle() {
        Notification n = shadowOf(Host.player).getLastForegroundNotification();
        // Yields null until the service has posted a foreground notification, so polling
        // conditions can call this before playback starts.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static boolean favourite(String userId, String stationId) throws Exception {
        // Fetches the user from the server on every call, so a wait on this succeeds only once the
        // star's change has reached the server.
        for (Station s : server.getUser(userId).getFavourites().getStationFavourites()) {
            if (s.getId().equals(stationId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickedStationPlaysIsStarredPausesAndChanges() throws Exception {
        User user = Host.start();
        final AtomicLong pcm = new AtomicLong();
        // Totals the bytes written to any AudioTrack, so a positive count shows that audio data
        // reached the output and not just that the status changed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        PlayActivity a = open("st1");
        // An ad (the pre-roll or one in the stream) plays as an advertisement.
        Host.waitFor(() -> Host.iplayer.getStatus() == UTMPlayerService.STATUS_PLAYING_AD);
        assertEquals(a.getString(R.string.advertisement), Host.iplayer.getLastTrackInfo());
        boolean shown = false;
        // Scans every broadcast sent so far for the show-ad-position event carrying an ad id.
        for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents()) {
            shown |= AppConstants.EVENT_SHOW_AD_POSITION.equals(i.getAction()) && i.getStringExtra("ad_id") != null;
        }
        assertTrue(shown);

        // Then the station's songs play, named on the player bar and in the notification.
        TextView track = (TextView) a.findViewById(R.id.player_track);
        // Waits for real output and consistent text: the player bar's text must end the service's
        // last track info, and the notification's info text must equal that info exactly.
        Host.waitFor(() -> Host.iplayer.getStatus() == UTMPlayerService.STATUS_PLAYING && pcm.get() > 0
                && track.getText().length() > 0 && Host.iplayer.getLastTrackInfo().endsWith(track.getText().toString())
                && Host.iplayer.getLastTrackInfo().equals(shadowOf(Host.player).getLastForegroundNotification()
                        .extras.getString(Notification.EXTRA_INFO_TEXT)));
        assertEquals("Test FM", notificationTitle());
        // The device's GPS gives a fix, which the app may read as its manifest asks; the
        // playing station's ads are then updated.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        // The fix is fed through the shadowed LocationManager, and the ad update is then looked
        // for among the intents in Host.ranServices.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.waitFor(() -> Host.ranServices.stream().anyMatch(i -> "com.melverex.intent.action.UPDATE_ADS".equals(i.getAction())
                && "st1".equals(i.getStringExtra("com.melverex.intent.extra.STATION_ID"))));

        // Starring is confirmed on the server through favourite, not from the toggle's own state.
        a.findViewById(R.id.station_fav_star).performClick();
        Host.waitFor(() -> favourite(user.getId(), "st1"));

        a.findViewById(R.id.player_play_button).performClick();
        // Checked without waiting, so the pause is expected to have taken effect by the time the
        // click returns.
        assertEquals(UTMPlayerService.STATUS_PAUSED, Host.iplayer.getStatus());

        // The sliding menu's station grid switches through changeStation while paused.
        a.changeStation("st2");
        Host.waitFor(() -> "Radio Two".equals(notificationTitle())
                && Host.iplayer.getLastTrackInfo().startsWith("Kite Club"));
        // Switching stations while paused is expected to resume playback; the cover art URL is
        // polled separately from the track info.
        assertEquals(UTMPlayerService.STATUS_PLAYING, Host.iplayer.getStatus());
        Host.waitFor(() -> "http://localhost/img/so2.png".equals(Host.iplayer.getLastSongCoverArtUrl()));
    }

    @Test
    public void tabsFollowTheStationAndReachTheirPages() throws Exception {
        Host.start();
        PlayActivity a = open("st1");
        // Waits until the fragment for the fifth page, index 4, can be found by its tag.
        Host.waitFor(() -> page(a, 4) != null);
        PagerAdapter pages = ((ViewPager) a.findViewById(R.id.play_pager)).getAdapter();
        String[] titles = {"Now Playing", "Schedule", "Facebook", "Twitter", "Keep In Touch"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i));
        }
        // Page 1 is the schedule; its row count is polled rather than read once.
        ListView schedule = ((ProgramListTabFragment) page(a, 1)).getListView();
        Host.waitFor(() -> schedule.getCount() > 0);

        ContactTabFragment contact = (ContactTabFragment) page(a, 4);
        contact.getView().findViewById(R.id.contact_call_button).performClick();
        // Each button's intent is consumed in turn from the activity's record of started
        // activities.
        assertEquals("tel:+441234000001", shadowOf(a).getNextStartedActivity().getDataString());
        contact.getView().findViewById(R.id.contact_sms_button).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("sms:81234", sms.getDataString());
        assertEquals("HELLO", sms.getStringExtra("sms_body"));
        contact.getView().findViewById(R.id.contact_email_button).performClick();
        // The email button's started intent wraps the mail intent in EXTRA_INTENT, as a chooser
        // does, so the action is read from the inner intent.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        android.view.View login = page(a, 2).getView().findViewById(R.id.facebook_login_Button);
        // The login button is hidden first, so the visibility check proves that
        // handleFacebookErrorState showed it again.
        login.setVisibility(android.view.View.GONE);
        a.handleFacebookErrorState();
        assertEquals(android.view.View.VISIBLE, login.getVisibility());

        // A new user id (after a login) refreshes the star and reaches the pages.
        UtmApp.getInstance().getCurrentUser().getFavourites().getStationFavourites().add(server.getStation("st1"));
        a.onUserIDChanged();
        assertTrue(((ToggleButton) a.findViewById(R.id.station_fav_star)).isChecked());

        // A station change reaches the pages, and a tab the new station lacks goes.
        change(a, server.getStation("st2"));
        // The contact page is polled until it shows the second station's number, which shows the
        // broadcast reached the pages.
        Host.waitFor(() -> ((TextView) page(a, 4).getView().findViewById(R.id.contact_call_textview))
                .getText().toString().contains("+35312340002"));
        assertEquals("Radio Two", ((TextView) a.findViewById(R.id.play_view_id).findViewById(R.id.station_name)).getText().toString());
        Station noFacebook = server.getStation("st2");
        // Without a Facebook page id the Facebook tab is dropped: Twitter moves from index 3 to 2,
        // Contact from 4 to 3, and the count falls from five to four.
        noFacebook.setFacebookPageId(null);
        change(a, noFacebook);
        Host.waitFor(() -> page(a, 3) instanceof ContactTabFragment);
        assertTrue(page(a, 2) instanceof TwitterFeedTabFragment);
        assertEquals(4, ((ViewPager) a.findViewById(R.id.play_pager)).getAdapter().getCount());
    }

    private static void change(PlayActivity a, Station station) {
        UtmApp.getInstance().setCurrentStation(station);
        // Stores the station before broadcasting its id, so anything that reads the app's current
        // station on receiving the broadcast sees the new one.
        StationChangeCallback.broadcast(a, station.getId());
    }

    @Test
    public void starRefusesTheFiftyFirstFavourite() throws Exception {
        User user = Host.start();
        Station other = server.getStation("st2");
        // The same station is added fifty times, and updateUser saves that list on the server; the
        // later size check relies on the list keeping all fifty.
        for (int i = 0; i < 50; i++) {
            user.getFavourites().getStationFavourites().add(other);
        }
        server.updateUser(user);
        PlayActivity a = open("st1");
        ToggleButton star = (ToggleButton) a.findViewById(R.id.station_fav_star);
        star.performClick();
        Host.waitFor(() -> true);
        // After the refused click the star stays unchecked, the local list stays at fifty, and a
        // custom toast view explains the limit.
        assertFalse(star.isChecked());
        assertEquals(50, user.getFavourites().getStationFavourites().size());
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText))
                .getText().toString().startsWith("You already have 50 favourite stations."));
    }

    private static Fragment page(PlayActivity a, int position) {
        // Fragment tags come from TabsAdapter.makeFragmentName for the pager id and position; the
        // lookup gives null while that page has no fragment added.
        return a.getSupportFragmentManager().findFragmentByTag(TabsAdapter.makeFragmentName(R.id.play_pager, position));
    }
}
