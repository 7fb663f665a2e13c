/*
 * Abstract base for player bars that binds the toolbar, title, artist and play button once the
 * layout is inflated. The play button's tag holds the current playing state as a Boolean:
 * setPlaying writes it directly, while a tap flips it only if the OnPlayingUpdateListener accepts
 * the change. Subclasses choose the play and pause icons, and the setters here need
 * onFinishInflate to have run first.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

public abstract class PlayerView extends LinearLayout implements View.OnClickListener {
    protected Toolbar toolbar;
    protected TextView titleText;
    protected TextView artistText;
    /**
     * Its tag is the playing state and must always hold a Boolean, since onClick casts and unboxes
     * it.
     */
    protected ImageView playButton;

    protected OnPlayingUpdateListener playingListener;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Find player controls.
        toolbar = (Toolbar) findViewById(R.id.player_toolbar);
        titleText = (TextView) findViewById(R.id.player_title);
        artistText = (TextView) findViewById(R.id.player_artist);
        playButton = (ImageView) findViewById(R.id.player_play);
        // Make title text marquee.
        titleText.setSelected(true);
        // Setup play button.
        playButton.setTag(false);
        // The tag was just seeded with false, so the first tap reads a valid state and asks to
        // start playback.
        playButton.setOnClickListener(this);

        // Inflate menu.
        toolbar.inflateMenu(R.menu.menu_track_play);
    }

    /**
     * Sets the state and icon from outside without asking playingListener, unlike a tap handled in
     * onClick.
     */
    public void setPlaying(boolean playing) {
        // Update button tag and image.
        playButton.setTag(playing);
        if (playing) {
            playButton.setImageResource(getPauseIconRes());
        } else {
            playButton.setImageResource(getPlayIconRes());
        }
    }

    public void showTrackMenu(boolean show) {
        if (show) {
            // Only the first menu item is toggled: alpha 255 when shown and 127, roughly half
            // opacity, when hidden, so that item's icon must be non-null.
            toolbar.getMenu().getItem(0).getIcon().setAlpha(255);
            toolbar.getMenu().getItem(0).setEnabled(true);
        } else {
            toolbar.getMenu().getItem(0).setEnabled(false);
            toolbar.getMenu().getItem(0).getIcon().setAlpha(127);
        }
        toolbar.invalidate();
    }

    public void setTrackTitle(String title) {
        titleText.setText(title);
    }

    public void setArtistName(String artistName) {
        artistText.setText(artistName);
    }

    /**
     * Listeners set on this view register on the toolbar instead, so the play button keeps this
     * view as its own listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Forward listener to the toolbar.
        toolbar.setOnClickListener(listener);
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            // The next state is the inverse of the tag: a tag of false gives isPlaying true. With
            // no listener the change is always applied; if the listener returns false, tag and
            // icon stay as they were.
            boolean isPlaying = !(Boolean) playButton.getTag();
            boolean success = true;
            if (playingListener != null) {
                success = playingListener.onPlayingUpdate(this, isPlaying);
            }
            if (success) {
                playButton.setTag(isPlaying);
                if (isPlaying) {
                    playButton.setImageResource(getPauseIconRes());
                } else {
                    playButton.setImageResource(getPlayIconRes());
                }
            }
        }
    }

    public void setOnPlayingUpdateListener(OnPlayingUpdateListener playingListener) {
        this.playingListener = playingListener;
    }

    protected abstract int getPauseIconRes();
    protected abstract int getPlayIconRes();

    public interface OnPlayingUpdateListener {
        boolean onPlayingUpdate(PlayerView view, boolean isPlaying);
    }
}
