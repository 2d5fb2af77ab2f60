package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.facebook.login.LoginManager;
import com.melverex.client.AppStart;
import com.melverex.client.ClientProperties;
import com.melverex.client.ClientPropertiesJackson;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.social.FacebookConnector;
import com.melverex.domain.User;
import com.melverex.rest.RestFactory;
import com.melverex.service.ServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** The login screen's jobs against the stand-in server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonLoginScreenActivityTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); trial start times are set as whole-day
     * offsets from now.
     */
    private static final long DAY = 86400000L;
    private Application app;
    /**
     * The same prefs file the app reads, opened in private mode, so values written here are what
     * the screen finds when it starts.
     */
    private SharedPreferences prefs;

    @Before
    public void freshProcess() throws Exception {
        // Runs the @After cleanup up front as well, so statics left by a test in another class
        // cannot leak into this one.
        clearStatics();
        standin.StandInServer.ensureRunning();
        // Must come before any activity is built: the login screen needs the providers and the
        // UserService binder that host() delivers.
        AppStart.host();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(UtmPrefs.PREFS_FILE, 0);
    }

    /** Statics outlive a Robolectric test; a new app process starts without them. */
    @After
    public void clearStatics() throws Exception {
        // Nulls FacebookConnector's singleton by reflection, so the next test builds a fresh one
        // for its own application instead of reusing one tied to a torn-down test.
        Field connector = FacebookConnector.class.getDeclaredField("sInstance");
        connector.setAccessible(true);
        connector.set(null, null);
        // Clears the Facebook SDK's current login, so a login made in one test is not still active
        // in the next.
        LoginManager.getInstance().logOut();
        // A static the activity class keeps across instances; it is reset so the next test sees it
        // unset, as a new process would.
        CommonLoginScreenActivity.handleCloseInstance = null;
    }

    @Test
    public void firstStartGuestStartsTrialAndOpensStationList() throws Exception {
        final CommonLoginScreenActivity a = start();
        // The buttons appear only after the screen's start-up work against the server finishes, so
        // the test waits instead of checking right after setup.
        waitFor(() -> a.tryGuestBtn.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.fbLoginBtn.getVisibility());
        assertNotEquals(View.VISIBLE, a.createAccountBtn.getVisibility());

        // Tapping guest must create a server user named "Guest", stamp the trial start, clear
        // first_start, open the station list and finish the login screen.
        a.tryGuestBtn.performClick();
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), nextScreen(a).getComponent().getClassName());
        User guest = RestFactory.getClientInstance().getUser(prefs.getString("user_id", null));
        assertEquals("Guest", guest.getUTuneMeProfile().getName());
        assertNotEquals(-1, prefs.getLong("not_signed_login_timestamp", -1));
        assertFalse(prefs.getBoolean("first_start", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void nextStartWithPreviousStationAndResumeOpensPlay() throws Exception {
        // A trial started just now leaves the full 50 days, which is what the toast below reports.
        String id = returningUser(true, System.currentTimeMillis());
        prefs.edit().putString("previous_station_id", "st1").commit();
        assertEquals(PlayActivity.class.getName(), nextScreen(start()).getComponent().getClassName());
        assertEquals(id, UtmApp.getInstance().getCurrentUser().getId());
        assertEquals("Registration due in 50 days", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextStartWithResumeOffOpensStationList() throws Exception {
        // Same stored previous station, but with resume off the user lands on the station list
        // instead of PlayActivity.
        returningUser(false, System.currentTimeMillis());
        prefs.edit().putString("previous_station_id", "st1").commit();
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), nextScreen(start()).getComponent().getClassName());
    }

    @Test
    public void noNetworkOffersSettingsOrExit() throws Exception {
        // A null active network makes the screen see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CommonLoginScreenActivity a = start();
        AlertDialog alert = alert();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("You are not currently connected to a network"));
        assertEquals("Exit", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Positive opens the wireless settings screen; the login screen then finishes rather than
        // waiting for the user to come back.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverUnreachableSaysUnavailableAfterRetries() throws Exception {
        // Reads the Properties object held inside the ClientProperties singleton by reflection, so
        // baseUrl can be changed in place for this test only.
        Field pojo = ClientPropertiesJackson.class.getDeclaredField("mPojo");
        pojo.setAccessible(true);
        Properties props = (Properties) pojo.get(ClientProperties.getInstance(app));
        String baseUrl = props.baseUrl;
        // The shared streaming API keeps the first base URL it is given: give it the right one first.
        ServiceConfig.initServerConfig(app, baseUrl, props.productCode);
        // Port 0 binds a free port. Once the try block closes the socket, the URL points at a port
        // with nothing listening, so every request the screen makes fails.
        try (ServerSocket s = new ServerSocket(0)) {
            props.baseUrl = "http://localhost:" + s.getLocalPort();
        }
        try {
            final CommonLoginScreenActivity a = start();
            AlertDialog alert = alert();
            assertEquals("Server unavailable. Please try later.", shadowOf(alert).getMessage().toString());
            // The retry toast must have shown before the final "unavailable" alert, proving the
            // screen retried rather than failing on the first error.
            assertTrue(ShadowToast.showedToast("Trying to establish connection to the server"));
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
        } finally {
            // Restores the URL because the Properties object is a singleton that later tests read.
            props.baseUrl = baseUrl;
        }
    }

    @Test
    public void minimumVersionAboveAppsShowsUpdateDialog() throws Exception {
        // The stand-in's product asks for version 1; this installed app is older.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        CommonLoginScreenActivity a = start();
        AlertDialog update = alert();
        assertEquals(app.getString(R.string.update_client), shadowOf(update).getMessage().toString());
        // Not cancelable, so back cannot dismiss the dialog and get past the version check.
        assertFalse(shadowOf(update).isCancelable());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Positive opens the store page for this package id and finishes the login screen.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
        // The guest option must stay hidden while an update is required.
        assertNotEquals(View.VISIBLE, a.tryGuestBtn.getVisibility());
    }

    @Test
    public void expiredTrialHidesGuestAndOpensNothing() throws Exception {
        // 51 days ago is past the 50-day trial, so this returning guest's trial has expired.
        returningUser(true, System.currentTimeMillis() - 51 * DAY);
        final CommonLoginScreenActivity a = start();
        waitFor(() -> a.createAccountBtn.getVisibility() == View.VISIBLE);
        // Keeps the looper running for 3 s after the buttons appear, so any late navigation would
        // have shown up before asserting that none happened.
        settle(3000);
        assertNotEquals(View.VISIBLE, a.tryGuestBtn.getVisibility());
        assertEquals(View.VISIBLE, a.fbLoginBtn.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void createAccountRegistersOwnAccountAndGoesOn() throws Exception {
        // Starts from an expired guest, so the create-account button is offered.
        String id = returningUser(true, System.currentTimeMillis() - 51 * DAY);
        final CommonLoginScreenActivity login = start();
        waitFor(() -> login.createAccountBtn.getVisibility() == View.VISIBLE);
        login.createAccountBtn.performClick();
        // The profile screen is opened for a result with the common_login flag. The following call
        // also takes the next plain started intent off the queue, so nextScreen(profile) below
        // waits for a later one.
        Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        assertEquals(ProfileViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("common_login", false));

        final ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, open).setup().get();
        // Registering with the email field empty must only toast; utuneme_login_success stays
        // false.
        profile.findViewById(R.id.profile_register_button).performClick();
        settle(500);
        assertEquals("Enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("utuneme_login_success", false));

        String email = "login" + System.nanoTime() + "@example.org";
        profile.emailText.setText(email);
        profile.findViewById(R.id.profile_register_button).performClick();
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), nextScreen(profile).getComponent().getClassName());
        assertTrue(prefs.getBoolean("utuneme_login_success", false));
        // The new account must carry the guest's existing user id, which shows the guest was
        // upgraded rather than replaced by a new user.
        assertEquals(id, RestFactory.getClientInstance().getUserByEmail(email).getId());
        assertTrue(login.isFinishing());

        // Logged in, the next start goes past the expired trial.
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), nextScreen(start()).getComponent().getClassName());
    }

    @Test
    public void facebookButtonLogsInAndGoesOn() throws Exception {
        // No prefs are seeded, so this is a first start with the Facebook button shown.
        final CommonLoginScreenActivity a = start();
        waitFor(() -> a.fbLoginBtn.getVisibility() == View.VISIBLE);
        a.fbLoginBtn.performClick();
        // No previous station on this device: FacebookConnector goes on to the station list.
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), nextScreen(a).getComponent().getClassName());
        assertTrue(FacebookConnector.getInstance(a).isLoggedIn());
        assertEquals(RestFactory.getClientInstance().getUserByFacebookId("fb1").getId(), prefs.getString("user_id", null));
        assertFalse(prefs.getBoolean("first_start", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void trialCountsWholeDaysAndEndsAfterDayFifty() {
        UtmApp utm = UtmApp.getInstance();
        // With no trial timestamp stored yet, the trial counts as expired, with an expiry count of
        // 1.
        assertTrue(utm.isTrialPeriodExpired());
        assertEquals(1, utm.getTrialExpiryCount());
        // Started exactly 50 days ago: still inside the trial, with a count of 0. One more day
        // (below) ends it.
        prefs.edit().putLong("not_signed_login_timestamp", System.currentTimeMillis() - 50 * DAY).commit();
        assertFalse(utm.isTrialPeriodExpired());
        assertEquals(0, utm.getTrialExpiryCount());
        prefs.edit().putLong("not_signed_login_timestamp", System.currentTimeMillis() - 51 * DAY).commit();
        assertTrue(utm.isTrialPeriodExpired());
    }

    @Test
    public void registrationToastFirstTimeThenAtFiveThreeOneDaysOncePerDay() {
        // With no network the screen stops at its network alert instead of going on. The toast
        // counts below then come only from the direct showTrialCountToast calls.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CommonLoginScreenActivity a = start();
        long now = System.currentTimeMillis();
        // Trace: 40 days left and never shown (-1) gives a toast. 5 left, last shown yesterday,
        // gives a toast; shown today gives none. 4 left is not one of the 5/3/1 days, so none. 3
        // and 1 give toasts.
        assertToast(a, 40, -1, "Registration due in 40 days");
        assertToast(a, 5, now - DAY, "Registration due in 5 days");
        assertToast(a, 5, now, null);
        assertToast(a, 4, now - DAY, null);
        assertToast(a, 3, now - DAY, "Registration due in 3 days");
        assertToast(a, 1, now - DAY, "Registration due in 1 days");
    }

    private void assertToast(CommonLoginScreenActivity a, int daysLeft, long lastShown, String text) {
        // Back-dates the trial start so that daysLeft remain: for 5, the timestamp is now minus 45
        // days.
        prefs.edit().putLong("not_signed_login_timestamp", System.currentTimeMillis() - (50 - daysLeft) * DAY)
                .putLong("show_trial_expire", lastShown).commit();
        int before = ShadowToast.shownToastCount();
        a.showTrialCountToast();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast count must grow by exactly one when text is expected and not at all otherwise.
        assertEquals(text == null ? before : before + 1, ShadowToast.shownToastCount());
        if (text != null) assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private CommonLoginScreenActivity start() {
        // Builds a new activity through create, start and resume without waiting. Its asynchronous
        // start-up only runs as the looper is pumped later.
        return Robolectric.buildActivity(CommonLoginScreenActivity.class).setup().get();
    }

    /** A user on the server, and this device's prefs as after an earlier start with it. */
    private String returningUser(boolean resume, long trialStart) throws Exception {
        User user = new User();
        // The resume flag lives in the server-side user settings, which decide PlayActivity versus
        // the station list on the next start.
        user.getUserSettings().setResumeFromLastStation(resume);
        String id = RestFactory.getClientInstance().addUser(user).getId();
        // Prefs as an earlier start would leave them: not a first start, this user current, and
        // the trial started at trialStart.
        prefs.edit().putBoolean("first_start", false).putString("user_id", id)
                .putLong("not_signed_login_timestamp", trialStart).commit();
        return id;
    }

    /** The alert on screen once the "Loading..." progress dialog has made way for it. */
    private static AlertDialog alert() throws Exception {
        // ProgressDialog is an AlertDialog subclass, so it is excluded explicitly. Otherwise the
        // "Loading..." dialog would satisfy the wait before the real alert shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent nextScreen(android.app.Activity from) throws Exception {
        // Peeks while polling so nothing is consumed early, then takes the intent off the queue
        // once it is there.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Unlike Host.waitFor, this idles the main looper without advancing its clock in 20 ms steps,
     * and it runs no started services or downloads. The 30 s wall-clock limit fails the test
     * through assertTrue.
     */
    private static void waitFor(Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!shown.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void settle(long ms) throws Exception {
        // Keeps idling for the whole period even when nothing changes; used before asserting that
        // something did not happen.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
