/*
 * Manages offline tracks for the signed-in user. downloadTrack checks sign-in, whether the track
 * can be offlined and the subscription cap, then updateOfflinePlaylist creates or extends the
 * purchase or subscription playlist on the server. Once the server succeeds, it stores the
 * playlist locally, queues the file on the application's TrackDownloadQueue and records an
 * OfflineTrackStatus in shared preferences. That status map, keyed by track id, is shared by the
 * methods here: onUserUpdated rebuilds it from the stored playlists, deleteOfflineTrackFile
 * removes entries, and the missing-file checks walk its keys to find files absent from the files
 * directory. A last-shown time in seconds, stored in preferences, throttles the missing-tracks
 * dialog and is refreshed whenever a track is queued.
 */
package com.lanrodex.arifzefen.offline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@SuppressWarnings("SameParameterValue")
public class OfflineManager {

    /**
     * Preferences key holding a time in seconds; the cool-off check reads it, and it is written
     * when the missing-tracks dialog shows or a track is queued.
     */
    public static final String OFFLINE_DOWNLOAD_DIALOG_DISPLAY_TIME = "offline_last_dialog_display_time";

    private static final String TAG = OfflineManager.class.getSimpleName();

    private static final String DEFAULT_PURCHASED_PLAYLIST_NAME = "My Purchases";
    private static final String DEFAULT_SUBSCRIPTION_PLAYLIST_NAME = "My Offline";

    /**
     * Entry point for saving a track offline. With purchase set it uses the purchase list, whose
     * cap is Integer.MAX_VALUE; otherwise it uses the subscription list, capped at the user's
     * offline track count.
     */
    public static void downloadTrack(Track track, final Activity activity, final boolean purchase) {
        // Without a signed-in user, sign-in is opened with a toast worded for the purchase or
        // subscription flow, and nothing else happens.
        if (UserManager.getUser() == null) {
            if (purchase) {
                AuthActivity.startAuthActivity(activity, true, R.string.toast_purchase_login_required);
            } else {
                AuthActivity.startAuthActivity(activity, true, R.string.toast_subs_login_required);
            }
            return;
        }
        
        if (!track.canOffline()) {
            if (purchase) {
                MainApp.showToastLong(R.string.toast_purchase_track_cannot_be_offlined);
            } else {
                MainApp.showToastLong(R.string.toast_subs_track_cannot_be_offlined);
            }
            return;
        }

        Integer currentTrackCount;
        final boolean isPurchase = purchase;
        final Playlist playlist;
        if (purchase) {
            playlist = Global.getDatabaseManager().getOfflinePurchasePlaylist();
            // Integer.MAX_VALUE serves as the cap, so the purchase list passes the check below
            // unless it holds that many songs.
            currentTrackCount = Integer.MAX_VALUE;
        } else {
            playlist = Global.getDatabaseManager().getOfflineSubscriptionPlaylist();
            currentTrackCount = UserManager.getUser().getOlTrackCount();
        }

        // A missing playlist counts as empty; updateOfflinePlaylist then creates it.
        int currentOLSongs = playlist == null ? 0 : playlist.getSongsCount();

        final Track finalTrack = track;
        final Activity finalActivity = activity;
        if (currentOLSongs < currentTrackCount) {
            int remainingSpace;
            // A track already in the list takes no new slot. Example: cap 5 with 3 songs gives 2
            // for a track already present and 1 for a new one; 1 selects the singular subscription
            // toast.
            if (playlist != null && playlist.hasTrack(finalTrack)) {
                remainingSpace = currentTrackCount - currentOLSongs;
            } else {
                remainingSpace = currentTrackCount - currentOLSongs - 1;
            }
            updateOfflinePlaylist(playlist, track, activity, remainingSpace, isPurchase);
        } else if (!purchase) {
            if (currentTrackCount == 0) {
                MainApp.showToastLong(finalActivity.getString(R.string.toast_subs_unauthorized));
            } else {
                MainApp.showToastLong(finalActivity.getString(R.string.toast_subs_playlist_full, currentTrackCount.toString()));
            }
        }
    }

