/*
 * Drives the play screen's sliding menu end to end. The toggle opens and closes it, its preset
 * grid lists the user's favourite stations, and each row starts its own screen. A preset click
 * starts PlayActivity and switches the current station, and the close row ends the app and stops
 * the player service. The user gets one favourite, st2, while st1 is current, so the grid is
 * expected to hold exactly that one preset.
 */
package com.melverex.client.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.FavSongsShowsActivity;
import com.melverex.client.activity.FavouriteAdsListActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.client.activity.ProfileViewActivity;
import com.melverex.client.activity.SettingsActivity;
import com.melverex.client.activity.WebViewActivity;
import com.melverex.domain.User;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuFragmentTest {

    /**
     * Clicks one menu row and consumes the next started-activity intent, checking that it targets
     * the given screen; rows are checked one after another so each intent is taken in turn.
     */
    private static void opens(PlayActivity a, View menu, int row, Class<?> screen) {
        menu.findViewById(row).performClick();
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensShowsPresetsOpensScreensAndExits() throws Exception {
        User user = Host.start();
        user.getFavourites().getStationFavourites().add(RestFactory.getClientInstance().getStation("st2"));
        UtmApp.getInstance().setCurrentStation(RestFactory.getClientInstance().getStation("st1"));
        // Built with no intent, so the activity starts from the current station set just above.
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class).setup().get();
        View toggle = a.findViewById(R.id.play_view_id).findViewById(R.id.menu_button);
        toggle.performClick();
        assertTrue(a.getSlidingMenu().isMenuShowing());
        toggle.performClick();
        assertFalse(a.getSlidingMenu().isMenuShowing());

        // The menu's views come from the fragment in menu_frame, not from the activity's own
        // layout.
        View menu = a.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
        GridView presets = (GridView) menu.findViewById(R.id.channel_container);
        Host.waitFor(() -> presets.getChildCount() == 1);
        View preset = presets.getChildAt(0);
        assertEquals("Radio Two", ((TextView) preset.findViewById(R.id.channel_radio_title)).getText().toString());

        // The menu is opened again so the now-playing row can be shown to close it.
        toggle.performClick();
        menu.findViewById(R.id.now_playing_layout).performClick();
        assertFalse(a.getSlidingMenu().isMenuShowing());
        opens(a, menu, R.id.browse_radios, DynamicBrowseAndSearchActivity.class);
        opens(a, menu, R.id.profile_pic_Layout, AccountActivity.class);
        opens(a, menu, R.id.linked_profiles_layout, ProfileLinkingActivity.class);
        opens(a, menu, R.id.coupons, WebViewActivity.class);
        opens(a, menu, R.id.favorite_songs_layout, FavSongsShowsActivity.class);
        opens(a, menu, R.id.my_profile_details_layout, ProfileViewActivity.class);
        opens(a, menu, R.id.played_ads, FavouriteAdsListActivity.class);
        opens(a, menu, R.id.settings, SettingsActivity.class);
        preset.performClick();
        assertEquals(PlayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A preset click updates the app's current station as well as starting the play screen.
        assertEquals("st2", UtmApp.getInstance().getCurrentStationId());

        menu.findViewById(R.id.close_application).performClick();
        Intent exit = shadowOf(a).getNextStartedActivity();
        // The exit flag on the started activity is "exit", while the service intent carries "Exit"
        // with a capital E.
        assertTrue(exit.getBooleanExtra("exit", false));
        assertTrue(UtmApp.getInstance().getExitStatus());
        Intent stop = shadowOf(a.getApplication()).getNextStartedService();
        // Several services may have been started by now, so intents are consumed until the one
        // carrying the Exit flag.
        while (!stop.getBooleanExtra("Exit", false)) {
            stop = shadowOf(a.getApplication()).getNextStartedService();
        }
        // The intent is handed straight to the player, and the test then waits until the service
        // has stopped itself.
        Host.player.onStartCommand(stop, 0, 7);
        Host.waitFor(() -> shadowOf(Host.player).isStoppedBySelf());
    }
}
