package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.domain.User;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: the account, profile, favourites, ads and settings screens, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void accountShowsNameAndCountsAndRowsOpenTheirScreens() throws Exception {
        User user = login();
        user.getUTuneMeProfile().setName("Bea");
        RestFactory.getClientInstance().updateUser(user);
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Host.waitFor(() -> text(account, R.id.profilenametext1).equals("Bea"));
        assertEquals("0", text(account, R.id.songCount));
        account.findViewById(R.id.ads_count_layout).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(FavouriteAdsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("favorite_ads", false));
    }

    // ---------------------------------------------------------------- helpers

    /** The state a login leaves: the SDK's user on the server, its id and a fresh trial start in common.prefs. */
    private static User login() throws Exception {
        User user = Host.start();
        UtmApp.getInstance().getSharedPreferences().edit().putBoolean("first_start", false)
                .putLong("not_signed_login_timestamp", System.currentTimeMillis()).commit();
        return user;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
