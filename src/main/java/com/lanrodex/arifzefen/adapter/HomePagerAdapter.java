/*
 * Drives the home banner pager as a looping carousel of playlists, with a row of dots marking the
 * current one. The page count repeats the playlists twenty times. setPlaylists rebuilds the dots,
 * refreshes the pages and jumps the pager to the middle of that range, at the playlist last shown.
 * The row holder must pass in the dots layout and the pager first and then call update, because
 * the dot and jump steps are skipped while those references are null. As page change listener, the
 * adapter also recolours the dots whenever a page is selected.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * A raw pager position, which can be any page in the repeated range, not a playlist index.
     */
    private int currentPage;

    private HomeFragment homeFragment;

    @Nullable
    private ViewGroup dotsLayout;

    @Nullable
    private ViewPager viewPager;

    /**
     * setPlaylists replaces this list with a copy of the caller's list rather than changing it in
     * place.
     */
    @NonNull
    private List<Playlist> playlists = new ArrayList<>();

    public HomePagerAdapter(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }

    void setDotsLayout(LinearLayout dotsLayout) {
        this.dotsLayout = dotsLayout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int currentPage) {
        this.currentPage = currentPage;
        if (dotsLayout != null) {
            for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                final ImageView dot = (ImageView) dotsLayout.getChildAt(i);
                // The modulo sits inside the loop, so with an empty list, which leaves no dots, it
                // never divides by zero; page 23 of 5 playlists marks dot 3.
                final int pageIndex = currentPage % playlists.size();
                if (i == pageIndex) {
                    dot.setImageResource(R.drawable.page_dot_home_gray);
                } else {
                    dot.setImageResource(R.drawable.page_dot_home);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setPlaylists(List<Playlist> playlistList) {
        if (playlistList == null) {
            throw new IllegalArgumentException("Playlist list cannot be null");
        }
        // The dots are rebuilt with the new count before anything else, so the dot pass in
        // onPageSelected below finds one dot per playlist.
        updateDotsLayout(playlistList.size());
        this.playlists = new ArrayList<>(playlistList);
        notifyDataSetChanged();
        // startPosition still sees the old currentPage, so the same playlist index stays shown;
        // this call then stores the new middle position and recolours the dots.
        onPageSelected(startPosition());
        if (viewPager != null) {
            // Keeps as many built pages on each side as there are playlists, and the jump is made
            // without animation.
            viewPager.setOffscreenPageLimit(playlistList.size());
            viewPager.setCurrentItem(currentPage, false);
        }
    }

    // Middle of the repeated range, aligned to the current playlist
    public int startPosition() {
        int start = 0;
        if (!playlists.isEmpty()) {
            final int playlistCount = playlists.size();
            final int repeatCount = 20;
            final int pageCount = repeatCount * playlistCount;
            final int middle = pageCount / 2;
            final int offset = middle % playlistCount;
            // The middle is always ten times the playlist count, so offset comes out zero; with 3
            // playlists and currentPage 4 this gives 30 + 1 = 31, which shows playlist 31 % 3 = 1,
            // the same as page 4.
            start = middle - offset + (currentPage % playlistCount);
        }
        return start;
    }

    // The playlists repeat 20 times so the pager can be swiped in a loop
    public int getCount() {
        return playlists.size() * 20;
    }


    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is a fresh view added to the container here and returned as its own key;
        // isViewFromObject compares that key by identity, and destroyItem removes it.
        final View page = View.inflate(container.getContext(), R.layout.page_home, null);
        final ImageView imageView = page.findViewById(R.id.home_pager_image);
        imageView.setOnClickListener(homeFragment);
        final View moreView = page.findViewById(R.id.home_pager_more);
        moreView.setOnClickListener(homeFragment);
        // Maps the repeated position back to a playlist: with 5 playlists, page 52 shows playlist
        // 2.
        final int index = position % playlists.size();
        final Playlist playlist = playlists.get(index);
        moreView.setTag(playlist);
        ((TextView) page.findViewById(R.id.home_pager_title)).setText(playlist.getTitle());
        ((TextView) page.findViewById(R.id.home_pager_subtitle)).setText(playlist.getSubtitle());
        imageView.setTag(playlist);
        final String imagePath = playlist.getAlbumArtUrl();
        // An empty address loads no image, as Picasso refuses an empty path.
        Picasso.with(container.getContext())
                .load(TextUtils.isEmpty(imagePath) ? null : imagePath)
                .into(imageView);
        container.addView(page, new ViewPager.LayoutParams());
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are built again on notify, so new playlists show on the pages already built.
        return POSITION_NONE;
    }


    @Nullable
    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(@Nullable ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    void update() {
        if (!playlists.isEmpty()) {
            // setPlaylists copies its argument before storing it, so the field can be passed back
            // in; nothing happens before any playlists have been set.
            setPlaylists(playlists);
        }
    }

    private void updateDotsLayout(int dotCount) {
        if (dotsLayout != null) {
            // Clears the old dots first, so their number always matches the last count given.
            dotsLayout.removeAllViews();
            final int radius = ContextUtil.getDimen(dotsLayout.getContext(), R.dimen.dot_radius_sm);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < dotCount; i++) {
                final ImageView dot = new ImageView(dotsLayout.getContext());
                dot.setImageResource(R.drawable.page_dot_home);
                // Only the horizontal padding comes from the dimension; the top and bottom padding
                // stay as they were.
                dot.setPadding(radius, dot.getPaddingTop(), radius, dot.getPaddingBottom());
                dotsLayout.addView(dot, layoutParams);
            }
        }
    }

}
