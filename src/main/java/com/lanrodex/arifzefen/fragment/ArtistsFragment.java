/*
 * Lists all artists in an indexed list with a pinned header. The list is seeded from
 * Global.getArtists() when the view is built. It is rebuilt each time SyncManager reports a
 * finished artist sync while the fragment is resumed. Tapping a row opens that artist's detail
 * screen and logs an "artists_list_view" event.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.model.Artist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.ArtistIndexAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.view.PinnedHeaderListView;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;
import java.util.List;

public class ArtistsFragment extends BaseFragment
        implements View.OnClickListener, SyncManager.OnArtistsFinishListener {

    /**
     * Kept so that onArtistsFinish can swap in a new adapter; it is null until onCreateView runs.
     */
    private PinnedHeaderListView listView;

    @Override
    public int getTitleRes() {
        return R.string.fragment_artists;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get Views.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_artists, container, false);

        final ArtistIndexAdapter adapter = new ArtistIndexAdapter(this);
        // Relies on the layout's child order: the first child is the list and the second is the
        // empty view.
        listView = (PinnedHeaderListView) view.getChildAt(0);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setPinnedHeaderView(inflater.inflate(
                R.layout.row_artist_text, view, false));

        View empty = view.getChildAt(1);
        ((TextView) empty.findViewById(R.id.empty_text)).setText(R.string.loading_empty);
        // The list shows this view while the adapter has no rows, with the loading text set just
        // above.
        listView.setEmptyView(empty);

        adapter.setArtists(Global.getArtists());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onClick(View v) {
        // Each row carries its Artist in the view tag.
        Artist artist = (Artist) v.getTag();

        // Open
        ViewActivity.startArtistFragment(getActivity(), artist);

        // Analytics
        HashMap<String, String> params = Analytics.getParams();
        params.put("action", "detail");
        Analytics.logEvent("artists_list_view", params);
    }

    @Override
    public void onResume() {
        // The sync listener is added here and removed in onPause, so sync results that arrive
        // while the fragment is paused are not applied to this list.
        super.onResume();

        // Add listener.
        SyncManager.addArtistsListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove listener.
        SyncManager.removeArtistsListener(this);
    }

    @Override
    public void onArtistsFinish(List<Artist> artists) {
        // Create adapter.
        if (listView != null) {
            // A fresh adapter holding the synced artists replaces the current one instead of the
            // old one being updated.
            ArtistIndexAdapter adapter = new ArtistIndexAdapter(this);
            adapter.setArtists(artists);

            listView.setAdapter(adapter);
        }
    }
}
