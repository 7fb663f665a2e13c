/*
 * Wraps one ExoPlayer to play one audio url at a time, with at most one following url queued
 * behind it in a concatenated playlist so the next track can start without a full rebuild. The
 * synchronized calls (load, loadNext, pause, resume, stop, seekTo, release) drive the player. The
 * player's event callbacks turn its states into the simpler State enum and report it through a
 * Listener. Two main-looper runnables re-post themselves every second to push position and
 * buffered fraction to the same Listener. Media is read through a 50 MB least-recently-used disk
 * cache and retried with randomized exponential back-off, and the player is paused at every track
 * boundary, so callers advance by calling load() with the url they queued via loadNext().
 */
package com.lanrodex.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lanrodex.common.utility.Analytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

public final class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static final boolean LOG_ENABLED = false;
    /**
     * Period in milliseconds of both self-re-posting progress loops.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * Load control keeps at least 30 s and at most 60 s of media buffered ahead; the thresholds
     * for starting playback keep the library defaults.
     */
    private static final int MIN_BUFFER_MS = 30000;
    private static final int MAX_BUFFER_MS = 60000;
    private static final String APPLICATION_NAME = "ArifZefen";
    private static final String CACHE_FOLDER = "tmp";
    /**
     * 52,428,800 bytes, the cap handed to the least-recently-used evictor.
     */
    private static final int CACHE_SIZE = 50 * 1024 * 1024; // 50 MB

    private final DataSource.Factory cacheDataSourceFactory;
    /**
     * Playlist given to the player: index 0 is the current track, and index 1, when present, is
     * the one queued by loadNext().
     */
    private final ConcatenatingMediaSource mediaSource;
    /**
     * Bound to the main looper, so both progress runnables run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new ErrorHandlingPolicy();
    /**
     * Last buffered percentage sent; it starts at 0, so a first report of 0 is swallowed by
     * notifyBufferingProgress.
     */
    private int lastBufferedProgress;
    @Nullable
    private Listener updateListener;
    private SimpleExoPlayer player;
    private State state = State.IDLE;
    private Player.EventListener eventListener = new Player.EventListener() {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            logd("onLoadingChanged(): " + isLoading);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            logd("onTracksChanged()");
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            logd("onPositionDiscontinuity(): " + reason);
            // An automatic move onto the queued source may not play on: the player is paused and
            // the track reported COMPLETED, leaving it on window 1 until load(nextUrl) resumes it.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                player.setPlayWhenReady(false);
                updateState(State.COMPLETED);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, @Player.State int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    logd("onPlayerStateChanged(): STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    logd("onPlayerStateChanged(): STATE_BUFFERING");
                    // Buffering counts as LOADING only when playback is wanted, and buffering
                    // while paused stays PAUSED; the buffering loop starts either way so the
                    // fraction keeps moving.
                    updateState(player.getPlayWhenReady() ? State.LOADING : State.PAUSED);
                    startBufferingProgressUpdate();
                    break;
                case Player.STATE_READY:
                    logd("onPlayerStateChanged(): STATE_READY");
                    if (player.getPlayWhenReady()) {
                        updateState(State.PLAYING);
                        // The position loop also reports the buffered percentage, so the separate
                        // buffering loop is stopped.
                        startProgressUpdate();
                        stopBufferingProgressUpdate();
                    } else {
                        updateState(State.PAUSED);
                    }
                    break;
                case Player.STATE_ENDED:
                    logd("onPlayerStateChanged(): STATE_ENDED");
                    // Clearing playWhenReady keeps the ended player paused until load() or
                    // resume() asks to play again.
                    player.setPlayWhenReady(false);
                    updateState(State.COMPLETED);
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "Error Playing Track: " + playingUrl + ". Reason: " + error);
            logPlayerError(playingUrl, error);
            updateState(State.ERROR);
        }
    };
    /**
     * Each run of the position loop reports once and, while the state is still PLAYING, posts
     * itself again.
     */
    private Runnable updateProgressRunnable = new Runnable() {

        @Override
        public void run() {
            startProgressUpdate();
        }
    };
    /**
     * Each run reports and posts itself again with no state check, until
     * stopBufferingProgressUpdate removes it.
     */
    private Runnable updateBufferingProgressRunnable = new Runnable() {
        @Override
        public void run() {
            startBufferingProgressUpdate();
        }
    };

    @NonNull
    private String playingUrl;
    @NonNull
    private String nextUrl;

    // =================================================================================================================
    // lifecycle
    // =================================================================================================================

    AudioPlayer(Context context) {
        player = new SimpleExoPlayer.Builder(
                context,
                new DefaultRenderersFactory(context))
                .setTrackSelector(new DefaultTrackSelector(context))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .build())
                .build();
        mediaSource = new ConcatenatingMediaSource();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, APPLICATION_NAME));

        // ExoPlayer lets only one SimpleCache use a given folder at a time, so building a second
        // AudioPlayer over the same cache directory fails here.
        SimpleCache cache = new SimpleCache(getCacheFolder(context), new LeastRecentlyUsedCacheEvictor(CACHE_SIZE));
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache failure makes the read fall through to the
        // upstream data source instead of failing the load.
        cacheDataSourceFactory = new CacheDataSourceFactory(cache, dataSourceFactory, new FileDataSourceFactory(), null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);

        // The listener is attached before any prepare so no state change is missed, and
        // playWhenReady false keeps the player still until load().
        player.addListener(eventListener);
        player.setPlayWhenReady(false);
        // Both urls start empty rather than null, so the equals() call in load() always has a
        // receiver.
        playingUrl = "";
        nextUrl = "";
    }

    synchronized void setListener(@NonNull Listener listener) {
        this.updateListener = listener;
    }

    synchronized void load(String url) {

        logd("load(): " + url);
        if (com.lanrodex.api.Util.isEmpty(url)) {
            return;
        }
        // Resets the listener's position to 0 s; the buffering reset fires only if the last value
        // sent was not already 0.
        notifyPlaybackProgress(0);
        notifyBufferingProgress(0);
        try {
            // Takes the fast path only when the requested url is the one queued by loadNext(), a
            // second source is actually in the playlist and the player has not ended (an ended
            // player reports the end again at once). Otherwise the playlist is rebuilt from scratch.
            if (nextUrl.equals(url) && mediaSource.getSize() > 1 && player.getPlaybackState() != Player.STATE_ENDED) {
                logd("playing next");
                // Window 0 means the player is still on the current track: if it is idle (stopped
                // or failed), the old source is dropped and the playlist re-prepared so the queued
                // one becomes index 0; otherwise it skips ahead first and then drops the old
                // source.
                if (player.getCurrentWindowIndex() == 0) {
                    if (player.getPlaybackState() == Player.STATE_IDLE) {
                        mediaSource.removeMediaSource(0);
                        player.prepare(mediaSource);
                    } else {
                        player.next();
                        mediaSource.removeMediaSource(0);
                    }
                } else {
                    // Window 1 means an automatic transition already moved onto the queued source,
                    // so only the old entry is dropped; playback resumes below because that
                    // transition paused the player.
                    mediaSource.removeMediaSource(0);
                }
                player.setPlayWhenReady(true);
                this.nextUrl = "";
            } else {
                logd("playing from scratch");
                // The served ExoPlayer can report a prepared playlist that is emptied as ended,
                // which would read as a completed track; stopped, it stays idle meanwhile.
                player.stop(false);
                mediaSource.clear();
                mediaSource.addMediaSource(createMediaSource(url));
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
            }
            this.playingUrl = url;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e.getCause());
        }
    }

    /**
     * Queues url behind the current track without starting it. For example, load(A), loadNext(B),
     * loadNext(C) leaves the playlist [A, C] with nextUrl C, so load(B) then takes the rebuild
     * path. Called before any load(), the source lands at index 0 and the size check in load()
     * sends the next load() down the rebuild path.
     */
    synchronized void loadNext(String url) {
        logd("loadNext(): " + url);
        if (com.lanrodex.api.Util.isEmpty(url)) {
            return;
        }
        try {
            this.nextUrl = url;
            // The playlist holds one queued source at most: a later call replaces the earlier one,
            // so the fast path in load() advances to the source of nextUrl.
            if (mediaSource.getSize() > 1) {
                mediaSource.removeMediaSource(mediaSource.getSize() - 1);
            }
            mediaSource.addMediaSource(createMediaSource(url));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e.getCause());
        }
    }

    /**
     * The player field is null afterwards, so no method that touches the player may be called
     * after release().
     */
    synchronized void release() {
        logd("release()");
        // Both one-second loops read the player, so they end before it goes.
        stopProgressUpdate();
        stopBufferingProgressUpdate();
        player.release();
        player = null;
    }

    /**
     * Sets IDLE without telling the listener or touching the player; a following updateState(IDLE)
     * is then a no-op.
     */
    synchronized void reset() {
        logd("reset()");
        state = State.IDLE;
    }

    /**
     * stop(false) halts playback but keeps the playlist, so a later load() of the queued url can
     * still take the fast path.
     */
    synchronized void stop() {
        logd("stop()");
        player.stop(false);
        updateState(State.IDLE);
        stopProgressUpdate();
        stopBufferingProgressUpdate();
    }

    /**
     * Ignored without notice when the current window can't be seeked; the int position is widened
     * to a long in milliseconds.
     */
    synchronized void seekTo(int positionMs) {
        if (player.isCurrentWindowSeekable()) {
            player.seekTo(positionMs);
        }
    }

    /**
     * Accepted only from PLAYING or LOADING. The position loop stops but the buffering loop
     * starts, so the buffered fraction keeps updating while paused.
     */
    synchronized void pause() {
        if (state.isActive()) {
            logd("pause()");
            player.setPlayWhenReady(false);
            updateState(State.PAUSED);
            stopProgressUpdate();
            startBufferingProgressUpdate();
        }
    }

    /**
     * Accepted only from PAUSED. It reports PLAYING at once, before the player confirms READY, and
     * a later BUFFERING callback can turn it into LOADING.
     */
    synchronized void resume() {
        if (state.isPaused()) {
            logd("resume()");
            player.setPlayWhenReady(true);
            updateState(State.PLAYING);
            startProgressUpdate();
            stopBufferingProgressUpdate();
        }
    }

    // =================================================================================================================
    // getters
    // =================================================================================================================

    synchronized State getState() {
        return state;
    }

    // =================================================================================================================
    // helpers
    // =================================================================================================================

    private void updateState(State newState) {
        // Only real changes reach the listener: setting the current state again sends nothing.
        if (getState() == newState) {
            return;
        }
        this.state = newState;
        // The listener is read once into a local, so a concurrent setListener() can't swap it
        // between the check and the call.
        Listener listenerCopy = this.updateListener;
        if (listenerCopy != null) {
            listenerCopy.onStateUpdate(this, newState);
        }
    }

    /**
     * Sends the buffered percentage on every run, and while PLAYING also the position rounded to
     * whole seconds, e.g. 12,600 ms gives 12.6 and rounds to 13. Removing before posting keeps one
     * pending run, and once the state leaves PLAYING the loop stops re-posting.
     */
    private void startProgressUpdate() {
        notifyBufferingProgress(player.getBufferedPercentage());
        if (state.isPlaying()) {
            notifyPlaybackProgress(Math.round(player.getCurrentPosition() / 1000f));
            handler.removeCallbacks(updateProgressRunnable);
            handler.postDelayed(updateProgressRunnable, UPDATE_PROGRESS_INTERVAL);
        }
    }

    private void stopProgressUpdate() {
        handler.removeCallbacks(updateProgressRunnable);
    }

    /**
     * Unlike the position loop, this one re-posts whatever the state.
     */
    private void startBufferingProgressUpdate() {
        notifyBufferingProgress(player.getBufferedPercentage());
        handler.removeCallbacks(updateBufferingProgressRunnable);
        handler.postDelayed(updateBufferingProgressRunnable, UPDATE_PROGRESS_INTERVAL);
    }

    private void stopBufferingProgressUpdate() {
        handler.removeCallbacks(updateBufferingProgressRunnable);
    }

    /**
     * Value is in whole seconds; unlike the buffered value, a repeat is still sent.
     */
    private void notifyPlaybackProgress(int value) {
        Listener listenerCopy = updateListener;
        if (listenerCopy != null) {
            listenerCopy.onProgressUpdate(this, value);
        }
    }

    /**
     * Drops a value equal to the last one sent and turns a percentage into a 0 to 1 fraction, e.g.
     * 45 becomes 0.45; the last value is stored even when no listener is set.
     */
    private void notifyBufferingProgress(int value) {
        Listener listenerCopy = updateListener;
        if (lastBufferedProgress == value) {
            return;
        }
        lastBufferedProgress = value;
        if (listenerCopy != null) {
            listenerCopy.onBufferingUpdate(this, value / 100f);
        }
    }

    public void setVolume(float volume) {
        // ExoPlayer takes 0 as silent and 1 as full volume.
        player.setVolume(volume);
    }

    /**
     * Each url becomes a single-file progressive source read through the shared cache and retried
     * by ErrorHandlingPolicy.
     */
    private MediaSource createMediaSource(@NonNull String url) {
        return new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .createMediaSource(MediaItem.fromUri(url));
    }

    private static void logd(String msg) {
        // With LOG_ENABLED false, logd prints nothing, though callers still build the message
        // strings.
        if (LOG_ENABLED) {
            Log.d(TAG, msg);
        }
    }

    private static File getCacheFolder(@NonNull Context context) {
        // Lives in a tmp subfolder of the app's cache directory, which Android may clear when
        // storage runs low.
        return new File(context.getCacheDir(), CACHE_FOLDER);
    }

    private static void logPlayerError(String url, ExoPlaybackException exoPlaybackException) {
        String urlMessage = "Playing URL: " + url;
        String errorMessage = "Reason: " + exoPlaybackException.getMessage();
        // Sends the url and the exception message, tagged onPlayerError, with the exception
        // attached.
        Analytics.logError("onPlayerError", urlMessage + "\n" + errorMessage + "\n", exoPlaybackException);
    }

    // =================================================================================================================
    // inner classes
    // =================================================================================================================

    private static final class ErrorHandlingPolicy implements LoadErrorHandlingPolicy {

        /**
         * Twelve is both the minimum retry count reported to the player and the highest errorCount
         * that still gets a delay.
         */
        private static final int DEFAULT_MIN_RETRY_COUNT = 12;
        private static final int DEFAULT_START_DELAY = 500;
        private static final float DEFAULT_MULTIPLIER = 1.7f;
        private static final float DEFAULT_RANDOMIZATION_FACTOR = 0.3f;
        private static final int DEFAULT_MAX_DELAY = 1 * 60 * 1000; // 1 minute

        @Override
        public long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
            // TIME_UNSET means a failing source is never excluded for a period.
            return C.TIME_UNSET;
        }

        @Override
        public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
            // Past twelve errors, TIME_UNSET tells the player to stop retrying and surface the
            // error.
            if (errorCount > DEFAULT_MIN_RETRY_COUNT) {
                return C.TIME_UNSET;
            } else {
                long delay = (long) (DEFAULT_START_DELAY * Math.pow(DEFAULT_MULTIPLIER, errorCount));
                // The delay is capped at one minute, then scaled by a random factor in [0.7, 1.3).
                // For errorCount 1: 500 × 1.7 = 850 ms, giving 595 to 1,105 ms. For errorCount 12:
                // 500 × 1.7^12 ≈ 291,316 ms, capped to 60,000 ms, giving 42,000 to 78,000 ms.
                delay = (long) (Math.min(DEFAULT_MAX_DELAY, delay) * ((1 - DEFAULT_RANDOMIZATION_FACTOR) + Math.random() * ((1 + DEFAULT_RANDOMIZATION_FACTOR) - (1 - DEFAULT_RANDOMIZATION_FACTOR))));
                logd("Retry. Error number: " + errorCount + ", current delay: " + delay);
                return delay;
            }
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return DEFAULT_MIN_RETRY_COUNT;
        }
    }

    /**
     * Position arrives in whole seconds and buffering as a 0 to 1 fraction; the progress loops
     * call it on the main thread.
     */
    interface Listener {
        void onStateUpdate(AudioPlayer player, State state);

        void onProgressUpdate(AudioPlayer player, int value);

        void onBufferingUpdate(AudioPlayer player, float value);
    }

    /**
     * Simplified player state set by updateState(); pause() and resume() gate on it.
     */
    enum State {
        IDLE,
        LOADING,
        LOADED,
        PLAYING,
        PAUSED,
        COMPLETED,
        ERROR;

        public boolean isPlaying() {
            return this == PLAYING;
        }

        public boolean isPaused() {
            return this == PAUSED;
        }

        /**
         * Exactly the states that pause() accepts.
         */
        public boolean isActive() {
            return this == PLAYING || this == LOADING;
        }

        /**
         * Lets callers decide whether to offer seeking; seekTo() itself checks only the player.
         */
        public boolean canSeek() {
            return this == PLAYING || this == PAUSED || this == COMPLETED;
        }
    }
}
