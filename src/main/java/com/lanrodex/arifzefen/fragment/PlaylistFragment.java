package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrodex.api.API;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.adapter.PlaylistListAdapter;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.OfflineManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.arifzefen.utility.CheckUtil;
import com.lanrodex.arifzefen.utility.ClickUtil;
import com.lanrodex.arifzefen.utility.DividerItemDecoration;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to display any playlist which implements the
 * API {@code Playlist} interface. Each item in the list is shown
 * through the {@code PlaylistListAdapter}, with the delete menu used if editable.
 * The {@code OnClickListener} interface handles clicks of the items,
 * along with the {@code Toolbar.OnMenuItemClickListener} interface
 * handling clicks of the playlist actions.
 *
 * @see com.lanrodex.api.model.Playlist
 */
public class PlaylistFragment extends BaseFragment implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener, SyncManager.OnUserFinishListener {

    /** The identifier tag for the {@code PlaylistFragment} class */
    private static final String TAG = "PlaylistFragment";

    /** The playlist represented by this fragment */
    private Playlist playlist;
    /** The {@code Track} object adapter for this fragment */
    private PlaylistListAdapter playlistListAdapter;
    /** The editable flag passed in the fragment arguments */
    private boolean isEditable;
    /**
     * Toolbar of the current layout, assigned in onCreateView.
     */
    private Toolbar toolbar;

    /**
     * Returns the title of this {@code Fragment}, set to the {@code Playlist}
     * title if available, otherwise simply the identifier tag.
     *
     * @return  The title string for this {@code Fragment}
     * @see PlaylistFragment#TAG
     */
    @Override
    public String getTitle() {
        // getTitle can run before onCreate has decoded the arguments, and also after a failed
        // decode, so it falls back to TAG when there is no playlist.
        return playlist != null ? playlist.getTitle() : TAG;
    }

    /**
     * Initializes the {@code Fragment} and decodes the arguments
     * into the corresponding {@code Playlist} and editable data.
     *
     * @param   savedInstanceState  Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, isEditable stays false and playlist stays null.
        Bundle args = getArguments();
        if (args != null) {
            try {
                // The editable flag is read before the JSON is parsed, so it keeps its value even
                // if parsing fails. A missing key reads as false.
                isEditable = args.getBoolean(Constant.PLAYLIST_EDIT);
                playlist = new Playlist(new JSONObject(args.getString(Constant.PLAYLIST_JSON)));
            } catch (JSONException e) {
                // On a parse failure playlist stays null, and the adapter below is built as a
                // non-thumb list.
                Log.e(TAG, e.getMessage(), e.getCause());
            }
        }

        // create the adapter from the given information
        playlistListAdapter = new PlaylistListAdapter(this,
                isEditable, playlist != null && playlist.isThumblist());
    }

    /**
     * Called to create the layout view and populate it. The layout parameter
     * represents the {@code R.layout.fragment_detail} layout.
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
        // The view is not attached here, because the fragment framework adds the returned view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_detail, container, false);

        // setup the recycler view list with the custom adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setAdapter(playlistListAdapter);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Offline subscription and purchase lists get their own menu resource, which is where the
        // sync action comes from.
        if (playlist.isOfflineSubscriptionList() || playlist.isOfflinePurchaseList()) {
            toolbar.inflateMenu(R.menu.menu_playlist_offline);
        } else {
            toolbar.inflateMenu(R.menu.menu_playlist);
        }
        // add menu click handler
        toolbar.setOnMenuItemClickListener(this);
        // setup the click handlers for the play button
        view.findViewById(R.id.detail_play).setOnClickListener(this);

        // Runs after the adapter is attached, so the tracks set in populate show up in the list at
        // once.
        populate(view);

        return view;
    }

    /**
     * Populates the given {@code View} layout with the data from the
     * {@code Playlist} and any possible {@code Track}'s contained in it
     *
     * @param   view    The view representing a layout to populate
     */
    private void populate(View view) {
        // With no view or no playlist, nothing is filled in. This method is also called again
        // after a track is deleted.
        if (view != null && playlist != null) {
            // load the tracks into the adapter for the views
            playlistListAdapter.setPlaylist(playlist);

            ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(playlist.getTitle());
            ImageView coverImage = (ImageView) view.findViewById(R.id.detail_image);
            // if editable, the play list was created by the user so use the first track image
            // if not editable, just use the image url, which is more efficient than loading
            // all the tracks for their image, of which only one is being used
            if (!isEditable && !Util.isEmpty(playlist.getAlbumArtUrl())) {
                Picasso.with(getContext()).load(playlist.getAlbumArtUrl()).into(coverImage);
            } else if (!playlistListAdapter.getTracks().isEmpty()) {
                // getTracks reflects the setPlaylist call above, so the cover follows the current
                // first track.
                Track thumbTrack = playlistListAdapter.getTracks().get(0);
                Picasso.with(getContext()).load(API.getInstance().getImageEndpoint(
                        API.ImageType.COVER, thumbTrack.getAlbumId(), thumbTrack.getArtistId()))
                        .into(coverImage);
            } else {
                // This clears any earlier cover, for example after the last track has been deleted
                // and populate runs again.
                coverImage.setImageDrawable(null);
            }
        }
    }

