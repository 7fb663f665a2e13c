/*
 * Holds one batch of playlists together with the checksum that came with it and the category it
 * belongs to. The batch is read from a JSON string or object whose payload array holds playlist
 * objects, and toJSONObject writes the same payload and checksum keys back. The type is never
 * written and comes only from the caller. Each PlaylistsType supplies a storage key and a checksum
 * key derived from it.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlists {

    private static final String KEY_CHECKSUM = "checksum";
    private static final String KEY_PAYLOAD = "payload";

    public final List<Playlist> list;
    public final String checksum;
    public final PlaylistsType type;

    public Playlists(List<Playlist> list, String checksum, PlaylistsType type) {
        // A null or empty list is replaced by a new one so that add and remove work; a non-empty
        // list is kept as given, so changes reach the caller's list.
        this.list = Util.isEmpty(list) ? new ArrayList<Playlist>() : list;
        this.checksum = checksum;
        this.type = type;
    }

    public Playlists(String jsonStr, PlaylistsType type) {
        // If the string does not parse, obj stays empty; the payload lookup below then throws and
        // is caught, leaving an empty list and an empty checksum.
        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        // Get Playlists
        ArrayList<Playlist> playlists = new ArrayList<>();
        // Catching Exception also covers failures inside Playlist, such as a bad song id; parsing
        // stops at that entry, and the playlists read before it are kept.
        try {
            JSONArray arr = obj.getJSONArray(KEY_PAYLOAD);
            for (int i = 0; i < arr.length(); i++) {
                playlists.add(new Playlist(arr.getJSONObject(i)));
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Get checksum
        String checksum = "";
        try {
            checksum = obj.getString(KEY_CHECKSUM);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        this.list = playlists;
        this.checksum = checksum;
        this.type = type;
    }

    public Playlists(JSONObject obj, PlaylistsType type) {
        // Get Playlists
        ArrayList<Playlist> playlists = new ArrayList<>();
        try {
            JSONArray arr = obj.getJSONArray(KEY_PAYLOAD);
            for (int i = 0; i < arr.length(); i++) {
                playlists.add(new Playlist(arr.getJSONObject(i)));
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Get checksum
        String checksum = obj.optString(KEY_CHECKSUM, "");
        this.list = playlists;
        this.checksum = checksum;
        this.type = type;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        JSONArray playlistsArr = new JSONArray();
        try {
            for (Playlist playlist : list) {
                playlistsArr.put(playlist.toObject());
            }
            obj.put(KEY_PAYLOAD, playlistsArr);
            // A null checksum removes the key rather than writing null.
            obj.put(KEY_CHECKSUM, checksum);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return obj;
    }

    public void addPlaylist(Playlist playlist) {
        list.add(playlist);
    }

    public boolean removePlaylist(Playlist playlist) {
        // Matches through Playlist.equals, so the playlist to remove must have the same valid id,
        // not the same object.
        return list.remove(playlist);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public enum PlaylistsType {
        SUPERFEATURED {
            @Override
            public String key() {
                return "key_preferences_superfeatured";
            }
        },
        FEATURED {
            @Override
            public String key() {
                return "key_preferences_featured";
            }
        },
        USER {
            @Override
            public String key() {
                return "key_preferences_user";
            }
        };

        public abstract String key();

        /**
         * Appends a suffix to the type's key, e.g. USER gives key_preferences_user_checksum.
         */
        public String checksumKey() {
            return this.key() + "_checksum";
        }
    }
}
