package com.melverex.client.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.CommonLoginScreenActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.domain.User;
import com.melverex.rest.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Issue 9: Facebook and Twitter jobs, driven from the screens a user would be on, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectorsTest {

    private UtmApp app;
    private User user;
    private RestClient server;

    @Before
    public void freshProcess() throws Exception {
        // A device process starts with no connector, no Facebook token and no Twitter login in flight;
        // Robolectric keeps these statics from earlier tests of the same JVM.
        setStatic(FacebookConnector.class, "sInstance", null);
        setStatic(FacebookConnector.class, "login", false);
        AccessToken.setCurrentAccessToken(null);
        for (String f : new String[] {"twitter", "requestToken", "status"}) setStatic(TwitterConnector.class, f, null);
        setStatic(TwitterConnector.class, "interactionStatus", 0);
        setStatic(TwitterConnector.class, "callback_type", -1);
        setStatic(TwitterConnector.class, "isOpenTwitterTab", false);
        user = Host.start();
        app = UtmApp.getInstance();
        server = app.getMelverexRestService();
    }

    // ---------------------------------------------------------------- job 1: Facebook login

    @Test
    public void facebookLoginFromLoginScreenRestoresUserByFacebookIdAndOpensBrowse() throws Exception {
        Activity login = Robolectric.buildActivity(CommonLoginScreenActivity.class).setup().get();
        View button = login.findViewById(R.id.facebookLoginBtn);
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.hasOnClickListeners());
        button.performClick();
        // The seeded account already has this Facebook id: the user picks "Revert" to take it over.
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = waitForStart(login);
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), next.getComponent().getClassName());
        User user = app.getCurrentUser();
        assertEquals("fb1", user.getFacebookProfile().getFacebookId());
        assertEquals("Ann Example", user.getFacebookProfile().getName());
        assertEquals(user.getId(), prefs().getString("user_id", null));
        assertEquals(user.getId(), server.getUserByFacebookId("fb1").getId());
        assertTrue(server.getUser(user.getId()).getFacebookProfile().getLikedPages().contains("page1"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void graphErrorResetsTheScreenTheLoginStartedFrom() throws Exception {
        signedUp();
        ProfileLinkingActivity linking = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        linking.findViewById(R.id.facebook_login_Button).performClick();
        assertEquals("Please wait ..", text(linking, R.id.loadingText));
        // A Graph error while the login runs: the connector hands the screen back its login button.
        FacebookConnector.getInstance(linking).handleErrorState();
        idle();
        assertEquals(View.VISIBLE, linking.findViewById(R.id.facebook_login_Button).getVisibility());
        assertEquals("", text(linking, R.id.loadingText));
        assertTrue(!FacebookConnector.dialog.isShowing());
        waitFor(() -> AccessToken.getCurrentAccessToken() != null);
    }

    // ---------------------------------------------------------------- helpers

    /** The SDK's user (Host.start) as the login screen leaves it after "try": past the first start, in its trial. */
    private void signedUp() {
        prefs().edit().putBoolean("first_start", false).putLong("not_signed_login_timestamp", System.currentTimeMillis()).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent waitForStart(Activity a) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static AlertDialog waitForDialog() throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