    /**
     * Handle clicks to the track row views, delegating to a special
     * case for the play button.
     *
     * @param   view    The view which was clicked
     */
    @Override
    public void onClick(View view) {
        // One parameter map is filled per case. Each path logs it under its own event name, or not
        // at all.
        HashMap<String, String> eventParams = Analytics.getParams();
        switch (view.getId()) {
            case R.id.detail_play:
                // Play starts only when the playlist has songs, but the play_all event is logged
                // either way.
                if (playlist.getSongsCount() > 0) {
                    // Tracks to play are read from the database, not from the adapter.
                    final List<Track> tracks = Global.getDatabaseManager().getTracks(playlist);
                    CheckUtil.checkPlay(this, tracks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Neutral replaces the whole queue with the playable tracks, and
                            // positive goes back to the radio.
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    RadioPlayer player = MainApp.getPlayer();
                                    if (player != null) {
                                        player.setTracksQueue(CheckUtil.availableTracksOnly(tracks));
                                    }
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    finishToRadio();
                                    break;
                            }

                            // This runs for every dialog button, not only the two handled above.
                            finish();
                        }
                    });
                }

                // The play button logs as a list action rather than a row menu action, so it
                // returns here instead of breaking.
                eventParams.put("action", "play_all");
                Analytics.logEvent("tracks_list_action", eventParams);
                return;
            case R.id.track_buy:
                // Purchasing needs a logged-in user. Otherwise the auth screen opens with a
                // login-required message.
                if (UserManager.getUser() != null) {
                    Track buyTrack = (Track) view.getTag();
                    // A buy view without a track tag is ignored.
                    if (buyTrack == null) {
                        return;
                    }
                    // The offline status is refreshed first, so the three branches below decide on
                    // current state.
                    OfflineTrackStatus.updateTrackOfflineStatus(buyTrack);
                    // Not offline yet starts a purchase. Offline and downloaded shows the
                    // completed message. Offline but not yet downloaded shows the in-progress
                    // message.
                    if (!buyTrack.isAvailableOffline()) {
                        BuyManager.purchaseTrack(buyTrack, getActivity());
                    } else if (buyTrack.isDownloaded()) {
                        MainApp.showToastLong(R.string.toast_purchase_download_complete);
                    } else {
                        MainApp.showToastLong(R.string.toast_purchase_download_in_progress);
                    }
                } else {
                    // purchasing requires a logged in user
                    AuthActivity.startAuthActivity(getActivity(), true, R.string.toast_purchase_login_required);
                }
                // Buy clicks log no analytics.
                return;
            case R.id.track_row:
                Track track = (Track) view.getTag();
                // The fragment finishes only when the track can be played, but the play event is
                // logged either way.
                if (CheckUtil.canPlay(this, track)) {
                    RadioPlayer player = MainApp.getPlayer();
                    if (player != null) {
                        player.addTrackToQueue(track, true);
                    }
                    finish();
                }

                eventParams.put("action", "play");
                break;
            case R.id.menu_track_delete:
                final Track trackToDelete = (Track) view.getTag();
                // The track is removed from the local playlist before the server call. The UI and
                // database are updated only on SUCCESS.
                playlist.removeTrack(trackToDelete);
                // update the online version of the playlist
                try {
                    // On a thumb list, deleting means setting the track's thumb to NONE. Other
                    // lists send the whole changed playlist.
                    Promise<Boolean> deleteTrackPromise = playlist.isThumblist() ?
                            RadioAPI.setTrackThumb(trackToDelete, null, Track.ThumbStatus.NONE) :
                            PlaylistAPI.changeListenerPlaylist(playlist);

                    deleteTrackPromise.addListener(new PromiseListener<Boolean>() {
                        @Override
                        public void onPromiseUpdate(Promise<Boolean> promise) {
                            switch (promise.getStatus()) {
                                case LOADING:
                                    // Any dialog already showing is dismissed first, so repeated
                                    // LOADING updates never stack dialogs.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = UIUtil.showProgressDialog(getContext(),
                                            getString(R.string.dialog_title_loading),
                                            getString(R.string.manage_dialog_deleting_track), true, false);
                                    break;
                                case FAILURE:
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                    dialogBuilder.setMessage(promise.getErrorMessage());
                                    dialogBuilder.show();
                                    break;
                                case SUCCESS:
                                    // This repopulates so that both the list and the cover reflect
                                    // the removed track.
                                    populate(getView());
                                    if (playlist.isThumblist()) {
                                        Global.getDatabaseManager().setThumbsPlaylist(playlist, true);
                                    } else {
                                        Global.getDatabaseManager().setListenerPlaylist(playlist, false);
                                        // on a successful offline track delete...
                                        if (playlist.isOfflineSubscriptionList()
                                                || playlist.isOfflinePurchaseList()) {
                                            // The last argument picks the purchase list's files
                                            // rather than the subscription list's.
                                            boolean deleted = OfflineManager.deleteOfflineTrackFile(trackToDelete,
                                                    getContext().getFilesDir(), false, playlist.isOfflinePurchaseList());
                                            // only if deleting from the subscription list provide feedback
                                            if (deleted && playlist.isOfflineSubscriptionList()) {
                                                // Free slots are the user's getOlTrackCount minus
                                                // the songs left in the list. For example, 50 − 12 =
                                                // 38.
                                                Integer newSpace = (UserManager.getUser().getOlTrackCount().intValue() - playlist.getSongsCount());
                                                MainApp.showToastLong(getContext().getString(
                                                    R.string.toast_subs_download_free, newSpace));
                                            }
                                        }
                                    }
                                    // This closes the dialog opened in the LOADING state.
                                    progressDialog.dismiss();
                                    break;
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A JSON failure here leaves the track removed from the local playlist only.
                    Log.e(TAG, e.getMessage(), e.getCause());
                }
                eventParams.put("action", "delete");
                break;
            default:
                // Other row menu items go to the shared helper and log no event here.
                ClickUtil.handleTrackMenuClick(this, view, (Track) view.getTag());
                return;
        }
        // Only row plays and deletes reach this event.
        Analytics.logEvent("track_row_menu", eventParams);
    }

    /**
     * Handle clicks to the toolbar menu items, applying the chosen
     * action to the tracks of the playlist.
     *
     * @param   item    The menu item which was clicked
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A missing or empty playlist ignores every toolbar action, yet the click still counts as
        // handled.
        if (playlist != null && playlist.getSongsCount() > 0) {
            HashMap<String, String> eventParams = Analytics.getParams();
            switch (item.getItemId()) {
                case R.id.menu_playlist_play:
                    // This matches the play button: tracks come from the database and the dialog
                    // picks the outcome.
                    final List<Track> tracks = Global.getDatabaseManager().getTracks(playlist);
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
                                    finishToRadio();
                                    break;
                            }
                            // This runs for every dialog button.
                            finish();
                        }
                    });
                    eventParams.put("action", "play_all");
                    break;
                case R.id.menu_playlist_queue:
                    final List<Track> listenerTracks = Global.getDatabaseManager().getTracks(playlist);
                    CheckUtil.checkPlay(this, listenerTracks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    RadioPlayer player = MainApp.getPlayer();
                                    if (player != null) {
                                        // An empty history means nothing has played yet. In that
                                        // case the tracks start playing and the fragment closes.
                                        // Otherwise they are appended and a toast confirms.
                                        if (player.getHistory().empty()) {
                                            player.addTracksToQueue(CheckUtil.availableTracksOnly(listenerTracks), true);
                                            finish();
                                        } else {
                                            player.addTracksToQueue(CheckUtil.availableTracksOnly(listenerTracks), false);
                                            MainApp.showToastLong(R.string.toast_queue);
                                        }
                                    }
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    finishToRadio();
                                    break;
                            }

                            // This runs for every dialog button, including after the queue has
                            // already started above.
                            finish();
                        }
                    });
                    eventParams.put("action", "add_all");
                    break;
                case R.id.menu_playlist_save:
                    if (playlist.getSongsCount() > 0) {
                        CheckUtil.checkSave(this, Global.getDatabaseManager().getTracks(playlist),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        // Neutral opens the manage-add screen with this playlist's
                                        // songs and null as the first value.
                                        ViewActivity.startManageAddFragment(getActivity(), null, playlist.getSongsList());
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        finishToRadio();
                                        break;
                                }
                            }
                        });
                    } else {
                        MainApp.showToastLong(R.string.toast_tracks);
                    }

                    eventParams.put("action", "save");
                    break;
                // Sync puts no action, so the event below is logged without one.
                case R.id.menu_playlist_sync:
                    // start managed check and download of offline track files for correct list
                    if (playlist.isOfflinePurchaseList()) {
                        // The flag selects purchased tracks rather than subscription tracks.
                        OfflineManager.downloadMissingOfflineTrackFiles(getActivity(), true);
                    } else {
                        OfflineManager.downloadMissingOfflineTrackFiles(getActivity(), false);
                    }
                    break;
                case R.id.menu_playlist_share:
                    // Share uses the tracks shown in the adapter, unlike play and queue, which
                    // read the database.
                    CheckUtil.checkShare(getContext(), playlistListAdapter.getTracks(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    // The editable flag is passed through to the share.
                                    ShareManager.shareTracks(getContext(), playlistListAdapter.getTracks(),
                                            playlist.getTitle(), playlist.getAlbumArtUrl(), isEditable);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    finishToRadio();
                                    break;
                            }
                        }
                    });
                    eventParams.put("action", "share");
                    break;
            }

            Analytics.logEvent("tracks_list_action", eventParams);
        }

        // Toolbar clicks are always reported as handled.
        return true;
    }

    /**
     * Adds listener to {@code SyncManager} returning to the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed, so user updates never reach a paused
        // fragment.
        SyncManager.addUserListener(this);
    }

    /**
     * Removes listener from {@code SyncManager} leaving the view.
     */
    @Override
    public void onPause() {
        super.onPause();
        SyncManager.removeUserListener(this);
    }

    /**
     * Update the UI with information from User update finished.
     */
    @Override
    public void onUserFinish() {
        // Every row is redrawn, because user data shown in the rows may have changed.
        playlistListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the title resource identifier for this {@code Fragment}.
     * For the playlist fragment, no resource is needed.
     *
     * @return  0 as no resource is needed for this fragment
     */
    @Override
    public int getTitleRes() {
        // Returning 0 means there is no resource title. The title comes from getTitle instead.
        return EMPTY_TITLE;
    }

}