    /**
     * Creates the offline playlist on the server when none exists, and otherwise adds the track to
     * it. The local database, the download queue and the shared-prefs status change only after the
     * server reports success. remainingSpace only picks the subscription toast wording.
     */
    public static void updateOfflinePlaylist(Playlist playlist, final Track track, final Activity activity, final int remainingSpace, final boolean isPurchase) {
        final boolean shouldCreate;
        if (playlist == null) {
            shouldCreate = true;
            if (isPurchase) {
                // A new list takes the default name for its kind and is flagged as the purchase or
                // subscription list.
                playlist = new Playlist(DEFAULT_PURCHASED_PLAYLIST_NAME, track.getId().toString());
                playlist.setOfflinePurchaseList();
            } else {
                playlist = new Playlist(DEFAULT_SUBSCRIPTION_PLAYLIST_NAME, track.getId().toString());
                playlist.setOfflineSubscriptionList();
            }
        } else {
            shouldCreate = false;
        }

        // The track is added to the local model before the request, so the playlist passed to the
        // server call includes it; the check keeps it from being added twice.
        if (!playlist.hasTrack(track)) {
            playlist.addTrack(track);
        }

        Promise<Playlist> promise = null;
        try {
            if (shouldCreate) {
                promise = PlaylistAPI.createListenerPlaylist(playlist);
                // The dialog lets the user repeat the request through result.retry(). Cancel has
                // no listener and only closes the dialog.
                promise.setInteractiveRetryPresenter(new Promise.InteractiveRetryPresenter() {
                    @Override
                    public void present(final Promise.InteractiveRetryResult result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                        builder.setTitle(R.string.dialog_network_error)
                                .setMessage(R.string.dialog_purchase_track_save_error)
                                .setNeutralButton(R.string.dialog_cancel, null)
                                .setPositiveButton(R.string.dialog_cta_text_try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.retry();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
                promise.addListener(new PromiseListener<Playlist>() {
                    @Override
                    public void onPromiseUpdate(Promise<Playlist> promise) {
                        switch (promise.getStatus()) {
                            // The server's model replaces the local playlist, then the file is
                            // queued, then its status is saved. Creating the list ends with the
                            // created dialog rather than a toast.
                            case SUCCESS:
                                Global.getDatabaseManager().setListenerPlaylist(promise.getModel(), false);
                                queueTrackForDownload(track, activity);
                                addTrackInSharedPrefs(track, isPurchase);
                                showPlaylistCreatedDialog(activity, track, isPurchase);
                                break;
                            case FAILURE:
                                // On failure the playlist is not written to the database, nothing
                                // is queued and no status is saved.
                                MainApp.showToastShort(promise.getErrorMessage());
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                // For an existing list the server call adds only this track, and success ends with
                // a toast instead of the created dialog.
                promise = PlaylistAPI.addTrackToPlaylist(playlist, track);
                promise.setInteractiveRetryPresenter(new Promise.InteractiveRetryPresenter() {
                    @Override
                    public void present(final Promise.InteractiveRetryResult result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                        builder.setTitle(R.string.dialog_network_error)
                                .setMessage(R.string.dialog_purchase_track_save_error)
                                .setNeutralButton(R.string.dialog_cancel, null)
                                .setPositiveButton(R.string.dialog_cta_text_try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.retry();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
                promise.addListener(new PromiseListener<Playlist>() {
                    @Override
                    public void onPromiseUpdate(Promise<Playlist> promise) {
                        switch (promise.getStatus()) {
                            case SUCCESS:
                                Global.getDatabaseManager().setListenerPlaylist(promise.getModel(), false);
                                queueTrackForDownload(track, activity);
                                addTrackInSharedPrefs(track, isPurchase);

                                if (isPurchase) {
                                    MainApp.showToastLong(activity.getString(R.string.toast_purchase_download, track.getName()));
                                } else {
                                    // remainingSpace counts the slots left after this track. 0
                                    // means the track filled the list, 1 takes the singular
                                    // wording, and larger values are passed to the plural string.
                                    if (remainingSpace == 0) {
                                        MainApp.showToastLong(activity.getString(R.string.toast_subs_download_last, track.getName()));
                                    } else if (remainingSpace == 1) {
                                        MainApp.showToastLong(activity.getString(R.string.toast_subs_download_more_s, track.getName()));
                                    } else {
                                        MainApp.showToastLong(activity.getString(R.string.toast_subs_download_more_p, track.getName(), remainingSpace));
                                    }
                                }
                                break;
                            case FAILURE:
                                MainApp.showToastShort(promise.getErrorMessage());
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A JSONException from the API call is only logged, and the user sees no message.
            Log.e(TAG, e.getMessage(), e.getCause());
        }
    }

    /**
     * Records the track as not yet downloaded, expiring 10 days from now for subscriptions and
     * Integer.MAX_VALUE days from now for purchases. Entries for other tracks are kept, and an
     * existing entry for this track is replaced.
     */
    private static void addTrackInSharedPrefs(Track track, boolean isPurchase) {
        Gson gson = new GsonBuilder().create();
        Map<Integer, OfflineTrackStatus> statuses = OfflineTrackStatus.getOfflineTrackStatuses(gson);
        if (statuses == null) statuses = new HashMap<>();
        int duration = 10;
        if (isPurchase) {
            duration = Integer.MAX_VALUE;
        }
        // 24L makes the product a long, so Integer.MAX_VALUE days does not overflow int
        // arithmetic; 10 days adds 864,000,000 ms.
        statuses.put(track.getId(), new OfflineTrackStatus(false, System.currentTimeMillis() + duration * 24L * 60 * 60 * 1000));
        OfflineTrackStatus.saveOfflineTrackStatuses(statuses, gson);
    }

    /**
     * The queue ignores a track id it already holds and starts the download service. Queuing then
     * stores the current time in seconds as the dialog time, so the missing-tracks dialog stays
     * quiet for the next cool-off.
     */
    private static void queueTrackForDownload(Track track, final Activity activity) {
        ((MainApp) activity.getApplication()).getTrackDownloadQueue().downloadTrack(track);
        markLastTimeOfflineDownloadCatalogShowed(System.currentTimeMillis()/1000);
    }

    /**
     * Returns false and changes nothing when the track has no saved status. Otherwise it drops the
     * status, deletes the file, and with removeFromPlaylist also removes the track from the
     * purchase or subscription playlist (as isPurchase says), both locally and on the server.
     */
    public static boolean deleteOfflineTrackFile(Track track, File filesDir, boolean removeFromPlaylist, boolean isPurchase) {
        Gson gson = new GsonBuilder().create();
        Map<Integer, OfflineTrackStatus> statuses = OfflineTrackStatus.getOfflineTrackStatuses(gson);
        // The status map alone decides the result: a track without an entry returns false even if
        // its file exists.
        if (statuses != null && statuses.containsKey(track.getId())) {
            statuses.remove(track.getId());
            // The status is saved before the file is deleted and the delete result is ignored, so
            // the missing-file checks no longer see this track whatever delete returns.
            OfflineTrackStatus.saveOfflineTrackStatuses(statuses, gson);
            File file = new File(filesDir, TrackDownloadTask.getFilename(track));
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            if (removeFromPlaylist) {
                Playlist playlist = isPurchase ? Global.getDatabaseManager().getOfflinePurchasePlaylist() : Global.getDatabaseManager().getOfflineSubscriptionPlaylist();
                playlist.removeTrack(track);

                // The local copy is saved first. The promise from changeListenerPlaylist is not
                // observed, so a server failure goes unreported here.
                Global.getDatabaseManager().setListenerPlaylist(playlist, false);
                try {
                    PlaylistAPI.changeListenerPlaylist(playlist);
                } catch (JSONException e) {
                }
            }
            return true;
        }
        return false;
    }

    // Checks which offline playlists exist and saves the relevant track statuses into shared prefs for
    // quick access to check offline statuses.
    public static void onUserUpdated() {
        final Playlist purchasePlaylist = Global.getDatabaseManager().getOfflinePurchasePlaylist();
        final Playlist subscriptionPlaylist = Global.getDatabaseManager().getOfflineSubscriptionPlaylist();
        Log.d(TAG, "onUserUpdated: purchasePlaylist: " + purchasePlaylist +
                " subscriptionPlaylist: " + subscriptionPlaylist);

        // The subscription list's subtitle is Base64-decoded with flags 0 and turned into a String
        // with the default charset. When that text is non-empty it is parsed and stored as the
        // user's offline track count through UserManager.
        if (subscriptionPlaylist != null) {
            String subTitle = subscriptionPlaylist.getSubtitle();
            if (subTitle != null) {
                subTitle = new String(Base64.decode(subTitle, 0));
                if (subTitle.length() > 0) {
                    try {
                        Integer ol_track_count = Integer.parseInt(subTitle);
                        User user = UserManager.getUser();
                        user.setOlTrackCount("" + ol_track_count);
                        UserManager.setUser(user);
                    } catch (NumberFormatException nfe) {
                        Log.i(TAG, "Subtitle did not have the offline track count");
                    }
                }
            }
            // Subscription tracks are saved first and purchase tracks second, so a track in both
            // lists ends with the purchase values: purchased, and expiring at Long.MAX_VALUE.
            saveOfflineTracksIntoSharedPrefs(subscriptionPlaylist);
        }
        if (purchasePlaylist != null) {
            saveOfflineTracksIntoSharedPrefs(purchasePlaylist);
        }
    }

    /**
     * Merges one playlist's tracks into the status map. Existing entries are reused and get
     * downloaded, expiration and purchased reset; entries for other tracks are left as they are.
     * An empty playlist writes nothing.
     */
    public static void saveOfflineTracksIntoSharedPrefs(Playlist playlist) {
        final User user = UserManager.getUser();
        Gson gson = new GsonBuilder().create();

        Map<Integer, OfflineTrackStatus> statuses = OfflineTrackStatus.getOfflineTrackStatuses(gson);
        if (statuses == null) statuses = new HashMap<>();
        if (playlist.getSongsCount() > 0) {
            for (Integer trackId : playlist.getSongsList()) {
                OfflineTrackStatus status = statuses.get(trackId) != null ? statuses.get(trackId) :
                        new OfflineTrackStatus(false, 0L);

                // Expiry falls back to 10 days unless the user has a positive download duration.
                // Example: 7 days gives now plus 604,800,000 ms. It is recomputed on every call,
                // so each sync pushes the expiry forward.
                int ol_download_duration = 10;
                if (user != null && user.getOlDownloadDuration() > 0) {
                    ol_download_duration = user.getOlDownloadDuration();
                }
                long expiration_date = System.currentTimeMillis() + ol_download_duration * 1000L * 60 * 60 * 24;

                if (playlist.isOfflinePurchaseList()) {
                    // Purchased tracks get the largest possible expiry.
                    expiration_date = Long.MAX_VALUE;
                }

                // Downloaded reflects whether the file exists right now under
                // MainActivity.BASE_DIR, with the name the API gives for this track and user.
                status.setDownloaded(new File(MainActivity.BASE_DIR, API.getInstance().getTrackOfflineFilename(trackId, user.getId())).exists());
                status.setExpirationDate(expiration_date);
                status.setPurchased(playlist.isOfflinePurchaseList());

                if (user.getOlDownloadDuration() != null && status.getExpirationDate() == 0) {
                    status.setExpirationDateToFuture(user.getOlDownloadDuration());
                }

                statuses.put(trackId, status);
            }
            OfflineTrackStatus.saveOfflineTrackStatuses(statuses, gson);
        }
    }


    /**
     * Shown after a new offline list is created. It is not cancelable, so the user must press OK
     * or Show me.
     */
    public static void showPlaylistCreatedDialog(final Activity activity, Track track, final boolean isPurchase) {
        int res = isPurchase ? R.string.dialog_purchase_list_created_title : R.string.dialog_subs_list_created_title;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(false)
                .setTitle(res)
                .setNeutralButton(R.string.dialog_ol_list_created_ok, null);

        Integer olTrackCount = UserManager.getUser().getOlTrackCount();
        if (isPurchase) {
            builder.setMessage(activity.getResources().getString(R.string.dialog_purchase_list_created_body, track.getName()));
        } else {
            // The subscription body gives the slots left after the first track: a count of 20
            // shows 19.
            builder.setMessage(activity.getResources().getString(R.string.dialog_subs_list_created_body, track.getName(), olTrackCount - 1));
        }

        builder.setPositiveButton(R.string.dialog_ol_list_created_show_me, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The playlist is read from the database at click time, after the success handler
                // has stored the server's copy.
                Playlist playlist;
                if (isPurchase) {
                    playlist = Global.getDatabaseManager().getOfflinePurchasePlaylist();
                } else {
                    playlist = Global.getDatabaseManager().getOfflineSubscriptionPlaylist();
                }
                ViewActivity.startPlaylistFragment(activity, playlist, true);
            }
        });
        builder.show();
    }

    /**
     * Shows the missing-tracks dialog at most once per cool-off and returns whether it did. Times
     * are in seconds: last shown at 1000 with cooloff 3600 stays quiet until now passes 4600. A
     * missing key reads as 0, so the first check passes.
     */
    public static boolean showMissingOfflineTracksDialogWithCooloff(final Activity activity, long cooloff) {
        if (UserManager.getUser() == null) return false;

        long lastDisplayTime = Global.getPreferences().getLong(OFFLINE_DOWNLOAD_DIALOG_DISPLAY_TIME, 0);
        long now = System.currentTimeMillis() / 1000;
        if (now - lastDisplayTime > cooloff) {
            if (missingOfflineTrackFiles(activity.getFilesDir())) {
                // The purchase list when the user has one, else the subscription list.
                showMissingOfflineTracksDialog(activity, Global.getDatabaseManager().getOfflinePurchasePlaylist() != null);
                // Only a shown dialog restarts the cool-off; when no file is missing, the next
                // call checks again.
                markLastTimeOfflineDownloadCatalogShowed(now);
                return true;
            }
        }
        return false;
    }

    /**
     * Not cancelable. No just closes it, the neutral button opens the playlist chosen by
     * singlePlaylist, and Yes queues each missing file.
     */
    private static void showMissingOfflineTracksDialog(final Activity activity, final boolean singlePlaylist) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setCancelable(false)
                .setTitle(R.string.dialog_ol_missing_tracks_title)
                .setMessage(R.string.dialog_ol_missing_tracks_body)
                .setNegativeButton(R.string.dialog_ol_missing_tracks_no, null)
                .setNeutralButton(R.string.dialog_ol_missing_tracks_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Playlist playlist;
                        if (singlePlaylist) {
                            playlist = Global.getDatabaseManager().getOfflinePurchasePlaylist();
                        } else {
                            playlist = Global.getDatabaseManager().getOfflineSubscriptionPlaylist();
                        }
                        ViewActivity.startPlaylistFragment(activity, playlist, true);
                    }
                })
                .setPositiveButton(R.string.dialog_ol_missing_tracks_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadMissingOfflineTrackFiles(activity, singlePlaylist);
                    }
                })
                .show();
    }

    /**
     * Returns true at the first track with a saved status and no file in filesDir. With no user or
     * no statuses it returns false.
     */
    private static boolean missingOfflineTrackFiles(File filesDir) {
        User user = UserManager.getUser();
        if (user != null) {
            Map<Integer, OfflineTrackStatus> statusMap = OfflineTrackStatus.getOfflineTrackStatuses(null);
            if (statusMap != null) {
                for (Integer trackId : statusMap.keySet()) {
                    File file = new File(filesDir, TrackDownloadTask.getFilename(trackId.toString()));
                    if (!file.exists()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * numFiles counts each track whose file is missing, including ones the queue already holds and
     * therefore skips. The toast shows that count or says there is nothing to sync.
     */
    public static void downloadMissingOfflineTrackFiles(final Activity activity, final boolean singlePlaylist) {
        int numFiles = 0;
        User user = UserManager.getUser();
        if (user != null) {
            Map<Integer, OfflineTrackStatus> offlineTrackStatuses = OfflineTrackStatus.getOfflineTrackStatuses(null);
            if (offlineTrackStatuses != null) {
                for (Integer trackId : offlineTrackStatuses.keySet()) {
                    File file = new File(activity.getFilesDir(), TrackDownloadTask.getFilename(trackId.toString()));
                    TrackDownloadQueue downloadQueue = ((MainApp) activity.getApplication()).getTrackDownloadQueue();
                    if (!file.exists()) {
                        downloadQueue.downloadTrack(new Track(trackId, 0));
                        numFiles++;
                    }
                }
            }
        }

        if (numFiles > 0) {
            MainApp.showToastLong(activity.getString(R.string.toast_ol_syncing, numFiles));
        } else {
            MainApp.showToastLong(activity.getString(R.string.toast_ol_nothing_to_sync));
        }
    }

    private static void markLastTimeOfflineDownloadCatalogShowed(long time) {
        SharedPreferences.Editor prefs = Global.getPreferences().edit();
        prefs.putLong(OfflineManager.OFFLINE_DOWNLOAD_DIALOG_DISPLAY_TIME, time);
        // commit writes synchronously, so the new time is stored before the caller continues.
        prefs.commit();
    }

}
