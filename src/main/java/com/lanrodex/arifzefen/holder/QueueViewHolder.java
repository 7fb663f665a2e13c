/*
 * Row of the play queue that reuses the toolbar-based track row from its parent, adds the queue
 * menu, and exposes the position, title, artist, duration and equalizer views for the adapter to
 * fill.
 */
package com.lanrodex.arifzefen.holder;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

import es.claucookie.miniequalizerlibrary.EqualizerView;

public class QueueViewHolder extends AbstractTrackViewHolder {
    public static final int TYPE = 0;

    private TextView positionText;
    private TextView titleText;
    private TextView artistText;
    private TextView durationText;
    private EqualizerView equalizerView;

    public QueueViewHolder(View itemView) {
        super(itemView);

        // toolbar is only set once super(itemView) has returned, so the menu is inflated after it;
        // menu clicks then reach the listener through the parent's onMenuItemClick.
        toolbar.inflateMenu(R.menu.menu_track_queue);

        positionText = itemView.findViewById(R.id.queue_position);
        titleText = itemView.findViewById(R.id.queue_title);
        artistText = itemView.findViewById(R.id.queue_artist);
        durationText = itemView.findViewById(R.id.queue_duration);
        equalizerView = itemView.findViewById(R.id.queue_equalizer);
    }

    public TextView getPositionText() {
        return positionText;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getArtistText() {
        return artistText;
    }

    public TextView getDurationText() {
        return durationText;
    }

    public EqualizerView getEqualizerView() {
        return equalizerView;
    }
}
