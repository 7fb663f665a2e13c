/*
 * Turns an incoming intent, either a deep-link URI or push extras, into an entity type and id,
 * then loads that entity and opens it or starts radio playback. handleIntent parses the intent and
 * passes it to one of four private helpers. Three of them, for a playlist, an artist or a track
 * list, attach a PromiseListener that shows a progress dialog while LOADING, dismisses it on
 * SUCCESS or FAILURE, and on success opens a ViewActivity fragment. The station helper stores the
 * fetched station list and plays the requested station. Each listener keeps its own dialog; the
 * class holds no shared state.
 */
package com.lanrodex.arifzefen.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.lanrodex.api.AnnotationAPI;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.RadioAPI;
import com.lanrodex.api.Util;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Tracks;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.Constant;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.common.Global;
import com.lanrodex.media.RadioPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IntentUtil {
    private static final String TAG = "IntentUtil";

    /**
     * True when the intent carries a data URI, or when its action string equals MainActivity's
     * class name; callers can use this to decide whether handleIntent has anything to read.
     */
    public static boolean hasIntent(Intent intent) {
        return intent != null
                && (intent.getData() != null || MainActivity.class.getName().equals(
                intent.getAction()));
    }

    /**
     * Reads either a URI shaped "<type>/<id>[/<name>]" with an optional "title" query, or string
     * extras "title", "type" and "eId". When a data URI is present, its extras are ignored.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        // Starts as "", but on the URI path getQueryParameter replaces it, possibly with null;
        // that null is what lets the third path segment supply the title below.
        String title = "";
        Integer type = null;
        String eId = null;

        // Any exception while parsing, including Integer.valueOf on a non-numeric "type" extra, is
        // logged and the whole intent is abandoned.
        try {
            if (intent.getData() != null) {
                title = intent.getData().getQueryParameter(Constant.URI_TITLE_PARAM);
                List<String> parts = intent.getData().getPathSegments();
                // A third segment (the name ShareManager puts in song links) is the title when
                // there is no "title" query. Fewer segments, or an unknown type word, leave type
                // null, and the intent is then ignored.
                if (parts != null && parts.size() >= 2) {
                    eId = parts.get(1);
                    if (title == null && parts.size() >= 3) {
                        title = parts.get(2);
                    }
                    String typeStr = parts.get(0);
                    if (typeStr.equalsIgnoreCase(Constant.URI_SONG_PATH)) {
                        type = Constant.TYPE_SONGLIST;
                    } else if (typeStr.equalsIgnoreCase(Constant.URI_ARTIST_PATH)) {
                        type = Constant.TYPE_ARTIST;
                    } else if (typeStr.equalsIgnoreCase(Constant.URI_PLAYLIST_PATH)) {
                        type = Constant.TYPE_PLAYLIST;
                    } else if (typeStr.equalsIgnoreCase(Constant.URI_STATION_PATH)) {
                        type = Constant.TYPE_STATION;
                    }
                }
            } else if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                title = intent.getExtras().getString(Constant.PUSH_TITLE, "");
                // The type extra is a numeric string, and a missing one defaults to "0"; a value
                // that matches no case leaves the switch below without doing anything.
                type = Integer.valueOf(intent.getExtras().getString(Constant.PUSH_TYPE, "0"));
                // A missing id becomes "", which the emptiness check below then rejects.
                eId = intent.getExtras().getString(Constant.PUSH_ENTITY_ID, "");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e.getCause());
            return;
        }

        // Both a type and an id are required; a URI with fewer than two segments or an unknown
        // type word arrives here with type still null.
        if (Util.isEmpty(type) || Util.isEmpty(eId)) {
            return;
        }

        // An id that is not a number drops the intent, as a parse failure above does.
        try {
            switch (type) {
                case Constant.TYPE_SONGLIST:
                    // eId is a comma-separated list of track ids, e.g. "12,40,7" gives [12, 40, 7].
                    List<Integer> trackIds = new ArrayList<>();
                    if (!Util.isEmpty(eId)) {
                        for (String trackId : eId.split(",")) {
                            trackIds.add(Integer.valueOf(trackId));
                        }
                    }
                    // Guards against an id made only of separators: for example "," splits into no
                    // parts, so no request is made.
                    if (trackIds.size() == 0) {
                        return;
                    }

                    // The title may be null here when the link had neither a "title" query nor a
                    // third path segment.
                    syncAndShowTrackList(activity, trackIds, title);
                    break;
                case Constant.TYPE_PLAYLIST:
                    syncAndShowPlaylist(activity, Integer.valueOf(eId));
                    break;
                case Constant.TYPE_ARTIST:
                    syncAndShowArtist(activity, Integer.valueOf(eId));
                    break;
                case Constant.TYPE_STATION:
                    // If the station is already in the local database and a player exists,
                    // playback switches at once without a network call; otherwise the full station
                    // list is fetched first.
                    Station station = Global.getDatabaseManager().getStation(Integer.valueOf(eId));
                    RadioPlayer player = MainApp.getPlayer();
                    if (station == null || player == null) {
                        syncAndPlayStation(activity, Integer.valueOf(eId));
                    } else {
                        player.setStation(station, true);
                        // The chosen station is also written back through the database manager,
                        // the same way syncAndPlayStation does after a fetch.
                        Global.getDatabaseManager().setStation(station);
                    }
                    break;

            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Requests the playlist by id. A JSONException thrown while building the request is reported
     * right away with a toast; later errors arrive as a FAILURE status on the promise.
     */
    private static void syncAndShowPlaylist(final Activity activity, final int playlistId) {
        try {
            PlaylistAPI.getPlaylist(playlistId).addListener(new PromiseListener<Playlist>() {
                private ProgressDialog dialog;

                @Override
                public void onPromiseUpdate(Promise<Playlist> promise) {
                    switch (promise.getStatus()) {
                        case LOADING:
                            // Dismissing first means a repeated LOADING update replaces the dialog
                            // instead of stacking a second one over it.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // The dialog is indeterminate and cannot be cancelled, so it stays up
                            // until SUCCESS or FAILURE dismisses it.
                            dialog = UIUtil.showProgressDialog(activity, activity.getString(R.string.dialog_title_loading),
                                    activity.getString(R.string.push_dialog_playlist_loading), true, false);
                            break;
                        case SUCCESS:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Playlist playlist = promise.getModel();
                            // A null model or an id rejected by Util.isId closes the dialog and
                            // shows nothing, with no toast.
                            if (playlist != null && Util.isId(playlist.getId())) {
                                ViewActivity.startPlaylistFragment(activity, playlist, false);
                            }
                            break;

                        case FAILURE:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Failure reuses the playback error string rather than a
                            // playlist-specific one.
                            MainApp.showToastLong(R.string.push_dialog_playback_error);
                            Log.e(TAG, "Failed to load annotations for for " + playlistId);
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Failed loading playlist ID: " + playlistId, e);
            MainApp.showToastLong(R.string.push_dialog_playback_error);
        }
    }

    /**
     * Same LOADING, SUCCESS and FAILURE pattern as syncAndShowPlaylist, but the request fetches
     * artist annotations by id, and the artist is saved locally before its view opens.
     */
    private static void syncAndShowArtist(final Activity activity, final int artistId) {
        try {
            AnnotationAPI.getAnnotationForArtist(artistId).addListener(new PromiseListener<Artist>() {
                private ProgressDialog dialog;

                @Override
                public void onPromiseUpdate(Promise<Artist> promise) {
                    switch (promise.getStatus()) {
                        case LOADING:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = UIUtil.showProgressDialog(activity, activity.getString(R.string.dialog_title_loading),
                                    activity.getString(R.string.push_dialog_artist_loading), true, false);
                            break;
                        case SUCCESS:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Artist artist = promise.getModel();
                            if (artist != null && Util.isId(artist.getId())) {
                                // The artist is stored before the fragment starts, so the database
                                // already holds it when the view opens.
                                Global.getDatabaseManager().setArtist(artist);
                                ViewActivity.startArtistFragment(activity, artist);
                            }
                            break;

                        case FAILURE:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            MainApp.showToastLong(R.string.push_dialog_playback_error);
                            Log.e(TAG, "Failed to load annotations for for " + artistId);
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Failed loading artist ID: " + artistId, e);
            MainApp.showToastLong(R.string.push_dialog_playback_error);
        }
    }

    /**
     * Fetches annotations for the given track ids and wraps the returned tracks in a local
     * playlist named by the title. A JSONException while building the request shows the error
     * toast immediately.
     */
    private static void syncAndShowTrackList(final Activity activity, final List<Integer> trackIds, final String title) {
        try {
            AnnotationAPI.getAnnotationForTrackIds(trackIds).addListener(new PromiseListener<Tracks>() {
                private ProgressDialog dialog;

                @Override
                public void onPromiseUpdate(Promise<Tracks> promise) {
                    switch (promise.getStatus()) {
                        case LOADING:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = UIUtil.showProgressDialog(activity, activity.getString(R.string.dialog_title_loading),
                                    activity.getString(R.string.push_dialog_playlist_loading), true, false);
                            break;
                        case SUCCESS:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Tracks tracks = promise.getModel();
                            // An empty or null result only closes the dialog; no view opens and no
                            // toast is shown.
                            if (tracks != null && tracks.getTracks().size() > 0) {
                                Playlist playlist = new Playlist(title, tracks.getTracks());
                                // The playlist is built here from the fetched tracks rather than
                                // loaded from the server, so it gets id 0 instead of a server id.
                                playlist.setId(0);

                                ViewActivity.startPlaylistFragment(activity, playlist, false);
                            }
                            break;

                        case FAILURE:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            MainApp.showToastLong(R.string.push_dialog_playback_error);
                            Log.e(TAG, "Failed to load annotations for for " + title);
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Failed loading songs w/ title: " + title, e);
            MainApp.showToastLong(R.string.push_dialog_playback_error);
        }
    }

    /**
     * Fetches the complete radio station list rather than a single station, stores all of it, then
     * looks up eId in the refreshed data. Any exception while setting up the request shows the
     * station error toast, without logging.
     */
    private static void syncAndPlayStation(final Activity activity, final Integer eId) {
        try {
            RadioAPI.getRadioStations().addListener(new PromiseListener<List<Station>>() {
                private ProgressDialog dialog;

                @Override
                public void onPromiseUpdate(Promise<List<Station>> promise) {
                    switch (promise.getStatus()) {
                        case LOADING:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = UIUtil.showProgressDialog(activity, activity.getString(R.string.dialog_title_loading),
                                    activity.getString(R.string.radio_dialog_loading), true, false);
                            break;
                        case SUCCESS:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // The stored list is replaced before the lookup, so getStation sees
                            // the freshly fetched stations.
                            Global.getDatabaseManager().setStations(promise.getModel());

                            Station station = Global.getDatabaseManager().getStation(eId);
                            RadioPlayer player = MainApp.getPlayer();
                            if (station != null && player != null) {
                                player.setStation(station, true);
                                Global.getDatabaseManager().setStation(station);
                                // Breaking only inside this branch is what lets the other outcomes
                                // of SUCCESS continue into the FAILURE handling below.
                                break;
                            }
                            // Station still unknown or no player: report it as a failure

                        case FAILURE:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            MainApp.showToastLong(R.string.push_dialog_station_error);
                            Log.e(TAG, "Failed to load annotations for for " + eId);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            MainApp.showToastLong(R.string.push_dialog_station_error);
        }
    }
}
