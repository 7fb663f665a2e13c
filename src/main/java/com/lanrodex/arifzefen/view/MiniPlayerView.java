/*
 * Compact player bar built on PlayerView that adds a track icon and tags toolbar menu items.
 * onFinishInflate runs the base inflation first, so the toolbar and its menu exist, then finds the
 * icon and sets the MENU shortcut on six track items. setTrackImageUrl loads artwork into that
 * icon through Picasso.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanrodex.api.Util;
import com.lanrodex.arifzefen.R;
import com.squareup.picasso.Picasso;

public class MiniPlayerView extends PlayerView {
    /**
     * Numeric shortcut char given to each of the six track menu items in onFinishInflate.
     */
    public static final char MENU = 'm';

    private ImageView iconImage;

    public MiniPlayerView(Context context) {
        super(context);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MiniPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        // Must run first: the base class finds the toolbar and inflates menu_track_play, and each
        // findItem call below needs that menu to contain its id.
        super.onFinishInflate();

        iconImage = (ImageView) findViewById(R.id.player_icon);

        // Mark these menu items with the MENU shortcut.
        toolbar.getMenu().findItem(R.id.menu_track_save).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_share).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_buy).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_album).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_sleep_time).setNumericShortcut(MENU);
        toolbar.getMenu().findItem(R.id.menu_track_artist).setNumericShortcut(MENU);
    }

    public void setTrackImageUrl(String imageUrl) {
        // Valid only after inflation, because iconImage is found in onFinishInflate. When
        // Util.isEmpty reports the URL empty, the default background is shown at once instead of
        // starting a load; otherwise Picasso shows it as a placeholder until the image arrives.
        if (!Util.isEmpty(imageUrl)) {
            Picasso.with(getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.bg_default)
                    .into(iconImage);
        } else {
            iconImage.setImageResource(R.drawable.bg_default);
        }
    }

    @Override
    protected int getPauseIconRes() {
        return R.drawable.icon_pause;
    }

    @Override
    protected int getPlayIconRes() {
        return R.drawable.icon_play_sm;
    }
}
