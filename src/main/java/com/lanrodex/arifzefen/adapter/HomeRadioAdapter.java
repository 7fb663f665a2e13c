/*
 * Feeds a horizontal strip of radio station cards, one station per item. setStations keeps the
 * given list and refreshes the strip. Binding sets each card's title, subtitle and image, and tags
 * the card with its station. The fragment, set once at creation, receives the card's clicks.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.model.Station;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HomeRadioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caches the image, title and subtitle views of one station card.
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

    private HomeFragment homeFragment;

    /**
     * Never null: it starts empty, and setStations rejects null.
     */
    private List<Station> stations;

    public HomeRadioAdapter(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
        stations = new ArrayList<>();
        setHasStableIds(true);
    }

    public void setStations(List<Station> stationList) {
        if (stationList == null) {
            throw new IllegalArgumentException("Station list cannot be null");
        }
        // Unlike in the featured adapter, the list is kept by reference, with no copy made here.
        stations = stationList;
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // Each card's id is its station's id read as an int, so the strip can match cards across
        // refreshes.
        return !stations.isEmpty() ? stations.get(position).getId().intValue() : -1L;
    }

    public int getItemCount() {
        return stations.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.row_home_radio_col, parent, false);
        // Only the whole card gets a click listener in this adapter.
        view.setOnClickListener(homeFragment);
        return new HomeRadioAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomeRadioAdapter.ViewHolder viewHolder = (HomeRadioAdapter.ViewHolder) holder;
        final Station station = stations.get(position);
        // A clicked card carries its station as its tag, since one listener serves every card.
        viewHolder.itemView.setTag(station);
        viewHolder.getTitleView().setText(station.getTitle());
        viewHolder.getSubtitleView().setText(station.getSubtitle());
        ImageView imageView = viewHolder.getImageView();
        final String imagePath = station.getAlbumArtUrl();
        Picasso.with(imageView.getContext()).load(imagePath).into(imageView);
    }

}
