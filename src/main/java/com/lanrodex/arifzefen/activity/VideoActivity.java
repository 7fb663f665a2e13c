/*
 * Plays one video full screen with ExoPlayer, pausing the app's radio player first. A caller
 * builds the launching intent with buildIntent. initializePlayer then either replays a stored
 * direct play URL or passes the raw URL to UrlExtractor, whose asynchronous callback picks the
 * first preferred format it finds and calls play. The player is created and released on
 * onStart/onStop above API 23, and on onResume/onPause at or below it. releasePlayer stores the
 * position and play-when-ready flag, so the next play resumes from them. When playback ends or
 * fails, the screen closes, optionally advancing the radio queue and showing an interstitial ad.
 */
package com.lanrodex.arifzefen.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.lanrodex.api.model.Action;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.Global;
import com.lanrodex.media.RadioPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

public class VideoActivity extends AppCompatActivity {
    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * The raw URL and finish action travel in the launching intent. Position and auto play are
     * written to the saved instance state, and onCreate also reads the raw URL and play URL from
     * it.
     */
    private static final String KEY_RAW_URL = "raw_url";
    private static final String KEY_FINISH_ACTION = "finish_action";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_PLAY_URL = "play_url";

    /**
     * Values for finishAction. Only ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY changes behaviour, in
     * the listener's STATE_ENDED branch.
     */
    public static final int ACTION_DO_NOTHING = 0;
    public static final int ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY = 1;

    // Preferred video formats, best first.
    private static final int[] PREFERRED_VIDEO_FORMATS = {
            22,
            18,
            43,
            36,
            17,
            5
    };

    /**
     * Null while no player exists. It is set by initializePlayer and cleared by releasePlayer,
     * which is why play and updateStartPosition check it first.
     */
    @Nullable private SimpleExoPlayer player;
    /**
     * Resume state. startAutoPlay is fed to setPlayWhenReady in play, and a non-zero startPosition
     * is sought before preparing. Both are refreshed from the live player by updateStartPosition.
     */
    private boolean startAutoPlay;
    private long startPosition;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private InterstitialAd interstitialAd;
    /**
     * Builds the data source for every media source made in buildMediaSource. It is created once
     * in onCreate, before any player exists.
     */
    DefaultDataSourceFactory dataSourceFactory;
    private String rawUrl;
    /**
     * The direct stream URL last handed to play. When set, initializePlayer plays it again without
     * running extraction.
     */
    private String playUrl;
    private int finishAction = ACTION_DO_NOTHING;
    private static final String APPLICATION_NAME = "ArifZefen";

    /**
     * Only the raw URL and the finish action go into the intent. Any finishAction other than
     * ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY behaves like ACTION_DO_NOTHING, because the listener
     * compares against that one constant only.
     */
    public static Intent buildIntent(@NonNull Context context, @NonNull String rawUrl, int finishAction) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(KEY_RAW_URL, rawUrl);
        intent.putExtra(KEY_FINISH_ACTION, finishAction);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Pauses the shared radio player so its audio does not play over the video. getPlayer can
        // return null, in which case there is nothing to pause.
        RadioPlayer radioPlayer = MainApp.getPlayer();
        if (radioPlayer != null) {
            radioPlayer.pause();
        }

