/*
 * Base for track rows whose root view is a Toolbar. Subclasses inflate a menu into it, and
 * setTrack stores the track as the row's tag and sets the like title and buy visibility from it.
 * Menu clicks go to the same View.OnClickListener as row clicks, and the listener tells them apart
 * by view id. A row click arrives with the root view; a menu click arrives with a throwaway View
 * carrying the menu item id and the current track tag.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.DatabaseManager;

public abstract class AbstractTrackViewHolder extends RecyclerView.ViewHolder implements Toolbar.OnMenuItemClickListener {
    private View.OnClickListener listener;

    protected Toolbar toolbar;

    public AbstractTrackViewHolder(View itemView) {
        super(itemView);
        // The cast means the row layout must have a Toolbar at its root, or construction throws
        // ClassCastException.
        toolbar = (Toolbar) itemView;
        toolbar.setOnMenuItemClickListener(this);
    }

    public void setTrack(Track track) {
        itemView.setTag(track);

        DatabaseManager databaseManager = Global.getDatabaseManager();
        Playlist thumbs = databaseManager.getThumbsPlaylist(true);

        if (toolbar == null) return;
        Menu menu = toolbar.getMenu();
        if (menu == null) return;

        // A null track still becomes the tag above but leaves the menu items as they were.
        if (track != null) {
            if (thumbs != null) {
                // Set like state
                MenuItem like = menu.findItem(R.id.menu_track_like);
                if (like != null) {
                    if (thumbs.hasTrack(track)) {
                        // Change menu text
                        like.setTitle(R.string.track_menu_unlike);
                    } else
                        like.setTitle(R.string.track_menu_like);
                }
            }

            // Hide the buy button if not available for sale
            MenuItem buy = menu.findItem(R.id.menu_track_buy);
            if (buy != null)
                buy.setVisible(track.isForSale() && !track.isAvailableOffline());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (listener != null) {
            // A fresh View lets one listener switch on getId(), with the bound track available
            // from getTag().
            View view = new View(itemView.getContext());
            view.setId(item.getItemId());
            view.setTag(itemView.getTag());
            listener.onClick(view);
        }
        // The click counts as handled even when no listener is set.
        return true;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        itemView.setOnClickListener(listener);
    }
}
