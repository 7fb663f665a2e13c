/*
 * Builds the home screen as one RecyclerView whose HomeListAdapter combines four child adapters: a
 * pager of superfeatured playlists, radio stations, videos, and featured playlists. onSyncFinish
 * refills every child adapter from the local database and Global playlists. It runs when the view
 * is created, on each resume, and after each sync while resumed. The fragment is also a Runnable
 * that advances the pager on the global handler. onResume posts it and onPause removes it, so the
 * pager only cycles while the screen is resumed. onClick dispatches on view id, reads the tapped
 * model from the view tag, performs the action and logs an analytics event.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Video;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.VideoActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.HomeFeaturedAdapter;
import com.lanrodex.arifzefen.adapter.HomeListAdapter;
import com.lanrodex.arifzefen.adapter.HomePagerAdapter;
import com.lanrodex.arifzefen.adapter.HomeRadioAdapter;
import com.lanrodex.arifzefen.adapter.HomeVideoAdapter;
import com.lanrodex.arifzefen.manager.AppSelfUpdateManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.OfflineManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener, SyncManager.OnSyncFinishListener, Runnable {
    /**
     * Serves as both the log tag and the fragment title returned by getTitle.
     */
    private static final String TAG = "HomeFragment";

    @Override
    public String getTitle() {
        return TAG;
    }

    private RecyclerView recyclerView;
    /**
     * All child adapters get this fragment as their click listener, so every tap on the home
     * screen arrives in onClick below.
     */
    private HomePagerAdapter homePagerAdapter = new HomePagerAdapter(this);
    private HomeRadioAdapter homeRadioAdapter = new HomeRadioAdapter(this);
    private HomeVideoAdapter homeVideoAdapter = new HomeVideoAdapter(this);
    private HomeFeaturedAdapter homeFeaturedAdapter = new HomeFeaturedAdapter(this);
    /**
     * Must stay below the four fields it receives. Field initializers run in textual order, so if
     * this one moved above them it would be given nulls.
     */
    private HomeListAdapter homeListAdapter =
            new HomeListAdapter(this, homePagerAdapter, homeRadioAdapter, homeVideoAdapter, homeFeaturedAdapter);



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        recyclerView = (RecyclerView) rootView;
        recyclerView.setAdapter(homeListAdapter);

        // Fills the child adapters after the list adapter is attached.
        onSyncFinish();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the pager's ViewPager reference. run() checks that reference for null, so a
        // callback still pending after the view is gone does nothing.
        homePagerAdapter.setViewPager(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onClick(View view) {

        HashMap<String, String> params = Analytics.getParams();
        // getActivity() is cast to MainActivity, so this fragment must be hosted by a
        // MainActivity.
        final MainActivity activity = (MainActivity)getActivity();

        switch(view.getId()) {
            case R.id.home_radio_more:
                activity.getSidebarLayout().setToRadio();

                params.put("action", "all_stations");
                Analytics.logEvent("home_screen_action", params);

                break;
            case R.id.home_video_more:
                activity.getSidebarLayout().setToVideo();

                break;
            case R.id.home_featured_more: {
                if (activity != null) {
                    FeaturedFragment fragment = new FeaturedFragment();
                    // Opens the full featured list as a new FeaturedFragment, passing true and the
                    // class's simple name to setFragment.
                    activity.setFragment(fragment, true, fragment.getClass().getSimpleName());
                }

                break;
            }
            case R.id.home_featured_col: {
                final Playlist playlist = (Playlist)view.getTag();

                // Same branching as a featured card: LIST opens the detail, PLAY tries to play,
                // SALE buys; the source logged is "featured_home".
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

                        // Tracks are read from the local database; a single track for sale sends
                        // the user to the detail view instead of starting playback.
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
                            // Neutral queues only the available tracks when a player exists;
                            // positive switches the sidebar to radio.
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

                        params.put("source", "featured_home");
                        params.put("playlist_id", playlist.getId().toString());
                        params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                        params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                        Analytics.logEvent("featured_action", params);

                        break;
                    case SALE:

                        // Only action and source are logged for a purchase.
                        BuyManager.purchasePlaylist(playlist, activity);

                        params.put("action", "purchase");
                        params.put("source", "featured_home");
                        Analytics.logEvent("featured_action", params);

                        break;
                }
                break;
            }
            case R.id.label_more: {
                activity.getSidebarLayout().setToBrowse();

                params.put("action", "browse_all");
                Analytics.logEvent("home_screen_action", params);

                break;
            }
            case R.id.home_radio_col: {
                // The radio row tags each item view with its Station.
                Station station = (Station)view.getTag();
                RadioPlayer player = MainApp.getPlayer();

                if (player != null) {
                    // Nothing in this branch runs without a player: no database update, no list
                    // refresh and no analytics event.
                    player.setStation(station, true);

                    // The station is stored first. The first RADIO_COUNT stations are then
                    // re-read, so the row shows whatever order the database now returns.
                    Global.getDatabaseManager().setStation(station);

                    homeRadioAdapter.setStations(Global.getDatabaseManager().getStations(Constant.RADIO_COUNT));

                    // Finds the radio row by using RadioViewHolder.TYPE as its adapter position.
                    // That row must be laid out, because the holder is cast and used directly.
                    RecyclerView radioList = ((HomeListAdapter.RadioViewHolder) recyclerView.findViewHolderForAdapterPosition(HomeListAdapter.RadioViewHolder.TYPE)).getListView();
                    // Scrolls back to the start only when the row is scrolled past its first item.
                    // For example, with 300px items, an offset of 450 scrolls to 0 and an offset
                    // of 200 stays put.
                    if(radioList.computeHorizontalScrollOffset() > radioList.getChildAt(0).getWidth()) {
                        radioList.smoothScrollToPosition(0);
                    }

                    params.put("action", "play");
                    params.put("source", "home");
                    params.put("station_id", station.getId().toString());
                    params.put("station_name", station.getTitle() != null ? station.getTitle() : "");
                    Analytics.logEvent("radio_action", params);
                }

                break;
            }
            case R.id.playlist_more: {
                Playlist playlist = (Playlist)view.getTag();
                ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                params.put("action", "detail");
                // Unlike the pager buttons, this "more" button logs source "featured_home".
                params.put("source", "featured_home");
                params.put("playlist_id", playlist.getId().toString());
                params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                Analytics.logEvent("featured_action", params);

                break;
            }
            case R.id.home_pager_more: {
                Playlist playlist = (Playlist)view.getTag();
                ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                params.put("action", "detail");
                // Pager taps log source "superfeatured", separating the top pager from the
                // featured row.
                params.put("source", "superfeatured");
                params.put("playlist_id", playlist.getId().toString());
                params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                Analytics.logEvent("featured_action", params);

                break;
            }
            case R.id.home_pager_image: {
                final Playlist playlist = (Playlist)view.getTag();

                // The same three-way branch as the featured row, with source "superfeatured" in
                // every event.
                switch (playlist.getPrimaryAction()) {
                    case LIST:
                        ViewActivity.startPlaylistFragment(getActivity(), playlist, false);

                        params.put("action", "detail");
                        params.put("source", "superfeatured");
                        params.put("playlist_id", playlist.getId().toString());
                        params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                        params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                        Analytics.logEvent("featured_action", params);

                        break;
                    case PLAY:

                        // If any track is for sale, the detail view opens instead of playback.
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
                                            // Uses the activity captured when the tap happened,
                                            // not a fresh getActivity() call.
                                            activity.getSidebarLayout().setToRadio();
                                            break;
                                    }
                                }
                            });

                            params.put("action", "play");
                        }

                        params.put("source", "superfeatured");
                        params.put("playlist_id", playlist.getId().toString());
                        params.put("title", playlist.getTitle() != null ? playlist.getTitle() : "");
                        params.put("type", playlist.getArtistId() != null ? "artist" : "songs");
                        Analytics.logEvent("featured_action", params);

                        break;
                    case SALE:

                        BuyManager.purchasePlaylist(playlist, activity);

                        params.put("action", "purchase");
                        params.put("source", "superfeatured");
                        Analytics.logEvent("featured_action", params);

                        break;
                }

                break;
            }
            case R.id.home_video_col: {
                Video video = (Video)view.getTag();

                if (activity != null) {
                    // Logs an event with no parameters, unlike the other branches.
                    Analytics.logEvent("Video Played_List");

                    // Nothing further happens when the video ends.
                    startActivity(VideoActivity.buildIntent(activity, video.getUrl(), VideoActivity.ACTION_DO_NOTHING));
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts automatic pager cycling, which onPause cancels.
        queueNextPage();

        // Passes a cool-off value of 600 to the missing-offline-tracks dialog.
        OfflineManager.showMissingOfflineTracksDialogWithCooloff(getActivity(), 600L);

        SyncManager.addSyncListener(this);
        // Also refreshes right away: the sync listener is removed while paused, so any sync that
        // finished in the meantime was not seen.
        onSyncFinish();

        // Runs on every resume, after the data refresh.
        AppSelfUpdateManager.checkForUpdateAndInstall(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the pending pager advance so the pager does not change while the fragment is
        // paused.
        cancelNextPage();

        SyncManager.removeSyncListener(this);
    }

    private void cancelNextPage() {
        // Removes any pending post of this Runnable from the shared handler.
        Global.getHandler().removeCallbacks(this);
    }

    private void queueNextPage() {
        // The delay is 20 times the platform's long animation time. If that resource is 500 ms,
        // the pager advances every 10 seconds.
        Global.getHandler().postDelayed(this, 20 * getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    @Override
    public void run() {
        // The pager reference is null once the view is destroyed, and count can be 0 before
        // playlists load; either case skips this step.
        ViewPager viewPager = homePagerAdapter.getViewPager();
        int current;
        int count = homePagerAdapter.getCount();

        if (viewPager != null && count > 0) {
            current = viewPager.getCurrentItem() + 1;

            // Past the last page, the pager wraps to the adapter's start position. With count 5
            // and current item 4, the next value 5 is not less than 5, so startPosition() is used.
            if (current >= count) {
                current = homePagerAdapter.startPosition();
            }

            viewPager.setCurrentItem(current, true);
        }

        // Reposted every time, even when no page changed, so the cycle continues until
        // cancelNextPage removes it.
        queueNextPage();
    }

    @Override
    public void onSyncFinish() {
        // Stations and videos are capped by the database query itself at RADIO_COUNT and
        // VIDEOS_COUNT.
        homeRadioAdapter.setStations(Global.getDatabaseManager().getStations(Constant.RADIO_COUNT));
        homeVideoAdapter.setVideos(Global.getDatabaseManager().getVideos(Constant.VIDEOS_COUNT));

        Playlists playlists = Global.getPlaylists(Playlists.PlaylistsType.SUPERFEATURED);
        homePagerAdapter.setPlaylists(playlists.list);

        playlists = Global.getPlaylists(Playlists.PlaylistsType.FEATURED);
        // Featured playlists are cut to FEATURED_COUNT with a subList view of the same list. For
        // example, 10 playlists with a count of 6 shows indices 0 to 5, and 4 playlists are passed
        // whole.
        homeFeaturedAdapter.setPlaylists(playlists.list.size() > Constant.FEATURED_COUNT ? playlists.list.subList(0, Constant.FEATURED_COUNT) : playlists.list);
    }
}
