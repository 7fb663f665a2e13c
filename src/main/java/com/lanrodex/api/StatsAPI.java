/*
 * Fetches per-track like counts from the remote "stats" handler for a timestamp given in seconds.
 * The listener reads the response object as a map from track id keys to integer counts, and turns
 * each entry into a Track built from just those two numbers.
 */
package com.lanrodex.api;

import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsAPI extends BaseAPI{
	private final static String KEY_METHOD_STATS_SONG = "getSongStats";
	private static final String KEY_HANDLER_STATS = "stats";
	private static final String KEY_STATS_TIMESTAMP = "timestamp_seconds";
	private final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);    
	
    /**
     * The value goes out under timestamp_seconds, so callers pass seconds.
     */
    public static Promise<List<Track>> getLikesCount(long timestampSeconds)
    		throws JSONException {
		final HashMap<String, String> args = new HashMap<String, String>();
		// Sent as plain decimal text; for example, 1500000000L becomes "1500000000".
		args.put(KEY_STATS_TIMESTAMP, new Long(timestampSeconds).toString());	
		final Promise<List<Track>> promise = new Promise<List<Track>>();
		sendRequest(false, KEY_HANDLER_STATS, KEY_METHOD_STATS_SONG, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						List<Track> tracks = new ArrayList<Track>();
						JSONObject o = (JSONObject)body.getData();
						// Each key is parsed as a track id; for example, {"17": 3} yields a Track
						// built from 17 and 3. A non-numeric key throws NumberFormatException, and
						// a non-integer value throws JSONException. The list follows the object's
						// key iteration order, which org.json does not tie to the order in the
						// response text.
						Iterator<String> iter = o.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							int trackId = Integer.valueOf(key);
							int likeCount = o.getInt(key);
							Track t = new Track(trackId, likeCount);
							tracks.add(t);
						}
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(tracks);
						promise.notifyUpdate();
					}
				});

		return promise;
    }
}
