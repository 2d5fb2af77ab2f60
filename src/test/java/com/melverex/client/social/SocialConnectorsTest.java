/*
 * Robolectric tests of the app's Facebook and Twitter features, each started from a screen a user
 * reaches: the login, profile-linking and profile screens, the player's Facebook and Twitter tabs,
 * its now-playing page and the ad screen. freshProcess resets the connectors' static state by
 * reflection before and after every test. start then creates the user and keeps the app and its
 * REST service. Helpers act for the user and the outside world: loginGoesOn finishes a Facebook
 * login, authorize plays the browser's part of the Twitter OAuth redirect, and graph and twitter
 * read back over HTTP what the app posted. Most steps poll through Host.waitFor because the app's
 * work completes later.
 */
package com.melverex.client.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.AdDetailsActivity;
import com.melverex.client.activity.CommonLoginScreenActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.client.value.FacebookPost;
import com.melverex.client.value.Tweet;
import com.melverex.domain.FacebookProfile;
import com.melverex.domain.TwitterProfile;
import com.melverex.domain.User;
import com.melverex.rest.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Facebook and Twitter jobs, driven from the screens a user would be on, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectorsTest {

    /**
     * The app singleton, taken after Host.start has run.
     */
    private UtmApp app;
    /**
     * The user Host.start returns; its id is compared with prefs and server records.
     */
    private User user;
    /**
     * The REST service the app held at the start of the test, kept so tests can still read the
     * server directly after one swaps the app's service for a proxy.
     */
    private RestClient server;

    @Before
    public void start() throws Exception {
        // Reset runs before Host.start as well as after each test, so the first test in the JVM
        // also starts with no leftover connector state.
        freshProcess();
        user = Host.start();
        app = UtmApp.getInstance();
        server = app.getMelverexRestService();
    }

    /**
     * A device process starts with no connector, no Facebook token and no Twitter login in flight;
     * Robolectric keeps these statics from test to test in one JVM.
     */
    @After
    public void freshProcess() throws Exception {
        setStatic(FacebookConnector.class, "sInstance", null);
        setStatic(FacebookConnector.class, "login", false);
        AccessToken.setCurrentAccessToken(null);
        // Only reference fields are cleared in this loop; the primitive fields below get boxed
        // values, since Field.set with null on a primitive field throws IllegalArgumentException.
        for (String f : new String[] {"twitter", "requestToken", "status"}) setStatic(TwitterConnector.class, f, null);
        setStatic(TwitterConnector.class, "interactionStatus", 0);
        setStatic(TwitterConnector.class, "callback_type", -1);
        setStatic(TwitterConnector.class, "isOpenTwitterTab", false);
    }

    // ---------------------------------------------------------------- Facebook login

    @Test
    public void facebookLoginFromLoginScreenSavesUserWithFacebookProfileAndOpensBrowse() throws Exception {
        Activity login = Robolectric.buildActivity(CommonLoginScreenActivity.class).setup().get();
        View button = login.findViewById(R.id.facebookLoginBtn);
        // The button becomes visible and gets its listener only after the screen finishes setting
        // up, so clicking earlier would do nothing.
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.hasOnClickListeners());
        button.performClick();
        loginGoesOn();
        Intent next = waitForStart(login);
        assertEquals(DynamicBrowseAndSearchActivity.class.getName(), next.getComponent().getClassName());
        User user = app.getCurrentUser();
        assertEquals("fb1", user.getFacebookProfile().getFacebookId());
        assertEquals("Ann Example", user.getFacebookProfile().getName());
        // The logged-in user's id is what the login stores under user_id.
        assertEquals(user.getId(), prefs().getString("user_id", null));
        // Reads the server record, not the app's copy, so the liked pages are checked as saved.
        assertTrue(server.getUser(user.getId()).getFacebookProfile().getLikedPages().contains("page1"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void newUserTheServerFailsToAddIsNotLoggedIn() throws Exception {
        // The server takes no new user: adding one, or looking one up by Facebook id, fails.
        AtomicBoolean addTried = new AtomicBoolean();
        // Proxy over RestClient where addUser and getUserByFacebookId throw IOException and every
        // other call goes to the real service by reflection.
        app.setMelverexRestService((RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(),
                new Class<?>[] {RestClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addUser") || method.getName().equals("getUserByFacebookId")) {
                        if (method.getName().equals("addUser")) addTried.set(true);
                        throw new IOException("server error");
                    }
                    try {
                        // args is null for methods with no parameters, which Method.invoke accepts
                        // as no arguments.
                        return method.invoke(server, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the method's own exception; letting InvocationTargetException,
                        // which the interface does not declare, leave the handler would surface as
                        // UndeclaredThrowableException.
                        throw e.getCause();
                    }
                }));
        Activity login = Robolectric.buildActivity(CommonLoginScreenActivity.class).setup().get();
        View button = login.findViewById(R.id.facebookLoginBtn);
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.hasOnClickListeners());
        // A user with no server record makes the login try to add one, which the proxy makes fail.
        app.setCurrentUser(new User()); // not saved on the server yet
        button.performClick();
        waitFor(addTried::get);
        // Gives the failing background work time to finish before the looper runs, so the asserts
        // see its final effect.
        Thread.sleep(500);
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        // The stored id is still the one from before the test, so the failed login did not replace
        // the user.
        assertEquals(user.getId(), prefs().getString("user_id", null));
    }

    @Test
    public void graphErrorResetsTheScreenTheLoginStartedFrom() throws Exception {
        signedUp();
        ProfileLinkingActivity linking = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        linking.findViewById(R.id.facebook_login_Button).performClick();
        // The click swaps the login button for the loading text.
        assertEquals("Please wait ..", text(linking, R.id.loadingText));
        // A Graph error while the login runs: the connector hands the screen back its login button.
        FacebookConnector.getInstance(linking).handleErrorState();
        idle();
        assertEquals(View.VISIBLE, linking.findViewById(R.id.facebook_login_Button).getVisibility());
        assertEquals("", text(linking, R.id.loadingText));
        assertTrue(!FacebookConnector.dialog.isShowing());
        // The login can still complete after the reset, and the screen then starts its next
        // activity.
        loginGoesOn();
        waitForStart(linking);
    }

    @Test
    public void facebookLinkFromLinkingScreenOpensAccountAndLogoutEndsTheTrial() throws Exception {
        signedUp();
        Activity linking = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        linking.findViewById(R.id.facebook_login_Button).performClick();
        loginGoesOn();
        // A link made from the linking screen goes on to the account screen.
        assertEquals(AccountActivity.class.getName(), waitForStart(linking).getComponent().getClassName());
        // A fresh linking screen now shows the logout button, since the profile is linked.
        Activity again = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        again.findViewById(R.id.facebook_logout_Button).performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        // Logout writes -1 as the trial timestamp, which the test name reads as ending the trial.
        assertEquals(-1, prefs().getLong("not_signed_login_timestamp", 0));
        // The server is updated in the background, so its flag is polled.
        waitFor(() -> !server.getUser(app.getCurrentUser().getId()).getFacebookProfile().isLoggedOn());
    }

    // ---------------------------------------------------------------- Facebook tab

    @Test
    public void facebookTabListsPageFeedLikesAndPostsToThePageWall() throws Exception {
        ActivityController<PlayActivity> play = playScreen("st1");
        View tab = tab(play.get(), R.id.feedListView);
        tab.findViewById(R.id.facebook_login_Button).performClick();
        loginGoesOn();
        // Logging in from the tab restarts the player itself.
        assertEquals(PlayActivity.class.getName(), waitForStart(play.get()).getComponent().getClassName());
        play.pause().resume(); // the player, brought back by that intent
        // getRefreshableView gives the inner list; its adapter is what rows reads.
        ListView feed = ((PullToRefreshListView) tab.findViewById(R.id.feedListView)).getRefreshableView();
        waitFor(() -> !rows(feed).isEmpty());
        assertEquals("Breakfast show starts at seven", ((FacebookPost) rows(feed).get(rows(feed).size() - 1)).getMessage());
        View like = tab.findViewById(R.id.post_like);
        waitFor(like::isSelected); // the user's likes (/me/likes) hold the station's page
        like.performClick();
        assertEquals("fb://page/page1", waitForStart(play.get()).getDataString());

        // nanoTime makes the text unique to this run, so the feed checks cannot match an earlier
        // post.
        String text = "Hello Test FM " + System.nanoTime();
        tab.findViewById(R.id.post_feed).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.fb_posting_textbox)).setText(text);
        box.findViewById(R.id.post_feed_button).performClick();
        click(waitForDialog("Facebook Post Permissions"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> graph("/page1/feed").contains(text)); // "Message posted"; then the user pulls the list
        pull(tab.findViewById(R.id.feedListView));
        // After the pull, the new post is the first row.
        waitFor(() -> text.equals(((FacebookPost) rows(feed).get(0)).getMessage()));
    }

    // ---------------------------------------------------------------- share to Facebook

    @Test
    public void adSharedWhileLoggedOutIsPostedAfterLoginAndItsPageLiked() throws Exception {
        signedUp();
        Activity ad = adScreen();
        String text = "Listening to ad1 " + System.nanoTime();
        ad.findViewById(R.id.interaction_share).performClick();
        // The share dialog has no title to look it up by, so the latest showing AlertDialog is
        // taken.
        AlertDialog share = waitForDialog();
        ((EditText) shadowOf(share).getView()).setText(text);
        click(share, DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(ad.getString(R.string.sharing_to_facebook)), DialogInterface.BUTTON_POSITIVE); // "Link"
        loginGoesOn(); // the held-back share goes on once the login is done
        click(waitForDialog("Facebook Post Permissions"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> graph("/fb1/feed").contains(text));
        // No second permission dialog may be showing once the post is on the wall.
        assertNull("the share asks for the permission once", shown("Facebook Post Permissions"));
        ad.findViewById(R.id.interaction_like).performClick();
        // The ad's like button opens the same page URI as the station's.
        assertEquals("fb://page/page1", waitForStart(ad).getDataString());
    }

    @Test
    public void songPlayingIsSharedAndTweetedFromNowPlayingAfterLogins() throws Exception {
        ActivityController<PlayActivity> play = playScreen("st1");
        View nowPlaying = tab(play.get(), R.id.interaction_song_share);
        // The share button shows only once the now-playing page has a song.
        waitFor(() -> nowPlaying.findViewById(R.id.interaction_song_share).isShown()); // a song with cover art
        // A hashtag unique to this run; the Twitter search below finds the tweet by it.
        String mark = " #" + System.nanoTime();
        nowPlaying.findViewById(R.id.interaction_song_share).performClick();
        AlertDialog share = waitForDialog(play.get().getString(R.string.sharing_to_facebook));
        // Keeps the text the app filled in and appends the mark; the prefix is checked below.
        String text = ((EditText) shadowOf(share).getView()).getText() + mark;
        ((EditText) shadowOf(share).getView()).setText(text);
        click(share, DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(play.get().getString(R.string.sharing_to_facebook)), DialogInterface.BUTTON_POSITIVE); // "Link"
        loginGoesOn();
        click(waitForDialog("Facebook Post Permissions"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> graph("/fb1/feed").contains(text));
        assertTrue(text.startsWith("I am listening to "));

        nowPlaying.findViewById(R.id.interaction_song_tweet).performClick();
        AlertDialog tweet = waitForDialog(play.get().getString(R.string.sharing_to_twitter));
        String tweeted = ((EditText) shadowOf(tweet).getView()).getText() + mark;
        ((EditText) shadowOf(tweet).getView()).setText(tweeted);
        click(tweet, DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(play.get().getString(R.string.sharing_to_twitter)), DialogInterface.BUTTON_POSITIVE); // "Link"
        Intent browser = waitForStart(play.get());
        // The Facebook login may have started the player again first; if so, the browser intent is
        // the next start.
        if (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = waitForStart(play.get()); // after the share's login, the player again
        play.newIntent(authorize(browser, "bea" + System.nanoTime()));
        // Cycling the lifecycle delivers the callback the way a return from the browser would.
        play.pause().stop().restart().start().resume();
        // The mark is trimmed and '#' is URL-encoded, so " #42" becomes the query "%2342".
        waitFor(() -> twitter("search/tweets.json?q=" + mark.trim().replace("#", "%23")).contains(tweeted));
    }

    // ---------------------------------------------------------------- Twitter login

    @Test
    public void twitterLinkFromLinkingScreenComesBackThereSavesProfileAndLogsOut() throws Exception {
        signedUp();
        Activity linking = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        linking.findViewById(R.id.twitter_login_Button).performClick();
        String name = "bea" + System.nanoTime();
        Intent back = authorize(waitForStart(linking), name);
        // The callback URL resolves back to the screen the login started from.
        assertEquals(ProfileLinkingActivity.class.getName(), back.getComponent().getClassName());
        // A new instance built from the callback intent finishes the login.
        Activity returned = Robolectric.buildActivity(ProfileLinkingActivity.class, back).setup().get();
        assertEquals(AccountActivity.class.getName(), waitForStart(returned).getComponent().getClassName());
        assertTrue(prefs().getBoolean("isTwitterLogedIn", false));
        assertNotNull(prefs().getString("oauth_token_secret", null));
        TwitterProfile saved = server.getUser(user.getId()).getTwitterProfile();
        assertEquals(name, saved.screenName);
        // The saved twitterId is the oauth_token up to its first '-', so a token "123-abc" gives
        // "123".
        assertEquals(prefs().getString("oauth_token", "").split("-")[0], saved.twitterId);
        assertTrue(saved.isLoggedOn());

        Activity again = Robolectric.buildActivity(ProfileLinkingActivity.class).setup().get();
        idle();
        again.findViewById(R.id.twitter_logout_Button).performClick();
        // The default of true makes the assert fail if the key is missing, so the flag must be
        // stored as false.
        assertTrue(!prefs().getBoolean("isTwitterLogedIn", true));
        assertEquals(-1, prefs().getLong("not_signed_login_timestamp", 0));
        // The server's logged-on flag changes in the background, so it is polled.
        waitFor(() -> !server.getUser(user.getId()).getTwitterProfile().isLoggedOn());
    }

    @Test
    public void twitterLoginFromProfileScreenComesBackThereAndOpensThePlayer() throws Exception {
        signedUp();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.twitter_login_Button).performClick();
        Intent back = authorize(waitForStart(profile), "bea" + System.nanoTime());
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        Activity returned = Robolectric.buildActivity(ProfileActivity.class, back).setup().get();
        assertEquals(PlayActivity.class.getName(), waitForStart(returned).getComponent().getClassName());
        // The profile screen closes once it opens the player.
        assertTrue(returned.isFinishing());
        assertTrue(prefs().getBoolean("isTwitterLogedIn", false));
    }

    // ---------------------------------------------------------------- Twitter tab

    @Test
    public void twitterTabListsTimelineAndMentionsNewestFirstFollowsAndTweets() throws Exception {
        ActivityController<PlayActivity> play = twitterLoginFromTab();
        View tab = tab(play.get(), R.id.twitter_feedListView);
        ListView feed = ((PullToRefreshListView) tab.findViewById(R.id.twitter_feedListView)).getRefreshableView();
        // Waits for at least two rows, the timeline post and the mention checked below.
        waitFor(() -> rows(feed).size() >= 2);
        List<Tweet> tweets = rows(feed);
        // Each tweet's time is at least the next one's: newest first.
        for (int i = 1; i < tweets.size(); i++) assertTrue(tweets.get(i - 1).getTime() >= tweets.get(i).getTime());
        assertTrue(messages(tweets).contains("Good morning London! #breakfast")); // the station's timeline
        assertTrue(messages(tweets).contains("Loving the new show @testfm")); // a mention

        View follow = tab.findViewById(R.id.twitter_post_like);
        // Reads the follow state from the server by matching the JSON text, so the button's first
        // state can be checked against it.
        boolean following = twitter("friendships/show.json?source_screen_name=ann&target_screen_name=testfm").contains("\"following\":true,");
        // The button shows the server's state, flips on the first click and returns on the second.
        waitFor(() -> follow.isSelected() == following);
        follow.performClick();
        waitFor(() -> follow.isSelected() != following);
        follow.performClick();
        waitFor(() -> follow.isSelected() == following);

        String text = "Hello from the tab " + System.nanoTime();
        tweetFromTab(tab, text);
        // Spaces become '+' in the query; the tweet is expected to start with "@testfm ", the
        // station's account.
        waitFor(() -> twitter("search/tweets.json?q=" + text.replace(' ', '+')).contains("\"@testfm " + text + "\""));
    }

    @Test
    public void tweetTypedInTheTabWhileLoggedOutIsSentAfterLogin() throws Exception {
        ActivityController<PlayActivity> play = twitterLoginFromTab();
        View tab = tab(play.get(), R.id.twitter_feedListView);
        // The connector logs out while the tab stays on screen, so the next tweet has no login.
        new TwitterConnector(play.get()).logout(); // e.g. from the linked-profiles screen, the tab still open
        String text = "Typed logged out " + System.nanoTime();
        tweetFromTab(tab, text);
        click(waitForDialog(play.get().getString(R.string.sharing_to_twitter)), DialogInterface.BUTTON_POSITIVE); // "Link"
        Intent back = authorize(waitForStart(play.get()), "bea" + System.nanoTime());
        play.newIntent(back);
        // The callback is delivered to the running player, which then sends the tweet it held
        // back.
        play.pause().stop().restart().start().resume();
        waitFor(() -> twitter("search/tweets.json?q=" + text.replace(' ', '+')).contains("\"@testfm " + text + "\""));
    }

    @Test
    public void tweetsSortNewestFirst() {
        List<Tweet> tweets = new ArrayList<>();
        // Unsorted times 2000, 3000, 1000 sort to 3000, 2000, 1000.
        for (long t : new long[] {2000, 3000, 1000}) {
            Tweet tweet = new Tweet();
            tweet.setTime(t);
            tweets.add(tweet);
        }
        Collections.sort(tweets, Tweet.DESCENDING_COMPARATOR);
        assertEquals(3000, tweets.get(0).getTime());
        assertEquals(1000, tweets.get(2).getTime());
    }

    // ---------------------------------------------------------------- tweet the ad

    @Test
    public void adTweetedWhileLoggedOutIsSentAfterLoginThroughThePlayer() throws Exception {
        signedUp();
        Activity ad = adScreen();
        ad.findViewById(R.id.interaction_tweet).performClick();
        AlertDialog tweet = waitForDialog(ad.getString(R.string.sharing_to_twitter));
        // The appended nanoTime is unique to this run, and the search below queries for it.
        String text = ((EditText) shadowOf(tweet).getView()).getText() + " " + System.nanoTime();
        ((EditText) shadowOf(tweet).getView()).setText(text);
        click(tweet, DialogInterface.BUTTON_POSITIVE);
        AlertDialog link = waitForDialog(ad.getString(R.string.sharing_to_twitter));
        click(link, DialogInterface.BUTTON_POSITIVE); // "Link"
        Intent back = authorize(waitForStart(ad), "bea" + System.nanoTime());
        // An ad tweet's callback returns to the player, not to the ad screen.
        assertEquals(PlayActivity.class.getName(), back.getComponent().getClassName());
        Activity play = Robolectric.buildActivity(PlayActivity.class, back).setup().get();
        // The player started from the callback starts the player once more before the tweet goes
        // out.
        assertEquals(PlayActivity.class.getName(), waitForStart(play).getComponent().getClassName());
        // The query is the text after the last space, the appended nanoTime.
        waitFor(() -> twitter("search/tweets.json?q=" + String.valueOf(text.substring(text.lastIndexOf(' ') + 1))).contains(text));
    }

    // ---------------------------------------------------------------- helpers

    /** The SDK's user (Host.start) as the login screen leaves it after "try": past the first start, in its trial. */
    private void signedUp() {
        // commit writes synchronously, so screens opened next read these values.
        prefs().edit().putBoolean("first_start", false).putLong("not_signed_login_timestamp", System.currentTimeMillis()).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, and set with a null
        // target works because the fields are static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private ActivityController<PlayActivity> playScreen(String stationId) throws Exception {
        signedUp();
        // The station is set before the player is built, so the player opens on it.
        app.setCurrentStation(server.getStation(stationId));
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class).setup();
        // Runs work the player posted while starting up.
        idle();
        return play;
    }

    private Activity adScreen() throws Exception {
        app.setCurrentStation(server.getStation("st1"));
        Intent open = new Intent(app, AdDetailsActivity.class).putExtra("ad_id", "ad1").putExtra("ad_station", "Test FM");
        Activity ad = Robolectric.buildActivity(AdDetailsActivity.class, open).setup().get();
        // The ad's title fills in only after the ad loads, so an empty title means not ready.
        waitFor(() -> text(ad, R.id.ad_title).length() > 0);
        return ad;
    }

    /** The page of the player's tab pager that holds the view with this id. */
    private static View tab(Activity a, int id) throws Exception {
        // A one-element array lets the lambda hand back the view it finds.
        View[] found = new View[1];
        waitFor(() -> {
            ViewGroup pager = (ViewGroup) a.findViewById(R.id.play_pager);
            // Checks every page in the pager; if several hold the id, the last one wins.
            for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).findViewById(id) != null) found[0] = pager.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The items a list shows, in order, without the pull-to-refresh header and footer. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(ListView list) {
        List<T> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Null items, which the existing comment ties to the header and footer, are skipped;
            // the unchecked cast trusts the caller's element type.
            if (item != null) rows.add((T) item);
        }
        return rows;
    }

    /** From the player's Twitter tab: login, the browser step, the player again with the Twitter tab open. */
    private ActivityController<PlayActivity> twitterLoginFromTab() throws Exception {
        ActivityController<PlayActivity> play = playScreen("st1");
        tab(play.get(), R.id.twitter_feedListView).findViewById(R.id.twitter_login_Button).performClick();
        Intent back = authorize(waitForStart(play.get()), "bea" + System.nanoTime());
        assertEquals(PlayActivity.class.getName(), back.getComponent().getClassName());
        // The browser's callback is delivered as a new intent to the running player.
        play.newIntent(back); // the player is singleTask: the browser brings it back
        play.pause().stop().restart().start().resume();
        Intent again = waitForStart(play.get());
        // The resumed player starts itself again with playtab set; the old instance is destroyed
        // and a new one is built from that intent.
        assertTrue(again.getBooleanExtra("playtab", false));
        play.pause().stop().destroy();
        ActivityController<PlayActivity> reopened = Robolectric.buildActivity(PlayActivity.class, again).setup();
        idle();
        return reopened;
    }

    private static void tweetFromTab(View tab, String text) throws Exception {
        tab.findViewById(R.id.twitter_post_feed).performClick();
        // The posting box is the latest dialog shown.
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.twitter_posting_textbox)).setText(text);
        box.findViewById(R.id.twitter_post_feed_button).performClick();
    }

    /**
     * The browser's part: opens the authorization page the app asked for, signs in as that account
     * and follows the redirect to the app's callback URL, which Android hands to the activity whose
     * intent filter matches it.
     */
    private Intent authorize(Intent browser, String account) throws Exception {
        // Only a VIEW intent for the authenticate URL on localhost with a request token is
        // accepted.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://localhost/twitter/oauth/authenticate?oauth_token="));
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString() + "&screen_name=" + account).openConnection();
        // Turning off redirects lets the 302 and its Location header be read instead of followed.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The BROWSABLE category makes resolution match the intent filters that accept links from
        // a browser.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(callback, 0);
        // An explicit class makes the returned intent start only that activity; if no activity
        // matches, target is null and this throws.
        return callback.setClassName(app, target.activityInfo.name);
    }

    private static String twitter(String path) throws Exception {
        return get("http://localhost/twitter/1.1/" + path);
    }

    private static List<String> messages(List<Tweet> tweets) {
        List<String> m = new ArrayList<>();
        for (Tweet t : tweets) m.add(t.getMessage());
        return m;
    }

    /** The user's pull-to-refresh gesture: press at the top of the list, drag down, release. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // One press at y 10, then moves at 30, 90, up to 870, fifteen in all, then release at 900;
        // every event shares one timestamp.
        for (int y = 30; y <= 900; y += 60) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    private static String graph(String path) throws Exception {
        return get("http://localhost/graph" + path);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body as UTF-8; HttpURLConnection throws IOException here on an error
        // status.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static AlertDialog waitForDialog(String title) throws Exception {
        // Polls until a showing AlertDialog with this exact title exists, then looks it up again
        // to return it.
        waitFor(() -> shown(title) != null);
        return shown(title);
    }

    private static AlertDialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The title is compared through String.valueOf, so a dialog without a title never
            // matches a real title; the first match is returned.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * The rest of a Facebook login, until the user is saved logged on: when the server already has
     * an account with this Facebook id (the seed's), the user picks "Revert" to take it over.
     */
    private void loginGoesOn() throws Exception {
        waitFor(() -> {
            // Each poll taps the positive button of any showing dialog titled with the app name,
            // then checks the server record.
            AlertDialog duplicate = shown(app.getString(R.string.app_name));
            if (duplicate != null) duplicate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            FacebookProfile saved = server.getUser(app.getCurrentUser().getId()).getFacebookProfile();
            return saved != null && saved.isLoggedOn();
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent waitForStart(Activity a) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns a
        // later start.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static AlertDialog waitForDialog() throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to get the next dialog the
            // user can answer.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs what the click posted to the main looper before the next step.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the started services until the condition holds, as the device would. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        Host.waitFor(condition);
    }
}
