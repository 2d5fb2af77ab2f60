package com.melverex.client.activity;

import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.open;
import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.tap;
import static com.melverex.client.activity.DynamicBrowseAndSearchActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.domain.Station;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class FavouriteStationsListActivityTest {

    /**
     * Reads the server's copy of the user, so a match proves the change was saved and not just
     * held locally.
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
        // The station bar appearing is the sign that loading has finished.
        Host.waitFor(() -> f.findViewById(R.id.displayStationBar).getVisibility() == View.VISIBLE);
        return f;
    }

    @Test
    public void addFromBrowseSaveListAndRemove() throws Exception {
        final String uid = Host.start().getId();
        FavouriteStationsListActivity f = openList();
        // A new user has no favourites, so the empty message shows first.
        assertEquals(View.VISIBLE, f.findViewById(R.id.empty_msg_layout).getVisibility());
        f.findViewById(R.id.addStationButton).performClick();
        Intent add = Host.nextStarted(f);
        // The add button opens browsing in favourite mode.
        assertTrue(add.getBooleanExtra("Favourite", false));

        DynamicBrowseAndSearchActivity b = open(add);
        tap(b, "Country", "Ireland");
        tap(b, "Ireland", "Radio Two");
        // In favourite mode tapping a station adds it, shows a toast and stays on the list, so
        // there is no next row to wait for.
        tap(b, "Radio Two", null);
        assertEquals("Radio Two added to favourite list", toast());
        // The additions only reach the server once Done is pressed.
        b.findViewById(R.id.favAddDone).performClick();
        Host.waitFor(() -> favourites(uid).contains("st2"));

        // A fresh screen loads the list again, showing what was saved.
        FavouriteStationsListActivity g = openList();
        ListView list = (ListView) g.findViewById(R.id.fav_radio_listview);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Radio Two", ((TextView) list.getChildAt(0).findViewById(R.id.station_name)).getText().toString());
        g.findViewById(R.id.editStationButton).performClick();
        // Edit mode rebuilds the rows with delete buttons, so the wait runs again before the row
        // is read.
        Host.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.deleteStationButton).performClick();
        // The delete is saved only when editing ends.
        g.findViewById(R.id.done_editing).performClick();
        Host.waitFor(() -> favourites(uid).isEmpty());
        assertEquals(View.VISIBLE, g.findViewById(R.id.empty_msg_layout).getVisibility());
    }
}