        String userAgent = Util.getUserAgent(this, APPLICATION_NAME);
        // Uses the library's default connect and read timeouts. The final true lets redirects
        // switch between http and https.
        DefaultHttpDataSourceFactory httpDataSourceFactory =
                new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);
        playerView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.progress_bar);
        // A recreated screen restores its resume state. A fresh one goes through
        // clearStartPosition, which means no saved position with auto play on.
        if (savedInstanceState != null) {
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            rawUrl = savedInstanceState.getString(KEY_RAW_URL);
            playUrl = savedInstanceState.getString(KEY_PLAY_URL);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Load banner and fullscreen ads.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.view_ad);
        adView.loadAd(adRequest);
        // The interstitial is only requested here. showInterstitial shows it later, and only if it
        // has finished loading by then.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop, so it exists whenever the screen
        // is visible. onResume/onPause handle it at or below that level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On newer versions this branch runs only when onStart left no player, for example after
        // initializePlayer returned early.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null)) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: at or below API 23 the player is released as soon as the screen
        // pauses.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: above API 23 release waits until the screen is no longer visible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the live position before writing it. If the player is already released, the
        // values stored by releasePlayer are written unchanged.
        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putLong(KEY_POSITION, startPosition);
    }

    @Override
    public void onBackPressed() {
        // Shows the ad before super finishes the activity.
        showInterstitial();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Internal methods
    private synchronized void initializePlayer() {
        // A player is built only when none exists, and rawUrl and finishAction are reread from the
        // intent at that point. Loading starts on every call regardless. The screen closes with a
        // toast only when both the raw and play URLs are empty.
        if (player == null) {
            Intent intent = getIntent();
            rawUrl = intent.getStringExtra(KEY_RAW_URL);
            finishAction = intent.getIntExtra(KEY_FINISH_ACTION, ACTION_DO_NOTHING);

            if (TextUtils.isEmpty(rawUrl) && TextUtils.isEmpty(playUrl)) {
                showToast(getString(R.string.video_error, "wrong params"));
                finish();
                return;
            }
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build();

            ExoTrackSelection.Factory trackSelectionFactory = new RandomTrackSelection.Factory();
            // RandomTrackSelection picks at random among the tracks the selector allows.
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(trackSelectionFactory)).build();
            player.addListener(playerEventListener);
            // This is overridden in play, which sets play-when-ready from startAutoPlay once the
            // media is prepared.
            player.setPlayWhenReady(true);
            // false means the player does not request or handle audio focus itself.
            player.setAudioAttributes(audioAttributes, false);
            playerView.setPlayer(player);
            playerView.hideController();
        }
        if (!TextUtils.isEmpty(playUrl)) {
            play(playUrl);
        } else {
            // Extraction is asynchronous. Its result arrives in UrlExtractor.onExtractionComplete,
            // possibly after this player has been released.
            new UrlExtractor(this).extract(rawUrl, false, false);
        }
    }

    /**
     * Stores the position first, because a released player can no longer be queried. Setting the
     * field to null lets initializePlayer build a new player.
     */
    private synchronized void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            player.release();
            player = null;
        }
    }

    MediaSource buildMediaSource(@NonNull Uri uri) {
        // A progressive source treats the URL as a single media file, not an adaptive manifest.
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    public synchronized void play(String url) {
        // These guards drop late extraction callbacks that arrive after the activity finished or
        // the player was released.
        if (!ContextUtil.isActivityValid(this)) {
            return;
        }
        if (player == null) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        playerView.setVisibility(View.VISIBLE);
        Log.d(TAG, "Play URL: " + url);
        // The seek comes before prepare, and prepare is called with resetPosition false, so the
        // position survives. Example: a saved 42000 ms gives seekTo(42000), and playback starts at
        // 42 s.
        if (startPosition != 0L) {
            player.seekTo(startPosition);
        }
        // Remembered so that a later initializePlayer replays this URL without extracting again.
        playUrl = url;
        Uri uri = Uri.parse(playUrl);
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, false, false);
        player.setPlayWhenReady(startAutoPlay);
    }

    private synchronized void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            // Negative content positions are clamped to 0.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void clearStartPosition() {
        // On first launch nothing is resumed, and playback starts as soon as the media is ready.
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    private void showInterstitial() {
        // Show the ad only if it's ready.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    void showToast(@NonNull String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the activity only weakly, so a pending extraction does not keep a finished activity
     * alive. The callback returns silently if the activity is gone or invalid.
     */
    static final class UrlExtractor extends YouTubeExtractor {
        private WeakReference<VideoActivity> activityWeakReference;

        private UrlExtractor(@NonNull VideoActivity activity) {
            super(activity);
            activityWeakReference = new WeakReference<VideoActivity>(activity);
        }

        @Override
        public void onExtractionComplete(SparseArray<YtFile> files, VideoMeta videoMeta) {
            VideoActivity activity = activityWeakReference.get();
            if (activity == null || !ContextUtil.isActivityValid(activity)) {
                return;
            }
            if (files == null) {
                Log.e(TAG, "Files are null");
                activity.showToast(activity.getString(R.string.video_error, "no supported formats"));
                activity.finish();
                return;
            }

            // Keys of files are format numbers, and the first PREFERRED_VIDEO_FORMATS entry
            // present wins. Example: with keys 18 and 36, 22 is missing, 18 matches and the loop
            // stops. If nothing matches, bestFormat stays -1.
            int bestFormat = -1;
            for (int format : PREFERRED_VIDEO_FORMATS) {
                if (files.indexOfKey(format) >= 0) {
                    bestFormat = format;
                    break;
                }
            }
            // Every preferred format is positive, so a value above 0 means a match was found.
            if (bestFormat > 0) {
                Log.d(TAG, "Video format: " + bestFormat);
                activity.play(files.get(bestFormat).getUrl());
            } else {
                Log.e(TAG, "Video format not found");
                activity.showToast(activity.getString(R.string.video_error, "no supported formats"));
                activity.finish();
            }
        }
    }

    // Event listeners

    Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady,
                                         int playbackState) {
            // At end of playback, the radio queue advances only for
            // ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY. Next is notified only when next() reports a
            // move. Either finish action then shows the interstitial and closes the screen.
            if (playbackState == Player.STATE_ENDED) {
                if (finishAction == ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY) {
                    RadioPlayer radioPlayer = MainApp.getPlayer();
                    if (radioPlayer != null && radioPlayer.next(Track.TrackEndReason.OTHER)) {
                        Global.getActionManager().notifyAction(Action.InteractionType.Next);
                    }
                }
                showInterstitial();
                finish();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Shows the exception message and stores the reached position before closing.
            showToast(e.getMessage());
            updateStartPosition();
            finish();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing
        }
    };
}
