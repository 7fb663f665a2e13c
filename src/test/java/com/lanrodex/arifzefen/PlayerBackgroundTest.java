package com.lanrodex.arifzefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16 in the background: the playback notification's Play, Pause and Skip act on the player,
 * and the sleep timer pauses it at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerSteps.PacedAudioTrack.class)
public class PlayerBackgroundTest extends PlayerSteps {

    @Test
    public void notificationActionsAndTheSleepTimerActOnThePlayer() throws Exception {
        start(false);
        playRainyDay();
        host.run(50);
        Notification notification = notification();
        assertEquals(current(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Skip", notification.actions[1].title);

        notification.actions[0].actionIntent.send();
        host.run(50);
        assertTrue(player().isPaused());
        assertEquals("Play", notification().actions[0].title);
        notification().actions[0].actionIntent.send();
        host.run(50);
        assertTrue(player().isPlaying());

        until(() -> notification().actions[1].actionIntent != null);
        int index = player().getCurrentIndex();
        notification().actions[1].actionIntent.send();
        host.run(50);
        assertEquals(index + 1, player().getCurrentIndex());

        // The sleep timer, 15 minutes from the mini player's menu: it runs on while the player
        // is paused for a while, and pauses the player at its end.
        Toolbar menu = (Toolbar) view(R.id.player_mini, R.id.player_toolbar);
        menu.getMenu().performIdentifierAction(R.id.menu_track_sleep_time, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        notification().actions[0].actionIntent.send();
        host.run(50);
        assertTrue(player().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusSeconds(5));
        notification().actions[0].actionIntent.send();
        host.run(50);
        assertTrue(player().isPlaying());
        until(() -> player().isPaused());
        host.run(2000);
        assertTrue(player().isPaused());
        assertEquals("Play", notification().actions[0].title);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(412);
        assertNotNull(notification);
        return notification;
    }
}
