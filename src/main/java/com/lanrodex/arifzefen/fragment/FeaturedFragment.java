/*
 * Shows the featured playlists in a RecyclerView and handles taps on their cards and "more"
 * buttons. onSyncFinish loads the FEATURED playlists from Global into the adapter: once when the
 * view is inflated, and again after each SyncManager sync while the fragment is resumed. onResume
 * registers that listener and onPause removes it. Taps are routed by view id, and the tapped
 * Playlist is read from the view's tag. "More" buttons open the playlist detail, while cards
 * branch on the playlist's primary action. Each handled tap logs a "featured_action" analytics
 * event with source "featured_home".
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.FeaturedListAdapter;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.SpacingItemDecoration;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;
import java.util.List;

public class FeaturedFragment extends BaseFragment implements View.OnClickListener, SyncManager.OnSyncFinishListener {
    private RecyclerView recyclerView;
    /**
     * Built once per fragment instance with the fragment as its click listener, so onSyncFinish
     * can fill it before any RecyclerView exists.
     */
    private FeaturedListAdapter featuredListAdapter = new FeaturedListAdapter(this);

    @Override
    public int getTitleRes() {
        return R.string.fragment_featured;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_radio, container, false);

        // Runs before recyclerView is assigned; this works because onSyncFinish touches only the
        // adapter.
        onSyncFinish();

        // The cast requires the root of the inflated layout to be the RecyclerView itself.
        recyclerView = (RecyclerView) rootView;
        recyclerView.addItemDecoration(new SpacingItemDecoration(false));
        recyclerView.setAdapter(featuredListAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the main menu would not
        // appear for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.more_left:
            case R.id.more_center:
            case R.id.more_right: {
                // The adapter is expected to tag each "more" view with its Playlist; a different
                // tag type would fail this cast.
                Playlist playlist = (Playlist)view.getTag();
                ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                HashMap<String, String> params = Analytics.getParams();
                params.put("action", "detail");
                params.put("source", "featured_home");
                // getId() must be non-null here, because toString is called on it directly.
                params.put("playlist_id", playlist.getId().toString());
                params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                // Playlists with an artist id are logged as "artist" and all others as "songs"; a
                // null title is logged as an empty string.
                params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                Analytics.logEvent("featured_action", params);

                break;
            }
            case R.id.card_left:
            case R.id.card_center:
            case R.id.card_right: {
                final Playlist playlist = (Playlist)view.getTag();
                HashMap<String, String> params = Analytics.getParams();
                // The playlist's primary action decides what a card tap does: LIST opens the
                // detail, PLAY tries to play, SALE starts a purchase.
                switch (playlist.getPrimaryAction()) {
                    case LIST:
                        ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                        params.put("action", "detail");
                        params.put("source", "featured_home");
                        params.put("playlist_id", playlist.getId().toString());
                        params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                        params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                        Analytics.logEvent("featured_action", params);

                        break;
                    case PLAY:

                        // Tracks come from the local database, so only tracks already stored for
                        // this playlist are checked and played.
                        final List<Track> tracks = Global.getDatabaseManager().getTracks(playlist);

                        boolean anyForSale = false;

                        // A playlist with any track for sale opens its detail view instead of playing
                        for (Track track : tracks) {
                            if (track.isForSale()) {
                                anyForSale = true;
                                break;
                            }
                        }

                        if (anyForSale) {
                            ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                            params.put("action", "detail");
                        } else {
                            // The listener handles two dialog buttons. Neutral replaces the
                            // player's queue with the playable tracks, and only if a player
                            // exists. Positive switches the sidebar to radio.
                            CheckUtil.checkPlay(this, tracks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            RadioPlayer player = MainApp.getPlayer();

                                            if (player != null) {
                                                player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
                                            }
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((MainActivity)getActivity()).getSidebarLayout().setToRadio();
                                            break;
                                    }
                                }
                            });

                            params.put("action", "play");
                        }

                        // These parameters are shared by both outcomes above; only "action"
                        // differs, "detail" or "play".
                        params.put("source", "featured_home");
                        params.put("playlist_id", playlist.getId().toString());
                        params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                        params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                        Analytics.logEvent("featured_action", params);

                        break;
                    case SALE:

                        // Purchase events log only action and source, without playlist id, title
                        // or type.
                        BuyManager.purchasePlaylist(playlist, getActivity());

                        params.put("action", "purchase");
                        params.put("source", "featured_home");
                        Analytics.logEvent("featured_action", params);

                        break;
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so a sync that finishes in the background does not update
        // this fragment.
        SyncManager.addSyncListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        SyncManager.removeSyncListener(this);
    }

    @Override
    public void onSyncFinish() {
        // playlists.list is handed over whole; FEATURED is expected to return a non-null
        // Playlists.
        Playlists playlists = Global.getPlaylists(Playlists.PlaylistsType.FEATURED);
        featuredListAdapter.setPlaylists(playlists.list);
    }
}
