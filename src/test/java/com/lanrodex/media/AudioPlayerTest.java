/*
 * Plays generated WAV files through AudioPlayer and watches the states its listener reports. A
 * first file with a queued next file must reach PLAYING before COMPLETED. After reset, a fresh
 * load must complete without ERROR. The states list is shared between the listener and
 * runUntilCompleted, which polls it.
 */
package com.lanrodex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioPlayer on the served ExoPlayer, playing two WAV files written here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlayerTest {

    private final List<AudioPlayer.State> states = new ArrayList<>();

    @Test
    public void playsTheFirstFileThenTheQueuedOneToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String first = wav(app, "first.wav").getAbsolutePath();
        String second = wav(app, "second.wav").getAbsolutePath();
        AudioPlayer player = new AudioPlayer(app);
        player.setListener(new AudioPlayer.Listener() {
            @Override
            public void onStateUpdate(AudioPlayer p, AudioPlayer.State state) {
                states.add(state);
            }

            @Override
            public void onProgressUpdate(AudioPlayer p, int value) {
            }

            @Override
            public void onBufferingUpdate(AudioPlayer p, float value) {
            }
        });

        player.load(first);
        // a queued url that is replaced before it plays is not played
        player.loadNext(new File(app.getFilesDir(), "missing.wav").getAbsolutePath());
        // The second loadNext replaces the missing file as the queued url.
        player.loadNext(second);
        runUntilCompleted();
        int playing = states.indexOf(AudioPlayer.State.PLAYING);
        // PLAYING must appear, and it must come before the first COMPLETED.
        assertTrue(states.toString(), playing >= 0 && playing < states.indexOf(AudioPlayer.State.COMPLETED));

        // as Player.play(int) does: reset, then load the queued url
        states.clear();
        // states was cleared just before, so the checks below see only this second run.
        player.reset();
        player.load(second);
        runUntilCompleted();
        assertFalse(states.toString(), states.contains(AudioPlayer.State.ERROR));
        assertEquals(AudioPlayer.State.COMPLETED, player.getState());
    }

    private void runUntilCompleted() throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus 100 ms of looper time; it returns without failing
        // if COMPLETED never arrives.
        for (int i = 0; i < 100 && !states.contains(AudioPlayer.State.COMPLETED); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Writes one second of a 16-bit PCM mono tone at 8 kHz. */
    private static File wav(Application app, String name) throws Exception {
        int rate = 8000;
        // 44 header bytes plus 8000 two-byte samples gives 16044 bytes, in little-endian order as
        // WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk gives PCM (1), one channel, 8000
        // Hz, a byte rate of 16000, a block align of 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(rate * 2);
        // A 440 Hz sine with amplitude 8000, well inside the 16-bit range of ±32767.
        for (int i = 0; i < rate; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
