package com.lanrodex.arifzefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.manager.MediaNotificationManager;
import com.lanrodex.media.RadioPlayer;

/**
 * Receives the Play, Pause and Skip buttons of the playback notification and passes them to the
 * player.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Does nothing while the player service is not connected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RadioPlayer player = MainApp.getPlayer();
        if (player == null) {
            return;
        }

        String action = intent.getAction();
        if (MediaNotificationManager.KEY_PLAY.equals(action)) {
            player.play();
        } else if (MediaNotificationManager.KEY_PAUSE.equals(action)) {
            player.pause();
        } else if (MediaNotificationManager.KEY_SKIP.equals(action)) {
            player.next(Track.TrackEndReason.SKIPPED);
        }
    }
}
