package com.lanrodex.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * AudioPlayer.release(), as the player service calls it when it ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlayerReleaseTest {

    @Test
    public void releasedWhileLoadingLeavesNoLoopToRunOnIt() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayer player = new AudioPlayer(app);
        player.load(new File(app.getCacheDir(), "track.wav").getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayer.State.LOADING, player.getState());

        player.release();
        // A loop left behind would read the released player a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
