/*
 * Wraps an ordered list of Track objects so it can be converted to and from a JSON array and
 * edited. Because Track.equals compares ids, hasTrack and removeTrack match any track with the
 * same id, not only the same object.
 */
package com.lanrodex.api.model;

import android.util.Log;

import com.lanrodex.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracks {
	private static final String TAG = Tracks.class.getSimpleName();
	protected List<Track> tracks = new ArrayList<Track>();

	public Tracks() {
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes through either reference
	 * show in both; null leaves the empty list.
	 */
	public Tracks(List<Track> songs) {
		if (songs != null) {
			this.tracks = songs;
		}
	}
	
	/**
	 * A null array gives an empty collection. An element whose Track constructor throws
	 * JSONException is logged and skipped, so the result can be shorter than the array.
	 */
	public Tracks(JSONArray songs) {
		if (songs == null) {
			return;
		}
		JSONObject songJson = null;
		for (int i = 0; i < songs.length(); i++) {
			songJson = songs.optJSONObject(i);
			try {
                tracks.add(new Track(songJson));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to add track from JSON: " + songJson, e);
			}
		}
	}

	public Tracks(String jsonSongs) throws JSONException {
		this(new JSONArray(jsonSongs));
	}
	
	public JSONArray toJSONObject() {
		JSONArray songsJson = new JSONArray();
        for (Track song : tracks) {
        	songsJson.put(song.toJSONObject());
        }
        
		return songsJson;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	public boolean hasTrack(Track track) {
		return tracks != null && tracks.contains(track);
	}

	/**
	 * Unlike the list constructor, copies the elements into a fresh list; null or empty input
	 * leaves it empty.
	 */
	public void setTracks(List<Track> songs) {
		tracks = new ArrayList<Track>();
		if (!Util.isEmpty(songs)) {
			tracks.addAll(songs);
		}
	}
	
	public List<Track> getTracks() {
		return tracks;
	}

	public Track getFirstTrack() {
		return Util.isEmpty(tracks) ? null : tracks.get(0);
	}

	public void removeTrack(Track song) {
		if (tracks != null) {
			tracks.remove(song);
		}
	}
	
	public void addTrack(Track song) {
		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}
		tracks.add(song);
	}
	
	public void addTracks(List<Track> songs) {
		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}
		tracks.addAll(songs);
	}
	
	/**
	 * Returns ids in list order, for example [12, 7] for two tracks, and a new empty list when
	 * there are none.
	 */
	public ArrayList<Integer> toSongIds() {
		if (Util.isEmpty(tracks))
			return new ArrayList<Integer>();
		ArrayList<Integer> ids = new ArrayList<Integer>(tracks.size());
		for (Track track : tracks)
			ids.add(track.getId());
		return ids;
	}

	/**
	 * Gives INVALID_ID (-1) rather than null when the list is empty.
	 */
	public Integer getFirstSongId() {
		if (Util.isEmpty(tracks))
			return Track.INVALID_ID;
		return tracks.get(0).getId();
	}
}
