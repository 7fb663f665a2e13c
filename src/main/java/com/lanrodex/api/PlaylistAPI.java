/*
 * Wraps the remote "playlist" handler as static calls that each return a Promise and fill it in
 * later. Every method builds a string map of arguments and passes it to the inherited sendRequest,
 * together with the handler name, a method name, the promise and a Listener. That Listener's
 * onSuccess turns the response data into a model. Reads of catalogs, featured lists, videos and
 * the listener's own playlists send only a checksum, while writes carry playlist and track ids
 * taken from model objects. On success every listener calls setStatus, setModel and notifyUpdate
 * in that order.
 */
package com.lanrodex.api;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Thumb;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Videos;
import com.lanrodex.api.promise.Promise;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so calls go through the class itself rather than an instance.
 */
public class PlaylistAPI extends BaseAPI {
    /**
     * Remote method names sent alongside KEY_HANDLER_PLAYLIST; each request method below uses
     * exactly one of them.
     */
    private final static String KEY_METHOD_BROWSE_COLLECTION = "getBrowseCollection";
    private static final String KEY_METHOD_SUPER_FEATURED = "getSuperfeatured";
    private static final String KEY_METHOD_FEATURED = "getFeatured";
    private static final String KEY_METHOD_VIDEOS = "getVideos";
    private static final String KEY_METHOD_LISTENER_PLAYLISTS = "getListenerPlaylists";
    private static final String KEY_METHOD_PLAYLIST = "getPlaylist";
    private static final String KEY_METHOD_CREATE_PLAYLIST = "createListenerPlaylist";
    private static final String KEY_METHOD_CHANGE_PLAYLIST = "changeListenerPlaylist";
    private static final String KEY_METHOD_DELETE_PLAYLIST = "deleteListenerPlaylist";

    private final static String KEY_METHOD_ADD_TRACK_TO_PLAYLIST = "addTrackToListenerPlaylist";
    private final static String KEY_METHOD_REMOVE_TRACK_FROM_PLAYLIST = "removeTrackFromListenerPlaylist";

    private static final String KEY_METHOD_LIKES = "getLikes";

    /**
     * Handler name shared by every request in this class, so all of them go out under the same
     * handler.
     */
    private static final String KEY_HANDLER_PLAYLIST = "playlist";


    /**
     * Argument keys for the request maps; the values sent under them are always strings, since
     * each args map is String-to-String.
     */
    private final static String KEY_PLAYLIST_NAME = "playlist_name";
    private final static String KEY_PLAYLIST_ID = "playlist_id";
    private final static String KEY_PLAYLIST_SONG_IDS = "song_ids";
    private final static String KEY_PLAYLIST_TYPE = "playlist_type";
    private static final String KEY_CHECKSUM = "checksum";
    private final static String KEY_PLAYLIST_TRACK_ID = "track_id";


