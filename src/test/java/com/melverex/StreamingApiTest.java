/*
 * Drives the StreamingApi singleton under Robolectric through live stations, pre-rolls, in-stream
 * replacements, single ads, on-demand episode lists, failures and station changes, checking
 * listener events, written PCM and track volume. startApp registers the providers, binds
 * UserService, waits for ServiceConfig to initialize and runs RadioStationsService by hand before
 * it takes the API and sets the Events listener and user. Tests move on in two ways: waitFor polls
 * a condition in real time while running due looper tasks, and advance jumps looper time so timers
 * and MediaPlayer clips end at once. One audio data listener, shared by every test, counts loud
 * PCM bytes into pcm and notes lastTrack, which awaitPcm and volume read. idle also drains
 * started-service intents into titles. Ads and episodes go through the MediaPlayer shadow and
 * write no PCM, so pcm only grows with stream audio.
 */
package com.melverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;

import com.melverex.StreamingApi.State;
import com.melverex.aacdecoder.PCMFeed;
import com.melverex.client.Host;
import com.melverex.domain.Ad;
import com.melverex.domain.Station;
import com.melverex.domain.type.ContextEnum;
import com.melverex.provider.AdsContract;
import com.melverex.provider.AdsProvider;
import com.melverex.provider.RadioStationsContract;
import com.melverex.provider.RadioStationsProvider;
import com.melverex.provider.SongsProvider;
import com.melverex.provider.UserContract;
import com.melverex.provider.UserProvider;
import com.melverex.rest.RestFactory;
import com.melverex.service.RadioStationsService;
import com.melverex.service.ServiceConfig;
import com.melverex.service.SongService;
import com.melverex.service.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInServer;

