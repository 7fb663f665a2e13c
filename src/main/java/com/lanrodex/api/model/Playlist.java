/*
 * Models a playlist that knows its songs in two ways: as embedded Track objects held by the Tracks
 * superclass, and as a separate list of song ids. Constructors fill either or both from JSON, from
 * a comma-separated id string or from a track list. The track-changing overrides keep the id list
 * in step, so a playlist loaded with ids alone can still answer hasTrack, counting and first-song
 * queries. Readers prefer the embedded tracks and fall back to the ids when there are none.
 * toObject writes the same keys the JSON constructor reads, and playlistType marks offline
 * subscription or purchase lists.
 */
package com.lanrodex.api.model;

import static com.lanrodex.api.Util.isEmpty;
import static com.lanrodex.api.Util.isId;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends Tracks implements Groupable {

    /**
     * Choices for what a playlist offers as its main action; the JSON constructor parses it from
     * primaryAction and toObject writes it back by name.
     */
    public enum PlaylistAction {
        PLAY, // 0
        LIST, // 1
        SALE; // 2

        /**
         * Matches by enum name ignoring case, so "sale" gives SALE; a null or unrecognised string
         * gives PLAY rather than failing.
         */
        public static PlaylistAction fromAction(String action) {
            if (action == null) {
                return PLAY;
            }
            for (PlaylistAction item : PlaylistAction.values()) {
                if (action.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            return PLAY;
        }
    }


    /**
     * JSON keys shared by the JSON constructor and toObject, so a written playlist can be read
     * back under the same names.
     */
    private static final String PID = "playlistId";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String ARTIST_ID = "artistId";
    private static final String URL_ALBUM_ART = "albumArtUrl";
    private static final String SONG_IDS = "songIds";
    private static final String TRACKS = "tracks";
    private static final String PLAYLIST_TYPE = "playlistType";
    private static final String PLAYLIST_PRIMARY_ACTION = "primaryAction";
    private static final String IS_THUMBLIST = "isThumblist";
    /**
     * Values of playlistType; the default 0 marks neither kind of offline list.
     */
    private static final int OFFLINE_SUBSCRIPTION_TYPE = 1;
    private static final int OFFLINE_PURCHASE_TYPE = 2;

    private Integer playlistId;
    private String title;
    private String subtitle;
    private Integer artistId;
    private String albumArtUrl;
    /**
     * Song ids in list order, which the track methods never duplicate; kept even when embedded
     * tracks exist, and the only song record for playlists built from an id string.
     */
    private ArrayList<Integer> songIds;
    private int playlistType;
    /**
     * Stays PLAY unless the JSON constructor reads another action, since nothing else in this
     * class assigns it.
     */
    private PlaylistAction primaryAction = PlaylistAction.PLAY;
    private boolean isThumblist;

    @SuppressWarnings("unused")
    public Playlist(JSONObject obj) throws JSONException {
        // optJSONArray yields null when the tracks key is missing or not an array, and that null
        // goes straight to the Tracks constructor.
        super(obj.optJSONArray(TRACKS));
        // optInt gives 0 and optString an empty string for missing keys, so absent fields do not
        // throw here.
        playlistId = obj.optInt(PID);
        title = obj.optString(TITLE);
        subtitle = obj.optString(SUBTITLE);
        artistId = obj.optInt(ARTIST_ID);
        albumArtUrl = obj.optString(URL_ALBUM_ART);
        // The null default makes a missing key reach fromAction as null, which maps to PLAY.
        primaryAction = PlaylistAction.fromAction(obj.optString(PLAYLIST_PRIMARY_ACTION, null));
        songIds = new ArrayList<>();
        // songIds arrives as a comma-separated string, e.g. "12,34" becomes [12, 34]; each piece
        // must be a plain integer, since Integer.valueOf throws NumberFormatException on anything
        // else, spaces included.
        String songIdString = obj.optString(SONG_IDS);
        if (!isEmpty(songIdString)) {
            String[] songArr = songIdString.split(",");
            for (String str : songArr) {
                songIds.add(Integer.valueOf(str));
            }
        }
        // Fall back to the ids of the embedded tracks
        if (isEmpty(songIds) && !isEmpty(tracks)) {
            // Ids failing isId are skipped and repeats kept once, so tracks with ids 5, 5, 8 give
            // [5, 8].
            for (Track track : tracks) {
                if (isId(track.getId()) && !songIds.contains(track.getId())) {
                    songIds.add(track.getId());
                }
            }
        }
        // Both values have defaults when absent: not a thumb list, and type 0.
        isThumblist = obj.optBoolean(IS_THUMBLIST, false);
        playlistType = obj.optInt(PLAYLIST_TYPE, 0);
    }

    /**
     * Builds an id-only playlist, as Sync does from its sync_playlist object; no tracks are passed
     * to the superclass.
     */
    public Playlist(String title, String songIds) {
        this.title = title;
        this.songIds = new ArrayList<>();
        if (!isEmpty(songIds)) {
            String[] songArr = songIds.split(",");
            for (String str : songArr) {
                this.songIds.add(Integer.valueOf(str));
            }
        }
    }


    /**
     * Parses the id string the same way as the JSON constructor, with no embedded tracks, type 0
     * and primaryAction PLAY.
     */
    public Playlist(Integer playlistId,
                    Integer artistId,
                    String title,
                    String subtitle,
                    String albumArtUrl,
                    String songIds) {
        this.playlistId = playlistId;
        this.artistId = artistId;
        this.title = title;
        this.subtitle = subtitle;
        this.albumArtUrl = albumArtUrl;
        this.songIds = new ArrayList<>();
        if (!isEmpty(songIds)) {
            String[] songArr = songIds.split(",");
            for (String str : songArr) {
                this.songIds.add(Integer.valueOf(str));
            }
        }
    }


    /**
     * setTitle ignores an empty title and leaves it null; unlike the constructor below, the id
     * list starts empty rather than being filled from the tracks.
     */
    public Playlist(String title, List<Track> tracks) {
        super(tracks);
        this.setTitle(title);
        this.songIds = new ArrayList<>();
    }

    public Playlist(Integer playlistId,
                    Integer artistId,
                    String title,
                    String subtitle,
                    String albumArtUrl,
                    List<Track> tracks) {
        super(tracks);
        this.playlistId = playlistId;
        this.artistId = artistId;
        this.title = title;
        this.subtitle = subtitle;
        this.albumArtUrl = albumArtUrl;
        this.songIds = new ArrayList<>();
        // Derives the id list from the tracks, skipping ids that fail isId and any repeats.
        if (!isEmpty(tracks)) {
            for (Track track : tracks) {
                if (isId(track.getId()) && !songIds.contains(track.getId())) {
                    songIds.add(track.getId());
                }
            }
        }
    }

    /**
     * Creates a placeholder with id, title and subtitle only, already marked as a thumb list with
     * type 0.
     */
    public Playlist(Integer playlistId, String title, String subtitle) {
        this.playlistId = playlistId;
        this.title = title;
        this.subtitle = subtitle;
        this.songIds = new ArrayList<>();
        isThumblist = true;
        playlistType = 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on ids alone and needs both to pass isId; a playlist whose id fails isId
        // is not equal to any playlist by this method.
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist plist = (Playlist) o;
        return isId(playlistId) && isId(plist.getId()) &&
                playlistId.equals(plist.getId());
    }

    @Override
    public String toString() {
        return toObject().toString();
    }

    /**
     * Writes each field under its JSON key; with org.json, putting a null value removes the key,
     * so a missing title or art URL is simply absent. songIds is rewritten through joinSongIds,
     * and the embedded tracks go under tracks as the superclass's JSON. A JSONException is printed
     * and the partly filled object is still returned.
     */
    public JSONObject toObject() {
        JSONObject playlist = new JSONObject();
        try {
            playlist.put(PID, playlistId);
            playlist.put(TITLE, title);
            playlist.put(SUBTITLE, subtitle);
            playlist.put(ARTIST_ID, artistId);
            playlist.put(URL_ALBUM_ART, albumArtUrl);
            playlist.put(SONG_IDS, joinSongIds());
            playlist.put(TRACKS, super.toJSONObject());
            playlist.put(PLAYLIST_TYPE, playlistType);
            playlist.put(PLAYLIST_PRIMARY_ACTION, primaryAction.name());
            playlist.put(IS_THUMBLIST, isThumblist);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return playlist;
    }

    //// BEGIN Getters / Setters ////
    @Override
    public Integer getId() {
        return playlistId;
    }

    public void setId(Integer playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Empty input is ignored, so this setter can replace a title but never clear it.
     */
    public void setTitle(String title) {
        if (!isEmpty(title)) {
            this.title = title;
        }
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Same rule as setTitle: an empty subtitle leaves the current one in place.
     */
    public void setSubtitle(String subtitle) {
        if (!isEmpty(subtitle)) {
            this.subtitle = subtitle;
        }
    }

    public Integer getArtistId() {
        return artistId;
    }

    @Override
    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public boolean isThumblist() {
        return isThumblist;
    }

    /**
     * One-way flag: no method here clears it.
     */
    public void setIsThumblist() {
        isThumblist = true;
    }

    public int getPlaylistType() {
        return playlistType;
    }

    public boolean isOfflineSubscriptionList() {
        return playlistType == OFFLINE_SUBSCRIPTION_TYPE;
    }

    public void setOfflineSubscriptionList() {
        playlistType = OFFLINE_SUBSCRIPTION_TYPE;
    }

    public boolean isOfflinePurchaseList() {
        return playlistType == OFFLINE_PURCHASE_TYPE;
    }

    public void setOfflinePurchaseList() {
        playlistType = OFFLINE_PURCHASE_TYPE;
    }

    public PlaylistAction getPrimaryAction() {
        return primaryAction;
    }
    //// END Getters / Setters ////

    //// BEGIN Tracks Getters / Setters ////

    @Override
    public boolean hasTrack(Track track) {
        // Operator precedence groups this as super.hasTrack(track) || (track != null && ...), so a
        // track counts as present when it is embedded or when only its id is listed.
        return super.hasTrack(track) || track != null
                && isId(track.getId()) && songIds.contains(track.getId());
    }

    @Override
    public void addTrack(Track track) {
        // A list known only by its song ids takes ids only: embedded tracks would hide its others.
        if (!isEmpty(tracks) || isEmpty(songIds))
            super.addTrack(track);
        // The id is recorded whether or not the track itself was stored, so an id-only playlist
        // [5, 7] becomes [5, 7, 9] on adding track 9 and stays id-only.
        if (track != null && isId(track.getId()) && !songIds.contains(track.getId())) {
            songIds.add(track.getId());
        }
    }

    @Override
    public void addTracks(List<Track> tracks) {
        // Applies the addTrack rule to a batch: tracks are embedded only when the playlist already
        // has tracks or has no ids yet, and each valid new id is then appended.
        if (!isEmpty(this.tracks) || isEmpty(songIds))
            super.addTracks(tracks);
        if (!isEmpty(tracks)) {
            for (Track track : tracks) {
                if (isId(track.getId()) && !songIds.contains(track.getId())) {
                    songIds.add(track.getId());
                }
            }
        }
    }

    @Override
    public void removeTrack(Track track) {
        super.removeTrack(track);
        // A null track still goes to the superclass, but the id list is touched only for a track
        // whose id passes isId.
        if (track != null && isId(track.getId())) {
            songIds.remove(track.getId());
        }
    }

    @Override
    public Integer getFirstSongId() {
        Integer first = super.getFirstSongId();
        // INVALID_ID means there is no first track. The method then falls back to the first listed
        // id, or INVALID_ID when that list is empty too.
        if (first == Track.INVALID_ID) {
            first = !isEmpty(songIds) ? songIds.get(0) : Track.INVALID_ID;
        }
        return first;
    }

    /**
     * Embedded tracks win when present, e.g. 3 tracks and 5 ids give 3; ids count only when there
     * are no tracks, and the result is 0 when both are empty.
     */
    public int getSongsCount() {
        if (!isEmpty(tracks)) {
            return tracks.size();
        } else if (!isEmpty(songIds)) {
            return songIds.size();
        }
        return 0;
    }

    public ArrayList<Integer> getSongsList() {
        // Without tracks this returns the songIds field itself, so a caller's changes alter the
        // playlist; with tracks it returns the superclass's id list.
        return isEmpty(tracks) ? songIds : super.toSongIds();
    }

    public String joinSongIds() {
        // Chooses ids the same way as getSongsList and joins them with commas, e.g. [12, 34] gives
        // "12,34", the format the id-string constructors parse.
        ArrayList<Integer> songs = isEmpty(tracks) ? songIds : toSongIds();
        return TextUtils.join(",", songs);
    }

    //// END Tracks Getters / Setters ////
}
