/*
 * Opens the radio section from the drawer, taps the first station and follows the player through
 * two portions of tracks and a failed fetch. StandInServer supplies the station list and each
 * portion; setUnavailable makes the portion endpoint fail and is cleared before the retry. Loading
 * and playback are asynchronous, so every step waits with until() before it checks.
 */
package com.lanrodex.arifzefen;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lanrodex.arifzefen.fragment.RadioFragment;
import com.lanrodex.media.Player;
import com.lanrodex.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: the station list; a tapped station plays through the player's ExoPlayer, a portion of
 * its tracks at a time from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class RadioJobTest extends PlayerSteps {

    @Test
    public void stationPlaysItsTracksPortionByPortion() {
        start(false);
        main.toggleDrawer();
        host.click(R.id.sidebar_radio);
        // At least six texts means the whole first row of stations has been bound.
        until(() -> main.getFragment() instanceof RadioFragment && texts(main.getFragment().getView()).size() >= 6);
        RecyclerView list = (RecyclerView) main.getFragment().getView();
        // subList because the list holds more texts after the first six station titles.
        assertEquals(Arrays.asList("Ethio Jazz Radio", "Horns and keys", "Highland Pop", "Guitar grooves",
                "Rainy Season", "Slow songs"), texts(list).subList(0, 6));

        find(list, R.id.card_left, "Ethio Jazz Radio").performClick();
        // audio > 0 proves sound reached output, not just that the state says playing.
        until(() -> player().isPlaying() && audio > 0);
        assertTrue(player().isInRadioMode());
        assertEquals("Ethio Jazz Radio", player().getStation().getTitle());
        // The first portion holds four tracks.
        assertEquals(Arrays.asList("First Cup", "Buna Time", "Sunrise", "Saxophone Talk"), names(player().getQueue()));
        assertEquals("First Cup", current());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.player_layout).findViewById(R.id.toolbar);
        // The title is the station title followed by the word Radio, hence the doubled word.
        assertEquals("Ethio Jazz Radio Radio", toolbar.getTitle().toString());

        // At the end of the portion the next one comes, and plays with its sound.
        until(() -> "Old Piazza".equals(current()));
        // History holds the four played tracks plus the one now playing, so five entries.
        assertEquals(Arrays.asList("First Cup", "Buna Time", "Sunrise", "Saxophone Talk", "Old Piazza"),
                names(player().getHistory().list()));
        // The queue is replaced by the next portion of four, starting at the current track.
        assertEquals(Arrays.asList("Old Piazza", "Last Call", "Slow Dance", "Lake Tana"), names(player().getQueue()));
        int before = audio;
        until(() -> audio > before + 16000);
        assertTrue(player().isPlaying() && player().isInRadioMode());

        // A failed request for the next portion stops the radio; play asks for the portion again.
        StandInServer.setUnavailable("radio/getRadioPlaylist", true);
        // Once the next request fails, the player stops and empties its queue.
        until(() -> player().getState() == Player.PlayState.STOPPED && player().getQueue().isEmpty());
        // Cleared before the tap so the play request can succeed.
        StandInServer.setUnavailable("radio/getRadioPlaylist", false);
        view(R.id.player_full, R.id.player_play).performClick();
        // A queue of four again means a fresh portion was fetched.
        until(() -> player().isPlaying() && player().getQueue().size() == 4);
        assertTrue(player().isInRadioMode());
    }
}
