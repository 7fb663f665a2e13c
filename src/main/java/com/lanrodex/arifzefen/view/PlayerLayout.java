/*
 * Runs the now-playing panel as a bottom sheet with a mini view, shown when collapsed, that
 * cross-fades into a full view as it expands. Player, timer and sync events arrive through
 * listeners registered while the view is attached, and each one pushes the current track, play
 * state, progress and mode into both child views. Clicks and menu items from the children come
 * back here and become player commands, thumbs-playlist edits, purchase or video launches, a
 * sleep-timer dialog and analytics events. A small ad state machine shares the adState field with
 * the sheet callback, the player callbacks and a main-thread Handler that shows the full view's
 * banner after a delay and hides the previous one.
 */
package com.lanrodex.arifzefen.view;

import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lanrodex.api.API;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.model.Action;
import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Video;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.PlayerPagerAdapter;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.arifzefen.utility.ClickUtil;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.TimerUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.common.utility.BlurUtil;
import com.lanrodex.media.Player;
import com.lanrodex.media.RadioPlayer;
import com.lanrodex.media.TracksPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Player layout.
 */
public class PlayerLayout extends FrameLayout
	implements View.OnClickListener, Toolbar.OnMenuItemClickListener, DialogInterface.OnClickListener,
		PlayerView.OnPlayingUpdateListener, FullPlayerView.OnPageChangeListener, FullPlayerView.OnShuffleUpdateListener,
		FullPlayerView.OnRepeatModeUpdateListener, TimerUtil.OnTimerTickListener, SyncManager.OnUserFinishListener,
		TracksPlayer.OnQueueUpdateListener, TracksPlayer.OnModeUpdateListener, Player.OnTrackUpdateListener,
		Player.OnHistoryUpdateListener, Player.OnStateUpdateListener, Player.OnProgressUpdateListener,
		Player.OnSkipEnabledUpdateListener, RadioPlayer.OnInRadioModeUpdateListener, FullPlayerView.OnSeekListener {

	private static final String TAG = PlayerLayout.class.getSimpleName();

	private Toolbar toolbar;
	private MiniPlayerView miniPlayerView;
	private FullPlayerView fullPlayerView;
	private View contentView;
	private View backgroundView;
	/**
	 * Maps the sheet's linear slide offset to the alpha values used by onSlide, so the fade speeds
	 * up early and eases out near the end.
	 */
	private TimeInterpolator animInterpolator = new DecelerateInterpolator();
	/**
	 * Stays null unless the parent is a CoordinatorLayout when the view is attached; isExpanded
	 * and setExpanded check for null, while setPeeking, showAd and onHistoryUpdate use it
	 * directly.
	 */
	private BottomSheetBehavior bottomSheetBehavior;

	// ##### Banner ad #####

	private PlayerPagerAdapter playerPagerAdapter;
	/**
	 * Read once from the device configuration in readAdParams; while false, scheduleShowAd and
	 * showAd return without touching the banner.
	 */
	private boolean adEnabled;
	/**
	 * Bound to the main looper, so the show and hide runnables always run on the UI thread,
	 * whichever thread posts them.
	 */
	private Handler adHandler = new Handler(Looper.getMainLooper());
	/**
	 * Moves NONE -> SCHEDULED when playback starts, SCHEDULED -> SHOWING or HIDDEN in showAd, back
	 * to NONE on each history update, and to CLOSED when the ad is closed or the newest track is
	 * an audio ad.
	 */
	AtomicReference<AdState> adState = new AtomicReference<>(AdState.NONE);
	/**
	 * Both delays are passed straight to Handler.postDelayed, so they are in milliseconds.
	 */
	private int adShowDelay;
	private int adHideDelay;

	/**
	 * Constructor
	 * @param context Context
	 */
	public PlayerLayout(Context context) {
		super(context);
		init();
	}

	/**
	 * Construtor
	 * @param context Context
	 * @param attrs Attribute set
	 */
	public PlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Construtor
	 * @param context Context
	 * @param attrs Attribute set
	 * @param defStyleAttr Default style attribute
	 */
	public PlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Construtor
	 * @param context Context
	 * @param attrs Attribute set
	 * @param defStyleAttr Default style attribute
	 * @param defStyleRes Default style resource
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PlayerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Initialize player layout
	 */
	private void init() {
		setClickable(true);
		setBackgroundResource(R.color.color_dark);
		// Inflates layout_player with this view as the root, so its children end up inside this
		// FrameLayout.
		inflate(getContext(), R.layout.layout_player, this);
	}

	/**
	 * Overridden to initialize all the views
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// The adapter takes this layout, and onPageBitmapLoaded is the callback through which
		// loaded page art comes back to tint the background.
		playerPagerAdapter = new PlayerPagerAdapter(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_chevron_down);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar's down chevron only collapses the sheet; expanding goes through
				// onClick on the player_toolbar id.
				setExpanded(false);
				HashMap<String, String> params = Analytics.getParams();
				params.put("action", "mini_view_mode");
				Analytics.logEvent("nowplaying_action", params);
			}
		});
		toolbar.setOnMenuItemClickListener(this);
		miniPlayerView = (MiniPlayerView) findViewById(R.id.player_mini);
		fullPlayerView = (FullPlayerView) findViewById(R.id.player_full);
		fullPlayerView.setPlayerPagerAdapter(playerPagerAdapter);
		fullPlayerView.setOnPageChangeListener(this);
		fullPlayerView.setSeekListener(this);
		miniPlayerView.setOnClickListener(this);
		fullPlayerView.setSkipOnClickListener(this);
		fullPlayerView.setThumbsOnClickListener(this);
		fullPlayerView.setOfflineOnClickListener(this);
		fullPlayerView.setPurchaseOnClickListener(this);
		fullPlayerView.setVideoOnClickListener(this);
		fullPlayerView.setOnShuffleUpdateListener(this);
		fullPlayerView.setOnRepeatModeUpdateListener(this);
		miniPlayerView.setOnPlayingUpdateListener(this);
		fullPlayerView.setOnPlayingUpdateListener(this);
		miniPlayerView.setOnMenuItemClickListener(this);
		fullPlayerView.setOnMenuItemClickListener(this);
		// adsListener is the only way the full view reports a closed ad back into adState.
		fullPlayerView.setAdsListener(adsListener);
		contentView = findViewById(R.id.player_content);
		animInterpolator = new DecelerateInterpolator();
		backgroundView = findViewById(R.id.player_cover);
		// Starts in non-radio mode; passing a null player is allowed here because
		// updateInRadioMode reads the player only when inRadioMode is true.
		updateInRadioMode(null, false);
		fullPlayerView.setSkipping(false);
		// Play buttons stay disabled until onQueueUpdate reports a non-empty queue or a new
		// player.
		setEnabled(false);
		// Offset 0 gives the collapsed look: the mini player fully visible and the full content
		// invisible.
		onSlide(0.f);
		// Runs once per inflation, so later changes to the device configuration do not reach this
		// view.
		readAdParams();
	}

	/**
	 * Handle add event, add listeners for bottom action bar
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Setup bottom sheet behavior
		if(getParent() instanceof CoordinatorLayout) {
			bottomSheetBehavior = BottomSheetBehavior.from(this);
			bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(@NonNull View bottomSheet, int newState) {
					if(newState == BottomSheetBehavior.STATE_EXPANDED) {
						requestLayout();
					}
					// While a show is pending, the delayed runnable decides; otherwise every sheet
					// state change lets showAd fit the banner to the new state, and showAd itself
					// returns when the state is NONE or CLOSED.
					if(adState.get() != AdState.SCHEDULED) {
						showAd();
					}
				}
				@Override
				public void onSlide(@NonNull View bottomSheet, float slideOffset) {
					PlayerLayout.this.onSlide(slideOffset);
				}
			});

			// Check current player
			RadioPlayer player = MainApp.getPlayer();
			// With nothing played yet, the peek height is set to 0 so the mini player stays off
			// screen until onHistoryUpdate raises it.
			if(player == null || player.getHistory().empty()) {
				setPeeking(false);
			}
		}

		// Add listeners
		TimerUtil.addListener(this);
		// Each add here has a matching remove in onDetachedFromWindow; if either side changes, the
		// other must too, or callbacks keep reaching a detached view.
		MainApp.addPlayerListener(this);
		SyncManager.addUserListener(this);
	}

	/**
	 * Handle remove event, remove listeners for bottom action bar
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		TimerUtil.removeListener(this);
		MainApp.removePlayerListener(this);
		SyncManager.removeUserListener(this);
	}

	/**
	 * Set player title, e.g., 'Now Playing'.
	 * @param title title
	 */
	public void setTitle(String title) {
		toolbar.setTitle(title);
	}

	/**
	 * Enabled/Disable this layout
	 * @param enabled True to enable, false to disable
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the two play buttons change; super.setEnabled is not called, so the layout's own
		// enabled flag and its other controls are left as they are.
		miniPlayerView.playButton.setEnabled(enabled);
		fullPlayerView.playButton.setEnabled(enabled);
	}

	/**
	 * Check if player is expanded
	 * @return True if expanded, false otherwise
	 */
	public boolean isExpanded() {
		// Returns false when there is no bottom sheet, even if the full view is on screen.
		return bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	/**
	 * Set player expanded flag.
	 * @param expanded True to expanded this player, false to collapse
	 */
	public void setExpanded(boolean expanded) {
		if(bottomSheetBehavior != null) {
			if(expanded) {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			} else {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		}
	}

	/**
	 * Override OnClickListener for 'skip', 'thumbs up', 'thumbs down', 'purchase', 'video' and 'bottom action bar' buttons.
	 *
	 * @param v View
	 */
	@Override
	public void onClick(View v) {
		// track and thumb start as null; thumb becomes non-null only in the two thumb branches,
		// and only after a non-null track was found, which the shared block below relies on.
		Track track = null;
		Track.ThumbStatus thumb = null;
		HashMap<String, String> params = Analytics.getParams();
		RadioPlayer player = MainApp.getPlayer();
		if(player != null) {
			track = player.getCurrentTrack();
			if(track != null) {
				params.put("track_id", track.getId().toString());
			}
		}
		params.put("source", "nowplaying");
		// Two events are built: track_action gets the track id, source and the resolved action,
		// while nowplaying_action gets only the button action.
		HashMap<String, String> nowPlayingParams = Analytics.getParams();
		switch(v.getId()) {
			case R.id.player_skip:
				if(player != null) {
					// The Next interaction is reported only when the player actually moved on.
					if (player.next(Track.TrackEndReason.SKIPPED)) {
						Global.getActionManager().notifyAction(Action.InteractionType.Next);
					}
				}
				params.put("action", "skip");
				nowPlayingParams.put("action", "skip");
				break;
			case R.id.player_thumb_up:
				// Thumb buttons carry their track in the view tag, set by updateTrackThumbs, so a
				// thumb applies to the page on screen, not only to the playing track.
				track = (Track)v.getTag();
				Playlist thumbsUpPlaylist = Global.getDatabaseManager().getThumbsPlaylist(true);
				Playlist thumbsDownPlaylist = Global.getDatabaseManager().getThumbsPlaylist(false);
				if(track != null && thumbsUpPlaylist != null && thumbsDownPlaylist != null) {
					// A second tap on an active thumb up clears it. For example, likes 10 -> tap
					// up -> 11 -> tap up again -> back to NONE and 10.
					if(thumbsUpPlaylist.hasTrack(track)) {
						v.setActivated(false);
						thumb = Track.ThumbStatus.NONE;
						thumbsUpPlaylist.removeTrack(track);
						track.setLikesCount(track.getLikesCount() - 1);
					} else {
						v.setActivated(true);
						thumb = Track.ThumbStatus.UP;
						thumbsUpPlaylist.addTrack(track);
						// Up and down are kept mutually exclusive: adding up removes any down mark
						// and clears the down button in the view.
						if(thumbsDownPlaylist.hasTrack(track)) {
							thumbsDownPlaylist.removeTrack(track);
							fullPlayerView.setThumbsDownActive(false);
						}
						track.setLikesCount(track.getLikesCount() + 1);
					}
					// Both playlists are written back after every change because each branch may
					// have changed either one.
					Global.getDatabaseManager().setThumbsPlaylist(thumbsUpPlaylist, true);
					Global.getDatabaseManager().setThumbsPlaylist(thumbsDownPlaylist, false);
				}
				nowPlayingParams.put("action", "thumb_up");
				break;
			case R.id.player_thumb_dn:
				track = (Track)v.getTag();
				thumbsUpPlaylist = Global.getDatabaseManager().getThumbsPlaylist(true);
				thumbsDownPlaylist = Global.getDatabaseManager().getThumbsPlaylist(false);
				if(track != null && thumbsUpPlaylist != null && thumbsDownPlaylist != null) {
					// Thumbs down never changes the likes count by itself; it drops it by one only
					// when it removes an existing thumb up, e.g. 11 -> 10.
					if(thumbsDownPlaylist.hasTrack(track)) {
						v.setActivated(false);
						thumb = Track.ThumbStatus.NONE;
						thumbsDownPlaylist.removeTrack(track);
					} else {
						v.setActivated(true);
						thumb = Track.ThumbStatus.DOWN;
						thumbsDownPlaylist.addTrack(track);
						if(thumbsUpPlaylist.hasTrack(track)) {
							thumbsUpPlaylist.removeTrack(track);
							fullPlayerView.setThumbsUpActive(false);
							track.setLikesCount(track.getLikesCount() - 1);
						}
					}
					Global.getDatabaseManager().setThumbsPlaylist(thumbsUpPlaylist, true);
					Global.getDatabaseManager().setThumbsPlaylist(thumbsDownPlaylist, false);
				}
				nowPlayingParams.put("action", "thumb_down");
				break;
			case R.id.player_toolbar:
				setExpanded(true);
				nowPlayingParams.put("action", "mini_view_mode");
				break;
			case R.id.player_purchase:
				// The purchase button's tag holds the track from updateTrackPurchase; it is used
				// without a null check.
				track = (Track)v.getTag();
				if(UserManager.getUser() != null) {
					BaseFragment fragment = ((MainActivity)getContext()).getFragment();
					OfflineTrackStatus trackStatus = OfflineTrackStatus.getOfflineTrackStatusForTrack(track.getId(), null);
					// With no offline status the track is bought; with a status the user only gets
					// a toast, depending on whether the download has finished.
					if(trackStatus == null) {
						BuyManager.purchaseTrack(track, fragment.getActivity());
					} else if(trackStatus.isDownloaded()) {
						MainApp.showToastLong(R.string.toast_purchase_download_complete);
					} else {
						MainApp.showToastLong(R.string.toast_purchase_download_in_progress);
					}
				} else {
					// Without a signed-in user the auth screen opens with a message about purchase
					// requiring login.
					AuthActivity.startAuthActivity((Activity)getContext(), true, R.string.toast_purchase_login_required);
				}
				break;
			case R.id.player_video:
				track = (Track)v.getTag();
				Context context =  getContext();
				if (track != null) {
					Video video = Global.getDatabaseManager().getVideo(track.getId());

					// The video screen opens only for a stored video with a non-empty URL.
					if (video != null && context != null && !TextUtils.isEmpty(video.getUrl())) {
						Analytics.logEvent("Video Played_NowPlaying");
						context.startActivity(VideoActivity.buildIntent(context, video.getUrl(), VideoActivity.ACTION_PLAY_NEXT_IF_VIDEO_PLAYED_FULLY));
					}
				}
				break;
		}
		// Shared follow-up for either thumb button: refresh the count, send the thumb to the
		// server, maybe skip, then log.
		if(thumb != null) {
			fullPlayerView.setLikesCount(track.getLikesCount());
			try {
				// The page index is captured before the request so a late failure resets the
				// button only if the user is still on the same page.
				final int index = fullPlayerView.getCurrentItem();
				RadioAPI.setTrackThumb(track, null, thumb).addListener(new PromiseListener<Boolean>() {
					@Override
					public void onPromiseUpdate(Promise<Boolean> promise) {
						switch(promise.getStatus()) {
							case FAILURE:
								// On failure only the button is deactivated and a toast shown; the
								// local playlists and likes count are not rolled back here.
								if(index == fullPlayerView.getCurrentItem()) {
									v.setActivated(false);
								}
								MainApp.showToastShort(promise.getErrorMessage());
								break;
						}
					}
				});
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e.getCause());
			}
			// A thumbs down on the track that is playing right now skips it with the THUMBDOWN
			// reason; a thumbs down on an older page does not skip.
			if(thumb == Track.ThumbStatus.DOWN && player != null && track.equals(player.getCurrentTrack())) {
				player.next(Track.TrackEndReason.THUMBDOWN);
				Global.getActionManager().notifyAction(Action.InteractionType.Next);
			}
			Global.getActionManager().notifyAction(Action.InteractionType.Like);
			// NONE is logged as thumb_none, so clearing a thumb is recorded separately from
			// setting one.
			params.put("action", thumb == Track.ThumbStatus.DOWN ? "thumb_down" : (thumb == Track.ThumbStatus.UP ? "thumb_up" : "thumb_none"));
			HashMap<String, String> analyticsParams = new HashMap<>();
			analyticsParams.put("thumb", thumb.nameForAnalytics());
			Analytics.logAnalyticsEventWithTrack("trackThumb", track, analyticsParams);
		}
		Analytics.logEvent("track_action", params);
		Analytics.logEvent("nowplaying_action", nowPlayingParams);
	}

	/**
	 * Overridden to handle 'queue', 'share', and 'track menu' events.
	 *
	 * @param item Clicked menu item
	 * @return Return true to consume menu selection, false otherwise
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		HashMap<String, String> params = Analytics.getParams();
		// Queue and share are handled by id and return at once; every other item is treated as a
		// track menu item.
		if(item.getItemId() == R.id.menu_queue) {
			ViewActivity.startQueueFragment((Activity)getContext());
			params.put("action", "show_list");
			Analytics.logEvent("nowplaying_action", params);
			return true;
		} else if(item.getItemId() == R.id.menu_share) {
			RadioPlayer player = MainApp.getPlayer();
			if (player != null)
				ShareManager.shareStation(getContext(), player.getStation());
			params.put("action", "share");
			Analytics.logEvent("nowplaying_action", params);
			return true;
		}
		Track track = null;
		RadioPlayer player = MainApp.getPlayer();
		if(player != null) {
			// The numeric shortcut tells which view's menu sent the item: the mini menu targets
			// the playing track, the full menu targets the history page on screen.
			if(MiniPlayerView.MENU == item.getNumericShortcut()) {
				track = player.getCurrentTrack();
			} else if(FullPlayerView.MENU == item.getNumericShortcut()) {
				track = player.getHistory().get(fullPlayerView.getCurrentItem());
			}
		}
		if(track != null) {
			// A throwaway View carries the item id, so the same id switch can be reused by
			// ClickUtil.handleTrackMenuClick and the sleep-timer check.
			View view = new View(getContext());
			view.setId(item.getItemId());
			if(view.getId() == R.id.menu_track_sleep_time) {
				// Setup OnClickListener for timer
				DialogInterface.OnClickListener listener = this;
				new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
					.setTitle(R.string.player_timer_title)
					.setItems(R.array.player_timer, listener)
					.setNeutralButton(android.R.string.cancel, listener)
					.setNegativeButton(R.string.player_timer_stop, listener)
					.show();
			} else {
				ClickUtil.handleTrackMenuClick(((MainActivity)getContext()).getFragment(), view, track);
			}
		}
		// Always returns true, so the selection counts as handled even when no player or track was
		// found.
		return true;
	}

	/**
	 * Handle dialog action
	 * @param dialog Dialog
	 * @param which Button which
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List rows arrive as indexes 0..3 and buttons as negative constants, so one switch covers
		// both.
		int seconds = 0;
		HashMap<String, String> params = Analytics.getParams();
		switch(which) {
			// Neutral is the Cancel button: it only logs and leaves any running timer alone.
			case DialogInterface.BUTTON_NEUTRAL:
				params.put("action", "sleep_timer");
				Analytics.logEvent("nowplaying_action", params);
				return;

			// Negative is the stop button: it cancels the timer and returns before a new one is
			// started.
			case DialogInterface.BUTTON_NEGATIVE:
				TimerUtil.cancelTimer();
				params.put("action", "cancel_timer");
				Analytics.logEvent("nowplaying_action", params);
				return;

			// Row index maps to minutes times 60; for example row 2 gives 45*60 = 2700 seconds.
			case 0: // 15 min
				seconds = 15*60;
				params.put("action", "set_timer_15_min");
				break;

			case 1: // 30 min
				seconds = 30*60;
				params.put("action", "set_timer_30_min");
				break;

			case 2: // 45 min
				seconds = 45*60;
				params.put("action", "set_timer_45_min");
				break;

			case 3: // 60 min
				seconds = 60*60;
				params.put("action", "set_timer_60_min");
				break;

			default:
				break;
		}
		// Existing timers are cancelled before the new one starts.
		TimerUtil.cancelTimers();
		TimerUtil.startTimer(seconds);
		Analytics.logEvent("nowplaying_action", params);
	}

	/**
	 * Handle timer tick event
	 * @param seconds Updated timer seconds
	 */
	@Override
	public void onTimerTick(int seconds) {
	}

	/**
	 * Handle timer finish
	 */
	@Override
	public void onTimerFinish() {
		// Only logs the sleep-timer pause; the tick and cancel callbacks around this one do
		// nothing.
		HashMap<String, String> params = Analytics.getParams();
		params.put("action", "pause_with_sleep_timer");
		Analytics.logEvent("nowplaying_action", params);
	}

	/**
	 * Handle timer cancellation
	 */
	@Override
	public void onTimerCancel() {

	}

	/**
	 * Handle seek slider move
	 * @param position Seek position
	 */
	@Override
	public void onSeek(int position) {
		// Seeking only asks the player; the bar moves again on the next onProgressUpdate.
		RadioPlayer player = MainApp.getPlayer();
		if(player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Handle play/pause update
	 * @param playerView Player view
	 * @param isPlaying True for play, false for pause
	 */
	@Override
	public boolean onPlayingUpdate(PlayerView playerView, boolean isPlaying) {
		// The return value tells the calling PlayerView whether the request took effect: false
		// with no player or when play() refuses, true after a pause.
		RadioPlayer player = MainApp.getPlayer();
		if(player == null) {
			return false;
		}
		HashMap<String, String> params = Analytics.getParams();
		Track track = player.getCurrentTrack();
		if(track != null) {
			params.put("track_id", track.getId().toString());
		}
		params.put("source", "nowplaying");
		if(isPlaying) {
			// Play, its interaction notice and its log happen only when player.play() reports
			// success.
			if(player.play()) {
				Global.getActionManager().notifyAction(Action.InteractionType.Play);
				params.put("action", "resume");
				Analytics.logEvent("track_action", params);
				return true;
			}
		} else {
			player.pause();
			Global.getActionManager().notifyAction(Action.InteractionType.Pause);
			params.put("action", "pause");
			Analytics.logEvent("track_action", params);
			return true;
		}
		return false;
	}

	/**
	 * Handle shuffle update
	 * @param playerView Player view
	 * @param shuffle True for shuffle, false otherwise
	 */
	@Override
	public void onShuffleUpdate(PlayerView playerView, boolean shuffle) {
		RadioPlayer player = MainApp.getPlayer();
		if(player == null) {
			return;
		}
		// After the mode changes, the skip button is refreshed from player.canSkip().
		player.setIsShuffling(shuffle);
		updateSkipButton(player.canSkip());
		Global.getActionManager().notifyAction(Action.InteractionType.Shuffle);
		HashMap<String, String> params = Analytics.getParams();
		params.put("action", "shuffle");
		Analytics.logEvent("nowplaying_action", params);
	}

	/**
	 * Handle repeat mode update
	 * @param playerView Player view
	 * @param repeatMode Repeat mode
	 */
	@Override
	public void onRepeatModeUpdate(PlayerView playerView, TracksPlayer.RepeatMode repeatMode) {
		RadioPlayer player = MainApp.getPlayer();
		if(player == null) {
			return;
		}
		player.setRepeatMode(repeatMode);
		updateSkipButton(player.canSkip());
		Global.getActionManager().notifyAction(Action.InteractionType.Repeat);
		HashMap<String, String> params = Analytics.getParams();
		params.put("action", "repeat");
		Analytics.logEvent("nowplaying_action", params);
	}

	/**
	 * Handle bitmap loaded on page
	 * @param bitmap Loaded bitmap
	 * @param index Page index
	 */
	@Override
	public void onPageBitmapLoaded(Bitmap bitmap, int index) {
		RadioPlayer player = MainApp.getPlayer();
		// Only the newest history page, the one at lastIndex, sets the blurred background, so art
		// loaded for older pages does not replace it.
		if(player != null && player.getHistory().lastIndex() == index) {
			ContextUtil.setBackground(backgroundView, BlurUtil.blur(getContext(), bitmap));
		}
	}

	/**
	 * Handle page selected event
	 * @param index Page index
	 */
	@Override
	public void onPageSelected(int index) {
		RadioPlayer player = MainApp.getPlayer();
		if(player == null) {
			return;
		}
		// Pages follow the player's history, so the page index is also the history index.
		Track track = player.getHistory().get(index);
		if(track != null) {
			fullPlayerView.showThumbs(track.canThumb());
			miniPlayerView.showTrackMenu(!track.isAudioAd());
			fullPlayerView.showTrackMenu(!track.isAudioAd());
			fullPlayerView.setTrackTitle(track.getName());
			fullPlayerView.setArtistName(track.getArtistName());
			fullPlayerView.setLikesCount(track.getLikesCount());
			updateTrackThumbs(track);
			updateTrackIsOffline(track);
			updateTrackPurchase(track);
			updateTrackVideo(track);
			// Reads as (adEnabled and HIDDEN) or SHOWING, as Java groups && before ||.
			if(adEnabled && adState.get() == AdState.HIDDEN || adState.get() == AdState.SHOWING) {
				// Counts the pages after the selected one: with 5 pages, index 2 leaves 2, so the
				// ad state is set to HIDDEN; index 3 leaves 1, so showAd is tried again.
				if(playerPagerAdapter.getCount() - index - 1 > 1) {
					adState.set(AdState.HIDDEN);
				} else {
					showAd();
				}
			}
		}
	}

	// sync update

	/**
	 * Implements OnUserFinishListener
	 */
	@Override
	public void onUserFinish() {
		RadioPlayer player = MainApp.getPlayer();
		if(player == null) {
			return;
		}
		// After a user sync, the page on screen is refreshed, since likes, thumbs and purchase
		// state may have changed.
		Track track = player.getHistory().get(fullPlayerView.getCurrentItem());
		if(track != null) {
			fullPlayerView.setLikesCount(track.getLikesCount());
			updateTrackThumbs(track);
			updateTrackIsOffline(track);
			updateTrackPurchase(track);
			updateTrackVideo(track);
		}
	}

	// player listener

	/**
	 * Implements OnQueueUpdateListener
	 * @param tracks Tracks queue updated
	 */
	@Override
	public void onQueueUpdate(TracksPlayer player, List<Track> tracks, boolean playerUpdated) {
		// A new player gets the buttons enabled and the sheet expanded after
		// Constant.DELAY_MS_PLAYER, posted on the global Handler rather than run at once.
		if(playerUpdated) {
			Global.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setEnabled(true);
					setExpanded(true);
				}
			}, Constant.DELAY_MS_PLAYER);
		} else if(tracks.isEmpty()) {
			// An empty queue hides the mini player, disables play and collapses the sheet.
			setPeeking(false);
			setEnabled(false);
			setExpanded(false);
		} else {
			setEnabled(true);
		}
	}

	/**
	 * Implements Player.OnHistoryUpdateListener
	 */
	@Override
	public void onHistoryUpdate(Player player, List<Track> tracks) {
		Log.d(TAG, "onHistoryUpdate(): " + tracks.size());
		// Every history change restarts the ad cycle: any pending show is dropped, state goes back
		// to NONE and the previous banner is hidden after adHideDelay.
		cancelScheduleShowAd();
		scheduleHidePreviousAd();
		// If the newest track is an audio ad, the state is set to CLOSED, so the PLAYING callback,
		// which schedules only from NONE, skips the banner until the next history update.
		if(!tracks.isEmpty() && tracks.get(tracks.size() - 1).isAudioAd()) {
			adState.set(AdState.CLOSED);
		}
		// The page listener is cleared while the pager is refreshed and moved to the last page, so
		// that jump is not handled as a selection by onPageSelected.
		fullPlayerView.setOnPageChangeListener(null);
		playerPagerAdapter.notifyDataSetChanged();
		fullPlayerView.setCurrentItem(tracks.size() - 1);
		fullPlayerView.setOnPageChangeListener(this);
		// The peek is raised only once, on the first history update with tracks, while the peek
		// height is still 0.
		if(tracks.size() > 0) {
			if (bottomSheetBehavior.getPeekHeight() <= 0) {
				setPeeking(true);
			}
		}
	}

	/**
	 * Implements Player.OnTrackUpdateListener
	 */
	@Override
	public void onTrackUpdate(Player player, Track track, Track previousTrack) {
		// New track playing
		fullPlayerView.showThumbs(track.canThumb());
		miniPlayerView.showTrackMenu(!track.isAudioAd());
		fullPlayerView.showTrackMenu(!track.isAudioAd());
		fullPlayerView.setTrackTitle(track.getName());
		fullPlayerView.setArtistName(track.getArtistName());
		fullPlayerView.setLikesCount(track.getLikesCount());
		// Seeking is off for audio ads and radio tracks.
		fullPlayerView.setSeekEnabled(!track.isAudioAd() && !track.isOnRadio());
		// Progress resets to 0 of the new track's duration until onProgressUpdate reports the real
		// position.
		fullPlayerView.setTrackProgress(0, track.getDuration());
		updateTrackThumbs(track);
		updateTrackIsOffline(track);
		updateTrackPurchase(track);
		updateTrackVideo(track);
		miniPlayerView.setTrackTitle(track.getName());
		miniPlayerView.setArtistName(track.getArtistName());
		// The mini player's icon is built from the album and artist ids by the API image endpoint,
		// not taken from the full view's page art.
		miniPlayerView.setTrackImageUrl(API.getInstance().getImageEndpoint(API.ImageType.ICON,
				track.getAlbumId(), track.getArtistId()));
	}

	/**
	 * Implements Player.OnStateUpdateListener
	 */
	@Override
	public void onStateUpdate(Player player, Player.PlayState playState) {
		// Update play/pause/stop states
		switch(playState) {
			case PLAYING:
			case BUFFERING:
				// Buffering shows as playing in both views, so the button does not flip while data
				// loads.
				miniPlayerView.setPlaying(true);
				fullPlayerView.setPlaying(true);
				// Only a real PLAYING state with no ad cycle running schedules the banner, so
				// repeated PLAYING callbacks do not restart the delay.
				if(playState == Player.PlayState.PLAYING && adState.get() == AdState.NONE) {
					scheduleShowAd();
				}
				break;
			case PAUSED:
			case STOPPED:
			case SWITCHING:
			case SKIPPING:
				miniPlayerView.setPlaying(false);
				fullPlayerView.setPlaying(false);
				break;
		}
	}

	/**
	 * Handle buffering progress update
	 */
	@Override
	public void onBufferingUpdate(Player player, int progress, int total) {
		// Update buffer progress
		fullPlayerView.setBufferingProgress(progress, total);
	}

	/**
	 * Implements Player.OnProgressUpdateListener
	 */
	@Override
	public void onProgressUpdate(Player player, int position, int duration) {
		// Update playing progress
		fullPlayerView.setTrackProgress(position, duration);
	}

	/**
	 * Implements TracksPlayer.OnModeUpdateListener
	 */
	@Override
	public void onShuffleUpdate(TracksPlayer player, boolean isShuffling) {
		fullPlayerView.setIsShuffling(isShuffling);
	}

	/**
	 * Implements TracksPlayer.OnModeUpdateListener
	 */
	@Override
	public void onRepeatModeUpdate(TracksPlayer player, TracksPlayer.RepeatMode repeatMode) {
		fullPlayerView.setRepeatMode(repeatMode);
	}

	/**
	 * Implements Player.OnSkipEnabledUpdateListener
	 * @param player Player
	 * @param canSkip True if player can skip
	 */
	@Override
	public void onSkipEnabledUpdate(Player player, boolean canSkip) {
		updateSkipButton(canSkip);
	}

	@Override
	public void onInRadioModeUpdate(RadioPlayer player, boolean inRadioMode) {
		updateInRadioMode(player, inRadioMode);
	}

	/**
	 * Enabled/disable peek of mini player in main activity
	 * @param peeking True to enable peek, false to disable
	 */
	private void setPeeking(boolean peeking) {
		if(peeking) {
			// Assumes a bottom sheet exists and that the context is a MainActivity, which is told
			// to adjust for the peek.
			bottomSheetBehavior.setPeekHeight(ContextUtil.getDimen(getContext(), R.dimen.player_mini_peek));
			((MainActivity)getContext()).adjustPeekHeight(true);
		} else {
			bottomSheetBehavior.setPeekHeight(0);
			((MainActivity)getContext()).adjustPeekHeight(false);
		}
	}

	/**
	 * Update player menu when in radio mode
	 */
	private void updateInRadioMode(RadioPlayer player, boolean inRadioMode) {
		// The menu is cleared before inflating, so switching modes replaces the items instead of
		// adding to them.
		toolbar.getMenu().clear();
		if(inRadioMode) {
			// Radio mode needs a non-null player for the station title, shows only a share item
			// renamed for radio, and hides the playback controls.
			toolbar.setTitle(player.getStationTitle());
			toolbar.inflateMenu(R.menu.menu_share);
			toolbar.getMenu().getItem(0).setTitle(R.string.radio_menu_share);
			fullPlayerView.showControls(false);
		} else {
			toolbar.setTitle(R.string.player_title);
			toolbar.inflateMenu(R.menu.menu_player);
			fullPlayerView.showControls(true);
		}
	}

	/**
	 * Update 'skip' button based on whether the player can skip or not.
	 */
	private void updateSkipButton(boolean canSkip) {
		// Both branches pass canSkip through to the full view's setSkipping.
		if (canSkip) {
			fullPlayerView.setSkipping(true);
		} else {
			fullPlayerView.setSkipping(false);
		}
	}

	/**
	 * Update track thumbs
	 */
	private void updateTrackThumbs(Track track) {
		// The track goes into the thumb buttons' tags so onClick knows which track to rate.
		fullPlayerView.setThumbsTag(track);

		// Check if track is thumbs up
		Playlist thumbsUpPlaylist = Global.getDatabaseManager().getThumbsPlaylist(true);
		// A missing playlist shows the thumb as inactive instead of failing.
		fullPlayerView.setThumbsUpActive(thumbsUpPlaylist != null && thumbsUpPlaylist.hasTrack(track));

		// Check if track is thumbs down
		Playlist thumbsDownPlaylist = Global.getDatabaseManager().getThumbsPlaylist(false);
		fullPlayerView.setThumbsDownActive(thumbsDownPlaylist != null && thumbsDownPlaylist.hasTrack(track));
	}

	/**
	 * Update track offline state. Currently does nothing.
	 */
	private void updateTrackIsOffline(Track track) {
	}

	/**
	 * Update track purchase state.
	 */
	private void updateTrackPurchase(Track track) {
		fullPlayerView.setPurchaseTag(track);
		OfflineTrackStatus trackStatus = OfflineTrackStatus.getOfflineTrackStatusForTrack(track.getId(), null);
		// Only for-sale tracks with no offline status show the purchase button.
		boolean purchasable = track.isForSale() && trackStatus == null;
		fullPlayerView.setPurchaseVisibility(purchasable);
		// Gives (active, downloaded): not for sale -> (false, false); for sale with a status still
		// downloading -> (true, false); downloaded -> (true, true).
		fullPlayerView.setOfflineActive(track.isForSale() && trackStatus != null, track.isForSale() && trackStatus != null && trackStatus.isDownloaded());
	}


	/**
	 * Checks if current track has an associated video.
	 */
	private void updateTrackVideo(Track track) {
		// The video tag is set only when a stored video exists, so the button's tag can still hold
		// an earlier track while the button is hidden.
		boolean hasVideo = track != null && Global.getDatabaseManager().getVideo(track.getId()) != null;
		if (hasVideo)
			fullPlayerView.setVideoTag(track);
		fullPlayerView.setVideoVisibility(hasVideo);
	}

	/**
	 * Perform fade animation while expanding/collapsing
	 * @param offset Slide offset from 0 to 1
	 */
	private void onSlide(float offset) {
		// Perform alpha animation
		float interpolation = animInterpolator.getInterpolation(offset);
		// With the decelerate interpolator's default factor, offset 0.5 gives 1 - (1 - 0.5)^2 =
		// 0.75, so the mini player sits at alpha 0.25 and the content at 0.75.
		miniPlayerView.setAlpha(1 - interpolation);
		contentView.setAlpha(interpolation);

		// Hide views
		if(interpolation == 0) {
			miniPlayerView.setVisibility(VISIBLE);
			contentView.setVisibility(INVISIBLE);
		} else if(interpolation == 1) {
			miniPlayerView.setVisibility(INVISIBLE);
			contentView.setVisibility(VISIBLE);
		} else {
			miniPlayerView.setVisibility(VISIBLE);
			contentView.setVisibility(VISIBLE);
		}
	}

	// ##### AdListener #####

	Runnable showAdRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted by scheduleShowAd and removed by cancelScheduleShowAd, so the same instance
			// has to be used for both.
			showAd();
		}
	};

	/**
	 * Schedule runnable to show ad
	 */
	private void scheduleShowAd() {
		if(!adEnabled) {
			return;
		}
		// The state is set before posting so the sheet callback does not call showAd while the
		// delay is still running.
		adState.set(AdState.SCHEDULED);
		adHandler.postDelayed(showAdRunnable, adShowDelay);
	}

	/**
	 * Cancel scheduled ad
	 */
	private void cancelScheduleShowAd() {
		// Resets to NONE, so a new PLAYING state can schedule again.
		adState.set(AdState.NONE);
		adHandler.removeCallbacks(showAdRunnable);
	}

	/**
	 * Hide previous ad after a delay
	 */
	private void scheduleHidePreviousAd() {
		// Each history update posts a new anonymous runnable; these are not removed by
		// cancelScheduleShowAd.
		adHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fullPlayerView.hidePreviousAd();
			}
		}, adHideDelay);
	}

	/**
	 * Show ad
	 */
	private void showAd() {
		// Proceeds only from SCHEDULED, HIDDEN or SHOWING; NONE means no cycle has started, and
		// CLOSED holds until the next history update.
		if(!adEnabled || adState.get() == AdState.CLOSED || adState.get() == AdState.NONE) {
			// Ad disabled...
			return;
		}
		// Reads the sheet state directly, so this must only run once a bottom sheet exists.
		switch (bottomSheetBehavior.getState()) {
			case BottomSheetBehavior.STATE_DRAGGING:
			case BottomSheetBehavior.STATE_SETTLING:
				if(adState.get() == AdState.SHOWING) {
					// ad already showing...
					return;
				}
				// While the sheet moves, showAd(true) is called; a false result records HIDDEN so
				// a later state change can try again.
				adState.set(fullPlayerView.showAd(true) ? AdState.SHOWING : AdState.HIDDEN);
				break;
			case BottomSheetBehavior.STATE_EXPANDED:
				if(adState.get() == AdState.SHOWING) {
					// ad already showing...
					return;
				}
				// When fully expanded, showAd(false) is called, with the same SHOWING or HIDDEN
				// result.
				adState.set(fullPlayerView.showAd(false) ? AdState.SHOWING : AdState.HIDDEN);
				break;
			case BottomSheetBehavior.STATE_COLLAPSED:
			case BottomSheetBehavior.STATE_HIDDEN:
				// hide banner ad...
				adState.set(AdState.HIDDEN);
				// A collapsed or hidden sheet records HIDDEN, not CLOSED, so the banner can come
				// back when the sheet opens again.
				fullPlayerView.hideAd(true);
				break;
		}
	}

	/**
	 * Ad state
	 */
	enum AdState {
		/**
		 * Ad is not showing nor being scheduled to show
		 */
		NONE,
		/**
		 * Ad is hidden
		 */
		HIDDEN,
		/**
		 * Ad is about to show
		 */
		SCHEDULED,
		/**
		 * Ad is showing
		 */
		SHOWING,
		/**
		 * Ad is closed
		 */
		CLOSED
	}

	/**
	 * Closing the banner sets CLOSED, which stops showAd until the next history update sets NONE
	 * again; clicks are ignored.
	 */
	FullPlayerView.AdsListener adsListener = new FullPlayerView.AdsListener() {
		@Override
		public void onAdClicked() {
		}

		@Override
		public void onAdClosed() {
			adState.set(AdState.CLOSED);
		}
	};

	/**
	 * Read parameters from device configuration for ad
	 */
	private void readAdParams() {
		// Falls back to the Device defaults when no configuration has been loaded.
		Device device = Global.getDeviceConfiguration();
		if(device != null) {
			adEnabled = device.adOnNowPlayingCardEnabled;
			adShowDelay = device.nowPlayingCardAdShowAfterActive;
			adHideDelay = device.nowPlayingCardAdHideAfterInactive;
		} else {
			adEnabled = Device.DEFAULT_AD_PLAYING_NOW_ENABLED;
			adShowDelay = Device.DEFAULT_AD_PLAYING_NOW_SHOW_DELAY;
			adHideDelay = Device.DEFAULT_AD_PLAYING_NOW_HIDE_DELAY;
		}
	}
}
