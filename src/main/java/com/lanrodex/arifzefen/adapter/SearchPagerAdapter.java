/*
 * Provides three swipeable search pages, all, artists and songs, each a RecyclerView backed by its
 * own SearchListAdapter created once in the constructor. search debounces queries by posting a
 * SearchTask to the shared handler with a 300 ms delay and cancelling any task still pending. The
 * task queries the database for tracks and artists and feeds the results to the three adapters.
 * Because the adapters are held in pages rather than in the views, results persist while ViewPager
 * destroys and recreates page views.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.SearchFragment;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.DividerItemDecoration;
import com.lanrodex.common.Global;

import java.util.ArrayList;
import java.util.List;

public class SearchPagerAdapter extends PagerAdapter {

    /**
     * Page order fixes the indices used by setLists and refresh: 0 is all, 1 is artists and 2 is
     * songs.
     */
    private final ArrayList<PageData> pages = new ArrayList<>();
    private SearchTask searchTask;

    private static class PageData {
        private final String title;
        private final RecyclerView.Adapter adapter;

        private PageData(String title, RecyclerView.Adapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }
    }

    public SearchPagerAdapter(SearchFragment searchFragment) {
        // Only the combined page shows count headers, which separate its tracks from its artists.
        pages.add(new PageData(MainApp.getContext().getString(R.string.search_all), new SearchListAdapter(searchFragment, true)));
        pages.add(new PageData(MainApp.getContext().getString(R.string.search_artists), new SearchListAdapter(searchFragment, false)));
        pages.add(new PageData(MainApp.getContext().getString(R.string.search_songs), new SearchListAdapter(searchFragment, false)));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public String getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the RecyclerView itself as the page key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView recyclerView = new RecyclerView(container.getContext());
        recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        recyclerView.setAdapter(getAdapter(position));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only vertical scrolling dismisses the keyboard.
                if(dy != 0) {
                    ContextUtil.hideKeyboard(recyclerView);
                }
            }
        });
        ViewPager.LayoutParams viewLayoutParams = new ViewPager.LayoutParams();
        viewLayoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
        viewLayoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
        container.addView(recyclerView, viewLayoutParams);
        return recyclerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Each call replaces the pending task; for instance, three calls 100 ms apart run only the
     * last query, 300 ms after the last call.
     */
    public void search(String query) {
        if(searchTask != null) {
            searchTask.cancel();
        }
        searchTask = new SearchTask(query);
        searchTask.scheduleDelay(300);
    }

    /**
     * Null lists leave every page without entries, so each page shows its empty-result row.
     */
    public void clear() {
        setLists(null, null);
    }

    /**
     * Rebinding every row re-runs onBindTrackViewHolder, which updates offline status and prices
     * again without a new query.
     */
    public void refresh() {
        getAdapter(0).notifyDataSetChanged();
        getAdapter(1).notifyDataSetChanged();
        getAdapter(2).notifyDataSetChanged();
    }

    private class SearchTask implements Runnable {
        private final String query;

        private SearchTask(String query) {
            this.query = query;
        }

        private void scheduleDelay(int delay) {
            Global.getHandler().postDelayed(this, delay);
        }

        /**
         * removeCallbacks only drops the task if it has not run yet; a task that has already run
         * is unaffected.
         */
        private void cancel() {
            Global.getHandler().removeCallbacks(this);
        }

        @Override
        public void run() {
            List<Track> tracks = Global.getDatabaseManager().searchTracks(query);
            List<Artist> artists = Global.getDatabaseManager().searchArtists(query);
            setLists(tracks, artists);
        }
    }

    /**
     * The casts hold because the constructor only stores SearchListAdapter instances.
     */
    private void setLists(List<Track> tracks, List<Artist> artists) {
        ((SearchListAdapter) getAdapter(0)).setLists(tracks, artists);
        ((SearchListAdapter) getAdapter(1)).setLists(null, artists);
        ((SearchListAdapter) getAdapter(2)).setLists(tracks, null);
    }

    private RecyclerView.Adapter getAdapter(int position) {
        return pages.get(position).adapter;
    }

}
