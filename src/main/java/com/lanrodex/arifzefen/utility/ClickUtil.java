/*
 * Handles taps on a track row's menu by dispatching on the tapped view's id: queueing playback,
 * opening the album or artist screen, buying, toggling a like, saving to a playlist or sharing.
 * Play and save go through CheckUtil, which may show a blocking dialog instead. Each branch adds
 * an action to a shared analytics parameter map that is logged once after the switch. Liking
 * updates local playlists and counts first, then reports the change to the server, and syncs the
 * user on success.
 */
package com.lanrodex.arifzefen.utility;

import android.util.Log;
import android.view.View;

import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.manager.ShareManager;
import com.lanrodex.arifzefen.manager.SyncManager;
import com.lanrodex.arifzefen.offline.purchase.BuyManager;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;
import com.lanrodex.media.RadioPlayer;

import java.util.HashMap;

import org.json.JSONException;

public class ClickUtil {
    private static final String TAG = ClickUtil.class.getSimpleName();

    /**
     * An unmatched view id still logs the event, just without an action parameter; the action is
     * also logged when a check blocks the request.
     */
    public static void handleTrackMenuClick(final BaseFragment fragment, View v, final Track track) {
        HashMap<String, String> params = Analytics.getParams();
        switch (v.getId()) {
            case R.id.menu_track_add:
                RadioPlayer player = MainApp.getPlayer();
                if (CheckUtil.canPlay(fragment, track) && player != null) {
                    // With an empty history the track is queued with true and the screen is
                    // finished; otherwise it is queued with false and a toast tells the user it
                    // was added.
                    if (player.getHistory().empty()) {
                        player.addTrackToQueue(track, true);
                        fragment.finish();
                    } else {
                        player.addTrackToQueue(track, false);
                        MainApp.showToastLong(R.string.toast_queue);
                    }
                }
                params.put("action", "play");
                break;
            case R.id.menu_track_album:
                final Playlist album = Global.getDatabaseManager().getAlbumByTrack(track);
                ViewActivity.startPlaylistFragment(fragment.getActivity(), album, false);
                params.put("action", "view_album");
                break;
            case R.id.menu_track_artist:
                // Unlike the buy and like branches, this branch dereferences the track without a
                // null check.
                final Artist artist = Global.getDatabaseManager().getArtist(track.getArtistId());
                if (artist != null)
                    ViewActivity.startArtistFragment(fragment.getActivity(), artist);
                params.put("action", "view_artist");
                break;
            case R.id.menu_track_buy:
                if (track != null && fragment.getActivity() != null)
                    BuyManager.purchaseTrack(track, fragment.getActivity());
                params.put("action", "buy");
                break;
            case R.id.menu_track_like:
                // Stays null when the track or either thumbs playlist is missing; the server call
                // is then skipped and no action is recorded.
                Track.ThumbStatus thumbStatus = null;
                Playlist likesPlaylist = Global.getDatabaseManager().getThumbsPlaylist(true);
                Playlist dislikesPlaylist = Global.getDatabaseManager().getThumbsPlaylist(false);
                if (track != null && likesPlaylist != null && dislikesPlaylist != null) {
                    // Toggles the like. Liked tracks are removed and their count goes down, e.g. 5
                    // becomes 4. Other tracks are liked, their count goes up, and they are also
                    // taken out of the dislikes list.
                    if (likesPlaylist.hasTrack(track)) {
                        thumbStatus = Track.ThumbStatus.NONE;
                        likesPlaylist.removeTrack(track);
                        track.setLikesCount(track.getLikesCount() - 1);
                        params.put("action", "unlike");
                    } else {
                        thumbStatus = Track.ThumbStatus.UP;
                        likesPlaylist.addTrack(track);
                        if (dislikesPlaylist.hasTrack(track))
                            dislikesPlaylist.removeTrack(track);
                        track.setLikesCount(track.getLikesCount() + 1);
                        params.put("action", "like");
                    }
                    // Both playlists are written back, since a like can change the dislikes list
                    // too.
                    Global.getDatabaseManager().setThumbsPlaylist(likesPlaylist, true);
                    Global.getDatabaseManager().setThumbsPlaylist(dislikesPlaylist, false);
                }
                if (thumbStatus != null) {
                    try {
                        // The call completes asynchronously; on success the user is resynced, and
                        // on failure the error message is shown as a toast.
                        RadioAPI.setTrackThumb(track, null, thumbStatus).addListener(new PromiseListener<Boolean>() {
                            @Override
                            public void onPromiseUpdate(Promise<Boolean> promise) {
                                switch (promise.getStatus()) {
                                    case SUCCESS:
                                        SyncManager.syncUser();
                                        break;
                                    case FAILURE:
                                        MainApp.showToastShort(promise.getErrorMessage());
                                        break;
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e.getCause());
                    }
                }
                // Listeners are notified right away whether or not a server call was made, so the
                // UI reflects the local change before the server answers.
                SyncManager.notifyUserListeners();
                break;
            case R.id.menu_track_save:
                // Save is gated by the same rules as play before the manage-add screen opens with
                // the track id.
                if (CheckUtil.canSave(fragment, track))
                    ViewActivity.startManageAddFragment(fragment.getActivity(), track.getId(), null);
                params.put("action", "save");
                break;
            case R.id.menu_track_share:
                if (CheckUtil.canShare(fragment.getContext(), track))
                    ShareManager.shareTrack(fragment.getContext(), track);
                params.put("action", "share");
                break;
        }
        Analytics.logEvent("track_row_menu", params);
    }
}
