/*
 * Builds the home screen as a fixed list of four section rows: a paging banner, a radio strip, a
 * featured strip and a video strip, in that order. Each row's view type equals its position.
 * onCreateViewHolder inflates the matching layout and hands the row the child adapter this adapter
 * got in its constructor. The child adapters own the content, so this adapter binds nothing, and
 * rows refresh through their own adapters. The three strip rows send clicks on their more buttons
 * to the fragment.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.HomeFragment;
import com.lanrodex.arifzefen.utility.HorizontalLinearLayoutManager;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row 0 hosts the banner pager and its dots, and wires them to the shared pager adapter when
     * the row is created.
     */
    public static final class PagerViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;


        private LinearLayout dotsLayout;

        private ViewPager viewPager;


        private PagerViewHolder(View view, HomePagerAdapter homePagerAdapter) {
            super(view);
            viewPager = view.findViewById(R.id.home_pager);
            dotsLayout = view.findViewById(R.id.home_pager_dots);
            // The dots layout and the pager must both reach the adapter before update runs,
            // because update rebuilds the dots and moves the pager only when those references are
            // set.
            homePagerAdapter.setDotsLayout(dotsLayout);
            viewPager.setAdapter(homePagerAdapter);
            // The pager adapter also listens for page changes, so it can move the highlighted dot.
            viewPager.addOnPageChangeListener(homePagerAdapter);
            homePagerAdapter.setViewPager(viewPager);
            // Reapplies any playlists loaded before this row existed, so a new row shows them at
            // once.
            homePagerAdapter.update();
        }


    }

    /**
     * Row 1 is a horizontal strip of radio stations plus a more button.
     */
    public static final class RadioViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;


        private View moreButton;

        private RecyclerView listView;


        private RadioViewHolder(View view, HomeRadioAdapter adapter) {
            super(view);
            moreButton = view.findViewById(R.id.home_radio_more);
            listView = view.findViewById(R.id.home_radio_list);
            // Each strip row gets its own layout manager and spacing decoration but shares the
            // adapter passed in, so a recreated row shows the same data.
            listView.setLayoutManager(new HorizontalLinearLayoutManager(view.getContext()));
            listView.addItemDecoration(new SpacingItemDecoration(true));
            listView.setAdapter(adapter);
        }


        private View getMoreButton() {
            return moreButton;
        }

        public RecyclerView getListView() {
            return listView;
        }

    }

    /**
     * Row 2 is a horizontal strip of featured playlists plus a more button.
     */
    public static final class FeaturedViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 2;


        private View moreButton;

        private RecyclerView listView;


        private FeaturedViewHolder(View view, HomeFeaturedAdapter adapter) {
            super(view);
            moreButton = view.findViewById(R.id.home_featured_more);
            listView = view.findViewById(R.id.home_featured_list);
            listView.setLayoutManager(new HorizontalLinearLayoutManager(view.getContext()));
            listView.addItemDecoration(new SpacingItemDecoration(true));
            listView.setAdapter(adapter);
        }


        private View getMoreButton() {
            return moreButton;
        }

        public RecyclerView getListView() {
            return listView;
        }

    }

    /**
     * Row 3 is a horizontal strip of videos plus a more button.
     */
    public static final class VideoViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 3;


        private View moreButton;

        private RecyclerView listView;


        private VideoViewHolder(View view, HomeVideoAdapter adapter) {
            super(view);
            moreButton = view.findViewById(R.id.home_video_more);
            listView = view.findViewById(R.id.home_video_list);
            listView.setLayoutManager(new HorizontalLinearLayoutManager(view.getContext()));
            listView.addItemDecoration(new SpacingItemDecoration(true));
            listView.setAdapter(adapter);
        }


        private View getMoreButton() {
            return moreButton;
        }

        public RecyclerView getListView() {
            return listView;
        }

    }

    /**
     * The number of section rows; positions 0 to 3 double as the view types.
     */
    private static final int STATIC_ITEMS_COUNT = 4;


    private HomeFragment homeFragment;

    private HomePagerAdapter homePagerAdapter;

    private HomeRadioAdapter homeRadioAdapter;

    private HomeVideoAdapter homeVideoAdapter;

    private HomeFeaturedAdapter homeFeaturedAdapter;

    public HomeListAdapter(HomeFragment homeFragment, HomePagerAdapter homePagerAdapter, HomeRadioAdapter homeRadioAdapter, HomeVideoAdapter homeVideoAdapter, HomeFeaturedAdapter homeFeaturedAdapter) {
        this.homeFragment = homeFragment;
        this.homePagerAdapter = homePagerAdapter;
        this.homeRadioAdapter = homeRadioAdapter;
        this.homeVideoAdapter = homeVideoAdapter;
        this.homeFeaturedAdapter = homeFeaturedAdapter;
        setHasStableIds(true);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder = null;
        // getItemViewType returns the position, so with four rows only these four types arrive.
        switch (viewType) {
            case PagerViewHolder.TYPE: {
                final View view = layoutInflater.inflate(R.layout.row_home_pager, parent, false);
                viewHolder = new PagerViewHolder(view, homePagerAdapter);
                break;
            }
            case RadioViewHolder.TYPE: {
                final View view = layoutInflater.inflate(R.layout.row_home_radio, parent, false);
                // The holder's private more button is reachable here because the holder is a
                // nested class; the fragment handles its clicks.
                viewHolder = new RadioViewHolder(view, homeRadioAdapter);
                ((RadioViewHolder) viewHolder).getMoreButton().setOnClickListener(homeFragment);
                break;
            }
            case FeaturedViewHolder.TYPE: {
                final View view = layoutInflater.inflate(R.layout.row_home_featured, parent, false);
                viewHolder = new FeaturedViewHolder(view, homeFeaturedAdapter);
                ((FeaturedViewHolder) viewHolder).getMoreButton().setOnClickListener(homeFragment);
                break;
            }
            case VideoViewHolder.TYPE: {
                final View view = layoutInflater.inflate(R.layout.row_home_video, parent, false);
                viewHolder = new VideoViewHolder(view, homeVideoAdapter);
                ((VideoViewHolder) viewHolder).getMoreButton().setOnClickListener(homeFragment);
                break;
            }
        }
        return viewHolder;
    }


    /**
     * There is nothing to bind, because each row's content belongs to the child adapter attached
     * when the row was created.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}

    @Override
    public int getItemCount() {
        return STATIC_ITEMS_COUNT;
    }

    @Override
    public long getItemId(int position) {
        return -1L;
    }

    // Every row has its own view type, equal to its position
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
