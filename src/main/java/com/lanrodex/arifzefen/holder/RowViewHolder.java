/*
 * Binds one grid row of up to three cards (left, center and right) from a Groupable array. Each
 * card gets the item as a tag on both the card and its 'more' view, plus a title, a subtitle and
 * an image. An optional OnBindListener supplies the subtitle and image URL in place of the item's
 * own getters. Only the left slot is required; empty center or right slots are hidden.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Groupable;
import com.lanrodex.arifzefen.R;
import com.squareup.picasso.Picasso;

public class RowViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE = 4;

    /**
     * Fields are public so the adapter can attach click listeners to the cards and 'more' views
     * and read the Groupable back from their tags.
     */
    public CardView leftCardView;
    public ImageView leftImageView;
    public TextView leftTitleView;
    public TextView leftSubtitleView;
    public View leftMoreView;
    public CardView centerCardView;
    public ImageView centerImageView;
    public TextView centerTitleView;
    public TextView centerSubtitleView;
    public View centerMoreView;
    public CardView rightCardView;
    public ImageView rightImageView;
    public TextView rightTitleView;
    public TextView rightSubtitleView;
    public View rightMoreView;

    public RowViewHolder(View itemView) {
        super(itemView);

        leftCardView = itemView.findViewById(R.id.card_left);
        leftImageView = itemView.findViewById(R.id.image_left);
        leftTitleView = itemView.findViewById(R.id.title_left);
        leftSubtitleView = itemView.findViewById(R.id.subtitle_left);
        leftMoreView = itemView.findViewById(R.id.more_left);

        centerCardView = itemView.findViewById(R.id.card_center);
        centerImageView = itemView.findViewById(R.id.image_center);
        centerTitleView = itemView.findViewById(R.id.title_center);
        centerSubtitleView = itemView.findViewById(R.id.subtitle_center);
        centerMoreView = itemView.findViewById(R.id.more_center);

        rightCardView = itemView.findViewById(R.id.card_right);
        rightImageView = itemView.findViewById(R.id.image_right);
        rightTitleView = itemView.findViewById(R.id.title_right);
        rightSubtitleView = itemView.findViewById(R.id.subtitle_right);
        rightMoreView = itemView.findViewById(R.id.more_right);
    }

    /**
     * data must have at least three entries and data[0] must be non-null, since both are read
     * without checks; a null data[1] or data[2] hides that card.
     */
    public void onBindViewHolder(Groupable[] data, OnBindListener listener) {
        // Left
        Groupable item = data[0];
        // Tags let click handlers on the card and its 'more' button recover the bound item without
        // the adapter tracking positions.
        leftCardView.setTag(item);
        leftMoreView.setTag(item);

        leftTitleView.setText(item.getTitle());
        leftSubtitleView.setText(listener != null ? listener.onBindSubtitle(item) : item.getSubtitle());

        String url = listener != null ? listener.onBindImageUrl(item) : item.getAlbumArtUrl();

        // An empty URL clears the image, so a recycled row does not keep showing the picture of
        // the item bound before.
        if (!Util.isEmpty(url)) {
            Picasso.with(leftImageView.getContext()).load(url).into(leftImageView);
        } else {
            leftImageView.setImageBitmap(null);
        }

        // Center
        item = data[1];
        if (item != null) {
            centerCardView.setTag(item);
            centerMoreView.setTag(item);

            centerTitleView.setText(item.getTitle());
            centerSubtitleView.setText(listener != null ? listener.onBindSubtitle(item) : item.getSubtitle());

            url = listener != null ? listener.onBindImageUrl(item) : item.getAlbumArtUrl();

            if (!Util.isEmpty(url)) {
                Picasso.with(centerImageView.getContext()).load(url).into(centerImageView);
            } else {
                centerImageView.setImageBitmap(null);
            }
            centerCardView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the card's space in the layout, so in a short last row, for example
            // one with a single item, the remaining card keeps the position it has in full rows.
            centerCardView.setVisibility(View.INVISIBLE);
        }

        // Right
        item = data[2];
        if (item != null) {
            rightCardView.setTag(item);
            rightMoreView.setTag(item);

            rightTitleView.setText(item.getTitle());
            rightSubtitleView.setText(listener != null ? listener.onBindSubtitle(item) : item.getSubtitle());

            url = listener != null ? listener.onBindImageUrl(item) : item.getAlbumArtUrl();

            if (!Util.isEmpty(url)) {
                Picasso.with(rightImageView.getContext()).load(url).into(rightImageView);
            } else
                rightImageView.setImageBitmap(null);
            rightCardView.setVisibility(View.VISIBLE);
        } else {
            rightCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lets a screen choose the subtitle and image for each item; passing null falls back to
     * getSubtitle() and getAlbumArtUrl().
     */
    public interface OnBindListener {
        String onBindSubtitle(Groupable groupable);

        String onBindImageUrl(Groupable groupable);
    }
}
