/*
 * Keeps one media-playback notification for PlayerService in step with the current track, play
 * state and whether skipping is allowed. Callers push changes through the public
 * onMetadataChanged, which rebuilds the notification only when something differs from the stored
 * metadata, state or skip flag. While playing, the service is held in the foreground with the
 * notification; otherwise the notification stays but is posted through NotificationManager
 * instead. Album art is fetched asynchronously with Picasso, folded back into the metadata and
 * session, and the notification is rebuilt with it. mStarted and mForeground track whether the
 * notification exists and whether the service currently holds foreground status.
 */
package com.lanrodex.arifzefen.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.service.NotificationReceiver;
import com.lanrodex.arifzefen.service.PlayerService;
import com.lanrodex.media.Player;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaNotificationManager {

    public static final String KEY_PLAY = "Play";
    public static final String KEY_PAUSE = "Pause";
    public static final String KEY_SKIP = "Skip";
    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    private static final String CHANNEL_ID = "com.lanrodex.arifzefen.MUSIC_CHANNEL_ID";
    private static final String CHANNEL_NAME = "Playback";
    private static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 100;
    /**
     * Owning service; it supplies the session token, receives updated metadata and is moved in and
     * out of the foreground.
     */
    private final PlayerService playerService;
    private final NotificationManager mNotificationManager;
    private MediaSessionCompat.Token sessionToken;

    @NonNull
    private Player.PlayState playbackState = Player.PlayState.STOPPED;

    @NonNull
    private MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();

    // Picasso holds its targets weakly, so the pending art load is kept here.
    private ImageTarget imageTarget;

    /**
     * True between a successful startNotification and stopNotification; while false, updates do
     * not post anything.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * Mirrors whether startForeground was last called without a following stopForeground.
     */
    private AtomicBoolean mForeground = new AtomicBoolean(false);
    private boolean canSkip = false;

    /**
     * Takes the session token once at construction and clears any notifications this app left
     * showing before.
     */
    public MediaNotificationManager(PlayerService playerService) {
        this.playerService = playerService;
        updateSessionToken();
        mNotificationManager = (NotificationManager) this.playerService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    /**
     * The playbackState parameter shadows the field; after the comparison below both hold the same
     * value. Example: same track, PLAYING to PAUSED, canSkip unchanged, so only the state differs
     * and the notification is rebuilt without the service staying foreground.
     */
    public void onMetadataChanged(Track track, Player.PlayState playbackState, boolean canSkip) {
        boolean updateRequired = false;
        if (isMetadataChanged(track)) {
            // A fresh builder drops any album-art bitmap from the previous track, so
            // createNotification will fetch art again for the new art URI.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.getAlbumName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getArtistName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, track.getArtistName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getArtUrl(track));
            metadata = builder.build();
            updateRequired = true;
        }

        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            updateRequired = true;
        }

        if (this.canSkip != canSkip) {
            this.canSkip = canSkip;
            updateRequired = true;
        }

        if (!updateRequired) {
            return;
        }

        // The first playing state creates the notification; later changes only rebuild it.
        if (isPlaying(playbackState)) {
            if (!mStarted.get()) {
                // Start notification
                startNotification();
            } else {
                // Update notification
                updateNotification();
            }
        } else {
            // Gives up foreground status but keeps the notification visible (false), so a paused
            // track can still be resumed from it.
            stopForeground(false);
            if (mStarted.get()) {
                updateNotification();
            }
        }
    }

    /**
     * Re-promotes to foreground when playback resumes after a pause (playing but mForeground
     * false); in every other case it just replaces the posted notification under the same id.
     */
    private void updateNotification() {
        Notification notification = createNotification();
        if (notification != null) {
            if (isPlaying(playbackState) && !mForeground.get()) {
                startForeground(notification);
            } else {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Compares each stored field with the track, including the art URL built from album and artist
     * ids, so a change in any of them triggers a rebuild.
     */
    private boolean isMetadataChanged(Track track) {
        return !TextUtils.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE), track.getName()) ||
                !TextUtils.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM), track.getAlbumName()) ||
                !TextUtils.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), track.getArtistName()) ||
                !TextUtils.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST), track.getArtistName()) ||
                !TextUtils.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI), getArtUrl(track));
    }

    private static String getArtUrl(Track track) {
        return API.getInstance().getImageEndpoint(API.ImageType.COVER, track.getAlbumId(), track.getArtistId());
    }

    /**
     * Buffering, skipping and switching count as playing, so the notification stays ongoing and
     * shows Pause during track transitions.
     */
    private static boolean isPlaying(Player.PlayState playbackState) {
        return playbackState == Player.PlayState.PLAYING
                || playbackState == Player.PlayState.BUFFERING
                || playbackState == Player.PlayState.SKIPPING
                || playbackState == Player.PlayState.SWITCHING;
    }

    /**
     * Called only from ImageTarget once the loaded image is known to belong to the current art
     * URI.
     */
    private void onMetadataChanged(Bitmap bitmap) {
        // After downloading a bitmap resource (coverArt), you MUST update your
        // existing metadata. Not applying this step won't appear any album art in your notification!
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

        // Set the proper album artwork on the media session, so it can be shown in the
        // locked screen and in other places.
        metadata = builder.build();
        // Once ALBUM_ART is set, the description returned by getDescription carries an icon
        // bitmap, so the next createNotification uses it directly and starts no further download.
        playerService.updateMetadata(metadata);

        // Update Notification
        updateNotification();
    }

    /**
     * Does nothing if already started. mStarted is set only after the notification is built, so
     * during this build setNotificationPlaybackState sees it as not started.
     */
    public void startNotification() {
        if (!mStarted.get()) {
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(notification);
                mStarted.set(true);
            }
        }
    }

    /**
     * Clearing mStarted first makes any later update skip posting. An IllegalArgumentException
     * from cancel is ignored so that foreground removal still runs.
     */
    public void stopNotification() {
        if (mStarted.get()) {
            mStarted.set(false);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
            } catch (IllegalArgumentException e) {

            }
            stopForeground(true);
        }
    }

    private void startForeground(Notification notification) {
        Log.d(TAG, "startForeground()");
        playerService.startForeground(NOTIFICATION_ID, notification);
        mForeground.set(true);
    }

    private void stopForeground(boolean isRemove) {
        Log.d(TAG, "stopForeground()");
        playerService.stopForeground(isRemove);
        mForeground.set(false);
    }

    /**
     * Adopts the service's current token when none is held or when it differs; a null from the
     * service leaves a held token in place.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = playerService.getSessionToken();
        if (sessionToken == null && freshToken != null ||
                sessionToken != null && !sessionToken.equals(freshToken)) {
            sessionToken = freshToken;
        }
    }

    /**
     * SINGLE_TOP brings an existing MainActivity to the front, and FLAG_UPDATE_CURRENT reuses the
     * PendingIntent for request code 100.
     */
    private PendingIntent createContentIntent() {
        final Intent openUI = new Intent(playerService, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(playerService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification createNotification() {
        Log.d(TAG, "updateNotificationMetadata. metadata=" + metadata);

        MediaDescriptionCompat description = metadata.getDescription();

        // Channels exist only from Android O; on older versions the channel id passed to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(playerService, CHANNEL_ID);

        addActions(builder);

        // Compact view shows actions 0 and 1, which addActions always fills with play or pause
        // first and skip second.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(0, 1))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setWhen(0)
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.drawable.logo_icon);

        // Must run before build, since it may set the ongoing flag on this builder.
        setNotificationPlaybackState(builder);

        if (description.getIconBitmap() != null) {
            // Do not need to fetch the art as the mediaDescription already has one.
            builder.setLargeIcon(description.getIconBitmap());
        } else {
            final Uri iconUri = description.getIconUri();
            if (iconUri != null) {
                // async fetch the album art icon
                imageTarget = new ImageTarget(iconUri.toString());
                // On failure Picasso hands the bg_default drawable to onBitmapFailed, which can
                // still use it as art.
                Picasso.with(playerService).load(iconUri)
                        .error(R.drawable.bg_default)
                        .into(imageTarget);
            }
        }

        return builder.build();
    }

    private void addActions(final NotificationCompat.Builder builder) {
        Log.d(TAG, "updatePlayPauseAction");
        if (isPlaying(playbackState)) {
            // All three actions share request code NOTIFICATION_ID; their differing actions keep
            // the PendingIntents distinct.
            builder.addAction(R.drawable.icon_pause_large, KEY_PAUSE,
                    PendingIntent.getBroadcast(
                            playerService, NOTIFICATION_ID,
                            new Intent(playerService, NotificationReceiver.class).setAction(KEY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            builder.addAction(R.drawable.icon_play, KEY_PLAY,
                    PendingIntent.getBroadcast(
                            playerService, NOTIFICATION_ID,
                            new Intent(playerService, NotificationReceiver.class).setAction(KEY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // When skipping is not allowed, the skip button is still added so the compact view keeps
        // two slots, but with a disabled icon and a null intent so tapping it does nothing.
        final int icon = canSkip ? R.drawable.icon_skip : R.drawable.icon_skip_disabled;
        final PendingIntent pendingIntent = canSkip ? PendingIntent.getBroadcast(
                playerService, NOTIFICATION_ID,
                new Intent(playerService, NotificationReceiver.class).setAction(KEY_SKIP), PendingIntent.FLAG_UPDATE_CURRENT) : null;

        builder.addAction(icon, KEY_SKIP, pendingIntent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        Log.d(TAG, "updateNotificationPlaybackState. playbackState=" + playbackState);
        // While not started, the builder gets no ongoing flag and foreground is dropped with its
        // notification removed; startNotification promotes the service right after this build.
        if (!mStarted.get()) {
            Log.d(TAG, "updateNotificationPlaybackState. cancelling notification!");
            stopForeground(true);
            return;
        }
        builder.setOngoing(isPlaying(playbackState));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Creates the channel only once; later calls find it and leave user-changed settings
        // alone.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // Low importance with lights and vibration off, so track changes do not make sound or
            // alerts.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private final class ImageTarget implements Target {

        private String artUrl;

        private ImageTarget(String artUrl) {
            this.artUrl = artUrl;
        }

        /**
         * Reads the current metadata at delivery time; if the track changed while loading, the
         * URIs differ and the bitmap is discarded.
         */
        private void onBitmap(Bitmap bitmap) {
            MediaMetadataCompat currentMetadata = metadata;

            if (currentMetadata.getDescription().getIconUri() != null
                    && currentMetadata.getDescription().getIconUri().toString().equals(artUrl)) {
                onMetadataChanged(bitmap);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Only a bitmap-backed error drawable can be used as art; other drawables leave the
            // notification without a large icon.
            if (errorDrawable instanceof BitmapDrawable) {
                onBitmap(((BitmapDrawable) errorDrawable).getBitmap());
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
