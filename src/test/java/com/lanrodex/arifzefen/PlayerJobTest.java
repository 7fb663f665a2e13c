/*
 * Plays the featured "Rainy Day" list for a signed-in listener under PacedAudioTrack, so played
 * time advances with the clock, and steps through the full player's controls in one session. The
 * test registers itself as a player listener: onShuffleUpdate and onRepeatModeUpdate keep the
 * latest modes, and onTrackUpdate collects tracks that start again right after completing, which
 * the waits poll. Thumbs are checked in the local thumbs playlists and, through likes, on the
 * server. The steps depend on their order: the seek and play make skip possible, and the pager
 * check reads the history built by the earlier skips and the repeat.
 */
package com.lanrodex.arifzefen;

import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Thumb;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.common.Global;
import com.lanrodex.media.Player;
import com.lanrodex.media.TracksPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the player's controls on a playing list, for a signed-in listener: play and pause, seek,
 * skip within the limits, thumbs, repeat and shuffle, and the artwork pager over the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class PlayerJobTest extends PlayerSteps implements TracksPlayer.OnModeUpdateListener, Player.OnTrackUpdateListener {

    /**
     * Latest repeat mode reported by the player; null until the first onRepeatModeUpdate.
     */
    private TracksPlayer.RepeatMode repeat;
    /**
     * Latest shuffle state reported by the player; false until onShuffleUpdate says otherwise.
     */
    private boolean shuffle;
    /**
     * Tracks that began again right after completing, filled by onTrackUpdate.
     */
    private final List<Track> repeated = new ArrayList<>();

    @Test
    public void controlsActOnThePlayingList() throws Exception {
        start(true);
        // Registered before playing starts, so updates from the first track on reach the fields.
        MainApp.addPlayerListener(this);
        playRainyDay();
        assertEquals(current(), text(R.id.player_mini, R.id.player_title));

        // Paused at its start, the track cannot be skipped: the thumb down is kept, the track too.
        view(R.id.player_full, R.id.player_play).performClick();
        assertTrue(player().isPaused());
        Track track = player().getCurrentTrack();
        assertFalse(view(R.id.player_full, R.id.player_skip).isEnabled());
        // Dislikes are getThumbsPlaylist(false): the thumb down stores the track there but cannot
        // skip it.
        view(R.id.player_full, R.id.player_thumb_dn).performClick();
        assertEquals(track, player().getCurrentTrack());
        assertTrue(Global.getDatabaseManager().getThumbsPlaylist(false).hasTrack(track));
        // Read before the thumb up, so the label must show one more: a count of 12 must read "13".
        int likes = track.getLikesCount();
        view(R.id.player_full, R.id.player_thumb_up).performClick();
        assertTrue(Global.getDatabaseManager().getThumbsPlaylist(true).hasTrack(track));
        // The thumb up moves the track out of the dislikes, so neither playlist holds it together
        // with the other.
        assertFalse(Global.getDatabaseManager().getThumbsPlaylist(false).hasTrack(track));
        assertEquals(String.valueOf(likes + 1), text(R.id.player_full, R.id.player_likes));
        // likes runs the app until the server answers with the listener's thumbs.
        Thumb server = likes();
        assertTrue(server.getLikesPlaylist().hasTrack(track));
        assertFalse(server.getDislikesPlaylist().hasTrack(track));

        // Seek to 0:01 and play on: now the track may be skipped.
        SeekBar seek = (SeekBar) view(R.id.player_full, R.id.player_time_bar);
        // The listener is called in the order a drag gives: start tracking, progress 1 (the 0:01
        // of the label), stop tracking.
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        view(R.id.player_full, R.id.player_play).performClick();
        assertTrue(player().isPlaying());
        // until polls every 50 ms, at most 300 times, then asserts.
        until(() -> view(R.id.player_full, R.id.player_skip).isEnabled());
        assertEquals("00:01", text(R.id.player_full, R.id.player_time_now));
        int index = player().getCurrentIndex();
        view(R.id.player_full, R.id.player_skip).performClick();
        // A skip moves the current index on by exactly one.
        assertEquals(index + 1, player().getCurrentIndex());

        // A thumb down on a track played long enough skips it.
        until(() -> player().canSkip());
        track = player().getCurrentTrack();
        view(R.id.player_full, R.id.player_thumb_dn).performClick();
        assertTrue(Global.getDatabaseManager().getThumbsPlaylist(false).hasTrack(track));
        // Compared by reference: the player now holds another Track object.
        assertTrue(track != player().getCurrentTrack());

        // Repeat ONE plays the ended track again; shuffle reaches the player.
        view(R.id.player_full, R.id.player_repeat).performClick();
        view(R.id.player_full, R.id.player_shuffle).performClick();
        // One click each gives RepeatMode.ONE and shuffle on; the fields read here are set only by
        // the listener callbacks.
        until(() -> repeat == TracksPlayer.RepeatMode.ONE && shuffle);
        // Waits until onTrackUpdate sees a completed track start again, that is, until repeat ONE
        // has replayed it.
        until(() -> !repeated.isEmpty());

        // The artwork pager pages through the history; an earlier page shows its track.
        List<Track> history = player().getHistory().list();
        ViewPager pager = (ViewPager) view(R.id.player_full, R.id.player_pager);
        // One pager page per history entry, with the newest, last entry as the current page.
        assertEquals(history.size(), pager.getAdapter().getCount());
        assertEquals(history.size() - 1, pager.getCurrentItem());
        // Page 0 is the oldest history entry, and the title follows the page shown.
        pager.setCurrentItem(0);
        assertEquals(history.get(0).getName(), text(R.id.player_full, R.id.player_title));
        // Joins the history's ids with commas, e.g. ids 3, 5, 5 give "3,5,5", which must equal the
        // saved "history_tracks" preference.
        StringBuilder ids = new StringBuilder();
        for (Track played : history)
            ids.append(ids.length() > 0 ? "," : "").append(played.getId());
        assertEquals(ids.toString(), Global.getPreferences().getString("history_tracks", null));
    }

    /**
     * Asks the server for the thumbs and runs the app until the promise succeeds; a failed promise
     * adds nothing, so the wait ends on until's assertion.
     */
    private Thumb likes() throws Exception {
        final List<Thumb> thumbs = new ArrayList<>();
        PlaylistAPI.getLikes().addListener(promise -> {
            if (promise.getStatus() == Promise.Status.SUCCESS)
                thumbs.add(promise.getModel());
        });
        until(() -> !thumbs.isEmpty());
        return thumbs.get(0);
    }

    @Override
    public void onShuffleUpdate(TracksPlayer player, boolean shuffleOn) {
        shuffle = shuffleOn;
    }

    @Override
    public void onRepeatModeUpdate(TracksPlayer player, TracksPlayer.RepeatMode repeatMode) {
        repeat = repeatMode;
    }

    @Override
    public void onTrackUpdate(Player player, Track current, Track previous) {
        // A replay is an update whose previous track has the same id and ended COMPLETED.
        if (previous != null && previous.getId().equals(current.getId())
                && previous.getEndReason() == Track.TrackEndReason.COMPLETED)
            repeated.add(current);
    }
}
