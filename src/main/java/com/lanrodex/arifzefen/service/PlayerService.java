package com.lanrodex.arifzefen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.manager.MediaNotificationManager;
import com.lanrodex.common.Global;
import com.lanrodex.media.Player;
import com.lanrodex.media.RadioPlayer;

import java.util.List;

/**
 * Background playback service. It owns the RadioPlayer, hands it out through its binder and keeps
 * the playback notification in step with the player's state, track and skip flag.
 */
public class PlayerService extends Service implements Player.OnStateUpdateListener,
        Player.OnTrackUpdateListener, Player.OnSkipEnabledUpdateListener {

    private static final String TAG = PlayerService.class.getSimpleName();

    private final IBinder binder = new ServiceBinder();
    private RadioPlayer player;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager mediaNotificationManager;

    /**
     * MainApp casts the binder it gets on connect to this class.
     */
    public class ServiceBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player uses Global's preferences, as MainApp does for the skip control.
        player = RadioPlayer.getInstance(this, Global.getPreferences());

        // The notification manager reads the session token in its constructor, so the session
        // comes first.
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaNotificationManager = new MediaNotificationManager(this);

        player.addListener(this);
        restoreLastSession();
    }

    /**
     * When the device configuration asks for it, the stored history comes back (its newest
     * maximumTracksToRestore tracks) with its last track queued, ready to play or, with
     * autoplayOnRestore, playing.
     */
    private void restoreLastSession() {
        Device device = Global.getDeviceConfiguration();
        if (device == null || !device.restoreLastSessionOnLaunch) {
            return;
        }
        List<Track> history = Global.getDatabaseManager().getHistory();
        int from = Math.max(0, history.size() - device.maximumTracksToRestore);
        if (player.getHistory().set(history.subList(from, history.size()))) {
            player.setTracksQueue(player.getHistory().last());
            if (device.autoplayOnRestore) {
                player.play();
            }
        }
    }

    /**
     * The service is started as well as bound, so it keeps playing after the last unbind.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.removeListener(this);
        mediaNotificationManager.stopNotification();
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    public RadioPlayer getPlayer() {
        return player;
    }

    public void addPlayerListener(Player.OnUpdateListener listener) {
        player.addListener(listener);
    }

    public void removePlayerListener(Player.OnUpdateListener listener) {
        player.removeListener(listener);
    }

    /**
     * allowAnimation has no counterpart in the notification and is ignored.
     */
    public void setPlayerNotification(Player.PlayState state, Track track, boolean allowAnimation) {
        mediaNotificationManager.onMetadataChanged(track, state, player.canSkip());
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    /**
     * Receives the metadata once the album art has arrived.
     */
    public void updateMetadata(MediaMetadataCompat metadata) {
        mediaSession.setMetadata(metadata);
    }

    /**
     * STOPPED removes the notification. Any other state updates it for the current track, which
     * starts it on the first playing state.
     */
    @Override
    public void onStateUpdate(Player player, Player.PlayState state) {
        if (state == Player.PlayState.STOPPED) {
            mediaNotificationManager.stopNotification();
        } else if (player.getCurrentTrack() != null) {
            mediaNotificationManager.onMetadataChanged(player.getCurrentTrack(), state, player.canSkip());
        }
    }

    @Override
    public void onTrackUpdate(Player player, Track current, Track previous) {
        mediaNotificationManager.onMetadataChanged(current, player.getState(), player.canSkip());
    }

    @Override
    public void onSkipEnabledUpdate(Player player, boolean enabled) {
        if (player.getCurrentTrack() != null) {
            mediaNotificationManager.onMetadataChanged(player.getCurrentTrack(), player.getState(), enabled);
        }
    }
}
