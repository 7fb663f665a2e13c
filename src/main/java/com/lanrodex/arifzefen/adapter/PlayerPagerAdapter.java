/*
 * Pages through the player's history, one page per track, each showing that track's cover art. The
 * page count is cached in tracksCount and refreshed only when notifyDataSetChanged runs, so that
 * call must follow any change to the history. Each page and its image view are tagged with their
 * position. When the ImageViewSquare reports a new bitmap, the adapter forwards it together with
 * that position to the FullPlayerView listener.
 */
package com.lanrodex.arifzefen.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.view.FullPlayerView;
import com.lanrodex.arifzefen.view.ImageViewSquare;
import com.lanrodex.media.RadioPlayer;
import com.squareup.picasso.Picasso;

public class PlayerPagerAdapter extends PagerAdapter implements
        ImageViewSquare.OnBitmapChangeListener {
    private static final String TAG = "PlayerPagerAdapter";

    /**
     * Stays 0 until notifyDataSetChanged runs while a player exists; when there is no player, the
     * previous count is kept.
     */
    private int tracksCount;

    @NonNull
    private final FullPlayerView.OnPageChangeListener pageChangeListener;

    public PlayerPagerAdapter(@NonNull FullPlayerView.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        RadioPlayer player = MainApp.getPlayer();
        if (player != null) {
            // The count is updated before the super call, so the pager sees the new value when it
            // queries getCount again.
            tracksCount = player.getHistory().size();
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracksCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = View.inflate(container.getContext(), R.layout.page_player, null);
        page.setTag(position);

        ImageViewSquare imageView = page.findViewById(R.id.player_image);
        imageView.setOnBitmapChangeListener(this);
        // This tag lets onBitmapChange tell which page's image has finished loading.
        imageView.setTag(position);

        // The default background shows while loading, and also when the cover fails or getUrl
        // returns null.
        Picasso.with(container.getContext())
                .load(getUrl(position))
                .placeholder(R.drawable.bg_default)
                .error(R.drawable.bg_default)
                .into(imageView);

        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        container.addView(page, params);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Nullable
    private static Track getItem(int position) {
        RadioPlayer player = MainApp.getPlayer();
        if (player != null) {
            return player.getHistory().get(position);
        }

        return null;
    }

    private static String getUrl(int position) {
        RadioPlayer player = MainApp.getPlayer();

        // No address loads no image: Picasso refuses an empty path.
        if (player == null) {
            return null;
        }

        // The history is read at call time, so the position must still be inside it.
        Track track = player.getHistory().get(position);
        return API.getInstance().getImageEndpoint(
                API.ImageType.COVER, track.getAlbumId(), track.getArtistId());
    }

    @Override
    public void onBitmapChange(ImageView imageView, Bitmap bitmap) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageBitmapLoaded(bitmap, (Integer) imageView.getTag());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as unchanged makes the pager keep the pages it already has when
        // notifyDataSetChanged runs.
        return POSITION_UNCHANGED;
    }
}
