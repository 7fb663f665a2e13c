/*
 * Feeds a horizontal strip of featured playlist cards, one playlist per item. setPlaylists copies
 * the given list and refreshes the strip. Binding fills each card's title, subtitle and album art,
 * and tags both the card and its more button with the playlist. Both views share the fragment as
 * click listener, which is set once at creation.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HomeFeaturedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Looks up the image, title and subtitle views once per card, so binding does not search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        private TextView titleView;

        private TextView subtitleView;


        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

    }

    /**
     * Click listener for every card and for every card's more button.
     */
    private HomeFragment homeFragment;

    private List<Playlist> playlists;

    public HomeFeaturedAdapter(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
        playlists = new ArrayList<>();
        setHasStableIds(true);
    }

    public void setPlaylists(List<Playlist> playlistList) {
        if (playlistList == null) {
            throw new IllegalArgumentException("Playlist list cannot be null");
        }
        // Because of the copy, later changes to the caller's list cannot alter what the adapter
        // shows until the list is set again.
        playlists = new ArrayList<>(playlistList);
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // Each card's id is its playlist's id read as an int; -1 applies only when there are no
        // items.
        return !playlists.isEmpty() ? playlists.get(position).getId().intValue() : -1L;
    }

    public int getItemCount() {
        return playlists.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.row_home_featured_col, parent, false);
        view.setOnClickListener(homeFragment);
        // The more button is found by id in the card layout, and binding tags it with the same
        // playlist as the card.
        view.findViewById(R.id.playlist_more).setOnClickListener(homeFragment);
        return new HomeFeaturedAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HomeFeaturedAdapter.ViewHolder viewHolder = (HomeFeaturedAdapter.ViewHolder) holder;
        final Playlist playlist = playlists.get(position);
        // Both clickable views carry the playlist, so whichever one is clicked hands the listener
        // a view tagged with it.
        viewHolder.itemView.setTag(playlist);
        viewHolder.itemView.findViewById(R.id.playlist_more).setTag(playlist);
        viewHolder.getTitleView().setText(playlist.getTitle());
        viewHolder.getSubtitleView().setText(playlist.getSubtitle());
        final ImageView imageView = viewHolder.getImageView();
        final String imagePath = playlist.getAlbumArtUrl();
        // An empty or null path loads nothing: Picasso then cancels a pending load into this
        // recycled card and clears its image.
        Picasso.with(imageView.getContext()).load(TextUtils.isEmpty(imagePath) ? null : imagePath).into(imageView);
    }

}
