package com.melverex.aacdecoder;

import android.media.AudioTrack;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.service.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class TmpDecoderStandinCheckTest {
    @Test
    public void check() throws Exception {
        standin.StandInServer.ensureRunning();
        IcyURLConnection.uaString = "ActiveRadio/2.1.4 (test)";
        for (String name : new String[]{"st1.mp3", "st2.aac"}) {
            final AtomicLong pcm = new AtomicLong(), loud = new AtomicLong();
            ShadowAudioTrack.addAudioDataListener((t, d, f) -> { pcm.addAndGet(d.length); for (int i = 1; i < d.length; i += 2) if (Math.abs(d[i]) > 8) loud.addAndGet(2); });
            final long t0 = System.currentTimeMillis();
            PlayerCallback cb = new PlayerCallback() {
                public void playerPCMFeedBuffer(boolean a, int b, int c) {}
                public void playerException(Throwable t) { System.out.println("DBG exc " + t); }
                public void playerAudioTrackCreated(AudioTrack a) {}
                public void clipRecorded(String n, short[] c) {}
                public void playerStarted() { System.out.println("DBG started " + (System.currentTimeMillis() - t0)); }
                public void playerStopped(int w) { System.out.println("DBG stopped " + (System.currentTimeMillis() - t0)); }
                public void playerMetadata(String k, String v) { System.out.println("DBG meta " + k + "=" + v + " at " + (System.currentTimeMillis() - t0) + " pcmMs=" + pcm.get() / 176); }
                public void adPlayStarted(String s) {}
                public void adPlayEnded(int p) {}
                public boolean requestAdPlay(int r, boolean c, String s) { System.out.println("DBG requestAdPlay " + r + " " + s); return false; }
                public void reportUnusedSlot(Constants.AdSlotDeclineReason r, Long t) { System.out.println("DBG unused " + r); }
                public void trackEnded() {}
            };
            MultiPlayer p = new MultiPlayer(RuntimeEnvironment.getApplication(), cb, 1500, 700);
            p.setAdTriggerStrategy(new AdTriggerStrategy());
            p.setVolume(0.5f);
            p.playAsync("http://localhost/live/" + name);
            Thread.sleep(8000);
            System.out.println("DBG " + name + " pcm=" + pcm + " loud=" + loud);
            p.stop();
            Thread.sleep(1000);
        }
    }
}
