/*
 * Drives an AudioPlayer from a PlayingQueue and turns its callbacks into listener notifications.
 * play() requests audio focus, then resumes a paused player or loads the current track, and
 * preloads the next one. The track is loaded from a decrypted offline copy when an unexpired
 * offline status exists, and from an HMAC-signed endpoint URL otherwise. The AudioPlayer reports
 * back through onStateUpdate, onBufferingUpdate and onProgressUpdate, which set PlayState, track
 * whether skipping is allowed and register or drop the noisy-audio receiver. Every notification is
 * posted to a main-looper Handler, and subclasses supply getNext, hasNext and next, which a
 * COMPLETED state calls to advance.
 */
package com.lanrodex.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.User;
import com.lanrodex.api.security.Encrypter;
import com.lanrodex.api.security.HMAC;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.media.control.SkipControl;
import com.lanrodex.media.control.VolumeControl;
import com.lanrodex.media.queue.HistoryQueue;
import com.lanrodex.media.queue.PlayingQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for players built on an {@link AudioPlayer}.
 */
public abstract class Player implements AudioPlayer.Listener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "Player";

    /**
     * Every listener notification is posted here, so listeners run on the main thread whatever
     * thread the AudioPlayer callbacks arrive on.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    AudioPlayer player;
    protected Track lastPlayingTrack = null;
    /**
     * Only notifyStateUpdate writes this, so it holds the last state published to listeners,
     * starting at STOPPED.
     */
    private PlayState playState = PlayState.STOPPED;
    /**
     * The last position reported by onProgressUpdate; canSkip and skip pass it to SkipControl.
     */
    private int currentPosition;
    private final HistoryQueue historyQueue = new HistoryQueue();
    final PlayingQueue playingQueue = new PlayingQueue();
    protected SkipControl skipControl;
    private VolumeControl volumeControl;
    private NoisyAudioReceiver noisyAudioReceiver = new NoisyAudioReceiver(this);
    private AudioManager audioManager;
    private Context context;
    /**
     * True only when a focus loss paused a player that was PLAYING, so a later AUDIOFOCUS_GAIN
     * restarts playback in just that case.
     */
    private boolean isStoppedByFocusChange;
    private boolean hasUser; // passed to the skip control checks
    /**
     * Edge flag for onProgressUpdate, so an enabled notification goes out once per transition and
     * not on every progress tick.
     */
    private boolean skipEnabled;
    /**
     * Notifications iterate over a copy of this list, so a listener that adds or removes listeners
     * inside a callback does not disturb the loop.
     */
    final ArrayList<OnUpdateListener> listeners = new ArrayList<>();

    /**
     * Registering this as the AudioPlayer's listener routes every state, buffering and progress
     * change of that player through the callbacks below.
     */
    Player(Context context, SharedPreferences sharedPreferences, AudioPlayer player) {
        super();
        this.context = context;
        this.player = player;
        this.player.setListener(this);

        skipControl = SkipControl.getInstance(sharedPreferences);
        volumeControl = VolumeControl.getInstance(context, player);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    public PlayState getState() {
        return playState;
    }

    public boolean isPaused() {
        return playState == PlayState.PAUSED;
    }

    /**
     * Transitional states count as playing, so BUFFERING after a load, SWITCHING during a track
     * change and SKIPPING all return true, while PAUSED, STOPPED and ERROR return false.
     */
    public boolean isPlaying() {
        return playState == PlayState.PLAYING || playState == PlayState.BUFFERING
                || playState == PlayState.SWITCHING || playState == PlayState.SKIPPING;
    }

    public HistoryQueue getHistory() {
        return historyQueue;
    }

    public Track getCurrentTrack() {
        return playingQueue.track();
    }

    public void stop() {
        this.player.stop();
    }

    public void pause() {
        this.player.pause();
    }

    public void release() {
        this.player.release();
        // The player is gone, so the noisy-audio receiver and the audio focus go with it.
        unregisterReceiver();
        abandonAudioFocus();
    }

    /**
     * Returns false with no side effects when the queue has no valid current track or the
     * AudioPlayer is already active, and false after a refused focus request. A paused player is
     * resumed rather than reloaded, so it keeps its position.
     */
    public boolean play() {
        if (!this.playingQueue.valid()) {
            return false;
        } else if (player.getState().isActive()) {
            return false;
        }

        if (!requestAudioFocus()) {
            return false;
        }

        if (player.getState().isPaused()) {
            player.resume();
            return true;
        }

        Track track = getCurrentTrack();
        track.setEndReason(null); // clear any end reason left from a previous playback
        // Kept so that play(int) can later stamp an end reason on this track and hand a clone of
        // it to listeners as the previous track.
        lastPlayingTrack = track;
        User user = UserManager.getUser();

        // Statuses are keyed by track id. When the map is null, the offline branch is skipped and
        // the signed streaming URL is used.
        Map<Integer, OfflineTrackStatus> statuses = OfflineTrackStatus.getOfflineTrackStatuses(null);

        // determine what url to use for track
        boolean offlineFile = false;
        // The signed streaming URL is the default, and it is replaced only if the decryption below
        // succeeds.
        String currentURL = HMAC.appendHMACForURL(API.getInstance().getTrackEndpoint(track));

        // All of the following must hold: a signed-in user, a status entry for this id, a track
        // that allows offline use, and an expiration time in milliseconds later than now. An entry
        // that expired one second ago falls back to streaming.
        if (user != null && statuses != null && statuses.containsKey(track.getId()) && track.canOffline() && statuses.get(track.getId()).getExpirationDate() > System.currentTimeMillis()) {
            // Each decryption gets a fresh UUID-suffixed name in the cache directory, so the newly
            // decrypted file does not collide with an older temp file.
            String tempFileName = getTemporaryAudioFileName();
            File cache = context.getCacheDir();
            // The encrypted copy is read from the app's files directory, under a name built from
            // both the track and the user id.
            File encryptedFile = new File(context.getFilesDir(), API.getInstance().getTrackOfflineFilename(track, user.getId()));

            if (encryptedFile.exists()) {
                // decrypt the offline file into the cache directory
                try {
                    File resultFile = Encrypter.getInstance().decryptAudioFile(encryptedFile, cache, tempFileName);

                    currentURL = resultFile.getAbsolutePath();
                    offlineFile = true;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to decrypt current audio file for track " + track, e);
                }
            }
        }

        player.load(currentURL);
        if (offlineFile) {
            // Cleanup runs after load and is given the new file's path, so every older decrypted
            // temp file is deleted while the one just loaded is kept.
            removeOldFiles(context, currentURL);
        }

        // An offline-eligible next track is not preloaded, so loadNext only ever receives a signed
        // endpoint URL. A null from the queue skips preloading.
        Track next = playingQueue.get(getNext());

        if (next != null) {
            currentURL = HMAC.appendHMACForURL(API.getInstance().getTrackEndpoint(next));
            offlineFile = false;

            if (user != null && statuses != null && statuses.containsKey(next.getId()) && next.canOffline() && statuses.get(next.getId()).getExpirationDate() > System.currentTimeMillis()) {
                offlineFile = true;
            }

            if (!offlineFile) {
                player.loadNext(currentURL);
            }
        }

        return true;
    }

    /**
     * Clean-up old temp files.
     */
    private void removeOldFiles(@NonNull Context context, @NonNull String url) {
        // Any exception while listing or deleting is logged and swallowed here, so cleanup
        // problems cannot propagate out of play().
        try {
            File cacheDir = context.getCacheDir();

            if (cacheDir == null) {
                return;
            }

            File[] files = cacheDir.listFiles();

            for (File file : files) {
                // Temporary decrypted audio files have the TMP_AUDIO_FILE_PREFIX prefix followed by a UUID
                if (file.getName().startsWith(Global.TMP_AUDIO_FILE_PREFIX) && !file.getPath().equals(url)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete old files", e);
        }
    }

    /**
     * The prefix is what removeOldFiles looks for, and the random UUID keeps each decrypted copy's
     * name unique.
     */
    private String getTemporaryAudioFileName() {
        StringBuilder builder = new StringBuilder();
        builder.append(Global.TMP_AUDIO_FILE_PREFIX);
        builder.append(UUID.randomUUID().toString());
        return builder.toString();
    }


    /**
     * Switches to the given queue index and returns false only for an invalid index. The
     * AudioPlayer is reset before play(), which would otherwise return early for an active player
     * or simply resume a paused one.
     */
    public boolean play(int index) {
        if (!this.playingQueue.valid(index)) {
            return false;
        }
        notifySkipEnabledUpdate(false);

        player.reset();

        // A track that ended without a reason set by next() is marked OTHER. The clone keeps that
        // reason even on a replay of the same index, where play() clears the field on the same
        // object.
        if (lastPlayingTrack != null && lastPlayingTrack.getEndReason() == null) {
            lastPlayingTrack.setEndReason(Track.TrackEndReason.OTHER);
        }
        Track previousTrack = (lastPlayingTrack != null) ? lastPlayingTrack.clone() : null;
        // Replaying the current index sends no SWITCHING and adds no history entry, but it still
        // reloads the track and sends a track update.
        boolean indexChanged = index != playingQueue.index();

        if (indexChanged) {
            notifyStateUpdate(PlayState.SWITCHING);
        }

        this.playingQueue.setIndex(index);

        // The result of play() is not checked, so a refused focus request still leads to a track
        // update and a true return.
        play();
        notifyTrackUpdate(getCurrentTrack(), previousTrack);

        // Listeners hear about history only when the add call reports a change.
        if (indexChanged && historyQueue.add(getCurrentTrack())) {
            notifyHistoryUpdate();
        }

        return true;
    }

    public boolean canSkip() {
        // hasNext(true) ignores repeat ONE, so repeating one track alone never allows a skip.
        return this.hasNext(true) && skipControl.canSkip(this.playingQueue.valid() && this.getCurrentTrack().canSkip(), this.currentPosition, hasUser);
    }

    /**
     * Same test as canSkip, but it goes through SkipControl.skip instead of SkipControl.canSkip.
     * An invalid queue makes the track's skip flag false without touching getCurrentTrack.
     */
    boolean skip() {
        return this.hasNext(true) && skipControl.skip(this.playingQueue.valid() && this.getCurrentTrack().canSkip(), this.currentPosition, hasUser);
    }

    protected abstract int getNext();

    public abstract boolean hasNext(boolean ignoreRepeatOne);

    public abstract boolean next(Track.TrackEndReason endReason);

    public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }

    @NonNull
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onStateUpdate(AudioPlayer player, AudioPlayer.State state) {
        // IDLE, ERROR and a COMPLETED that next() cannot follow all reset buffering and progress
        // to zero and drop the noisy receiver. Only PLAYING registers the receiver, so an
        // audio-becoming-noisy event pauses playback only while audio is playing.
        switch (state) {
            case IDLE:
                notifyStateUpdate(PlayState.STOPPED);
                notifyBufferingUpdate(0, 0);
                notifyProgressUpdate(0, 0);
                unregisterReceiver();
                break;
            case ERROR:
                notifyStateUpdate(PlayState.ERROR);
                notifyBufferingUpdate(0, 0);
                notifyProgressUpdate(0, 0);
                unregisterReceiver();
                break;
            case PLAYING:
                notifyStateUpdate(PlayState.PLAYING);
                registerReceiver();
                break;
            case PAUSED:
                notifyStateUpdate(PlayState.PAUSED);
                unregisterReceiver();
                break;
            case LOADING:
                notifyStateUpdate(PlayState.BUFFERING);
                break;
            case COMPLETED:
                // The COMPLETED reason is handed to the subclass's next(), and only a false
                // return, meaning there is nothing to advance to, ends in STOPPED.
                if (!this.next(Track.TrackEndReason.COMPLETED)) {
                    notifyStateUpdate(PlayState.STOPPED);
                    notifyBufferingUpdate(0, 0);
                    notifyProgressUpdate(0, 0);
                    unregisterReceiver();
                }
        }

    }

    public void onBufferingUpdate(AudioPlayer player, float fraction) {
        int duration = 0;

        // With no valid current track the duration stays 0, so listeners receive (0, 0) whatever
        // the fraction is.
        if (this.playingQueue.valid()) {
            duration = this.getCurrentTrack().getDuration();
        }

        // The fraction is taken of the duration, so 0.25 of 200000 gives a buffered position of
        // 50000.
        notifyBufferingUpdate((int) (duration * fraction), duration);
    }

    /**
     * Stores the position for the skip checks, forwards progress, and then re-evaluates whether
     * skipping is allowed at this new position.
     */
    public void onProgressUpdate(AudioPlayer player, int position) {
        this.currentPosition = position;

        int duration = 0;
        if (this.playingQueue.valid()) {
            duration = this.getCurrentTrack().getDuration();
        }

        notifyProgressUpdate(position, duration);

        boolean canSkipNow = this.canSkip();
        // Only the change from disabled to enabled is broadcast. A change back just clears the
        // flag, and play(int) sends the disabled notification itself when a switch begins.
        if (!skipEnabled && canSkipNow) {
            notifySkipEnabledUpdate(true);
            skipEnabled = true;
        } else if (skipEnabled && !canSkipNow) {
            skipEnabled = false;
        }
    }

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "<<< GAINED AUDIO FOCUS >>>");
                // Playback restarts only if a focus loss paused an active player, so a track the
                // user paused stays paused. Ducked volume is restored on every gain.
                if (isStoppedByFocusChange) {
                    play();
                }
                isStoppedByFocusChange = false;
                volumeControl.exitLowVolumeMode();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i(TAG, "<<< LOST AUDIO FOCUS >>>");
                // A permanent loss gives up focus, so play() must request it again. A transient
                // loss keeps the request, so AUDIOFOCUS_GAIN can arrive later and resume playback.
                abandonAudioFocus();
                // The state is read before pause() so that it reflects what was playing at the
                // moment focus was lost.
                isStoppedByFocusChange = PlayState.PLAYING == playState;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i(TAG, "<<< LOST AUDIO FOCUS TRANSIENT >>>");
                isStoppedByFocusChange = PlayState.PLAYING == playState;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i(TAG, "<<< LOST AUDIO FOCUS TRANSIENT DUCK >>>");
                volumeControl.enterLowVolumeMode();
                break;
        }
    }

    private boolean requestAudioFocus() {
        Log.i(TAG, "<<< REQUESTING AUDIO FOCUS >>>");
        // Asks for full, non-transient focus on the music stream. Any result other than GRANTED
        // makes play() refuse to start.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Failed to gain audio focus!");
            return false;
        }
        return true;
    }

    private void abandonAudioFocus() {
        Log.i(TAG, "<<< ABANDONING AUDIO FOCUS >>>");
        if (audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Failed to abandon audio focus!");
        }
    }

    private void registerReceiver() {
        context.registerReceiver(noisyAudioReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private void unregisterReceiver() {
        // Android throws IllegalArgumentException when the receiver is not registered. Catching it
        // lets IDLE, ERROR, PAUSED, COMPLETED and release() call this without tracking whether the
        // receiver is registered.
        try {
            context.unregisterReceiver(noisyAudioReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e.getCause());
        }
    }

    /**
     * A null listener is ignored. A new listener is sent a posted replay of the current state, the
     * current track when the queue is not empty (with a null previous track), the history and the
     * skip flag, limited to the interfaces it implements.
     */
    public void addListener(final OnUpdateListener listener) {
        if (listener == null) {
            return;
        }
        this.listeners.add(listener);
        this.getHandler().post(new Runnable() {
            public void run() {
                if (listener instanceof OnStateUpdateListener) {
                    ((OnStateUpdateListener) listener).onStateUpdate(Player.this, Player.this.playState);
                }

                if (listener instanceof OnTrackUpdateListener && !Player.this.playingQueue.empty()) {
                    ((OnTrackUpdateListener) listener).onTrackUpdate(Player.this, Player.this.getCurrentTrack(), null);
                }

                if (listener instanceof OnHistoryUpdateListener) {
                    ((OnHistoryUpdateListener) listener).onHistoryUpdate(Player.this, Player.this.historyQueue.list());
                }

                if (listener instanceof OnSkipEnabledUpdateListener) {
                    ((OnSkipEnabledUpdateListener) listener).onSkipEnabledUpdate(Player.this, canSkip());
                }
            }
        });
    }

    public void removeListener(OnUpdateListener listener) {
        if (listener == null) {
            return;
        }
        this.listeners.remove(listener);
    }

    /**
     * playState is set synchronously, so getState and isPlaying see the new value at once, while
     * listeners hear it later on the main thread.
     */
    void notifyStateUpdate(final PlayState state) {
        this.playState = state;
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnStateUpdateListener) {
                        ((OnStateUpdateListener) listener).onStateUpdate(Player.this, state);
                    }
                }

            }
        });
    }

    /**
     * A null track is dropped without posting anything, and lastTrack may be null.
     */
    void notifyTrackUpdate(final Track track, final Track lastTrack) {
        if (track == null) {
            return;
        }
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnTrackUpdateListener) {
                        ((OnTrackUpdateListener) listener).onTrackUpdate(Player.this, track, lastTrack);
                    }
                }

            }
        });
    }


    /**
     * The history list is read when the posted runnable runs, not when this is called, whereas
     * state and positions are captured as final values at call time.
     */
    void notifyHistoryUpdate() {
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnHistoryUpdateListener) {
                        ((OnHistoryUpdateListener) listener).onHistoryUpdate(Player.this, Player.this.historyQueue.list());
                    }
                }

            }
        });
    }

    void notifyBufferingUpdate(final int position, final int duration) {
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnProgressUpdateListener) {
                        ((OnProgressUpdateListener) listener).onBufferingUpdate(Player.this, position, duration);
                    }
                }

            }
        });
    }

    void notifyProgressUpdate(final int position, final int duration) {
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnProgressUpdateListener) {
                        ((OnProgressUpdateListener) listener).onProgressUpdate(Player.this, position, duration);
                    }
                }

            }
        });
    }

    void notifySkipEnabledUpdate(final boolean enabled) {
        this.getHandler().post(new Runnable() {
            public void run() {
                ArrayList<OnUpdateListener> listeners = new ArrayList<>(Player.this.listeners);

                for (OnUpdateListener listener : listeners) {
                    if (listener instanceof OnSkipEnabledUpdateListener) {
                        ((OnSkipEnabledUpdateListener) listener).onSkipEnabledUpdate(Player.this, enabled);
                    }
                }

            }
        });
    }

    /**
     * Holds the Player it pauses when the system broadcasts that audio is becoming noisy, such as
     * when a headset is unplugged.
     */
    private static class NoisyAudioReceiver extends BroadcastReceiver {

        private Player player;

        private NoisyAudioReceiver(Player player) {
            super();
            this.player = player;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                this.player.pause();
                Log.i(TAG, "<<< DISCONNECTING AUDIO OUTPUT >>>");
            }
        }
    }

    public enum PlayState {
        ERROR,
        PAUSED,
        PLAYING,
        STOPPED,
        BUFFERING,
        SWITCHING,
        SKIPPING
    }

    /**
     * Empty marker type: dispatch tests instanceof against the sub-interfaces, so one object can
     * implement several and receive every kind of update.
     */
    public interface OnUpdateListener {

    }

    public interface OnStateUpdateListener extends OnUpdateListener {

        void onStateUpdate(Player player, PlayState state);

    }

    public interface OnTrackUpdateListener extends OnUpdateListener {

        void onTrackUpdate(Player player, Track current, Track previous);

    }

    public interface OnProgressUpdateListener extends OnUpdateListener {

        void onBufferingUpdate(Player player, int position, int duration);

        void onProgressUpdate(Player player, int position, int duration);

    }

    public interface OnSkipEnabledUpdateListener extends OnUpdateListener {

        void onSkipEnabledUpdate(Player player, boolean enabled);

    }

    public interface OnHistoryUpdateListener extends OnUpdateListener {

        void onHistoryUpdate(Player player, List<Track> history);

    }

}
