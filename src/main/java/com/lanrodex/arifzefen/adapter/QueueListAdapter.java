/*
 * Shows the player's queue, reading it straight from MainApp's RadioPlayer on every call instead
 * of keeping a copy. Because of that, this adapter must be notified whenever the queue or the
 * current track changes. Each bound row gets its number, title, artist and duration, is tagged
 * with its position and track for QueueFragment's click handler, and is styled as current or not.
 * The current row replaces its number with an equalizer that animates only while playback is
 * running.
 */
package com.lanrodex.arifzefen.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.QueueFragment;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.QueueViewHolder;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.media.RadioPlayer;

import java.util.AbstractMap;
import java.util.Locale;

public class QueueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private QueueFragment queueFragment;

    public QueueListAdapter(QueueFragment queueFragment) {
        this.queueFragment = queueFragment;
    }

    @Override
    public int getItemCount() {
        RadioPlayer player = MainApp.getPlayer();
        // No player means no rows. An empty queue shows the one placeholder row.
        return (player != null) ? Math.max(1, player.getQueueSize()) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // This matches getItemCount: the placeholder type appears only when there is a player with
        // an empty queue, and position 0 is then the only row.
        RadioPlayer player = MainApp.getPlayer();
        return (player != null && player.getQueueSize() == 0) ? EmptyViewHolder.TYPE : QueueViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType != EmptyViewHolder.TYPE) {
            View view = inflater.inflate(R.layout.row_queue, parent, false);
            vh = new QueueViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_empty, parent, false);
            vh = new EmptyViewHolder(view);
            ((EmptyViewHolder) vh).setText(R.string.loading_empty);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == EmptyViewHolder.TYPE) {
            return;
        }

        QueueViewHolder queueHolder = (QueueViewHolder) holder;
        RadioPlayer player = MainApp.getPlayer();

        // The player can be gone between counting and binding; in that case the row keeps whatever
        // it showed before.
        if (player == null) {
            return;
        }

        // Each queue index maps directly to the same adapter position.
        Track track = player.getTrackAtIndex(position);

        // Displayed numbers start at 1.
        queueHolder.getPositionText().setText(String.valueOf(position + 1));
        queueHolder.getTitleText().setText(track.getName());
        queueHolder.getArtistText().setText(track.getArtistName());
        int duration = track.getDuration();
        // Shows minutes within the hour and seconds, each as two digits: 185 seconds is shown as
        // 03:05.
        String durationFormat = String.format(Locale.US, "%02d:%02d",
                duration % 3600 / 60, (duration % 60));
        queueHolder.getDurationText().setText(durationFormat);
        queueHolder.setTrack(track);
        // The entry pairs the position with its track, so the click handler gets both.
        queueHolder.itemView.setTag(new AbstractMap.SimpleImmutableEntry<>(position, track));
        queueHolder.setOnClickListener(queueFragment);

        // Highlight current playing track
        if (player.getCurrentIndex() == position) {
            // Both branches set every styled property, because a recycled holder may still carry
            // the other style from its previous row.
            queueHolder.getPositionText().setVisibility(View.GONE);
            queueHolder.getEqualizerView().setVisibility(View.VISIBLE);

            queueHolder.getTitleText().setTypeface(Typeface.DEFAULT_BOLD);
            queueHolder.getTitleText().setTextColor(ContextUtil.getColor(
                    queueFragment.getContext(), R.color.color_primary));
            queueHolder.getDurationText().setTextColor(ContextUtil.getColor(
                    queueFragment.getContext(), R.color.color_primary));

            // The animation follows the playback state, so a paused current track shows still
            // bars.
            if (player.isPlaying()) {
                queueHolder.getEqualizerView().animateBars();
            } else {
                queueHolder.getEqualizerView().stopBars();
            }
        } else {
            queueHolder.getPositionText().setVisibility(View.VISIBLE);
            queueHolder.getEqualizerView().setVisibility(View.GONE);

            queueHolder.getTitleText().setTypeface(Typeface.DEFAULT);
            queueHolder.getTitleText().setTextColor(ContextUtil.getColor(
                    queueFragment.getContext(), R.color.text_primary_light));
            queueHolder.getDurationText().setTextColor(ContextUtil.getColor(
                    queueFragment.getContext(), R.color.text_secondary_light));

            queueHolder.getEqualizerView().stopBars();
        }
    }
}
