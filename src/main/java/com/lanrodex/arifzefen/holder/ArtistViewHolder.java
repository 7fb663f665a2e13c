/*
 * Holds and fills the views of an artist row: a track count line, an optional caret, and an image
 * loaded by Picasso with bg_default shown until it arrives.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;
import com.squareup.picasso.Picasso;

public class ArtistViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE = 3;

    private ImageView iconImage;
    private TextView titleText;
    private TextView countText;
    private ImageView caretImage;

    public ArtistViewHolder(View itemView) {
        super(itemView);
        iconImage = itemView.findViewById(R.id.artist_image);
        titleText = itemView.findViewById(R.id.artist_title);
        countText = itemView.findViewById(R.id.artist_count);
        caretImage = itemView.findViewById(R.id.artist_caret);

    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public void setTracksCount(int count) {
        // Zero uses its own string rather than the plural resource; any other count is passed
        // twice, so 4 picks the plural form for 4 and also fills 4 into the text.
        if (count == 0) {
            countText.setText(itemView.getContext().getString(R.string.tracks_count_zero));
        } else
            countText.setText(itemView.getResources().getQuantityString(R.plurals.tracks_count, count, count));
    }

    public void showCaret(boolean show) {
        // GONE, not INVISIBLE, so a hidden caret gives its space back to the row.
        caretImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setImageUrl(String url) {
        Picasso.with(itemView.getContext()).load(url).placeholder(R.drawable.bg_default).into(iconImage);
    }
}
