/*
 * Drives the first-run station picker end to end. Once the station grid has filled, the test
 * clicks the cell tagged st2. It then checks that the started intent names PlayActivity with that
 * station id, and that the picker is finishing. The same intent builds the play screen, and the
 * test polls until the player service reports playing with Radio Two as its notification title.
 */
package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.service.UTMPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitialStationSelectorTest {

    @Test
    public void tappedLogoOpensAndPlaysThatStation() throws Exception {
        Host.start();
        InitialStationSelector s = Robolectric.buildActivity(InitialStationSelector.class).setup().get();
        GridView grid = (GridView) s.findViewById(R.id.station_grid);
        // Cells are matched by their view tag rather than by position, so the order in which the
        // grid fills does not matter.
        Host.waitFor(() -> grid.getChildCount() >= 2);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if ("st2".equals(cell.getTag())) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
            }
        }
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("st2", next.getStringExtra("com.melverex.extra.STATION_ID"));
        assertTrue(s.isFinishing());

        Robolectric.buildActivity(PlayActivity.class, next).setup();
        Host.waitFor(() -> Host.iplayer.getStatus() == UTMPlayerService.STATUS_PLAYING
                && shadowOf(Host.player).getLastForegroundNotification() != null
                && "Radio Two".equals(shadowOf(Host.player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
    }
}
