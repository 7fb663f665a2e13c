/*
 * Full-screen player panel built on PlayerView. onFinishInflate binds every child view, seeds the
 * repeat and shuffle tags and starts loading a native ad, so all setters rely on inflation having
 * finished first. Callers push track state in through the setters (progress, buffering, likes,
 * repeat, shuffle, button visibility), and user actions go back out through the listener
 * interfaces declared below. While the user drags the seek bar, isProgressDragging makes
 * setTrackProgress drop outside updates, and the seek is reported only when the drag ends. The
 * loaded ad is held in nativeAd, shown in the ad_placeholder of the pager page at the last adapter
 * position by showAd, removed by hideAd, and destroyed on detach.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.adapter.PlayerPagerAdapter;
import com.lanrodex.arifzefen.utility.AnimationUtil;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.media.TracksPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FullPlayerView extends PlayerView implements ViewPager.OnPageChangeListener {
    private static final String TAG = "FullPlayerView";

    /**
     * Set as the numeric shortcut on several toolbar menu items in onFinishInflate, marking them
     * as coming from this player.
     */
    public static final char MENU = 'f';

    /**
     * True from onStartTrackingTouch to onStopTrackingTouch. While it is set, setTrackProgress
     * ignores updates so the thumb stays under the finger.
     */
    private AtomicBoolean isProgressDragging = new AtomicBoolean(false);

    private TextView likesText, endTimeText, nowTimeText;
    private ImageView thumbsUpButton, thumbsDnButton;

    public ImageView offlineButton, purchaseButton;
    private ImageView videoButton;


    private SeekBar seekBar;
    private ViewPager viewPager;

    private ImageView repeatButton, shuffleButton;

    protected OnSeekListener seekListener;

    protected OnPageChangeListener pageChangeListener;
    protected OnRepeatModeUpdateListener repeatListener;
    protected OnShuffleUpdateListener shuffleListener;

    private View skipButton;

    /**
     * Last positive duration passed to setTrackProgressInternal or setBufferingProgress. The drag
     * handler reuses it to redraw the time labels, and it stays 0 until one arrives.
     */
    private int mDuration = 0;
    /**
     * Changed only by setSeekEnabled and read by the seek bar touch listener, which swallows
     * touches while it is false.
     */
    private boolean mSeekEnabled = true;

    public FullPlayerView(Context context) {
        super(context);
    }

    public FullPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FullPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onFinishInflate() {
        super.onFinishInflate();

        skipButton = findViewById(R.id.player_skip);
        repeatButton = findViewById(R.id.player_repeat);
        shuffleButton = findViewById(R.id.player_shuffle);
        offlineButton = findViewById(R.id.player_offline);
        purchaseButton = findViewById(R.id.player_purchase);

        videoButton = findViewById(R.id.player_video);
        seekBar = findViewById(R.id.player_time_bar);
        nowTimeText = findViewById(R.id.player_time_now);
        endTimeText = findViewById(R.id.player_time_end);
        viewPager = findViewById(R.id.player_pager);

        // Leaves a 16dp gap between adjacent pager pages.
        viewPager.setPageMargin(ContextUtil.dp2px(getContext(), 16f));
        viewPager.addOnPageChangeListener(this);

        likesText = findViewById(R.id.player_likes);
        thumbsUpButton = findViewById(R.id.player_thumb_up);
        thumbsDnButton = findViewById(R.id.player_thumb_dn);

        // onClick works out the next state from these tags and casts them without a null check, so
        // they must be seeded here before any click.
        repeatButton.setTag(TracksPlayer.RepeatMode.OFF);
        repeatButton.setOnClickListener(this);

        shuffleButton.setTag(false);
        shuffleButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // -1 means the bar was not moved by the user during the current drag. It is reset to
            // -1 after each seek.
            private int progress = -1;

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) {
                    this.progress = progress;
                    Log.d(TAG, "onProgressChanged(): " + progress + ", " + mDuration + ", " + seek.getMax());
                    // Redraws the labels and thumb straight away, bypassing setTrackProgress,
                    // which would drop the update while the drag flag is set.
                    setTrackProgressInternal(this.progress, mDuration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isProgressDragging.set(true);
                Log.d(TAG, "onStartTrackingTouch()");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch(): " + progress + ", " + seekBar.getProgress());
                // A touch that never moved the thumb clears the flag and reports no seek.
                if (progress == -1) {
                    isProgressDragging.set(false);
                    return;
                }

                if (seekListener != null) {
                    // Seek bar progress is multiplied by 1000 for onSeek's positionMs argument, so
                    // progress 95 becomes 95000.
                    seekListener.onSeek(progress * 1000);
                }

                // Cleared before the flag drops, so the next drag starts without a stale position.
                progress = -1;
                isProgressDragging.set(false);
            }
        });

        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the seek bar cannot be moved while seeking
                // is disabled.
                // The notice shows once a touch, on its press.
                if (!mSeekEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(getContext(), R.string.radio_seek_unavailable, Toast.LENGTH_SHORT).show();
                }

                return !mSeekEnabled;
            }
        });

        // Mark the track menu items with the player menu shortcut
        toolbar.getMenu().findItem(R.id.menu_track_save).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_share).setNumericShortcut(MENU);
        // The buy entry is hidden in this view, while the other track items stay and get the MENU
        // shortcut.
        toolbar.getMenu().findItem(R.id.menu_track_buy).setVisible(false);
        toolbar.getMenu().findItem(R.id.menu_track_album).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_sleep_time).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_artist).setNumericShortcut(MENU);

        // Hide Offline
        offlineButton.setVisibility(GONE);

        // Setup Native Ad
        nativeAdId = getContext().getString(R.string.adUnitIdNative);
        refreshAd();
    }

    /**
     * GONE also removes the repeat and shuffle buttons from the layout, not just from sight.
     */
    public void showControls(boolean show) {
        if (show) {
            repeatButton.setVisibility(VISIBLE);
            shuffleButton.setVisibility(VISIBLE);
        }
        else {
            repeatButton.setVisibility(GONE);
            shuffleButton.setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE keeps the likes row taking its space, so nearby views don't shift when it is
     * toggled.
     */
    public void showThumbs(boolean show) {
        if (show) {
            likesText.setVisibility(VISIBLE);
            thumbsUpButton.setVisibility(VISIBLE);
            thumbsDnButton.setVisibility(VISIBLE);
        }
        else {
            likesText.setVisibility(INVISIBLE);
            thumbsUpButton.setVisibility(INVISIBLE);
            thumbsDnButton.setVisibility(INVISIBLE);
        }
    }

    public void setLikesCount(int count) {
        likesText.setText(String.valueOf(count));
    }

    public void setSkipping(boolean enabled) {
        skipButton.setEnabled(enabled);
    }

    /**
     * Both thumb buttons carry the track, so the one listener set through setThumbsOnClickListener
     * can read which track was rated.
     */
    public void setThumbsTag(Track track) {
        thumbsDnButton.setTag(track);
        thumbsUpButton.setTag(track);
    }

    public void setThumbsUpActive(boolean active) {
        thumbsUpButton.setActivated(active);
    }

    public void setThumbsDownActive(boolean active) {
        thumbsDnButton.setActivated(active);
    }

    public void setPlayerPagerAdapter(PlayerPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public void setSkipOnClickListener(View.OnClickListener listener) {
        skipButton.setOnClickListener(listener);
    }

    public void setThumbsOnClickListener(View.OnClickListener listener) {
        thumbsDnButton.setOnClickListener(listener);
        thumbsUpButton.setOnClickListener(listener);
    }

    public void setOfflineTag(Track track) {
        offlineButton.setTag(track);
    }

    public void setOfflineOnClickListener(View.OnClickListener listener) {
        offlineButton.setOnClickListener(listener);
    }

    /**
     * The button is shown only when active. When active, it is tinted with the accent color if
     * clicked and with color 0 otherwise. When inactive it is hidden and its tint is left as it
     * was.
     */
    public void setOfflineActive(boolean active, boolean clicked) {
        setOfflineVisibility(active);

        if (active) {
            int color = 0;
            if (clicked) {
                color = getContext().getResources().getColor(R.color.color_primary_accent);
            }

            offlineButton.setColorFilter(color);
        }
    }

    public void setOfflineVisibility(boolean visible) {
        offlineButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOfflineClicked() {
        // invalidate forces a redraw with the new tint.
        offlineButton.setColorFilter(getContext().getResources().getColor(R.color.color_scrim_stop_light));
        offlineButton.invalidate();
    }

    public void setPurchaseTag(Track track) {
        purchaseButton.setTag(track);
    }

    public void setPurchaseOnClickListener(View.OnClickListener listener) {
        purchaseButton.setOnClickListener(listener);
    }

    public void setPurchaseVisibility(boolean visible) {
        purchaseButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVideoTag(Track track) {
        videoButton.setTag(track);
    }

    public void setVideoVisibility(boolean visible) {
        // INVISIBLE, unlike the purchase and offline buttons which use GONE, so the video button
        // keeps its slot in the layout.
        videoButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setVideoOnClickListener(View.OnClickListener listener) {
        videoButton.setOnClickListener(listener);
    }

    public void setPurchaseClicked() {
        purchaseButton.setColorFilter(getContext().getResources().getColor(R.color.color_scrim_stop_light));
        purchaseButton.invalidate();
    }

    @Override
    protected int getPlayIconRes() {
        return R.drawable.icon_play_large;
    }

    @Override
    protected int getPauseIconRes() {
        return R.drawable.icon_pause_large;
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    /**
     * Updates the icon and the tag so the next click toggles from this state. Unlike onClick, it
     * does not notify shuffleListener.
     */
    public void setIsShuffling(boolean shuffling) {
        if (shuffling) {
            shuffleButton.setImageResource(R.drawable.icon_shuffle_on);
        }
        else {
            shuffleButton.setImageResource(R.drawable.icon_shuffle);
        }

        shuffleButton.setTag(shuffling);
    }

    /**
     * A null mode is ignored. Like setIsShuffling, this syncs the icon and tag only and does not
     * call repeatListener.
     */
    public void setRepeatMode(TracksPlayer.RepeatMode mode) {
        if (mode == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatButton.setImageResource(R.drawable.icon_repeat);
                break;

            case ALL:
                repeatButton.setImageResource(R.drawable.icon_repeat_all);
                break;

            case ONE:
                repeatButton.setImageResource(R.drawable.icon_repeat_one);
                break;
        }

        repeatButton.setTag(mode);
    }

    /**
     * Outside updates, for example from playback, are dropped while the user is dragging the
     * thumb.
     */
    public void setTrackProgress(int progress, int duration) {
        if (isProgressDragging.get()) {
            return;
        }

        setTrackProgressInternal(progress, duration);
    }

    /**
     * The labels are updated even when duration is 0, but the bar is touched only for a positive
     * duration. With duration 0 both labels are redrawn while the bar's max, progress and
     * mDuration keep their old values.
     */
    private void setTrackProgressInternal(int progress, int duration) {
        nowTimeText.setText(Util.formatTime(progress));
        endTimeText.setText(Util.formatTime(duration));

        if (duration > 0) {
            mDuration = duration;
            // setMax is called only when the value changes, avoiding needless bar updates on every
            // tick.
            if (seekBar.getMax() != duration) {
                seekBar.setMax(duration);
            }

            seekBar.setProgress(progress);
        }
    }

    /**
     * The buffered amount shares the bar's max with playback progress and is drawn as secondary
     * progress. Non-positive durations are ignored.
     */
    public void setBufferingProgress(int progress, int duration) {
        if (duration > 0) {
            mDuration = duration;
            if (seekBar.getMax() != duration) {
                seekBar.setMax(duration);
            }

            seekBar.setSecondaryProgress(progress);
        }
    }

    public void setSeekEnabled(boolean seekEnabled) {
        mSeekEnabled = seekEnabled;
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own clicks first, and the branches below add handling for the
        // repeat and shuffle buttons.
        super.onClick(view);

        if (view == repeatButton) {
            // The cycle order comes from RepeatMode.next(), starting from the mode stored in the
            // tag.
            TracksPlayer.RepeatMode mode = ((TracksPlayer.RepeatMode) repeatButton.getTag()).next();

            repeatButton.setTag(mode);

            switch (mode) {
                case OFF:
                    repeatButton.setImageResource(R.drawable.icon_repeat);
                    break;

                case ALL:
                    repeatButton.setImageResource(R.drawable.icon_repeat_all);
                    break;

                case ONE:
                    repeatButton.setImageResource(R.drawable.icon_repeat_one);
                    break;

                default:
                    break;
            }

            // The listener hears about the new mode after the icon and tag are already updated.
            if (repeatListener != null) {
                repeatListener.onRepeatModeUpdate(this, mode);
            }
        }
        else if (view == shuffleButton) {
            // The new state is the negation of the Boolean tag seeded in onFinishInflate or by
            // setIsShuffling.
            boolean isShuffling = !(Boolean) shuffleButton.getTag();
            shuffleButton.setTag(isShuffling);

            if (isShuffling) {
                shuffleButton.setImageResource(R.drawable.icon_shuffle_on);
            }
            else {
                shuffleButton.setImageResource(R.drawable.icon_shuffle);
            }

            if (shuffleListener != null) {
                shuffleListener.onShuffleUpdate(this, isShuffling);
            }
        }
    }

    public void setOnShuffleUpdateListener(OnShuffleUpdateListener listener) {
        shuffleListener = listener;
    }

    public void setOnRepeatModeUpdateListener(OnRepeatModeUpdateListener listener) {
        repeatListener = listener;
    }

    /**
     * This clears every page change listener on the pager, not only this view's own, and
     * re-registers this view only when a listener is given. Passing null therefore stops
     * onPageSelected from firing here at all.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        viewPager.clearOnPageChangeListeners();
        if (listener != null) {
            viewPager.addOnPageChangeListener(this);
        }

        pageChangeListener = listener;
    }

    public void setSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    /**
     * Callback for the host. onPageSelected is forwarded from the pager.
     */
    public interface OnPageChangeListener {
        public void onPageSelected(int position);

        public void onPageBitmapLoaded(Bitmap bitmap, int position);
    }

    public interface OnRepeatModeUpdateListener {
        public void onRepeatModeUpdate(PlayerView playerView, TracksPlayer.RepeatMode mode);
    }

    public interface OnShuffleUpdateListener {
        public void onShuffleUpdate(PlayerView playerView, boolean isShuffling);
    }

    /**
     * Told once per finished drag, with the target position from the seek bar scaled by 1000.
     */
    public interface OnSeekListener {
        public void onSeek(int positionMs);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Forwards the pager selection to the host listener when one is set.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Callbacks to the host when the user clicks the native ad or closes it with the close button.
     */
    interface AdsListener {

        void onAdClicked();

        void onAdClosed();

    }

    /*
     * Ads
     */
    private String nativeAdId;

    /**
     * The newest loaded ad. It is replaced by the load callback, read by showAd and cleared on
     * detach, and every replaced ad is destroyed.
     */
    private final AtomicReference<UnifiedNativeAd> nativeAd = new AtomicReference<>();

    /**
     * Read from the ad click callback and the close button.
     */
    private final AtomicReference<AdsListener> adsListener = new AtomicReference<>();

    public void setAdsListener(AdsListener listener) {
        adsListener.set(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loaded ad is released with the view; showing an ad again loads a new one.
        UnifiedNativeAd ad = nativeAd.getAndSet(null);
        if (ad != null) {
            ad.destroy();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshAd() {
        // Each call starts a new load. A successful load swaps the held ad and destroys the old
        // one, and a failure is only logged. The next showAd with no ad calls this again.
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), nativeAdId);

        builder.forUnifiedNativeAd(unifiedNativeAd -> {
            // OnUnifiedNativeAdLoadedListener implementation.
            // You must call destroy on old ads when you are done with them,
            // otherwise you will have a memory leak.
            UnifiedNativeAd old = nativeAd.getAndSet(unifiedNativeAd);
            if (old != null) {
                old.destroy();
            }
        });

        // Set video opotion
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(3)
                .build();

        builder.withNativeAdOptions(adOptions);

        // Forwards ad clicks to the host through adsListener.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "onAdFailedToLoad(): " + errorCode);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                AdsListener listener = adsListener.get();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        };
        // The builder is built and loaded in one step, and the result arrives through the
        // callbacks above.
        builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing when the pager has no children, or when the page at the last position is not
     * among them. For example, with 5 pages only the child tagged 4 is affected.
     */
    public void hideAd(boolean immediate) {
        if (viewPager.getChildCount() == 0) {
            return;
        }

        Log.d(TAG, "hideAd(): " + immediate);

        // Acts on the last page, found by its position tag: the child list is not in page order.
        View view = viewPager.findViewWithTag(viewPager.getAdapter().getCount() - 1);
        if (view != null) {
            hideAd(view, immediate);
        }
    }

    /**
     * immediate swaps visibility at once. Otherwise the placeholder crossfades back to the
     * artwork.
     */
    private static void hideAd(View view, boolean immediate) {
        FrameLayout frameAdView = (FrameLayout) view.findViewById(R.id.ad_placeholder);
        View imageView = view.findViewById(R.id.player_image);

        if (immediate) {
            imageView.setVisibility(VISIBLE);
            frameAdView.setVisibility(INVISIBLE);
        }
        else {
            AnimationUtil.crossfadeViews(frameAdView, imageView, AnimationUtil.DEFAULT_DURATION_MEDIUM);
        }
    }

    public void hidePreviousAd() {
        // The last page is left alone here. With one child or none there is nothing to do.
        if (viewPager.getChildCount() <= 1) {
            return;
        }

        // Walks the children other than the last page (the child list is not in page order),
        // hiding only placeholders that are currently visible.
        for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
            View view = viewPager.getChildAt(i);

            // The boxed last position is compared with each child's tag. Children with no tag, or
            // a non-Integer tag, count as earlier pages.
            if (view != null && !Integer.valueOf(viewPager.getAdapter().getCount() - 1).equals(view.getTag())) {
                FrameLayout frameAdView = (FrameLayout) view.findViewById(R.id.ad_placeholder);
                if (frameAdView.getVisibility() == VISIBLE) {
                    Log.d(TAG, "Hide ad at position: " + i);
                    hideAd(view, false);
                }
            }
        }
    }

    /**
     * Picks the child with the highest Integer tag and proceeds only if that is the last adapter
     * position. For example, with 5 pages and children tagged 2, 3 and 4 it uses 4, but with
     * children tagged 1, 2 and 3 it returns false. It returns true even when the ad is still
     * loading and nothing is shown yet.
     */
    public boolean showAd(boolean immediate) {
        if (viewPager.getChildCount() == 0) {
            return false;
        }

        View view = null;
        int position = Integer.MIN_VALUE;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if (child != null && child.getTag() instanceof Integer) {
                int pos = (Integer) child.getTag();

                if (pos > position) {
                    view = child;
                    position = pos;
                }
            }
        }

        if (view == null || position != viewPager.getAdapter().getCount() - 1) {
            Log.d(TAG, "showAd(): " + immediate + ". False.");
            return false;
        }

        showAd(view, immediate, position);

        Log.d(TAG, "showAd(): " + immediate + ". True.");
        return true;
    }

    private void showAd(View view, boolean immediate, int position) {
        UnifiedNativeAd ad = nativeAd.get();
        // With no ad loaded yet, a load is started and nothing is shown on this call.
        if (ad == null) {
            refreshAd();
            return;
        }

        FrameLayout frameAdView = (FrameLayout) view.findViewById(R.id.ad_placeholder);
        // A placeholder that is already showing is left alone, so the ad view is not inflated
        // again.
        if (frameAdView.getVisibility() == VISIBLE) {
            return;
        }

        // Inflated without a parent, then added to the placeholder below.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_ad_unified, null);

        populateUnifiedNativeAdView(ad, adView);
        View imageView = view.findViewById(R.id.player_image);
        // The close button hides this page's ad. onAdClosed fires only if the page's position
        // still equals the last position, which can change if the adapter count changed since the
        // ad was shown.
        adView.findViewById(R.id.ad_close).setOnClickListener(v -> {
            hideAd(view, false);

            AdsListener listener = adsListener.get();
            if (listener != null && position == viewPager.getAdapter().getCount() - 1) {
                listener.onAdClosed();
            }

        });

        // Remove previous ad view
        frameAdView.removeAllViews();
        frameAdView.addView(adView);

        // immediate swaps at once. Otherwise the artwork crossfades into the ad.
        if (immediate) {
            imageView.setVisibility(INVISIBLE);
            frameAdView.setVisibility(VISIBLE);
        }
        else {
            AnimationUtil.crossfadeViews(imageView, frameAdView, AnimationUtil.DEFAULT_DURATION_MEDIUM);
        }
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    @SuppressWarnings("ConstantConditions")
    private static void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        // The asset views are registered and filled before setNativeAd, which is called last to
        // attach the ad to the filled view.
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        // The headline is guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Hands the ad to the view, which also fills the media view registered above.
        adView.setNativeAd(nativeAd);

        // The video controller is used only to log whether the ad has video, its aspect ratio and
        // when playback ends.
        VideoController videoController = nativeAd.getVideoController();

        // Updates the UI to say whether or not this ad has a video asset.
        if (videoController.hasVideoContent()) {
            Log.d(TAG, String.format(Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.",
                    videoController.getAspectRatio()));

            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    Log.d(TAG, "Video status: Video playback has ended.");
                    super.onVideoEnd();
                }
            });
        }
        else {
            Log.d(TAG, "Video status: Ad does not contain a video asset.");
        }
    }
}
