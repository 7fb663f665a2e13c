/*
 * Drives the queue screen end to end through the PlayerSteps helpers: a set of tracks is played,
 * the queue is opened from the full player's toolbar menu, and rows are checked against the
 * player's queue after each action. Row taps, row-menu deletes and the screen's share item all go
 * through real views and menus, and each result is checked both in the RecyclerView adapter and in
 * player() state. The PacedAudioTrack shadow lets the inherited audio value grow while sound
 * plays, which the waits rely on. The steps depend on their order: the removal expects the track
 * chosen by the row tap, and the share text expects the four tracks left after it.
 */
package com.lanrodex.arifzefen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.QueueFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the queue screen from the player's menu: the list with the playing track marked, play
 * from a row, remove a row, share the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class QueueJobTest extends PlayerSteps {

    @Test
    public void queueListsPlaysRemovesAndShares() throws Exception {
        start(false);
        playRainyDay();
        Toolbar playerMenu = (Toolbar) view(R.id.player_layout, R.id.toolbar);
        // performIdentifierAction runs the item's handler as if the user picked it from the menu.
        playerMenu.getMenu().performIdentifierAction(R.id.menu_queue, 0);
        // Waiting for more than two attached rows matters because marked() asserts the same and
        // needs bound children to inspect.
        until(() -> host.top() instanceof ViewActivity && host.top().findViewById(R.id.queue_list) != null
                && ((RecyclerView) host.top().findViewById(R.id.queue_list)).getChildCount() > 2);
        Activity screen = host.top();
        assertTrue(((ViewActivity) screen).getSupportFragmentManager().findFragmentById(R.id.view_fragment) instanceof QueueFragment);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.queue_list);
        // The adapter count must match the five queue entries, so the queue screen shows no extra
        // header or placeholder row here.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Grey Sky", "Kiremt", "Umbrella", "Dust and Rain", "Morning Mist"),
                names(player().getQueue()));
        marked(list, player().getCurrentIndex());

        // A row plays its track, with its sound, and is marked.
        row(list, 3).itemView.performClick();
        // The current track switches as soon as the click is handled, before any sound is awaited.
        assertEquals("Dust and Rain", current());
        // Copied into a local so the lambda can read the starting value; 16000 more proves sound
        // is written after the switch.
        int before = audio;
        until(() -> audio > before + 16000);
        // At least 3, not exactly 3, because playback may already have moved to the next track
        // during the wait.
        assertTrue(player().getCurrentIndex() >= 3);
        marked(list, player().getCurrentIndex());

        // The first row is removed from the queue; the playing track plays on.
        Track playing = player().getCurrentTrack();
        // Each row's item view is a Toolbar whose menu holds the delete action.
        Toolbar row = (Toolbar) row(list, 0).itemView;
        row.getMenu().performIdentifierAction(R.id.menu_track_delete, 0);
        // Checked with no wait, so the removal must reach the adapter at once.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Kiremt", "Umbrella", "Dust and Rain", "Morning Mist"), names(player().getQueue()));
        // Removing row 0 shifts the playing track's index down by one, but the track itself must
        // stay the same.
        assertEquals(playing, player().getCurrentTrack());

        // Paused from the queue screen's mini player, then shared: the queue's tracks go to a
        // sharing app through the chooser.
        until(() -> player().isPlaying());
        // The mini player's play button toggles, so pressing it while playing pauses.
        screen.findViewById(R.id.player_mini).findViewById(R.id.player_play).performClick();
        assertTrue(player().isPaused());
        // Registers one activity with a SEND filter for any type, so the chooser has a target to
        // offer.
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        packages.addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        packages.addIntentFilterForActivity(chat, send);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = null;
        // Polls up to 500 times, 20 ms real sleep plus 50 ms of main-looper time each, about 10 s
        // of wall time at most, until the share starts an activity.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            chooser = shadowOf(screen.getApplication()).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the actual send intent in EXTRA_INTENT; its text is what the sharing
        // app receives.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // startsWith because more follows the message; 4 is the queue size after the removal.
        assertTrue(text, text.startsWith(screen.getString(R.string.share_tracks_message,
                screen.getString(R.string.queue_share_title), 4)));

        // Each row removed, the emptied queue shows its placeholder row.
        for (int i = 0; i < 4; i++)
            ((Toolbar) row(list, 0).itemView).getMenu().performIdentifierAction(R.id.menu_track_delete, 0);
        // Lets queued UI updates land before the counts are read.
        host.run(300);
        // One item remains even with an empty queue: the placeholder row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(screen.getString(R.string.loading_empty)), texts(row(list, 0).itemView));
    }

    /** The row of the playing track shows the equalizer and no number; the others their number. */
    private static void marked(RecyclerView list, int playing) {
        // Measuring and laying out at the current size makes the RecyclerView rebind its visible
        // rows for the current player state before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertTrue(list.getChildCount() > 2);
        for (int c = 0; c < list.getChildCount(); c++) {
            View row = list.getChildAt(c);
            // The adapter position, not the child index, is compared with the playing index, since
            // the two differ once the list scrolls.
            int i = list.getChildAdapterPosition(row);
            assertEquals(i == playing ? View.VISIBLE : View.GONE, row.findViewById(R.id.queue_equalizer).getVisibility());
            TextView number = (TextView) row.findViewById(R.id.queue_position);
            assertEquals(i == playing ? View.GONE : View.VISIBLE, number.getVisibility());
            // The number text is checked even when hidden: position i shows i + 1, so row 0 reads
            // "1".
            assertEquals(String.valueOf(i + 1), number.getText().toString());
        }
    }
}
