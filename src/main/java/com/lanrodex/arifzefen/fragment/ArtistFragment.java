/*
 * Shows one artist's detail screen. onCreate loads the artist from the local database using the id
 * in the fragment arguments. onCreateView binds that artist to a list adapter, a toolbar share
 * menu and a cover image. onClick handles the taps from the adapter's cards and rows and from the
 * play button. Play requests go through CheckUtil.checkPlay, whose dialog callback may queue
 * tracks on the shared player and then closes the screen. Each tap and each share logs an
 * "artist_detail_view" analytics event whose "action" says what happened.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.ArtistListAdapter;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class ArtistFragment extends BaseFragment
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = "ArtistFragment";

    /**
     * Null when the arguments carry no positive artist id; the view then gets no toolbar menu,
     * title or background image.
     */
    @Nullable
    private Artist artist;

    @Override
    public String getTitle() {
        // Falls back to the tag string when no artist was loaded.
        return artist != null ? artist.getName() : TAG;
    }

    @Override
    public int getTitleRes() {
        return EMPTY_TITLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent id fails the > 0 check and
            // leaves artist null.
            int artistId = getArguments().getInt(Constant.ARTIST_ID);
            if (artistId > 0) {
                artist = Global.getDatabaseManager().getArtist(artistId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);

        // The adapter is given this fragment; onClick below handles the card, more and artist_*
        // ids, which are not wired up in this method.
        final ArtistListAdapter adapter = new ArtistListAdapter(this);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.detail_list);
        listView.setAdapter(adapter);

        // Set play button listener.
        view.findViewById(R.id.detail_play).setOnClickListener(this);

        if (artist != null) {
            // Set adapter data.
            adapter.setArtist(artist);

            // Set toolbar share.
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.menu_share);
            // The listener is registered only inside this branch, so onMenuItemClick can run only
            // when an artist was loaded.
            toolbar.setOnMenuItemClickListener(this);
            // Gives the first item of the share menu the artist-specific label.
            toolbar.getMenu().getItem(0).setTitle(R.string.artist_menu_share);

            // Set toolbar title.
            toolbar.setTitle(artist.getName());

            // Set background image.
            Picasso.with(getContext())
                    .load(API.getInstance().getImageArtistEndpoint(API.ImageType.COVER, artist.getId()))
                    .into((ImageView) view.findViewById(R.id.detail_image));
        }

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ShareManager.shareArtist(getContext(), artist);

        // Analytics.
        HashMap<String, String> params = Analytics.getParams();
        params.put("action", "share");
        Analytics.logEvent("artist_detail_view", params);

        return true;
    }

    @Override
    public void onClick(View view) {
        // One params map is filled by whichever case matches and is logged once after the switch.
        // An id with no matching case still logs the event, just without an action.
        HashMap<String, String> params = Analytics.getParams();
        switch (view.getId()) {
            case R.id.card_left:
            case R.id.card_center:
            case R.id.card_right:
                // Card views carry their Playlist in the view tag, and the playlist's tracks are
                // read from the database before the check.
                final Playlist playlist = (Playlist) view.getTag();
                final List tracks = Global.getDatabaseManager().getTracks(playlist);

                // The callback gets the button that was pressed; whatever the button, finish()
                // runs after the switch, so even a negative answer closes the detail screen.
                CheckUtil.checkPlay(this, tracks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                RadioPlayer player = MainApp.getPlayer();
                                // When no player is available the queue is left unchanged, but the
                                // screen still closes.
                                if (player != null) {
                                    player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
                                }
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                finishToRadio();
                                break;
                        }

                        // Close detail.
                        finish();
                    }
                });
                // The action is recorded when the check starts, before the user answers the
                // dialog.
                params.put("action", "play_album");
                break;

            case R.id.more_left:
            case R.id.more_center:
            case R.id.more_right:
                // The more buttons open the tagged album in the playlist screen instead of playing
                // it.
                Playlist album = (Playlist) view.getTag();
                ViewActivity.startPlaylistFragment(getActivity(), album, false);
                params.put("action", "view_album");
                break;

            case R.id.detail_play:
                // Play, check and then finish!
                if (artist != null) {

                    // All of the artist's tracks are gathered into one Playlist by artist id, then
                    // expanded to a track list for the same check-and-play flow that the album
                    // cards use.
                    final Playlist artistPlaylist = Global.getDatabaseManager().getTracksByArtistId(artist.getId());
                    final List artistTracks = Global.getDatabaseManager().getTracks(artistPlaylist);

                    CheckUtil.checkPlay(this, artistTracks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    RadioPlayer player = MainApp.getPlayer();
                                    if (player != null) {
                                        player.setTracksQueue(CheckUtil.availableTracksOnly(artistTracks));
                                    }
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    finishToRadio();
                                    break;
                            }

                            // Close detail.
                            finish();
                        }
                    });
                }
                // Logged as play_all even when artist is null and nothing was started.
                params.put("action", "play_all");
                break;

            case R.id.artist_page:
                // The tag must be a URL string; it becomes an ACTION_VIEW intent handled by
                // whichever app claims it, such as a browser for an http link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag())));
                params.put("action", "view_homepage");
                break;

            case R.id.artist_events:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag())));
                params.put("action", "view_upcoming");
                break;

            case R.id.artist_play:
            case R.id.artist_tracks:
                // Both rows open the tagged playlist without playing it and log the same view_all
                // action.
                Playlist tracksPlaylist = (Playlist) view.getTag();
                ViewActivity.startPlaylistFragment(getActivity(), tracksPlaylist, false);
                params.put("action", "view_all");
                break;
        }

        // Log Event
        Analytics.logEvent("artist_detail_view", params);
    }
}