/**
 * The SDK's jobs, each run through StreamingApiFactory.getInstance() as UTMPlayerService calls it,
 * against the stand-in server's live streams. The device's part: the AudioTrack and MediaPlayer are
 * Robolectric's shadows (ads last 5 s and episodes 30 s of looper time), DownloadManager's part
 * is done by cacheAd, and the main looper is run by waitFor / advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = StreamingApiTest.DeviceAudioTrack.class)
public class StreamingApiTest {
    /**
     * Registered in startApp as 30 000 ms clips, so a list of both episodes lasts 60 000 ms, the
     * duration the on-demand tests wait for.
     */
    private static final String EPISODE_1 = "http://localhost/media/episode1.mp3";
    private static final String EPISODE_2 = "http://localhost/media/episode2.mp3";

    /**
     * Gets every listener callback for the whole test; tests clear its states before a phase so
     * that reached only sees what that phase produced.
     */
    private final Events events = new Events();
    /** PCM bytes written to AudioTracks that are not (near) silent. */
    private final AtomicLong pcm = new AtomicLong();
    /** Titles SongService was started with (title@station), and the PCM written when the first came. */
    private final List<String> titles = new ArrayList<>();
    /**
     * Stays -1 until idle first sees a SongService intent, then holds the pcm count at that
     * moment, which can be later than when the intent was sent.
     */
    private long pcmAtFirstTitle = -1;
    /**
     * Volatile because the audio data listener may run on the thread that writes PCM rather than
     * on the test thread that reads it.
     */
    private volatile AudioTrack lastTrack;
    private Application app;
    private StreamingApi api;

    @Before
    public void startApp() throws Exception {
        StandInServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        Host.newProcess();
        // Registers each provider with Robolectric, so ContentResolver calls made later by the
        // services and the SDK reach them.
        Robolectric.buildContentProvider(RadioStationsProvider.class).create();
        Robolectric.buildContentProvider(AdsProvider.class).create();
        Robolectric.buildContentProvider(SongsProvider.class).create();
        Robolectric.buildContentProvider(UserProvider.class).create();
        // A bindService call to UserService gets the binder of a service set up here ahead of
        // time, because Robolectric does not run a bound service by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UserService.class),
                Robolectric.setupService(UserService.class).onBind(null));
        // Set by onInitialized; the waitFor at the end of setup polls it.
        final AtomicBoolean done = new AtomicBoolean();
        ServiceConfig.initActiveRadio(app, "http://localhost", "RADIO", new ServiceConfig.Callback() {
            public void onInitialized() {
                done.set(true);
            }

            public void onInitializationFailure(Throwable cause) {
                throw new AssertionError(cause);
            }
        });
        // Robolectric only records startService calls, so this loop takes them off the queue and
        // runs each RadioStationsService start by hand with create and startCommand; intents for
        // other services are dropped.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(RadioStationsService.class.getName())) {
                Robolectric.buildService(RadioStationsService.class, i).create().startCommand(0, 1);
            }
        }
        // Allows up to 20 s of real time, running due main-looper tasks while waiting, so
        // callbacks posted there, onInitialized among them, can run.
        waitFor(done::get, 20);
        // Any data source without its own entry counts as a 5000 ms clip, which gives every ad 5
        // s; the two episodes below get 30 000 ms each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(EPISODE_1)), new MediaInfo(30000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(EPISODE_2)), new MediaInfo(30000, 0));
        // The counter is static, so it is reset here in case a test left it nonzero.
        DeviceAudioTrack.failures.set(0);
        // Treats odd indices as the high byte of each 16-bit little-endian sample. A sample counts
        // (2 bytes) only when that byte's absolute value is over 1, so a high byte of 2 (sample
        // 512 or more) counts, while -1 or 1 (-256 to 511) does not.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            lastTrack = track;
            for (int b = 1; b < data.length; b += 2) {
                if (Math.abs(data[b]) > 1) {
                    pcm.addAndGet(2);
                }
            }
        });
        // The listener is set before any select, so no state change is missed.
        api = StreamingApiFactory.getInstance();
        api.setStreamingApiEventListener(events);
        api.setUser(UserContract.Users.getUid(app.getContentResolver()));
    }

    /** Leaves no stream running (a stop and the 60 s that end a live stream's mute window) nor SDK. */
    @After
    public void stopPlayback() throws Exception {
        // api is still null when setup failed before it was assigned.
        if (api != null) {
            api.stop();
            // 61 000 ms is past the 60 s mute window that follows a stop, so the stream is closed
            // rather than only muted.
            advance(61000);
        }
        Host.newProcess();
    }

    /** Runs the main looper (in real time) until the condition holds. */
    private void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // The deadline is real time; the looper clock does not move here, and only tasks that are
        // already due run.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling and then sleeping 20 ms lets work on other threads, such as network reads and
            // decoding, move on between looper runs.
            idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the step that made the condition true posted. With a
        // condition that is already true, waitFor is just this one idle.
        idle();
    }

    /** Runs what is due on the main looper and notes the titles SongService is started with. */
    private void idle() {
        // Runs tasks due at the current looper time without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent is taken off the queue once, so a SongService start is recorded a single
        // time across repeated idles.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(SongService.class.getName())) {
                if (titles.isEmpty()) {
                    pcmAtFirstTitle = pcm.get();
                }
                titles.add(i.getStringExtra(SongService.KEY_ID3_TAG) + "@" + i.getStringExtra(SongService.KEY_CURRENT_STATION));
            }
        }
    }

    /** Lets looper time pass at once (timers, MediaPlayer playback). */
    private static void advance(long ms) {
        // idleFor moves the looper clock forward and runs everything due on the way, so
        // advance(5000) ends a 5 s ad clip at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The volume of the AudioTrack written to last. */
    private float volume() {
        // A track that never had its volume set counts as full volume, 1.
        return DeviceAudioTrack.volumes.getOrDefault(lastTrack, 1f);
    }

    private boolean reached(State state) {
        // True if the state came at any time since states was last cleared, unlike events.last(),
        // which is the newest one.
        return events.states.contains(state);
    }

    /** Waits until ms more of (not silent) PCM have been written to the AudioTrack. */
    private void awaitPcm(int ms) throws Exception {
        // The target is measured from the current count, so only PCM written after this call
        // counts; PCMFeed.msToBytes turns ms into bytes for 44 100 Hz with its third argument 2.
        long until = pcm.get() + PCMFeed.msToBytes(ms, 44100, 2);
        waitFor(() -> pcm.get() >= until, 15);
    }

    /** What AdsService and DownloadManager leave behind for a downloaded ad of the station. */
    private void cacheAd(String adId, String stationId) throws Exception {
        Ad ad = RestFactory.getClientInstance().getAd(adId);
        // The file is named after the ad id in the external cache directory and replaces any copy
        // left from an earlier call.
        File file = new File(app.getExternalCacheDir(), adId + ".mp3");
        try (InputStream in = new URL("http://localhost/media/" + adId + ".mp3").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AdsContract.Ads.insert(app.getContentResolver(), ad, 1L);
        AdsContract.CachedAds.insert(app.getContentResolver(), ad, stationId);
        // Status 8 and the file path are set last, after the file is written and both rows exist.
        AdsContract.Ads.updateDownloadStatus(app.getContentResolver(), adId, 8, file.getPath());
    }

    @Test
    public void playsLiveMp3AndAacStations() throws Exception {
        // select returns whether the station was accepted; false means no pre-roll is asked for.
        assertTrue(api.select("st1", false));
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        awaitPcm(1000);

        assertTrue(api.select("st2", false));
        assertEquals("st2", api.getCurrentStationId());
        // st1 already reached PLAYING_STREAM, so without this clear the next wait would pass
        // before st2 plays.
        events.states.clear();
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        awaitPcm(1000);
        assertTrue(api.isPlaying());
        assertEquals(0, events.errors.size());
    }

    @Test
    public void songTitleReachesListenerWhenItsAudioPlays() throws Exception {
        api.select("st1", false);
        // The @st1 suffix comes from the title@station format that idle records.
        waitFor(() -> titles.contains("Blue Harbour - Morning Light@st1"), 20);

        // The title lies about 1 s into the stream; playback starts after 7 s are buffered.
        assertTrue("PCM before title: " + pcmAtFirstTitle, pcmAtFirstTitle >= PCMFeed.msToBytes(500, 44100, 2));
        assertEquals("Blue Harbour - Morning Light", api.getSongTitle());
    }

    @Test
    public void preRollPlaysBeforeTheStream() throws Exception {
        cacheAd("ad2", "st2");
        api.select("st2", true);
        // Waits in real time for PREPARING before jumping the clock, so the pre-roll timer already
        // exists when the 10 s pass.
        waitFor(() -> reached(State.STATE_PREPARING), 5);
        advance(10000); // the pre-roll update is not answered: the timer runs out and plays what is cached
        waitFor(() -> reached(State.STATE_PLAYING_PRE_ROLL), 5);
        assertEquals("ad2", api.getCurrentAdId());
        assertEquals("Advertisement", api.getSongTitle());
        assertFalse(reached(State.STATE_PLAYING_STREAM));
        awaitPcm(500);
        assertEquals("the stream connects muted behind the ad", 0f, volume(), 0);

        // 5000 ms is the length of any ad clip, so this ends the pre-roll and the stream can come
        // up.
        advance(5000);
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        awaitPcm(1000);
        assertEquals(1f, volume(), 0);
    }

    @Test
    public void inStreamBreakIsReplacedByCachedAd() throws Exception {
        cacheAd("ad1", "st1");
        api.select("st1", false);
        // Allows 40 s because the replacement starts only when the stream reaches its ad break.
        waitFor(() -> reached(State.STATE_PLAYING_REPLACEMENT), 40);
        assertEquals("ad1", api.getCurrentAdId());
        long atCut = pcm.get();
        // Sleeps in real time without idling; an unchanged pcm count shows that no stream audio
        // was written while the ad played.
        Thread.sleep(2000);
        assertEquals("programme is cut during the ad", atCut, pcm.get());

        // Clears the PLAYING_STREAM from before the break, so the wait below only passes once the
        // stream resumes.
        events.states.clear();
        advance(5000);
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        awaitPcm(1000);
        // This title follows the break, so seeing it shows the stream's metadata still reaches
        // SongService after the ad.
        waitFor(() -> titles.contains("The Lanterns - Slow River@st1"), 15);
        assertEquals(0, events.errors.size());
    }

    @Test
    public void stopResumeChangeStation() throws Exception {
        api.select("st1", false);
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        awaitPcm(500);

        // pause (also what a ringing phone does): muted for 60 s, then play resumes without a new select
        api.stop();
        // Uses last() because PLAYING_STREAM is still in the list from before the stop.
        waitFor(() -> events.last() == State.STATE_IDLE, 5);
        assertFalse(api.isPlaying());
        assertEquals(0f, volume(), 0);
        // 30 000 ms is still inside the 60 s mute window, so play(false) only resumes the muted
        // stream.
        advance(30000);
        assertTrue(api.play(false));
        waitFor(() -> events.last() == State.STATE_PLAYING_STREAM, 5);
        assertTrue(api.isPlaying());
        awaitPcm(1000);
        assertEquals(1f, volume(), 0);

        // after the mute window the stream is closed; play reconnects the same station
        api.stop();
        // 61 000 ms passes the 60 s window, so the stream is closed and play must connect again.
        advance(61000);
        assertEquals(State.STATE_IDLE, api.getState());
        events.states.clear();
        assertTrue(api.play(false));
        waitFor(() -> reached(State.STATE_PLAYING_STREAM), 10);
        assertEquals("st1", api.getCurrentStationId());

        // change station
        api.select("st2", false);
        // Both parts are needed because last() may still be st1's PLAYING_STREAM before the switch
        // to st2 begins.
        waitFor(() -> events.last() == State.STATE_PLAYING_STREAM && "st2".equals(api.getCurrentStationId()), 10);
        awaitPcm(1000);
    }

    @Test
    public void playsOneAdOutsideTheStream() throws Exception {
        // ad2's audio is still downloading: it doesn't play, and ad1 plays next.
        AdsContract.Ads.insert(app.getContentResolver(), RestFactory.getClientInstance().getAd("ad2"), 2L);
        // ad2's row is inserted with 2L and no audio file, unlike cacheAd's 1L, so this call plays
        // nothing.
        api.playAd("ad2", ContextEnum.valueOf("RECENT_AD"));
        cacheAd("ad1", "st1");
        api.playAd("ad1", ContextEnum.valueOf("RECENT_AD"));
        waitFor(() -> true, 1);
        // 5000 ms ends ad1's clip; exactly one completion shows ad2 added none.
        advance(5000);
        waitFor(() -> events.completions.get() == 1, 5);

        api.playAd("ad1", ContextEnum.valueOf("RECENT_AD"));
        waitFor(() -> true, 1);
        // Stops the second ad before its 5 s end; the 10 s advance then shows stopAd sends no
        // completion.
        api.stopAd();
        advance(10000);
        assertEquals(1, events.completions.get());
    }

    @Test
    public void playsEpisodesWithPreAndPostRollButNoEarlyMidRoll() throws Exception {
        cacheAd("ad1", "st1");
        api.selectOnDemand("st1", new String[] {EPISODE_1, EPISODE_2}, true);
        // As in the live pre-roll test, 10 s runs out the pre-roll wait, so the cached ad plays.
        advance(10000);
        waitFor(() -> reached(State.STATE_PLAYING_PRE_ROLL), 5);
        advance(5000);
        // 60 000 ms is the two 30 000 ms episodes added up, so the duration covers the whole list.
        waitFor(() -> reached(State.STATE_PLAYING_ON_DEMAND) && api.getDuration() == 60000, 5);
        assertEquals(Long.valueOf(60000), events.durations.get(events.durations.size() - 1));

        advance(10000);
        api.pause();
        waitFor(() -> events.last() == State.STATE_PAUSED, 5);
        // Position 10 000 comes from the 10 000 ms advance before the pause.
        assertEquals(10000, api.getPosition());
        api.play(false);
        api.seek(25000);
        advance(1000);
        waitFor(() -> events.last() == State.STATE_PLAYING_ON_DEMAND, 5);
        // 26 000 is the seek to 25 000 plus the 1000 ms advance.
        assertEquals(26000, api.getPosition());

        // episode 2 starts within 120 s of the pre-roll: no mid-roll
        events.states.clear();
        // 26 000 + 5000 = 31 000, past episode 1's end at 30 000, so the list moves on to episode
        // 2.
        advance(5000);
        waitFor(() -> api.getPosition() >= 31000, 5);
        assertFalse(reached(State.STATE_PLAYING_REPLACEMENT));

        // the end of the list plays the post-roll, then the player is idle
        advance(30000);
        // Another 30 000 ms takes the position from 31 000 to 61 000, past the list's 60 000 ms
        // end, so the post-roll replacement plays.
        waitFor(() -> reached(State.STATE_PLAYING_REPLACEMENT), 5);
        advance(5000);
        waitFor(() -> events.last() == State.STATE_IDLE, 5);
        assertEquals(0, events.errors.size());
    }

    @Test
    public void unreachableStreamReachesOnError() throws Exception {
        Station station = RestFactory.getClientInstance().getStation("st2");
        // Port 0 makes the system pick a free port; the socket is closed at the end of the try, so
        // the URL points at a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            station.streamUrl = "http://localhost:" + closed.getLocalPort() + "/live";
        }
        // Stores the changed station in the provider, where the SDK reads its stream URL.
        RadioStationsContract.Stations.updateData(app.getContentResolver(), "st2", station);

        api.select("st2", false);
        waitFor(() -> events.errors.size() == 1, 10);
        assertEquals(State.STATE_ERROR, api.getState());

        // Played again with a pre-roll asked for, the pre-roll plays.
        cacheAd("ad2", "st2");
        // play(true) asks for a pre-roll on the same station after the error; the cached ad2 is
        // what plays.
        assertTrue(api.play(true));
        advance(10000);
        waitFor(() -> reached(State.STATE_PLAYING_PRE_ROLL), 5);
    }

    @Test
    public void audioTrackFailureRestartsTheStream() throws Exception {
        // getAndDecrement goes 1 to 0 on the first set-up, which fails, then 0 to -1 on the
        // second, which succeeds, so a negative count shows a second track was made.
        DeviceAudioTrack.failures.set(1);
        api.select("st1", false);
        waitFor(() -> DeviceAudioTrack.failures.get() < 0 && reached(State.STATE_PLAYING_STREAM)
                && events.last() == State.STATE_PLAYING_STREAM, 10);
        awaitPcm(1000);
        assertEquals(0, events.errors.size());
    }

    @Test
    public void stationChangeCancelsThePendingPreRoll() throws Exception {
        cacheAd("ad2", "st2");
        api.select("st2", true);
        waitFor(() -> reached(State.STATE_PREPARING), 5);
        api.select("st1", false);
        waitFor(() -> events.last() == State.STATE_PLAYING_STREAM && "st1".equals(api.getCurrentStationId()), 10);

        advance(10000); // when st2's pre-roll wait would have run out
        waitFor(() -> true, 1);
        assertFalse(reached(State.STATE_PLAYING_PRE_ROLL) || reached(State.STATE_PLAYING_REPLACEMENT));
        assertEquals(State.STATE_PLAYING_STREAM, api.getState());
        awaitPcm(500);
        assertEquals(1f, volume(), 0);
    }

    @Test
    public void onDemandPlaysAgainAfterAPlayerErrorWithAMidRoll() throws Exception {
        String broken = "http://localhost/media/broken.mp3";
        MediaInfo fails = new MediaInfo(30000, 0);
        // The error comes 1000 ms into playback, so the 2000 ms advance below reaches it.
        fails.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(broken)), fails);
        cacheAd("ad1", "st1");
        // false asks for no pre-roll, so no ad has played before the error.
        api.selectOnDemand("st1", new String[] {broken}, false);
        waitFor(() -> reached(State.STATE_PLAYING_ON_DEMAND), 5);
        advance(2000);
        waitFor(() -> events.errors.size() == 1 && api.getState() == State.STATE_ERROR, 5);

        api.selectOnDemand("st1", new String[] {EPISODE_1, EPISODE_2}, false);
        waitFor(() -> events.last() == State.STATE_PLAYING_ON_DEMAND && api.getDuration() == 60000, 5);
        advance(31000); // no ad has played yet: the next episode starts with a mid-roll
        waitFor(() -> reached(State.STATE_PLAYING_REPLACEMENT), 5);
        advance(5000);
        // A position past 30 000 shows episode 2 went on after the mid-roll.
        waitFor(() -> events.last() == State.STATE_PLAYING_ON_DEMAND && api.getPosition() > 30000, 5);
    }

    /** The device's AudioTrack: records each track's volume; its first `failures` set-ups fail. */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        /**
         * Static, so it counts failing set-ups across every track; it goes below zero once set-ups
         * outnumber the failures asked for.
         */
        static final AtomicInteger failures = new AtomicInteger();
        /**
         * A concurrent map because volumes are put from whichever thread sets them and read on the
         * test thread.
         */
        static final Map<AudioTrack, Float> volumes = new ConcurrentHashMap<>();
        @RealObject
        AudioTrack track;

        @Override
        @Implementation
        protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask,
                                   int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
                                   android.os.Parcel attributionSource, long nativeAudioTrack, boolean offload,
                                   int encapsulationMode, Object tunerConfiguration, String opPackageName) {
            // Each call decrements, including the ones that go on to succeed.
            if (failures.getAndDecrement() > 0) {
                // Returns -20 without running the shadow's own set-up.
                return -20;
            }
            return super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask, audioFormat,
                    buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack, offload, encapsulationMode,
                    tunerConfiguration, opPackageName);
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left channel's value is kept as the track's volume.
            volumes.put(track, left);
        }
    }

    /** The app's listener (UTMPlayerService.IPlayerImpl's part); called on the main thread. */
    private class Events implements StreamingApiEventListener {
        final List<State> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<Long> durations = new ArrayList<>();
        final AtomicInteger completions = new AtomicInteger();

        State last() {
            // Null when empty, so a wait on last() after a clear stays false until a new state
            // comes.
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }

        public void onConnecting() {
        }

        public void onConnected() {
        }

        public void onDisConnected() {
        }

        public void onChange(String artist, String title) {
        }

        public void onChange(String title) {
        }

        public void onDurationUpdated(Long duration) {
            durations.add(duration);
        }

        public void onPlaybackComplete() {
            completions.incrementAndGet();
        }

        public void onError(String msg) {
            errors.add(msg);
        }

        public void onStateChange(State state) {
            states.add(state);
        }
    }
}