    /**
     * Sends the checksum as the only argument and, on success, builds a Catalog.Catalogs from the
     * response's data object. The promise is returned as soon as sendRequest returns, and the
     * listener fills it in whenever onSuccess runs.
     */
    public static Promise<Catalog.Catalogs> getBrowseCollection(String checksum) throws JSONException {
        final Promise<Catalog.Catalogs> promise = new Promise<>();

        Map<String, String> args = new HashMap<>();
        args.put(KEY_CHECKSUM, checksum);

        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_BROWSE_COLLECTION, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        // Status and model are set before notifyUpdate, so anything reacting to
                        // the update can read both.
                        promise.setStatus(Promise.Status.SUCCESS);
                        // The cast assumes the response data is a JSON object; any other shape
                        // throws ClassCastException out of onSuccess, and the promise is never
                        // marked successful.
                        promise.setModel(new Catalog.Catalogs((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Same checksum-only request shape as getBrowseCollection. The SUPERFEATURED tag passed to
     * Playlists is what separates this result from the FEATURED and USER lists that the sibling
     * methods build from the same kind of response.
     */
    public static Promise<Playlists> getSuperFeatured(String checksum) throws JSONException {
        final Promise<Playlists> promise = new Promise<>();
        Map<String, String> args = new HashMap<>();
        args.put(KEY_CHECKSUM, checksum);
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_SUPER_FEATURED, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlists((JSONObject) body.getData(), Playlists.PlaylistsType.SUPERFEATURED));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Requests getFeatured with the checksum and tags the parsed Playlists as FEATURED.
     */
    public static Promise<Playlists> getFeatured(String checksum) throws JSONException {
        final Promise<Playlists> promise = new Promise<>();

        Map<String, String> args = new HashMap<>();
        args.put(KEY_CHECKSUM, checksum);


        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_FEATURED, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlists((JSONObject) body.getData(), Playlists.PlaylistsType.FEATURED));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Requests getVideos with the checksum and wraps the response object in a Videos model.
     */
    public static Promise<Videos> getVideos(String checksum) throws JSONException {
        final Promise<Videos> promise = new Promise<>();

        Map<String, String> args = new HashMap<>();
        args.put(KEY_CHECKSUM, checksum);
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_VIDEOS, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Videos((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }


    /**
     * Fetches the listener's own playlists; the parsed Playlists is tagged USER, unlike the
     * featured variants.
     */
    public static Promise<Playlists> getListenerPlaylists(String checksum) throws JSONException {
        final Promise<Playlists> promise = new Promise<>();
        Map<String, String> args = new HashMap<>();
        args.put(KEY_CHECKSUM, checksum);
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_LISTENER_PLAYLISTS, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlists((JSONObject) body.getData(), Playlists.PlaylistsType.USER));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }


    /**
     * Builds a new playlist from p's title, joined song ids and type; p's id is not sent. The
     * promise's model is a fresh Playlist built from the response rather than p itself, so any id
     * the response carries appears only on that new object. A null p throws
     * IllegalArgumentException before any request is made.
     */
    public static Promise<Playlist> createListenerPlaylist(Playlist p) throws JSONException {
        if (p == null) {
            throw new IllegalArgumentException("Playlist is required");
        }
        final HashMap<String, String> args = new HashMap<>();
        args.put(KEY_PLAYLIST_NAME, p.getTitle());
        args.put(KEY_PLAYLIST_SONG_IDS, p.joinSongIds());
        // String concatenation gives the printed form of whatever getPlaylistType returns, and
        // that text is what goes out.
        args.put(KEY_PLAYLIST_TYPE, "" + p.getPlaylistType());
        final Promise<Playlist> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_CREATE_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlist((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Loads one playlist by numeric id. The id is not range-checked, so 0 or a negative value is
     * sent as is; for example, pid 42 becomes the argument "42".
     */
    public static Promise<Playlist> getPlaylist(final int pid) throws JSONException {
        final HashMap<String, String> args = new HashMap<>();
        args.put(KEY_PLAYLIST_ID, new Integer(pid).toString());
        final Promise<Playlist> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlist((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Sends id, title, joined song ids and type of p. The promise carries only true on success,
     * not an updated Playlist, so the caller keeps using its own p.
     */
    public static Promise<Boolean> changeListenerPlaylist(Playlist p) throws JSONException {
        if (p == null) {
            throw new IllegalArgumentException("Playlist is required");
        }
        final HashMap<String, String> args = new HashMap<>();
        // p.getId() must be non-null here, or toString throws NullPointerException before any
        // request is made.
        args.put(KEY_PLAYLIST_ID, p.getId().toString());
        args.put(KEY_PLAYLIST_NAME, p.getTitle());
        args.put(KEY_PLAYLIST_SONG_IDS, p.joinSongIds());
        args.put(KEY_PLAYLIST_TYPE, "" + p.getPlaylistType());
        final Promise<Boolean> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_CHANGE_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        // The model is a constant true; the response body is not read.
                        promise.setModel(true);
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Adds a single track by sending only the two ids, then returns the whole playlist rebuilt
     * from the response; the caller's p is not modified by this code.
     */
    public static Promise<Playlist> addTrackToPlaylist(Playlist p, Track t) throws JSONException {
        if (p == null || t == null) {
            throw new IllegalArgumentException("Playlist and Track are required");
        }
        final HashMap<String, String> args = new HashMap<>();
        args.put(KEY_PLAYLIST_ID, p.getId().toString());
        args.put(KEY_PLAYLIST_TRACK_ID, t.getId().toString());
        final Promise<Playlist> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_ADD_TRACK_TO_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlist((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Mirror of addTrackToPlaylist that uses the remove method name with the same two ids; being
     * private, it can only be called from inside this class.
     */
    private static Promise<Playlist> removeTrackFromPlaylist(Playlist p, Track t) throws JSONException {
        if (p == null || t == null) {
            throw new IllegalArgumentException("Playlist and Track are required");
        }
        final HashMap<String, String> args = new HashMap<>();
        args.put(KEY_PLAYLIST_ID, p.getId().toString());
        args.put(KEY_PLAYLIST_TRACK_ID, t.getId().toString());
        final Promise<Playlist> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_REMOVE_TRACK_FROM_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Playlist((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Deletes by id and type only; the title and songs of p are not sent. Success is reported as
     * true, and the body is not read.
     */
    public static Promise<Boolean> deleteListenerPlaylist(Playlist p) throws JSONException {
        if (p == null) {
            throw new IllegalArgumentException("Playlist is required");
        }
        final HashMap<String, String> args = new HashMap<>();
        args.put(KEY_PLAYLIST_ID, p.getId().toString());
        args.put(KEY_PLAYLIST_TYPE, "" + p.getPlaylistType());
        final Promise<Boolean> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_DELETE_PLAYLIST, args, promise,
                new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(true);
                        promise.notifyUpdate();
                    }
                });

        return promise;
    }

    /**
     * Takes no arguments, so null is passed in place of the argument map; the response object
     * becomes a Thumb model.
     */
    public static Promise<Thumb> getLikes() throws JSONException {
        final Promise<Thumb> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_PLAYLIST, KEY_METHOD_LIKES, null,
                promise, new Listener() {
                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Thumb((JSONObject) body.getData()));
                        promise.notifyUpdate();

                    }
                });

        return promise;
    }


}
