/*
 * Parses one sync response into tracks, artists, interactions and an optional playlist, building
 * each item with its model class. The three arrays are required. The playlist is built from a
 * title and a comma-separated string of song ids.
 */
package com.lanrodex.api.model;

import android.util.Log;

import com.lanrodex.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {

    // Constants
    private static final String TAG = "Sync";
    private static final String KEY_TRACKS = "tracks";
    private static final String KEY_ARTISTS = "artists";
    private static final String KEY_ACTIONS = "interactions";
    private static final String PLAYLIST = "sync_playlist";
    // Variables
    private ArrayList<Track> tracks = new ArrayList<>();
    private ArrayList<Artist> artists;
    private ArrayList<Action> actions;
    private Playlist playlist;


    public List<Track> getTracks() {
        return tracks;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public List<Action> getActions() {
        return actions;
    }

    public Playlist getPlaylist() {
        return playlist;
    }


    public Sync(JSONObject obj) throws JSONException {
        // Get Tracks
        JSONArray tracksArr = obj.getJSONArray(KEY_TRACKS);
        for (int i = 0; i < tracksArr.length(); i++) {
            tracks.add(new Track(tracksArr.getJSONObject(i)));
        }
        // Get Artists
        artists = new ArrayList<>();
        JSONArray artistsArr = obj.getJSONArray(KEY_ARTISTS);
        for (int i = 0; i < artistsArr.length(); i++) {
            artists.add(new Artist(artistsArr.getJSONObject(i)));
        }
        // Get Actions
        actions = new ArrayList<>();
        JSONArray actionsArr = obj.getJSONArray(KEY_ACTIONS);
        for (int i = 0; i < actionsArr.length(); i++) {
            // Each action is also given its position in the interactions array.
            actions.add(new Action(i, actionsArr.getJSONObject(i)));
        }
        // Get Playlist
        if (Util.has(obj, PLAYLIST)) {
            // Both title and songs must be present; Playlist parses songs as comma-separated
            // integer ids.
            JSONObject plistObj = obj.getJSONObject(PLAYLIST);
            String title = plistObj.getString("title");
            String songs = plistObj.getString("songs");
            playlist = new Playlist(title, songs);
        }

        // Logs the whole response at debug level, only after every part has parsed.
        Log.d(TAG, "Sync created w/: \n\n" + obj + "\n\n");
    }
}
