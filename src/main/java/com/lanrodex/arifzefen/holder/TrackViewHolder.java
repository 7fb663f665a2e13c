/*
 * Binds a full track row on top of its parent's menu handling: title, artist, like count, icon, an
 * unavailable background, an offline marker, a buy label and a liked tint. setTrack draws
 * everything from the track and the thumbs playlist, then moves this holder's property listener
 * from the previously bound track to the new one. propertyUpdated afterwards redraws only the
 * parts tied to the changed property, and only while that track is still the row's tag. Which menu
 * the toolbar gets is fixed at construction.
 */
package com.lanrodex.arifzefen.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.DatabaseManager;
import com.squareup.picasso.Picasso;

public class TrackViewHolder extends AbstractTrackViewHolder implements Track.PropertyMonitorListener {
    public static final int TYPE = 1;

    private ImageView iconImage;
    private TextView titleText;
    private TextView artistText;
    private TextView likesText;
    private TextView buyText;
    private ImageView offlineImage;

    public TrackViewHolder(View itemView, boolean showEditMenu, boolean showLikeMenu) {
        super(itemView);

        // The like menu wins when both flags are true; the edit menu is used only when
        // showLikeMenu is false.
        if (showLikeMenu) {
            toolbar.inflateMenu(R.menu.menu_track_like);
        } else if (showEditMenu) {
            toolbar.inflateMenu(R.menu.menu_track_edit);
        } else
            toolbar.inflateMenu(R.menu.menu_track);

        iconImage = itemView.findViewById(R.id.track_image);
        titleText = itemView.findViewById(R.id.track_title);
        artistText = itemView.findViewById(R.id.track_artist);
        likesText = itemView.findViewById(R.id.track_like);
        buyText = itemView.findViewById(R.id.track_buy);
        offlineImage = itemView.findViewById(R.id.track_offline);

        // Hidden until setTrack decides, so a new row shows neither marker before binding.
        buyText.setVisibility(View.GONE);
        offlineImage.setVisibility(View.GONE);
    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getArtistText() {
        return artistText;
    }

    public TextView getLikesText() {
        return likesText;
    }

    public TextView getBuyText() {
        return buyText;
    }

    @Override
    public void setTrack(Track track) {
        // Read before super.setTrack, which replaces the tag with the new track; after that call
        // the old one could no longer be found.
        Track oldTrack = (Track) itemView.getTag();

        super.setTrack(track);

        // Unlike the parent, this path reads track straight away, so track must not be null here.
        getTitleText().setText(track.getName());
        getArtistText().setText(track.getArtistName());
        getLikesText().setText(track.getLikesCount().toString());
        setImageUrl(API.getInstance().getImageEndpoint(API.ImageType.ICON, track.getAlbumId(), track.getArtistId()));

        // Set unavailable background color
        if ((track.isRadioOnly() || track.isForSale()) && !track.isAvailableOffline())
            itemView.setBackgroundColor(getContext().getResources().getColor(R.color.background_dark_translucent));
        else
            itemView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

        // The buy label follows the same rule as the parent's buy menu item: it shows only for a
        // track that is for sale and not available offline.
        showOffline(track.isAvailableOffline(), track.isDownloaded(), getContext());
        showBuyTrack(track.isForSale() && !track.isAvailableOffline(), getContext());

        // Set like state
        DatabaseManager databaseManager = Global.getDatabaseManager();
        Playlist thumbs = databaseManager.getThumbsPlaylist(true);
        // A missing thumbs playlist counts as not liked.
        markAsLiked(thumbs != null && thumbs.hasTrack(track), getContext());

        // Detaching from the old track stops its updates from reaching this recycled holder; the
        // identity check in propertyUpdated guards as well.
        if (oldTrack != null) {
            oldTrack.removePropertyMonitorListener(this);
        }
        track.addPropertyMonitorListener(this);
    }

    private Context getContext() {
        return itemView.getContext();
    }

    @Override
    public void propertyUpdated(Track track, Track.MonitorableProperty property) {
        // Reference comparison, so events from any track other than the one bound now are ignored.
        if (track != itemView.getTag()) return;
        switch (property) {
            // DOWNLOADED and AVAILABLE_OFFLINE share one branch that redraws the marker, buy label
            // and background as setTrack does; properties other than these and LIKE_COUNT change
            // nothing.
            case DOWNLOADED:
            case AVAILABLE_OFFLINE:
                showOffline(track.isAvailableOffline(), track.isDownloaded(), getContext());
                showBuyTrack(track.isForSale() && !track.isAvailableOffline(), getContext());

                // Set unavailable background color
                if ((track.isRadioOnly() || track.isForSale()) && !track.isAvailableOffline())
                    itemView.setBackgroundColor(getContext().getResources().getColor(R.color.background_dark_translucent));
                else
                    itemView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                break;
            case LIKE_COUNT:
                getLikesText().setText(track.getLikesCount().toString());
                break;
        }
    }

    public void singleLine() {
        // Caps title and artist at one line each.
        titleText.setMaxLines(1);
        artistText.setMaxLines(1);
    }

    public void setImageUrl(String url) {
        Picasso.with(itemView.getContext()).load(url).placeholder(R.drawable.bg_default).into(iconImage);
    }

    /**
     * The tint is applied from SDK 23 (M), where the tint calls came in; on lower levels the icon
     * keeps its default look. Colour 0 is fully transparent, so under SRC_ATOP it leaves the icon
     * as drawn.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void markAsLiked(boolean isLiked, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int color = isLiked ? context.getResources().getColor(R.color.color_primary_dark) : 0;
            likesText.setCompoundDrawableTintMode(PorterDuff.Mode.SRC_ATOP);
            likesText.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    public void showOffline(boolean availableOffline, boolean isDownloaded, Context context) {
        offlineImage.setVisibility(availableOffline ? View.VISIBLE : View.GONE);
        // Same zero-colour rule as markAsLiked: only a downloaded track gets the dark primary
        // tint, so a track available offline but not yet downloaded shows its icon untinted.
        int color = isDownloaded ? context.getResources().getColor(R.color.color_primary_dark) : 0;
        offlineImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void showBuyTrack(boolean visible, Context context) {
        buyText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
