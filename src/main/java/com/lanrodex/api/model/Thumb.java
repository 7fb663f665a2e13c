/*
 * Reads optional likes and dislikes playlists from one JSON object and marks each as a thumb list.
 */
package com.lanrodex.api.model;

import com.lanrodex.api.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumb {

    // Constants
    private static final String LIKES = "likes";
    private static final String DISLIKES = "dislikes";
    // Variables
    private Playlist likesPlaylist;
    private Playlist dislikesPlaylist;

    public Thumb(JSONObject json) throws JSONException {
        // When this check fails, the playlist stays null and its getter returns null, so callers
        // must check before use.
        if (Util.has(json, LIKES)) {
            likesPlaylist = new Playlist(json.getJSONObject(LIKES));
            likesPlaylist.setIsThumblist();
        }
        if (Util.has(json, DISLIKES)) {
            dislikesPlaylist = new Playlist(json.getJSONObject(DISLIKES));
            dislikesPlaylist.setIsThumblist();
        }
    }

    public Playlist getLikesPlaylist() {
        return likesPlaylist;
    }

    public Playlist getDislikesPlaylist() {
        return dislikesPlaylist;
    }
}
