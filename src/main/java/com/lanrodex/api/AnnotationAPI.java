/*
 * Builds requests for the annotation handler on the music endpoint. Each method packs its
 * arguments into string parameters, passes them to BaseAPI.sendRequest with isMovie false, and
 * returns the Promise at once. Its Listener runs only when the server reports success; it casts
 * the data field to the expected JSON type, wraps it in a model and marks the promise SUCCESS,
 * while BaseAPI handles failures and retries.
 */
package com.lanrodex.api;

import android.text.TextUtils;

import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Sync;
import com.lanrodex.api.model.Tracks;
import com.lanrodex.api.promise.Promise;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationAPI extends BaseAPI {

    private static final String TAG = "AnnotationAPI";

    private static final String KEY_HANDLER_SYNC = "annotation";

    private static final String KEY_METHOD_SYNC = "syncAnnotations";
    private static final String KEY_SYNC_TIMESTAMP = "timestamp";

    private static final String KEY_METHOD_TRACK_ANNOTATION = "getAnnotationForTracks";
    private static final String KEY_TRACK_IDS = "track_ids";

    private static final String KEY_METHOD_ARTIST_ANNOTATION = "getAnnotationForArtist";
    private static final String KEY_ARTIST_ID = "artist_id";


    public static Promise<Sync> sync(long timestamp) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        // The caller passes milliseconds, but the parameter is sent in whole seconds through
        // integer division, so 1500999 becomes 1500.
        params.put(KEY_SYNC_TIMESTAMP, Long.valueOf(timestamp / 1000).toString());

        final Promise<Sync> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_SYNC, KEY_METHOD_SYNC, params, promise, new Listener() {

            @Override
            public void onSuccess(Body body) throws JSONException {
                promise.setStatus(Promise.Status.SUCCESS);
                // The data must be a JSONObject here. Any other type throws ClassCastException
                // inside BaseAPI's onResponse, which sends the call down the failure path.
                promise.setModel(new Sync((JSONObject) body.getData()));
                promise.notifyUpdate();
            }
        });
        return promise;
    }

    public static Promise<Tracks> getAnnotationForTrackIds(List<Integer> trackIds)
            throws JSONException {
        // An empty list is rejected before any request is sent. The ids go out as one
        // comma-separated string, so [3, 7, 9] becomes 3,7,9.
        if (Util.isEmpty(trackIds))
            throw new IllegalArgumentException("Track IDs is required");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_TRACK_IDS, TextUtils.join(",", trackIds));

        final Promise<Tracks> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_SYNC, KEY_METHOD_TRACK_ANNOTATION, params, promise, new
                Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        // Here the data is expected as a JSONArray rather than an object.
                        promise.setModel(new Tracks((JSONArray) body.getData()));
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

    public static Promise<Artist> getAnnotationForArtist(int id) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        // Unlike the track method, there is no check on id; any int is sent as its decimal string.
        params.put(KEY_ARTIST_ID, Integer.valueOf(id).toString());

        final Promise<Artist> promise = new Promise<>();
        sendRequest(false, KEY_HANDLER_SYNC, KEY_METHOD_ARTIST_ANNOTATION, params, promise, new
                Listener() {

                    @Override
                    public void onSuccess(Body body) throws JSONException {
                        promise.setStatus(Promise.Status.SUCCESS);
                        promise.setModel(new Artist((JSONObject) body.getData()));
                        promise.notifyUpdate();
                    }
                });
        return promise;
    }

}
