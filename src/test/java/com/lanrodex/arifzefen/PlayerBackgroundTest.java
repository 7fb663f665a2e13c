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
        until(() -> action(0).equals("Pause") && current().equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Skip", action(1));

        press(0);
        until(() -> player().isPaused() && action(0).equals("Play"));
        press(0);
        until(() -> player().isPlaying() && action(0).equals("Pause"));
        // Skip is offered once the track has played long enough.
        until(() -> notification().actions[1].actionIntent != null);
        int index = player().getCurrentIndex();
        press(1);
        until(() -> player().getCurrentIndex() == index + 1);

        // The sleep timer, 15 minutes from the mini player's menu: it runs on while the player
        // is paused for a while, and pauses the player at its end.
        Toolbar menu = (Toolbar) view(R.id.player_mini, R.id.player_toolbar);
        menu.getMenu().performIdentifierAction(R.id.menu_track_sleep_time, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        press(0);
        until(() -> player().isPaused() && action(0).equals("Play"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusSeconds(5));
        press(0);
        until(() -> player().isPlaying());
        until(() -> player().isPaused());
        host.run(2000);
        assertTrue(player().isPaused());
        assertEquals("Play", action(0));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(412);
    }

    private String action(int index) {
        Notification notification = notification();
        return notification == null ? "" : notification.actions[index].title.toString();
    }

    /** Presses the notification's action, as the system delivers it. */
    private void press(int index) throws Exception {
        notification().actions[index].actionIntent.send();
    }
}
