/*
 * Drives the account, profile, language, favourite, ad details, settings and preset screens
 * through Robolectric as a user would, then checks the views, the activities they start, toasts,
 * dialogs and what the server holds for the user. Each test begins with login, which has Host
 * start a user and writes the sign-in preferences. It then prepares data on the returned user or
 * through the shared REST client, builds activities with setup and clicks their views. Saves that
 * happen asynchronously are awaited with Host.waitFor before the server copy is read back. The
 * tests after the rules marker check display rules: last-played labels, zero counts for a missing
 * list and theme positions mapped to styles.
 */
package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melverex.StreamingApi;
import com.melverex.StreamingApiFactory;
import com.melverex.android.util.PrefUtils;
import com.melverex.client.Host;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.Language;
import com.melverex.domain.LanguageList;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;
import com.melverex.domain.TwitterProfile;
import com.melverex.domain.User;
import com.melverex.domain.type.GenderEnum;
import com.melverex.provider.AdsContract;
import com.melverex.rest.RestClient;
import com.melverex.rest.RestFactory;
import com.melverex.service.AdsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The account, profile, favourites, ads and settings screens, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The same REST client is used to prepare data and to read back what the screens saved.
     */
    private final RestClient server = RestFactory.getClientInstance();

    @Test
    public void accountShowsNameAndCountsAndRowsOpenTheirScreens() throws Exception {
        User user = login();
        // Changes are made on the returned user and sent with updateUser before AccountActivity is
        // built.
        user.getUTuneMeProfile().setName("Bea");
        user.setTwitterProfile(new TwitterProfile("77"));
        user.getTwitterProfile().loggedOn = true;
        UtmApp.getInstance().getSharedPreferences().edit().putBoolean("isTwitterLogedIn", true).commit();
        user.getFavourites().setStationFavourites(new ArrayList<>(Arrays.asList(server.getStation("st1"))));
        user.getFavourites().setSongFavourites(new ArrayList<>(Arrays.asList(songFav("A", 1), songFav("B", 2))));
        server.updateUser(user);
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Bea", text(account, R.id.profilenametext1));
        // One favourite station, two favourite songs and no favourite ads give "1 2 0".
        assertEquals("1 2 0", text(account, R.id.radioCount) + " " + text(account, R.id.songCount) + " "
                + text(account, R.id.adCount));
        assertEquals(View.GONE, account.findViewById(R.id.fb_button).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.twitter_button).getVisibility());
        int[] rows = {R.id.my_profile_details_layout, R.id.linked_profiles_layout, R.id.radio_count_layout,
                R.id.songs_shows_count_layout, R.id.ads_count_layout};
        Class<?>[] screens = {ProfileViewActivity.class, ProfileLinkingActivity.class,
                FavouriteStationsListActivity.class, FavSongsShowsActivity.class, FavouriteAdsListActivity.class};
        // rows and screens are parallel arrays: each click must start exactly the matching
        // activity, read by taking the next started activity off the queue.
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void profileIsSavedAndABadEmailRefused() throws Exception {
        User user = login();
        Activity profile = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.profile_name)).setText("Cleo");
        profile.findViewById(R.id.profile_gender_female).performClick();
        profile.findViewById(R.id.profile_save_button).performClick();
        // The save is asynchronous, so the test waits for its toast before reading the server
        // copy.
        Host.waitFor(() -> "Profile saved".equals(ShadowToast.getTextOfLatestToast()));
        User saved = server.getUser(user.getId());
        assertEquals("Cleo", saved.getUTuneMeProfile().getName());
        assertEquals(GenderEnum.Female, saved.getUTuneMeProfile().getGender());

        ((EditText) profile.findViewById(R.id.profile_email)).setText("cleo-at-example");
        // An address with no @ sign is refused with a toast, and the server's email stays null.
        profile.findViewById(R.id.profile_register_button).performClick();
        Host.waitFor(() -> "Enter a valid email address".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.getUser(user.getId()).getUTuneMeProfile().getEmail());

        profile.findViewById(R.id.profile_languages).performClick();
        assertEquals(PreferredLanguagesActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languagesShowTheUsersChoiceAndOkSavesIt() throws Exception {
        User user = login();
        // Set on the returned user without updateUser, yet the list below shows English checked.
        user.getUTuneMeProfile().setLanguages(new ArrayList<>(Arrays.asList(language("English"))));
        ActivityController<PreferredLanguagesActivity> c = Robolectric.buildActivity(PreferredLanguagesActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.language_listview);
        // row finds a position by comparing each list item to the string with equals.
        int english = row(list, "English"), french = row(list, "French");
        assertTrue(list.isItemChecked(english));
        assertEquals(1, list.getCheckedItemCount());
        // Clicking French adds it to the checked items, so two languages are expected on the
        // server.
        shadowOf(list).performItemClick(french);
        c.get().findViewById(R.id.languageButtonOk).performClick();
        assertTrue(c.get().isFinishing());
        // Runs the rest of the lifecycle a finish leads to; the server is then waited on for the
        // two languages.
        c.pause().stop().destroy();
        Host.waitFor(() -> server.getUser(user.getId()).getUTuneMeProfile().getLanguages().size() == 2);
    }

    @Test
    public void favouriteSongsNewestFirstAndUnstarredOnesRemoved() throws Exception {
        User user = login();
        // a new user's favourites have no song list yet
        user.getFavourites().setSongFavourites(null);
        // With a null song list the screen shows its empty message instead of failing.
        Activity none = Robolectric.buildActivity(FavSongsShowsActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_msg_layout).getVisibility());
        // Last-played values of 1000 and now let the list's newest-first order be checked.
        user.getFavourites().setSongFavourites(new ArrayList<>(Arrays.asList(songFav("Old Song", 1000),
                songFav("New Song", System.currentTimeMillis()))));
        server.updateUser(user);
        Activity songs = Robolectric.buildActivity(FavSongsShowsActivity.class).setup().get();
        ListView list = (ListView) songs.findViewById(R.id.fav_songs_shows_listview);
        assertEquals("New Song", text(list.getChildAt(0), R.id.title));
        assertEquals("Old Song", text(list.getChildAt(1), R.id.title));
        songs.findViewById(R.id.fav_songs_shows_edit_button).performClick();
        // In edit mode, tapping the first row's star selects the newest song, and Done removes it,
        // leaving the older one.
        list.getChildAt(0).findViewById(R.id.favorite).performClick();
        assertEquals("1 Song selected", text(songs, R.id.fav_songs_shows_selected_count));
        songs.findViewById(R.id.fav_songs_shows_done).performClick();
        Host.waitFor(() -> server.getUser(user.getId()).getFavourites().getSongFavourites().size() == 1);
        assertEquals("Old Song", server.getUser(user.getId()).getFavourites().getSongFavourites().get(0).getSong().getName());
    }

    @Test
    public void playerBarStarAddsThePlayingSong() throws Exception {
        User user = login();
        UtmApp.getInstance().setCurrentStation(server.getStation("st1"));
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The station plays its pre-roll, then the stream, whose first title reaches the player bar
        // (it shows there already while the pre-roll is pending); the now-playing screen shows the cover art.
        UtmApp.getInstance().setCoverArtStatus(true);
        View star = account.findViewById(R.id.song_fav_star);
        // Waits for all three at once: the stream playing, the star shown and the player bar's
        // title containing the first song.
        Host.waitFor(() -> StreamingApiFactory.getInstance().getState() == StreamingApi.State.STATE_PLAYING_STREAM
                && star.getVisibility() == View.VISIBLE && text(account, R.id.player_track).contains("Morning Light"));
        star.performClick();
        Host.waitFor(() -> server.getUser(user.getId()).getFavourites().getSongFavourites().size() == 1);
        assertEquals("Morning Light", server.getUser(user.getId()).getFavourites().getSongFavourites().get(0).getSong().getName());
        // The account screen's song count shows the new favourite without a rebuild.
        Host.waitFor(() -> text(account, R.id.songCount).equals("1"));
    }

    @Test
    public void favouriteAndPlayedAdsAreListedAndATapOpensTheAd() throws Exception {
        favouriteAd1(login());
        // The played entry is stored for station st2, so that list shows a different station name
        // than the favourite's.
        AdsContract.RecentlyPlayedAds.insert(UtmApp.getInstance().getContentResolver(), "st2", "ad1", System.currentTimeMillis());
        // One activity shows both lists; the boolean extra picks which, so the same checks run on
        // each.
        for (String extra : new String[] {"favorite_ads", "played_ads"}) {
            Activity ads = Robolectric.buildActivity(FavouriteAdsListActivity.class,
                    new Intent().putExtra(extra, true).putExtra("isFromAccountActivity", true)).setup().get();
            ListView list = (ListView) ads.findViewById(android.R.id.list);
            // Rows load asynchronously, so the test waits for the single row before reading it.
            Host.waitFor(() -> list.getChildCount() == 1);
            assertEquals("Harbour Cafe", text(list.getChildAt(0), R.id.title));
            // The favourite list shows the station stored with the AdFav, while the played list
            // shows the name for st2.
            String station = extra.equals("favorite_ads") ? "Test FM" : "Radio Two";
            assertEquals(station, text(list.getChildAt(0), R.id.channel));
            list.getChildAt(0).performClick();
            Intent details = shadowOf(ads).getNextStartedActivity();
            assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("ad1", details.getStringExtra("ad_id"));
            assertEquals(station, details.getStringExtra("ad_station"));
        }
    }

    @Test
    public void adDetailsFavouritePlayStopAndInteractions() throws Exception {
        User user = login();
        favouriteAd1(user);
        ActivityController<AdDetailsActivity> c = Robolectric.buildActivity(AdDetailsActivity.class, new Intent()
                .putExtra("ad_id", "ad1").putExtra("ad_station", "Test FM").putExtra("ad_last_played", 1000L)).setup();
        AdDetailsActivity ad = c.get();
        // Waits both for the ad data and for the bound player service that the play button needs.
        Host.waitFor(() -> text(ad, R.id.ad_title).equals("Harbour Cafe") && ad.playerService != null);
        assertEquals("Test FM", text(ad, R.id.station_name));
        assertTrue(((android.widget.Checkable) ad.findViewById(R.id.interaction_favorite)).isChecked());
        // Lets 1.5 s of real time pass and runs the looper once, then checks the server still
        // holds the one favourite.
        Thread.sleep(1500);
        Host.waitFor(() -> true);
        assertEquals(1, server.getUser(user.getId()).getFavourites().getAdFavourites().size());
        ad.findViewById(R.id.interaction_favorite).performClick();
        Host.waitFor(() -> server.getUser(user.getId()).getFavourites().getAdFavourites().isEmpty());
        user.getFavourites().setAdFavourites(null); // as a user made on the device starts
        ad.findViewById(R.id.interaction_favorite).performClick();
        Host.waitFor(() -> server.getUser(user.getId()).getFavourites().getAdFavourites().size() == 1);

        // The device (Host) fetches the ad audio for DownloadManager and plays it as a 5 s clip.
        Host.waitFor(() -> AdsContract.Ads.isAudioCached(ad.getContentResolver(), "ad1"));
        // As when a played ad is tapped, a station plays: playAd stops it, which starts its stop timer.
        Host.iplayer.play("st1");
        // A station is playing before the ad starts, so playAd has a station to stop.
        Host.waitFor(() -> Host.iplayer.getStatus() == UTMPlayerService.STATUS_PLAYING);
        View play = ad.findViewById(R.id.play_ad_button);
        play.performClick();
        Host.waitFor(() -> text(ad, R.id.play_ad_tv).equals("Stop Ad"));
        // 5000 ms ends the 5 s clip, so the button label goes back to Play Ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Host.waitFor(() -> text(ad, R.id.play_ad_tv).equals("Play Ad"));
        play.performClick();
        Host.waitFor(() -> text(ad, R.id.play_ad_tv).equals("Stop Ad"));
        // A click while the ad plays stops it at once, so the label is checked with no wait.
        play.performClick();
        assertEquals("Play Ad", text(ad, R.id.play_ad_tv));
        assertNull(ShadowToast.getTextOfLatestToast());

        ad.findViewById(R.id.interaction_phone).performClick();
        assertEquals("tel:+441234000009", shadowOf(ad).getNextStartedActivity().getDataString());
        ad.findViewById(R.id.interaction_sms).performClick();
        Intent sms = shadowOf(ad).getNextStartedActivity();
        // The data string and sms_body extra are joined with a space, so one comparison checks
        // both.
        assertEquals("sms:81234 CAFE", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        ad.findViewById(R.id.interaction_map).performClick();
        // Only the start of the geo URI is checked.
        assertTrue(shadowOf(ad).getNextStartedActivity().getDataString().startsWith("geo:51.5"));
        ad.findViewById(R.id.interaction_web).performClick();
        Intent web = shadowOf(ad).getNextStartedActivity();
        assertEquals("http://localhost/pages/offer1.html", web.getStringExtra("web_url"));
        // The intent the web button started is reused to build WebViewActivity, so the page loads
        // that exact URL.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("Harbour Cafe", text(page, R.id.web_title));
        assertEquals("http://localhost/pages/offer1.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void settingsThemeMailPagesAboutResumeAndDelete() throws Exception {
        User user = login();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_change_theme).performClick();
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second theme (position 1), saves it with the positive button, then idles the
        // looper so the save runs.
        shadowOf(themes.getListView()).performItemClick(1);
        themes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrefUtils.getThemePos(settings));
        UtmApp.getInstance().loadAppTheme(); // the next start
        assertEquals(R.style.NightTimeNeonTheme, UtmApp.getInstance().getAppTheme());

        settings.findViewById(R.id.settings_send_feedback).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as Intent.createChooser does,
        // so the mail intent is taken out of it.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto feedback@localhost", mail.getScheme() + " " + mail.getData().getSchemeSpecificPart());
        settings.findViewById(R.id.settings_t_n_c).performClick();
        assertEquals("http://localhost/pages/terms.html", shadowOf(settings).getNextStartedActivity().getStringExtra("web_url"));
        settings.findViewById(R.id.settings_privacy).performClick();
        assertEquals("http://localhost/pages/privacy.html", shadowOf(settings).getNextStartedActivity().getStringExtra("web_url"));
        settings.findViewById(R.id.settings_about).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Version: 1.0"));

        settings.findViewById(R.id.switch_resume_station).performClick();
        // The switch starts on, so one click turns resuming off on the server.
        Host.waitFor(() -> !server.getUser(user.getId()).getUserSettings().isResumeFromLastStation());

        user.getUTuneMeProfile().setEmail("dee@example.org");
        // Taken before the delete, so the new trial timestamp must be at or after it.
        long before = System.currentTimeMillis();
        settings.findViewById(R.id.settings_delete_accnt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is done once a different user id is stored; the old user's email is then
        // cleared and the new user starts with resume on and a fresh trial.
        Host.waitFor(() -> !user.getId().equals(PrefUtils.getUserId(settings)));
        assertNull(server.getUser(user.getId()).getUTuneMeProfile().getEmail());
        User fresh = server.getUser(PrefUtils.getUserId(settings));
        assertTrue(fresh.getUserSettings().isResumeFromLastStation());
        assertTrue(UtmApp.getInstance().getSharedPreferences().getLong("not_signed_login_timestamp", -1) >= before);
        assertFalse(UtmApp.getInstance().isTrialPeriodExpired());
    }

    @Test
    public void presetsInTheMenuPlayAFavouriteStation() throws Exception {
        User user = login();
        user.getFavourites().setStationFavourites(new ArrayList<>(Arrays.asList(server.getStation("st2"))));
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) account.findViewById(R.id.channel_container);
        Host.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Radio Two", text(grid.getChildAt(0), R.id.channel_radio_title));
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(account).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("st2", UtmApp.getInstance().getCurrentStation().getId());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void lastPlayedLabelTodayThisWeekOtherwiseDateOrNA() throws Exception {
        login();
        // Keeps the last nonzero day offset in -6..6 that lies in the same week and year as today.
        // For example, on a Wednesday in a Sunday-first week, offsets -3 to 3 qualify and +3
        // (Saturday) wins; if no other day qualifies, sameWeek stays today.
        Calendar now = Calendar.getInstance(), sameWeek = Calendar.getInstance();
        for (int d = -6; d <= 6; d++) { // another day of this week and year, if the week has one
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, d);
            if (d != 0 && day.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)
                    && day.get(Calendar.YEAR) == now.get(Calendar.YEAR)) sameWeek = day;
        }
        // A year back with this week number, so it is never in the current week and gets the
        // month-day label.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.WEEK_OF_YEAR, now.get(Calendar.WEEK_OF_YEAR));
        // A last-played time of 0 is expected to show "N/A".
        long[] times = {System.currentTimeMillis(), sameWeek.getTimeInMillis(), lastYear.getTimeInMillis(), 0};
        // When sameWeek stayed today, its expected label is "Today, " as well.
        String[] labels = {"Today, ", sameWeek.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "Today, "
                : new SimpleDateFormat("EEEE, ").format(sameWeek.getTime()),
                new SimpleDateFormat("MMM dd, ").format(lastYear.getTime()), "N/A"};
        for (int i = 0; i < times.length; i++) {
            Activity ad = Robolectric.buildActivity(AdDetailsActivity.class, new Intent().putExtra("ad_id", "ad1")
                    .putExtra("ad_last_played", times[i])).setup().get();
            Host.waitFor(() -> text(ad, R.id.ad_title).length() > 0);
            // Only the label's start is compared; the message shows the actual text, then the
            // expected one.
            assertTrue(text(ad, R.id.last_played) + " / " + labels[i], text(ad, R.id.last_played).startsWith(labels[i]));
        }
    }

    @Test
    public void favouriteCountsShowZeroForAMissingList() throws Exception {
        User user = login();
        user.getFavourites().setStationFavourites(new ArrayList<>(Arrays.asList(server.getStation("st1"))));
        user.getFavourites().setSongFavourites(null);
        // Two empty AdFav objects count as two, so only the list sizes matter.
        user.getFavourites().setAdFavourites(new ArrayList<>(Arrays.asList(new AdFav(), new AdFav())));
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("1 0 2", text(account, R.id.radioCount) + " " + text(account, R.id.songCount) + " "
                + text(account, R.id.adCount));
    }

    @Test
    public void themeChoiceMapsToItsStyleAndAnUnknownOneChangesNothing() {
        UtmApp app = UtmApp.getInstance();
        // No theme has been loaded yet, so the theme is 0.
        assertEquals(0, app.getAppTheme());
        int[] styles = {R.style.ElectricBlueTheme, R.style.NightTimeNeonTheme, R.style.LemonZestTheme};
        for (int pos = 0; pos < styles.length; pos++) {
            PrefUtils.setThemePos(app, pos);
            app.loadAppTheme();
            assertEquals(styles[pos], app.getAppTheme());
        }
        // Position 3 is past the three styles, so the theme from position 2 stays.
        PrefUtils.setThemePos(app, 3);
        app.loadAppTheme();
        assertEquals(R.style.LemonZestTheme, app.getAppTheme());
    }

    // ---------------------------------------------------------------- helpers

    /** The state a login leaves: the SDK's user on the server, its id and a fresh trial start in common.prefs. */
    private static User login() throws Exception {
        User user = Host.start();
        // Marks the first start as done and starts the trial now, so screens that check these see
        // a signed-in user.
        UtmApp.getInstance().getSharedPreferences().edit().putBoolean("first_start", false)
                .putLong("not_signed_login_timestamp", System.currentTimeMillis()).commit();
        return user;
    }

    /** Favourites ad1 (played on Test FM) as the player bar does, then has AdsService refresh the cache. */
    private void favouriteAd1(User user) throws Exception {
        Ad ad = server.getAd("ad1");
        // The AdFav is saved on the server first and the returned copy added to the user before
        // the update.
        user.addAdFavourite(server.addAdFav(new AdFav(ad, "Test FM", System.currentTimeMillis())));
        server.updateUser(user);
        // Asks AdsService to refresh the favourited-ads cache; the wait below returns once the
        // provider marks ad1 favourited.
        Intent update = new Intent(UtmApp.getInstance(), AdsService.class).setAction("com.melverex.intent.action.UPDATE_FAVORITED_ADS")
                .putExtra("com.melverex.intent.extra.USER_ID", user.getId());
        UtmApp.getInstance().startService(update);
        Host.waitFor(() -> AdsContract.FavoritedAds.isFavorited(UtmApp.getInstance().getContentResolver(), "ad1"));
    }

    private SongFav songFav(String title, long lastPlayed) throws Exception {
        Song song = new Song();
        song.setTitle(title);
        // The song is saved first, so the SongFav refers to the server's copy of it.
        return server.addSongFav(new SongFav(server.addSong(song), "Test FM", lastPlayed));
    }

    private static Language language(String english) {
        for (Language l : new LanguageList().getLanguages().values()) {
            // Matches on the English name, so callers pass names such as "English".
            if (english.equals(l.getLocalizedLanguageName("en"))) return l;
        }
        throw new AssertionError(english);
    }

    private static int row(AbsListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals to a String, so list items that are not strings never
            // match and the method throws.
            if (item.equals(list.getItemAtPosition(i))) return i;
        }
        throw new AssertionError(item);
    }

    /**
     * Assumes the view is a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
