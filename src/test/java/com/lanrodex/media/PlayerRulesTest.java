/*
 * Tests SkipControl's limits by calling it with a played-seconds count and two flags and reading
 * its answers, including limits persisted to SharedPreferences and read back by a new instance.
 * The other tests drive a TracksPlayer by calling its AudioPlayer callbacks directly, so progress
 * and completion are simulated without playback. They check when skipping is enabled, what follows
 * a track under each repeat mode, and shuffle order. Each player test builds its player through
 * player(), which also clears the SkipControl singleton.
 */
package com.lanrodex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Track.TrackEndReason;
import com.lanrodex.common.Global;
import com.lanrodex.media.TracksPlayer.RepeatMode;
import com.lanrodex.media.control.SkipControl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the player jobs rest on: SkipControl's limits, and repeat and shuffle order in
 * TracksPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerRulesTest {

    @Test
    public void skipControlAllowsAndRefusesByItsLimits() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("skip", Context.MODE_PRIVATE);
        SkipControl skip = new SkipControl(prefs);
        // more than 5 s of play (2 s for a user), and only on a track that allows it
        assertFalse(skip.skip(true, 5, false));
        assertTrue(skip.canSkip(true, 3, true));
        assertFalse(skip.skip(false, 60, true));

        // skips closer together than the gap raise the play needed by the increment
        skip.setMinDelayIncrement(3000, 3000);
        // After setting the increment, 6 s passes twice, 8 s is refused and 9 s passes, consistent
        // with the limit rising by 3 s above the 5 s base.
        assertTrue(skip.skip(true, 6, false));
        assertTrue(skip.skip(true, 6, false));
        assertFalse(skip.skip(true, 8, false));
        assertTrue(skip.skip(true, 9, false));
        // a skip past the gap drops the penalty
        skip.setMinGapBetweenSkip(0, 0);
        // With no gap left, the next skips need only the base limit again: 12 s and then 6 s both
        // pass.
        assertTrue(skip.skip(true, 12, false));
        assertTrue(skip.skip(true, 6, false));

        // the limits are kept in the preferences
        skip.setMinPlayBeforeSkip(8000, 1000);
        SkipControl restored = new SkipControl(prefs);
        assertFalse(restored.canSkip(true, 8, false));
        assertTrue(restored.canSkip(true, 2, true));
    }

    @Test
    public void playerSkipsByPlayedSecondsUserAndQueue() throws Exception {
        TracksPlayer player = player();
        player.setRepeatMode(RepeatMode.OFF);
        player.setTracksQueue(tracks(2));
        final List<Boolean> enabled = new ArrayList<>();
        // Records each skip-enabled update; the checks below read the newest entry.
        player.addListener((Player.OnSkipEnabledUpdateListener) (p, on) -> enabled.add(on));
        // 5 s without a user is not enough, so no true may have been reported and skip() refuses.
        player.onProgressUpdate(player.player, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(enabled.contains(true));
        assertFalse(player.skip());

        player.setHasUser(true);
        // With a user, 3 s is over the 2 s limit, so skipping is enabled and allowed.
        player.onProgressUpdate(player.player, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabled.get(enabled.size() - 1));
        assertTrue(player.skip());

        // on the last track with repeat off there is nothing to skip to
        player.play(1);
        player.onProgressUpdate(player.player, 60);
        assertFalse(player.skip());
    }

    @Test
    public void repeatModeDecidesWhatFollowsATrack() throws Exception {
        TracksPlayer player = player();
        player.setTracksQueue(tracks(3));
        player.setRepeatMode(RepeatMode.ONE);
        // Under ONE, completion stays on index 0, while an explicit skip still moves on to index
        // 1.
        player.onStateUpdate(player.player, AudioPlayer.State.COMPLETED);
        assertEquals(0, player.getCurrentIndex());
        assertTrue(player.next(TrackEndReason.SKIPPED));
        assertEquals(1, player.getCurrentIndex());

        player.setRepeatMode(RepeatMode.ALL);
        player.play(2);
        // Under ALL, completing the last track wraps to index 0.
        player.onStateUpdate(player.player, AudioPlayer.State.COMPLETED);
        assertEquals(0, player.getCurrentIndex());

        player.setRepeatMode(RepeatMode.OFF);
        player.play(2);
        assertFalse(player.hasNext(false));
        // Under OFF, completing the last track keeps index 2 and stops the player.
        player.onStateUpdate(player.player, AudioPlayer.State.COMPLETED);
        assertEquals(2, player.getCurrentIndex());
        assertEquals(Player.PlayState.STOPPED, player.getState());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() throws Exception {
        TracksPlayer player = player();
        player.setIsShuffling(true);
        player.setRepeatMode(RepeatMode.OFF);
        player.setTracksQueue(tracks(5));
        Set<Integer> round = new HashSet<>();
        // The first shuffled track counts toward the round; four more distinct indexes cover all
        // five, and a sixth next is refused with repeat OFF.
        round.add(player.getCurrentIndex());
        for (int i = 1; i < 5; i++) {
            assertTrue(player.next(TrackEndReason.COMPLETED));
            assertTrue(round.add(player.getCurrentIndex()));
        }
        assertFalse(player.next(TrackEndReason.COMPLETED));

        // Under ALL, the next five calls form a new round that visits all five indexes once, and
        // playback continues after it.
        player.setRepeatMode(RepeatMode.ALL);
        round.clear();
        for (int i = 0; i < 5; i++) {
            assertTrue(player.next(TrackEndReason.COMPLETED));
            assertTrue(round.add(player.getCurrentIndex()));
        }
        assertTrue(player.next(TrackEndReason.COMPLETED));
    }

    private static TracksPlayer player() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Global.init(app);
        API.createInstance(null, null, null, "1.0", 1, null, "test", false, "uuid");
        // the SkipControl singleton outlives the test that made it
        Field instance = SkipControl.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An anonymous subclass with no overrides; the tests call its onProgressUpdate and
        // onStateUpdate themselves.
        return new TracksPlayer(app, Global.getPreferences(), new AudioPlayer(app)) {
        };
    }

    private static List<Track> tracks(int count) throws Exception {
        List<Track> tracks = new ArrayList<>();
        // Each track carries only its trackId, numbered from 1 to count.
        for (int i = 1; i <= count; i++)
            tracks.add(new Track(new JSONObject().put("trackId", i)));
        return tracks;
    }
}
