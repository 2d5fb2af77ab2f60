package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.fragment.SearchedStationListFragment;
import com.melverex.domain.User;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tall screen lets more rows be laid out, since rows() reads only the children the ListView
 * currently has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class DynamicBrowseAndSearchActivityTest {

    static DynamicBrowseAndSearchActivity open(Intent intent) throws Exception {
        DynamicBrowseAndSearchActivity a = Robolectric.buildActivity(DynamicBrowseAndSearchActivity.class, intent).setup().get();
        // Rows load asynchronously, so the screen counts as open only once at least one row shows.
        Host.waitFor(() -> rows(a).size() > 0);
        return a;
    }

    private static ListView list(DynamicBrowseAndSearchActivity a) {
        ListFragment f = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        // Returns null while the fragment is missing or its view is not yet created, so rows()
        // gives an empty list instead of throwing.
        return f == null || f.getView() == null ? null : f.getListView();
    }

    private static String label(View row) {
        // A row is either a TextView itself or contains one with id station_name.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.station_name))).getText().toString();
    }

    static List<String> rows(DynamicBrowseAndSearchActivity a) {
        List<String> names = new ArrayList<String>();
        ListView lv = list(a);
        // Covers only rows currently laid out as children, not every adapter item.
        for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
            names.add(label(lv.getChildAt(i)));
        }
        return names;
    }

    /** Taps the row with this text, then waits until the screen shows a row with the next text. */
    static void tap(DynamicBrowseAndSearchActivity a, String name, String next) throws Exception {
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (label(row).equals(name)) {
                // Rows with their own click listener are clicked directly. Others go through the
                // ListView's item click with their position and id, as a tap on the list would.
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                }
                // A null next makes the condition true at once, for taps that leave the screen
                // instead of loading new rows.
                Host.waitFor(() -> next == null || rows(a).contains(next));
                return;
            }
        }
        fail("no row " + name + " in " + rows(a));
    }

    private static void search(DynamicBrowseAndSearchActivity a, String text) throws Exception {
        ((EditText) a.findViewById(R.id.searchEditText)).setText(text);
        a.findViewById(R.id.searchButton).performClick();
        // With a condition that is already true, Host.waitFor skips its loop and only idles the
        // main looper once, so the work the click posted runs.
        Host.waitFor(() -> true);
    }

    static String toast() throws Exception {
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The app's toasts use a custom view, so the text is read from its toastText view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void browseStepsDownAndBackAndFeelsLucky() throws Exception {
        Host.start();
        DynamicBrowseAndSearchActivity a = open(new Intent(UtmApp.getInstance(), DynamicBrowseAndSearchActivity.class));
        assertTrue(rows(a).containsAll(Arrays.asList("Country", "Featured", "I Feel Lucky", "Language")));
        tap(a, "Country", "Ireland");
        assertTrue(rows(a).contains("United Kingdom"));
        tap(a, "Ireland", "Radio Two");
        assertFalse(rows(a).contains("Test FM"));
        // Leaving search steps back one level, to the country list.
        a.findViewById(R.id.back_button_from_search).performClick();
        Host.waitFor(() -> rows(a).contains("Ireland"));
        a.onBackPressed();
        Host.waitFor(() -> rows(a).contains("Country"));

        // I Feel Lucky opens PlayActivity on its own, with a current station chosen, and finishes
        // the browser.
        tap(a, "I Feel Lucky", null);
        Intent next = Host.nextStarted(a);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(UtmApp.getInstance().getCurrentStation());
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchFindsByAnyFieldAndToastsEmptyAndMissing() throws Exception {
        Host.start();
        DynamicBrowseAndSearchActivity a = open(new Intent(UtmApp.getInstance(), DynamicBrowseAndSearchActivity.class));
        // An empty query must toast a prompt instead of searching.
        search(a, "");
        assertEquals("Enter a station name!", toast());
        search(a, "rock");
        Host.waitFor(() -> rows(a).contains("Radio Two"));
        assertFalse(rows(a).contains("Test FM"));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof SearchedStationListFragment);
        search(a, "no such station");
        assertEquals("No stations available with that name", toast());
    }

    @Test
    public void searchKeepsToTheChosenCategoryAndGenre() throws Exception {
        Host.start();
        DynamicBrowseAndSearchActivity a = open(new Intent(UtmApp.getInstance(), DynamicBrowseAndSearchActivity.class));
        tap(a, "Featured", "Test FM");
        // After Featured is chosen, search must match only stations inside that category.
        search(a, "english");
        assertEquals(Arrays.asList("Test FM"), rows(a));
        a.onBackPressed();
        a.onBackPressed();
        Host.waitFor(() -> rows(a).contains("Country"));
        tap(a, "Country", "Ireland");
        tap(a, "Ireland", "Radio Two");
        search(a, "english");
        assertEquals(Arrays.asList("Radio Two"), rows(a));
    }

    @Test
    public void favouriteModeListsFavouritesAndNoLuckyDip() throws Exception {
        User user = Host.start();
        // Adds st2 to the current user's favourites in memory before the screen opens, so
        // favourite mode has one station to list.
        user.getFavourites().getStationFavourites().add(RestFactory.getClientInstance().getStation("st2"));
        DynamicBrowseAndSearchActivity a = open(new Intent(UtmApp.getInstance(), DynamicBrowseAndSearchActivity.class)
                .putExtra("Favourite", true));
        assertTrue(rows(a).contains("Favorites"));
        assertFalse(rows(a).contains("I Feel Lucky"));
        tap(a, "Favorites", "Radio Two");
        assertEquals(Arrays.asList("Radio Two"), rows(a));
    }
}
