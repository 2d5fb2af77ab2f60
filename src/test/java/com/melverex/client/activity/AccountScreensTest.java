package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.domain.User;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.service.ServiceConfig;
import com.melverex.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

/** Issue 10: the account, profile, favourites, ads and settings screens, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void accountShowsNameAndCountsAndRowsOpenTheirScreens() throws Exception {
        User user = new User();
        user.getUTuneMeProfile().setName("Bea");
        login(user);
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> text(account, R.id.profilenametext1).equals("Bea"));
        assertEquals("0", text(account, R.id.songCount));
        account.findViewById(R.id.ads_count_layout).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(FavouriteAdsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("favorite_ads", false));
    }

    // ---------------------------------------------------------------- helpers

    /** The state the login screen leaves: a user on the server, its id and a fresh trial start in common.prefs. */
    private static User login(User user) throws Exception {
        StandInServer.ensureRunning();
        UtmApp app = UtmApp.getInstance();
        ServiceConfig.initServerConfig(app, "http://localhost", "RADIO"); // the SDK set-up the login screen runs
        bindable(UserService.class, Robolectric.setupService(UserService.class).onBind(null));
        bindable(UTMPlayerService.class, Robolectric.buildService(UTMPlayerService.class).create().get().onBind(null));
        User added = app.getMelverexRestService().addUser(user);
        app.getSharedPreferences().edit().putString("user_id", added.getId()).putBoolean("first_start", false)
                .putLong("not_signed_login_timestamp", System.currentTimeMillis()).commit();
        return added;
    }

    /** The host's part of bindService: hands out the real service's binder. */
    private static void bindable(Class<?> type, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
