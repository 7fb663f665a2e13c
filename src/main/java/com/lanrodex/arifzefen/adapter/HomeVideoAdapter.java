/*
 * Feeds a RecyclerView with one row per Video, showing its name, artist, formatted duration and a
 * thumbnail loaded by Picasso. HomeFragment receives every row click, and each bound row's view is
 * tagged with its Video so the fragment can read the clicked item from the view. setVideos
 * replaces the list with a copy and redraws everything, and stable ids come from the video ids.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.model.Video;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to display list of videos.
 *
 */
public class HomeVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so that counting and binding work before setVideos is first called; it is only
     * ever replaced as a whole.
     */
    private List<Video> videos;
    private HomeFragment homeFragment;

    public HomeVideoAdapter(HomeFragment fragment) {
        this.homeFragment = fragment;
        this.videos = new ArrayList<>();

        // Stable ids depend on getItemId returning the video's id, so the same video keeps its row
        // identity across refreshes.
        setHasStableIds(true);
    }

    public void setVideos(List<Video> videos) {
        if (videos == null) {
            throw new IllegalArgumentException("Station list cannot be null");
        }

        // The copy means later edits to the caller's list do not reach this adapter unless
        // setVideos is called again.
        this.videos = new ArrayList<>(videos);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns the video's own id, and -1 only when the list is empty.
        return (!videos.isEmpty()) ? videos.get(position).getId() : -1;
    }

    @Override
    public int getItemCount() {
        return (videos.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.row_home_video_col, parent, false);
        // One fragment listener serves every row, so it is attached once at creation instead of on
        // each bind.
        view.setOnClickListener(homeFragment);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        Video video = videos.get(position);
        // The tag hands the bound Video to the fragment's click handler, and it is set again on
        // every bind so a recycled row reports its new item.
        viewHolder.itemView.setTag(video);
        viewHolder.getTitleView().setText(video.getName());
        viewHolder.getSubtitleView().setText(video.getArtistName());
        viewHolder.getDurationView().setText(formatDuration(video.getDuration()));

        ImageView imageView = viewHolder.getImageView();
        Picasso.with(imageView.getContext()).load(video.getThumbUrl()).into(imageView);
    }

    /**
     * Splits the seconds into hours, minutes and seconds, and leaves out the hour field below one
     * hour: 3725 gives 1:02:05, while 125 gives 2:05.
     */
    private static String formatDuration(int totalSec) {
        int hours = totalSec / 3600;
        int minutes = (totalSec % 3600) / 60;
        int seconds = totalSec % 60;

        return (hours >= 1) ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Looks up the four child views once, when the row is created, so binding only has to set
     * their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView durationView;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            durationView = itemView.findViewById(R.id.duration);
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

        public TextView getDurationView() {
            return durationView;
        }
    }
}
