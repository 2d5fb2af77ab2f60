/*
 * Tests MultiPlayer end to end against a local socket server that streams an audio file, either as
 * ICY with metadata or as plain HTTP. The tests capture the request headers, count the PCM written
 * to Robolectric's AudioTrack shadow, and record player callbacks in latches. Each test calls
 * serve to start the server and register the PCM listener, then play to start the player. It then
 * waits on latches or on the amount of audio, stops the player and checks the recorded events. The
 * server socket is closed after each test.
 */
package com.melverex.aacdecoder;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.service.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class MultiPlayerTest {
    /**
     * The server always writes audio blocks of this size, so it has to match the icy-metaint value
     * that the tests send in the head.
     */
    private static final int METAINT = 4000;

    private ServerSocket server;
    /**
     * A StringBuffer, because the server thread appends to it while the test thread reads it.
     */
    private final StringBuffer request = new StringBuffer();
    /**
     * pcmBytes counts every PCM byte written; loudBytes counts only the bytes of samples above the
     * loudness threshold.
     */
    private final AtomicLong pcmBytes = new AtomicLong();
    private final AtomicLong loudBytes = new AtomicLong();
    private final Events events = new Events();

    @After
    public void closeServer() throws IOException {
        // server is null unless serve ran, so every test has to call serve.
        server.close();
    }

    /**
     * Serves one client: the file over and over, with the title in the first ICY metadata block
     * (empty blocks after it) when metadata is asked for.
     */
    private String serve(final String head, final String file, final String title) throws IOException {
        // The whole file is read up front; a missing file fails the test before the server starts.
        final byte[] audio = Files.readAllBytes(Paths.get(file));
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
                // Reads request header lines up to the blank line; readLine strips the line ends,
                // so a '\n' is added to each line.
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                    request.append(line).append('\n');
                }
                OutputStream out = socket.getOutputStream();
                out.write((head + "\r\n\r\n").getBytes(ISO_8859_1));
                boolean icy = head.contains("icy-metaint");
                byte[] meta = ("StreamTitle='" + title + "';").getBytes(ISO_8859_1);
                // ICY metadata length is given in 16-byte units, so the text is zero-padded to the
                // next multiple of 16, and an exact multiple still gains 16 bytes. Example:
                // "StreamTitle='Artist - Song';" is 28 bytes, which gives 28/16*16+16 = 32 bytes
                // and a length byte of 2.
                meta = Arrays.copyOf(meta, meta.length / 16 * 16 + 16);
                byte[] block = new byte[METAINT];
                // Has no exit condition; the loop ends only when a write throws an IOException.
                for (int pos = 0, blocks = 0; ; blocks++) {
                    // pos wraps to the start of the file, so the file loops endlessly and is split
                    // into blocks with no regard to frame boundaries.
                    for (int i = 0; i < METAINT; i++, pos = (pos + 1) % audio.length) {
                        block[i] = audio[pos];
                    }
                    out.write(block);
                    if (icy) {
                        // Later blocks send a length of 0, an empty metadata block, so the title
                        // goes out only once.
                        out.write(blocks == 0 ? meta.length / 16 : 0);
                        out.write(meta, 0, blocks == 0 ? meta.length : 0);
                    }
                }
            } catch (IOException e) {
                // the player went away
            }
        });
        // Daemon, so a server thread that is still blocked does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            pcmBytes.addAndGet(data.length);
            // Steps through the odd bytes and counts a pair as loud when that byte exceeds 8 in
            // magnitude, which separates real audio from near-silence.
            for (int i = 1; i < data.length; i += 2) {
                if (Math.abs(data[i]) > 8) {
                    loudBytes.addAndGet(2);
                }
            }
        });
        // The server ignores the path.
        return "http://localhost:" + server.getLocalPort() + "/live";
    }

    private MultiPlayer play(String url) {
        MultiPlayer player = new MultiPlayer(RuntimeEnvironment.getApplication(), events, 1500, 700);
        // The default ad trigger strategy; Events declines every requestAdPlay, so no ad should
        // play.
        player.setAdTriggerStrategy(new AdTriggerStrategy());
        player.setVolume(1f);
        player.playAsync(url);
        return player;
    }

    private void awaitPcm(long bytes) throws InterruptedException {
        // Polls up to 300 × 100 ms, about 30 s, and returns without failing; the caller's
        // assertion on loudBytes reports any shortfall.
        for (int i = 0; i < 300 && loudBytes.get() < bytes; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void playsIcyMp3StreamAndDeliversTitle() throws Exception {
        MultiPlayer player = play(serve("ICY 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT,
                "stubs/data/st1.mp3", "Artist - Song"));

        assertTrue(events.title.await(30, TimeUnit.SECONDS));
        awaitPcm(PCMFeed.msToBytes(1000, 44100, 2));
        player.stop();

        assertTrue(events.stopped.await(10, TimeUnit.SECONDS));
        assertEquals("Artist - Song", events.titleValue);
        // Checks that the player asked for metadata.
        assertTrue(request.toString().contains("Icy-MetaData: 1\n"));
        assertTrue(loudBytes.get() >= PCMFeed.msToBytes(1000, 44100, 2));
        // A count of 0 means playerStarted fired.
        assertEquals(0, events.started.getCount());
        assertNull(events.error);
    }

    @Test
    public void playsAdtsAacStream() throws Exception {
        // The head has no icy-metaint, so plain audio is sent and the null title is never used.
        MultiPlayer player = play(serve("HTTP/1.0 200 OK\r\nContent-Type: audio/aacp", "stubs/data/st2.aac", null));

        awaitPcm(PCMFeed.msToBytes(1000, 44100, 2));
        player.stop();

        assertTrue(events.stopped.await(10, TimeUnit.SECONDS));
        assertTrue(loudBytes.get() >= PCMFeed.msToBytes(1000, 44100, 2));
        assertNull(events.error);
    }

    @Test
    public void reportsRefusedStreamThenStops() throws Exception {
        // The server still streams audio after the 404 head; the test expects the player to refuse
        // on the status line alone and never start.
        play(serve("HTTP/1.1 404 Not Found", "stubs/data/st1.mp3", null));

        assertTrue(events.stopped.await(10, TimeUnit.SECONDS));
        // The message shows the actual error if the check fails.
        assertTrue(String.valueOf(events.error), events.error instanceof IOException);
        assertEquals(1, events.started.getCount());
        assertEquals(0, pcmBytes.get());
    }

    /**
     * The ad and track-end callbacks throw AssertionError if called, since none of these streams
     * should trigger them.
     */
    private static class Events implements PlayerCallback {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch title = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * volatile, because player threads write these fields and the test thread reads them after
         * a latch.
         */
        volatile String titleValue;
        volatile Throwable error;

        @Override
        public void playerStarted() {
            started.countDown();
        }

        @Override
        public void playerStopped(int what) {
            stopped.countDown();
        }

        @Override
        public void playerException(Throwable t) {
            // Only the latest exception is kept.
            error = t;
        }

        @Override
        public void playerMetadata(String key, String value) {
            // Other keys are ignored; the latch counts down only once, but titleValue keeps the
            // latest title.
            if (key.equals("StreamTitle")) {
                titleValue = value;
                title.countDown();
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs) {
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
        }

        @Override
        public void clipRecorded(String name, short[] clip) {
        }

        @Override
        public void adPlayStarted(String tagString) {
            throw new AssertionError();
        }

        @Override
        public void adPlayEnded(int playedMs) {
            throw new AssertionError();
        }

        @Override
        public boolean requestAdPlay(int requiredMs, boolean continuation, String tagString) {
            return false;
        }

        @Override
        public void reportUnusedSlot(Constants.AdSlotDeclineReason reason, Long timeSec) {
        }

        @Override
        public void trackEnded() {
            throw new AssertionError();
        }
    }
}
