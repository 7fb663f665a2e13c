/*
 * Displays videos as rows showing title, artist, channel, a compact view count, relative publish
 * time, duration and a Picasso-loaded thumbnail. setVideos copies the supplied list and redraws
 * all rows. A tap on a row passes that row's video to the OnItemClickListener given at
 * construction.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * Looks up each child view once per inflated row, so binding only has to set values.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView channel;
        public TextView views;
        public TextView date;
        public TextView duration;
        public ImageView thumbnail;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            artist = itemView.findViewById(R.id.artist);
            channel = itemView.findViewById(R.id.channel);
            views = itemView.findViewById(R.id.views);
            date = itemView.findViewById(R.id.date);
            duration = itemView.findViewById(R.id.duration);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Video video);
    }

    @NonNull
    private final OnItemClickListener listener;

    public VideoAdapter(@NonNull OnItemClickListener listener) {
        this.listener = listener;
    }

    private List<Video> videos;
    /**
     * A single PrettyTime instance is reused for every row's relative date.
     */
    private PrettyTime prettyTime = new PrettyTime();

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final Video video = videos.get(position);
        holder.title.setText(video.getName());
        holder.artist.setText(video.getArtistName());
        holder.channel.setText(video.getChannel());
        holder.views.setText(formatViewsCount(video.getViewCount()));
        holder.date.setText(formatTimeAgo(video.getPublishedAt()));
        holder.duration.setText(formatDuration(video.getDuration()));

        // The placeholder shows until the thumbnail loads, which also covers the previous image on
        // a recycled row.
        Picasso.with(holder.itemView.getContext())
                .load(video.getThumbUrl())
                .placeholder(R.drawable.bg_default)
                .into(holder.thumbnail);

        // The listener captures this row's video, so a recycled view gets a new listener on every
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        // No rows until setVideos has run.
        return videos == null ? 0 : videos.size();
    }

    /**
     * The copy means later changes to the caller's list do not alter the rows; a null argument
     * makes the ArrayList constructor throw NullPointerException.
     */
    public void setVideos(List<Video> videos) {
        this.videos = new ArrayList<>(videos);
        notifyDataSetChanged();
    }

    /**
     * The exponent is the number of whole thousands groups and picks the suffix: 1500 gives exp 1
     * and "1.5k", and 2,300,000 gives exp 2 and "2.3M". Counts below 1000 are returned as the
     * plain number.
     */
    private static String formatViewsCount(long count) {
        if (count < 1000) return count + "";
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format(Locale.ENGLISH, "%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * Date reads publishedAt as milliseconds since the epoch.
     */
    private String formatTimeAgo(long publishedAt) {
        return prettyTime.format(new Date(publishedAt));
    }

    /**
     * Hours appear only from one hour up: 3725 gives "1:02:05" and 125 gives "2:05". The leading
     * field is not zero-padded in either form.
     */
    private static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", (seconds / 3600), (seconds % 3600) / 60, (seconds % 60));
        } else {
            return String.format(Locale.US, "%d:%02d", (seconds / 60), (seconds % 60));
        }
    }
}
