package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.adapter.QueueListAdapter;
import com.lanrodex.arifzefen.holder.QueueViewHolder;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.ClickUtil;
import com.lanrodex.arifzefen.utility.DividerItemDecoration;
import com.lanrodex.arifzefen.view.MiniPlayerView;
import com.lanrodex.arifzefen.view.PlayerView;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.Player;
import com.lanrodex.media.RadioPlayer;
import com.lanrodex.media.TracksPlayer;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment displays the current track queue of the player, along with
 * a mini player for the playing track.
 */
public class QueueFragment extends BaseFragment implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener, PlayerView.OnPlayingUpdateListener, Player.OnTrackUpdateListener,
            Player.OnStateUpdateListener, TracksPlayer.OnQueueUpdateListener,
            SyncManager.OnUserFinishListener {

    /**
     * The identifier tag for the QueueFragment class.
     */
    private static final String TAG = "QueueFragment";

    private QueueListAdapter queueListAdapter;
    private RecyclerView recyclerView;
    private MiniPlayerView miniPlayerView;

    /**
     * Called to create the layout view and populate it. For this fragment
     * we use the {@code R.layout.fragment_queue} layout.
     *
     * @param   inflater            Used to inflate the layout
     * @param   container           The container for the layout
     * @param   savedInstanceState  Saved instance state
     *
     * @return  The view created by the layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue, container, false);

        // create and set the adapter
        queueListAdapter = new QueueListAdapter(this);
        // setup the toolbar for the fragment
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The share menu is reused. Its first item is retitled for sharing the queue, which relies
        // on share being at index 0.
        toolbar.inflateMenu(R.menu.menu_share);
        toolbar.setOnMenuItemClickListener(this);
        Menu menu = toolbar.getMenu();
        MenuItem item = menu.getItem(0);
        item.setTitle(R.string.queue_menu_share);
        // The title comes from the string resource in getTitleRes.
        toolbar.setTitle(getTitleRes());

        miniPlayerView = (MiniPlayerView) view.findViewById(R.id.player_mini);
        // Mini player menu items go to the same handler. Anything other than share applies to the
        // current track.
        miniPlayerView.setOnMenuItemClickListener(this);
        miniPlayerView.setOnPlayingUpdateListener(this);
        // create the recycler view for the queue list
        recyclerView = (RecyclerView) view.findViewById(R.id.queue_list);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setAdapter(queueListAdapter);
        RadioPlayer player = MainApp.getPlayer();
        if (player != null) {
            // Opens the list scrolled to the current track's position in the queue.
            recyclerView.scrollToPosition(player.getCurrentIndex());
        }

        return view;
    }

    /**
     * Handle clicks to the queue row views, removing the track from the queue
     * on delete, playing the track on a row click, or delegating other menu
     * items to a helper class.
     *
     * @param   view    The view which was clicked
     */
    @Override
    public void onClick(View view) {
        HashMap<String, String> eventParams = Analytics.getParams();
        // Queue row tags are pairs of the queue index and the track. Every clicked view must carry
        // one, or the key lookup fails.
        AbstractMap.SimpleImmutableEntry<Integer, Track> trackPair =
                (AbstractMap.SimpleImmutableEntry<Integer, Track>) view.getTag();
        int trackIndex = trackPair.getKey();
        Track track = trackPair.getValue();
        RadioPlayer player = MainApp.getPlayer();
        switch (view.getId()) {
            case R.id.menu_track_delete:
                if (player != null) {
                    // Removal is by index, so a track queued more than once loses only the clicked
                    // entry.
                    player.removeTrackFromQueue(trackIndex);
                }
                eventParams.put("action", "delete");
                break;
            case R.id.queue_row:
                if (player != null) {
                    // The played part of the queue is cleared before jumping to the chosen index.
                    player.clearPlayedQueue();
                    player.play(trackIndex);
                }
                // This redraws all rows so the playing marker moves to the new row.
                queueListAdapter.notifyDataSetChanged();
                eventParams.put("action", "play");
                break;
            default:
                ClickUtil.handleTrackMenuClick(this, view, track);
                return;
        }

        // Only deletes and row plays log here. Other menu items return early.
        Analytics.logEvent("nowplaying_queue", eventParams);
    }

    /**
     * Adds listeners to {@code SyncManager} and the player returning to the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        SyncManager.addUserListener(this);
        // Player and user listeners are attached only while resumed, and they are removed in
        // onPause.
        MainApp.addPlayerListener(this);
    }

    /**
     * Removes listeners from {@code SyncManager} and the player leaving the view.
     */
    @Override
    public void onPause() {
        super.onPause();
        SyncManager.removeUserListener(this);
        MainApp.removePlayerListener(this);
    }

    /**
     * Update the UI with information from User update finished.
     */
    @Override
    public void onUserFinish() {
        queueListAdapter.notifyDataSetChanged();
    }

    /**
     * Handle clicks to the toolbar and mini player menu items, sharing the
     * queue or applying the item to the currently playing track.
     *
     * @param   item    The menu item which was clicked
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Without a player, the click is not consumed.
        RadioPlayer player = MainApp.getPlayer();
        if (player != null) {
            if (item.getItemId() == R.id.menu_share) {
                // The queue is read again when the dialog is answered, so it shares the queue as
                // it is at that moment.
                CheckUtil.checkShare(getContext(), player.getQueue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                ShareManager.shareTracks(getContext(), player.getQueue(),
                                        getString(R.string.queue_share_title), null, true);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                finishToRadio();
                                break;
                        }
                    }
                });

                HashMap<String, String> eventParams = Analytics.getParams();
                eventParams.put("action", "share");
                Analytics.logEvent("nowplaying_queue", eventParams);
            } else {
                Track currentTrack = player.getCurrentTrack();
                if (currentTrack != null) {
                    // The helper dispatches on the view id. A throwaway View carrying the menu
                    // item's id lets the mini player menu reuse the row-menu handling.
                    View view = new View(getContext());
                    view.setId(item.getItemId());
                    ClickUtil.handleTrackMenuClick(this, view, currentTrack);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Handle the result of clicking the play button of the mini player,
     * playing or pausing the player and animating the playing row.
     *
     * @param   playerView    The {@code PlayerView} which was clicked
     * @param   playing     The play state, playing or paused
     *
     * @return  <code>false</code> if there is no player, the result of playing
     *          when resuming, otherwise <code>true</code>
     */
    @Override
    public boolean onPlayingUpdate(PlayerView playerView, boolean playing) {
        RadioPlayer player = MainApp.getPlayer();
        if (player != null) {
            // The view holder is null when the playing row is off screen. Only the equalizer
            // animation is skipped then.
            QueueViewHolder viewHolder = (QueueViewHolder) recyclerView.findViewHolderForAdapterPosition(player.getCurrentIndex());
            if (playing) {
                if (viewHolder != null) {
                    viewHolder.getEqualizerView().animateBars();
                }
                // Resuming reports whether the player actually started.
                return player.play();
            } else  {
                if (viewHolder != null) {
                    viewHolder.getEqualizerView().stopBars();
                }
                player.pause();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Handle the result of changing state in the player.
     *
     * @param   player      The {@code Player} instance for the stream
     * @param   playState   The new state of the player
     */
    @Override
    public void onStateUpdate(Player player, Player.PlayState playState) {
        // This redraws all rows, since the playing row's state shown in the list may have changed.
        queueListAdapter.notifyDataSetChanged();
        switch (playState) {
            // Buffering shows as playing. Every other listed state shows the paused button.
            case BUFFERING:
            case PLAYING:
                miniPlayerView.setPlaying(true);
                break;
            case PAUSED:
            case SKIPPING:
            case STOPPED:
            case SWITCHING:
                miniPlayerView.setPlaying(false);
                break;
        }
    }

    /**
     * Handle the result of changing track in the player.
     *
     * @param   player          The {@code Player} instance for the stream
     * @param   track           The track currently playing
     * @param   previousTrack   The previously playing track
     */
    @Override
    public void onTrackUpdate(Player player, Track track, Track previousTrack) {
        queueListAdapter.notifyDataSetChanged();
        // The new track is used as given, so it must not be null.
        miniPlayerView.setTrackTitle(track.getName());
        miniPlayerView.setArtistName(track.getArtistName());
        final String imageEndpoint = API.getInstance().getImageEndpoint(API.ImageType.ICON,
                track.getAlbumId(), track.getArtistId());
        miniPlayerView.setTrackImageUrl(imageEndpoint);
    }

    /**
     * Handle the result of changing the track queue in the player,
     * closing the fragment once the queue is empty.
     *
     * @param   player      The {@code Player} instance for the stream
     * @param   newQueue    The track queue currently playing
     * @param   reloaded    Flag indicating if full reload completed
     */
    @Override
    public void onQueueUpdate(TracksPlayer player, List<Track> newQueue, boolean reloaded) {
        queueListAdapter.notifyDataSetChanged();
        // An empty queue closes the fragment, including one emptied by a delete in onClick.
        if (player.getQueueSize() == 0) {
            close();
        }
    }

    /**
     * Returns the title resource identifier for this {@code Fragment}.
     *
     * @return  The string resource identifier for the title
     */
    @Override
    public int getTitleRes() {
        // This string resource is also set as the toolbar title in onCreateView.
        return R.string.fragment_queue;
    }

}
