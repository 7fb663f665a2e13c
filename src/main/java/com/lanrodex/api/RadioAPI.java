/*
 * Wraps the remote "radio" handler for fetching one station, fetching the list of stations,
 * fetching the tracks for a station, and recording a thumb vote on a track. Each method validates
 * its input and sends a string argument map through the inherited sendRequest. Its listener then
 * turns the response into models on the returned Promise. Station and playlist requests need a
 * station with a positive id, while the thumb call treats the station as optional.
 */
package com.lanrodex.api;

import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.promise.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioAPI extends BaseAPI{
	private final static String KEY_METHOD_RADIO_STATION = "getRadioStation";
	private final static String KEY_METHOD_RADIO_STATIONS = "getRadioStations";
	private final static String KEY_METHOD_RADIO_PLAYLIST = "getRadioPlaylist";
	private final static String KEY_METHOD_TRACK_THUMB = "setTrackThumb";
	
	private final static String KEY_STATION_ID = "stationId";
	private final static String KEY_TRACK_ID = "track_id";
	private final static String KEY_THUMB_STATUS = "thumb";
	
	private static final String KEY_HANDLER_RADIO = "radio";
	
	public static Promise<Station> getRadioStation(Station s)
			throws JSONException {
		// Rejects a null station or an id of 0 or below before any request; a null id would
		// instead throw NullPointerException from intValue.
		if (s == null || s.getId().intValue() <= 0)
			throw new IllegalArgumentException("Station is required");
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_STATION_ID, s.getId().toString());
		final Promise<Station> promise = new Promise<Station>();
		sendRequest(false, KEY_HANDLER_RADIO, KEY_METHOD_RADIO_STATION, args, promise,
				new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						promise.setStatus(Promise.Status.SUCCESS);
						// The result is a new Station built from the response, not the s passed
						// in.
						promise.setModel(new Station((JSONObject) body.getData()));
						promise.notifyUpdate();
					}
				});

		return promise;
	}

	/**
	 * Takes no arguments. The response data must be a JSON array of station objects, and an empty
	 * array yields an empty list.
	 */
	public static Promise<List<Station>> getRadioStations()
			throws JSONException {
		final Promise<List<Station>> promise = new Promise<List<Station>>();
		sendRequest(false, KEY_HANDLER_RADIO, KEY_METHOD_RADIO_STATIONS, null,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						final List<Station> stations = new ArrayList<Station>();
						JSONArray array = (JSONArray) body.getData();
						for (int i = 0; i < array.length(); i++) {
							// getJSONObject throws JSONException if an element is not an object,
							// which aborts the whole list before the promise is updated.
							stations.add(new Station(array.getJSONObject(i)));
						}
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(stations);
						promise.notifyUpdate();
					}
				});

		return promise;
	}

	/**
	 * Uses the same station check as getRadioStation; each element of the response array becomes
	 * one Track, in the array's order.
	 */
	public static Promise<List<Track>> getRadioPlaylist(Station s)
			throws JSONException {
		if (s == null || s.getId().intValue() <= 0)
			throw new IllegalArgumentException("Station is required");

		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_STATION_ID, s.getId().toString());
		final Promise<List<Track>> promise = new Promise<List<Track>>();
		sendRequest(false, KEY_HANDLER_RADIO, KEY_METHOD_RADIO_PLAYLIST, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						final List<Track> tracks = new ArrayList<Track>();
						JSONArray array = (JSONArray) body.getData();
						for (int i = 0; i < array.length(); i++) {
							tracks.add(new Track(array.getJSONObject(i)));
						}
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(tracks);
						promise.notifyUpdate();
					}
				});

		return promise;
	}

	public static Promise<Boolean> setTrackThumb(Track t, Station s, Track.ThumbStatus status)
			throws JSONException {
		// The track must be non-null with a positive id, and the status must be non-null; the
		// station, by contrast, may be null.
		if (t == null || t.getId().intValue() <= 0)
			throw new IllegalArgumentException("Track is required");

		if (status == null) 
			throw new IllegalArgumentException("Thumb status is required");
		
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_TRACK_ID, t.getId().toString());
		// The thumb value is sent as the toString text of status.
		args.put(KEY_THUMB_STATUS, status.toString());
		// When s is null or its id fails Util.isId, the station key is still sent but with an
		// empty string, so the request always carries all three keys.
		args.put(KEY_STATION_ID, s != null && Util.isId(s.getId()) ? s.getId().toString() : "");
		
		final Promise<Boolean> promise = new Promise<Boolean>();
		sendRequest(false, KEY_HANDLER_RADIO, KEY_METHOD_TRACK_THUMB, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(true);
						promise.notifyUpdate();
					}
				});

		return promise;
	}
}
