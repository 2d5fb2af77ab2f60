/*
 * Robolectric tests of the favourite-stations list screen that drive it as a user would and then
 * check the favourites the REST client reports for the user. openList builds the activity and
 * waits until its station bar shows. favouriteRadioTwo saves station st2 as the user's only
 * favourite before a screen opens. favourites reads the saved ids back, so a test can wait until a
 * save has reached the server.
 */
package com.melverex.client.activity;

import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.open;
import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.tap;
import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.fragment.FixedRadioGridFragment;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.rest.RestClientImpl;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every test runs on a 480dp by 1200dp screen; the list checks below count laid-out child views,
 * and that count depends on the screen size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class FavouriteStationsListActivityTest {

    /**
     * Fetches the user from the REST client on every call and returns its station favourite ids in
     * list order, so polling it sees the server's state rather than the screen's.
     */
    private static List<String> favourites(String userId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Station s : RestFactory.getClientInstance().getUser(userId).getFavourites().getStationFavourites()) {
            ids.add(s.getId());
        }
        return ids;
    }

    private static FavouriteStationsListActivity openList() throws Exception {
        FavouriteStationsListActivity f = Robolectric.buildActivity(FavouriteStationsListActivity.class).setup().get();
        // The station bar becomes visible only once loading is done, so callers get a settled
        // screen.
        Host.waitFor(() -> f.findViewById(R.id.displayStationBar).getVisibility() == View.VISIBLE);
        return f;
    }

    private static String favouriteRadioTwo() throws Exception {
        User user = Host.start();
        // Replaces the whole favourites list with one holding only st2 and saves it, so a screen
        // opened afterwards loads that single favourite.
        user.getFavourites().setStationFavourites(new ArrayList<Station>(Arrays.asList(RestFactory.getClientInstance().getStation("st2"))));
        RestFactory.getClientInstance().updateUser(user);
        return user.getId();
    }

    @Test
    public void addFromBrowseSaveListAndRemove() throws Exception {
        final String uid = Host.start().getId();
        FavouriteStationsListActivity f = openList();
        // The user from Host.start is expected to have no favourites yet, so the empty message
        // shows.
        assertEquals(View.VISIBLE, f.findViewById(R.id.empty_msg_layout).getVisibility());
        f.findViewById(R.id.addStationButton).performClick();
        Intent add = Host.nextStarted(f);
        // The browse screen is opened in favourite-adding mode through this extra; the toast
        // checked below depends on it.
        assertTrue(add.getBooleanExtra("Favourite", false));

        DynamicBrowseAndSearchActivity b = open(add);
        tap(b, "Country", "Ireland");
        tap(b, "Ireland", "Radio Two");
        tap(b, "Radio Two", null);
        assertEquals("Radio Two added to favourite list", toast());
        // Done saves the choice; the wait covers the save finishing after the click returns.
        b.findViewById(R.id.favAddDone).performClick();
        Host.waitFor(() -> favourites(uid).contains("st2"));

        // A second list screen reloads from the server, so the row it shows proves the favourite
        // was saved.
        FavouriteStationsListActivity g = openList();
        ListView list = (ListView) g.findViewById(R.id.fav_radio_listview);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Radio Two", ((TextView) list.getChildAt(0).findViewById(R.id.station_name)).getText().toString());
        g.findViewById(R.id.editStationButton).performClick();
        // Entering edit mode redraws the rows, so the test waits for the row again before tapping
        // its delete button.
        Host.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.deleteStationButton).performClick();
        g.findViewById(R.id.done_editing).performClick();
        // The removal is saved only on Done; the empty message is checked after the server list is
        // empty.
        Host.waitFor(() -> favourites(uid).isEmpty());
        assertEquals(View.VISIBLE, g.findViewById(R.id.empty_msg_layout).getVisibility());
    }

    @Test
    public void leftWhileTheUserLoadsThenBackItUnstarsAndAFailedSaveIsTold() throws Exception {
        String uid = favouriteRadioTwo();
        // With no current user, the screen has to load one in the background and shows a progress
        // dialog meanwhile.
        UtmApp.getInstance().setCurrentUser(null);
        // The user is loaded in the background, here only when the test runs the load.
        List<Runnable> loads = new ArrayList<Runnable>();
        // Queues each AsyncTask runnable in loads instead of running it, so the load stays pending
        // until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<FavouriteStationsListActivity> c = Robolectric.buildActivity(FavouriteStationsListActivity.class).setup();
        FavouriteStationsListActivity f = c.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the screen with the load still pending must dismiss the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        c.restart().resume();
        // loads.size() is read on every pass, so loads queued while one runs also get run; a
        // for-each loop would throw ConcurrentModificationException.
        for (int i = 0; i < loads.size(); i++) {
            loads.get(i).run();
        }
        ListView list = (ListView) f.findViewById(R.id.fav_radio_listview);
        Host.waitFor(() -> list.getChildCount() == 1);
        f.findViewById(R.id.editStationButton).performClick();
        Host.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.deleteStationButton).performClick();
        // Port 0 picks a free port, and the socket closes at the end of the block, so the client
        // points at a port where nothing listens and the save fails.
        try (ServerSocket down = new ServerSocket(0)) {
            f.setMelverexRestService(new RestClientImpl("http://localhost:" + down.getLocalPort(), "RADIO"));
        }
        f.findViewById(R.id.done_editing).performClick();
        assertEquals("Could not save the changes to your favourite stations", toast());
        // The failed save leaves st2 in the server's favourites.
        assertEquals(Arrays.asList("st2"), favourites(uid));
    }

    @Test
    public void fixedGridShowsTheFavouritesOnceTheStationsAreCached() throws Exception {
        favouriteRadioTwo();
        FavouriteStationsListActivity f = openList();
        // The cached flag is set before the fragment is added, so the grid is built from cached
        // stations.
        UtmApp.getInstance().setRadioCachedStatus(true);
        FixedRadioGridFragment grid = new FixedRadioGridFragment();
        f.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commit();
        // Creates the fragment's view now, so getView is not null on the next line.
        f.getSupportFragmentManager().executePendingTransactions();
        // One grid item: the single favourite, st2.
        assertEquals(1, ((GridView) grid.getView().findViewById(R.id.channel_container)).getAdapter().getCount());
    }
}
