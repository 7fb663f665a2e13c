/*
 * Reads catalogue.json from the classpath, indexes each seeded array by its id key into
 * insertion-ordered maps, and holds the state that requests change: users, listener playlists,
 * per-user thumbs, like-change times, radio positions and purchase reports. The builder methods
 * read a stored entry and return a new JSONObject, with image and flick stream URLs starting at
 * the base argument; likesCount adds one to the seeded count for each user whose thumb on the
 * track is 1. New user ids follow the largest seeded one, listener playlist ids count from 1001,
 * and user 3's like and dislike lists get ids 500006 and 500007.
 */
package com.lanrodex.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the database of the music and the movie host: the seeded catalogue of
 * catalogue.json (artists, albums, tracks, featured and superfeatured playlists, catalogs,
 * stations, videos, movies, series, people) and what requests change (users, listener playlists,
 * likes, purchase reports). It writes the objects in the shapes the app's parsers read
 * (com.lanrodex.api.model.*); image and stream URLs point at the given base URL.
 */
final class Catalogue {

    /** Listener playlist ids start here, above every catalogue playlist id. */
    private static final int FIRST_LISTENER_PLAYLIST_ID = 1001;
    /** Each user's likes and dislikes lists get ids from here on (2 per user). */
    private static final int FIRST_THUMB_PLAYLIST_ID = 500000;

    final JSONObject settings;
    final JSONObject device;
    final Map<Integer, JSONObject> artists = new LinkedHashMap<>();
    final Map<Integer, JSONObject> albums = new LinkedHashMap<>();
    final Map<Integer, JSONObject> tracks = new LinkedHashMap<>();
    final Map<Integer, JSONObject> playlists = new LinkedHashMap<>();
    final Map<Integer, JSONObject> stations = new LinkedHashMap<>();
    final Map<Integer, JSONObject> genres = new LinkedHashMap<>();
    final Map<Integer, JSONObject> people = new LinkedHashMap<>();
    final Map<Integer, JSONObject> movies = new LinkedHashMap<>();
    final Map<Integer, JSONObject> series = new LinkedHashMap<>();
    final JSONArray featured;
    final JSONArray superfeatured;
    final JSONArray catalogs;
    final JSONArray videos;
    final JSONArray interactions;

    /** Users by id: userId, email, password, name, gender, yearOfBirth, facebookId, facebookUrl, dates. */
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** Listener playlists by id: playlistId, owner, title, songIds (list), playlistType. */
    final Map<Integer, ListenerPlaylist> listenerPlaylists = new LinkedHashMap<>();
    /** Per user, per track: 1 liked, -1 disliked. */
    final Map<Integer, Map<Integer, Integer>> thumbs = new HashMap<>();
    /** Per track, the second its like count last changed. */
    final Map<Integer, Long> likesChangedAt = new HashMap<>();
    /** Per device and station, the position of the next radio portion. */
    final Map<String, Integer> radioPositions = new HashMap<>();
    final List<JSONObject> purchases = new ArrayList<>();
    private int nextUserId;
    private int nextPlaylistId = FIRST_LISTENER_PLAYLIST_ID;

    static final class ListenerPlaylist {
        int id;
        int owner;
        String title;
        List<Integer> songIds = new ArrayList<>();
        int type;
    }

    Catalogue() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
        settings = data.getJSONObject("settings");
        device = data.getJSONObject("device");
        index(data.getJSONArray("artists"), "artistId", artists);
        index(data.getJSONArray("albums"), "albumId", albums);
        index(data.getJSONArray("tracks"), "trackId", tracks);
        index(data.getJSONArray("playlists"), "playlistId", playlists);
        index(data.getJSONArray("stations"), "stationId", stations);
        index(data.getJSONArray("genres"), "id", genres);
        index(data.getJSONArray("people"), "id", people);
        index(data.getJSONArray("movies"), "id", movies);
        index(data.getJSONArray("series"), "id", series);
        index(data.getJSONArray("users"), "userId", users);
        featured = data.getJSONArray("featured");
        superfeatured = data.getJSONArray("superfeatured");
        catalogs = data.getJSONArray("catalogs");
        videos = data.getJSONArray("videos");
        interactions = data.getJSONArray("interactions");
        for (Integer id : users.keySet())
            nextUserId = Math.max(nextUserId, id);
        nextUserId++;
        for (JSONObject track : tracks.values())
            likesChangedAt.put(track.getInt("trackId"), track.getLong("updatedAt"));
    }

    private static void index(JSONArray array, String key, Map<Integer, JSONObject> map) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            map.put(array.getJSONObject(i).getInt(key), array.getJSONObject(i));
    }

    /** Seconds since the epoch, from the real clock (Robolectric fakes System.currentTimeMillis). */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    static String dateTime(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /** Parses "1,2,3" (empty for "" or null); a piece that is no number is dropped. */
    static List<Integer> ids(String joined) {
        List<Integer> ids = new ArrayList<>();
        if (joined != null)
            for (String piece : joined.split(","))
                if (piece.trim().matches("-?\\d+"))
                    ids.add(Integer.valueOf(piece.trim()));
        return ids;
    }

    static List<Integer> ids(JSONArray array) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            ids.add(array.getInt(i));
        return ids;
    }

    static String join(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        return sb.toString();
    }

    // ---- users

    JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject user : users.values())
            if (user.getString("email").equalsIgnoreCase(email))
                return user;
        return null;
    }

    JSONObject userByFacebookId(String facebookId) {
        for (JSONObject user : users.values())
            if (facebookId != null && !facebookId.isEmpty() && facebookId.equals(user.optString("facebookId")))
                return user;
        return null;
    }

    JSONObject addUser(String email, String password, String name, String gender, int yearOfBirth) throws JSONException {
        int id = nextUserId++;
        JSONObject user = new JSONObject()
                .put("userId", id)
                .put("email", email)
                .put("password", password)
                .put("name", name)
                .put("gender", gender)
                .put("yearOfBirth", yearOfBirth)
                .put("createdAt", dateTime(now()));
        users.put(id, user);
        return user;
    }

    /** USER (User.java): the stored user with its token and the offline allowance. */
    JSONObject user(JSONObject user) throws JSONException {
        String createdAt = user.getString("createdAt");
        JSONObject json = new JSONObject()
                .put("userId", user.getInt("userId"))
                .put("accessToken", java.util.UUID.nameUUIDFromBytes(
                        (user.getInt("userId") + ":" + user.getString("email")).getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", user.getString("email"))
                .put("name", user.getString("name"))
                .put("gender", user.optString("gender", "unknown"))
                .put("yearOfBirth", user.optInt("yearOfBirth"))
                .put("offlineCount", settings.getInt("offlineCount"))
                .put("offlineDuration", settings.getInt("offlineDuration"))
                .put("createdAt", createdAt)
                .put("updatedAt", user.optString("updatedAt", createdAt));
        if (user.has("facebookId")) {
            json.put("facebookId", user.getString("facebookId"));
            json.put("facebookUrl", user.optString("facebookUrl", ""));
        }
        return json;
    }

    // ---- music

    int likesCount(int trackId) throws JSONException {
        int count = tracks.get(trackId).getInt("likesCount");
        for (Map<Integer, Integer> userThumbs : thumbs.values())
            if (Integer.valueOf(1).equals(userThumbs.get(trackId)))
                count++;
        return count;
    }

    /**
     * TRACK (Track.java); thumbStatus only for a signed-in user, stationId only on the radio;
     * offlineEnabled true unless the state turned it off.
     */
    JSONObject track(int trackId, int userId, Integer stationId) throws JSONException {
        JSONObject t = tracks.get(trackId);
        JSONObject album = albums.get(t.getInt("albumId"));
        JSONObject artist = artists.get(album.getInt("artistId"));
        JSONObject json = new JSONObject()
                .put("trackId", trackId)
                .put("albumId", album.getInt("albumId"))
                .put("artistId", artist.getInt("artistId"))
                .put("songName", t.getString("songName"))
                .put("albumName", album.getString("albumName"))
                .put("artistName", artist.getString("artistName"))
                .put("likesCount", likesCount(trackId))
                .put("playtime", t.getInt("playtime"))
                .put("radioOnly", t.getBoolean("radioOnly"))
                .put("isForSale", t.getBoolean("isForSale"))
                .put("offlineEnabled", t.optBoolean("offlineEnabled", true));
        for (String key : new String[]{"priceBirr", "priceUSD", "storeSku", "storeSkuEt"})
            if (t.has(key))
                json.put(key, t.getString(key));
        if (userId > 0) {
            Integer thumb = thumbsOf(userId).get(trackId);
            json.put("thumbStatus", thumb == null ? 0 : thumb);
        }
        if (stationId != null)
            json.put("stationId", stationId.intValue());
        return json;
    }

    Map<Integer, Integer> thumbsOf(int userId) {
        Map<Integer, Integer> map = thumbs.get(userId);
        if (map == null) {
            map = new LinkedHashMap<>();
            thumbs.put(userId, map);
        }
        return map;
    }

    /** ARTIST (Artist.java): isActive and hasAlbumArt as 0/1. */
    JSONObject artist(int artistId) throws JSONException {
        JSONObject a = artists.get(artistId);
        return new JSONObject()
                .put("artistId", artistId)
                .put("artistName", a.getString("artistName"))
                .put("biography", a.getString("biography"))
                .put("artistUrl", a.getString("artistUrl"))
                .put("eventUrl", a.getString("eventUrl"))
                .put("isActive", a.getInt("isActive"))
                .put("hasAlbumArt", a.getInt("hasAlbumArt"));
    }

    /** PLAYLIST (Playlist.java) of the catalogue. */
    JSONObject playlist(int playlistId, String base) throws JSONException {
        JSONObject p = playlists.get(playlistId);
        JSONObject json = new JSONObject()
                .put("playlistId", playlistId)
                .put("title", p.getString("title"))
                .put("subtitle", p.getString("subtitle"))
                .put("albumArtUrl", base + "/img/playlist_" + playlistId + ".png")
                .put("songIds", join(ids(p.getJSONArray("songIds"))));
        if (p.has("artistId"))
            json.put("artistId", p.getInt("artistId"));
        if (p.has("primaryAction"))
            json.put("primaryAction", p.getString("primaryAction"));
        return json;
    }

    /** PLAYLIST (Playlist.java) of a listener, with its type. */
    JSONObject playlist(ListenerPlaylist p, String base) throws JSONException {
        return new JSONObject()
                .put("playlistId", p.id)
                .put("title", p.title)
                .put("albumArtUrl", base + "/img/playlist_" + p.id + ".png")
                .put("songIds", join(p.songIds))
                .put("playlistType", p.type);
    }

    ListenerPlaylist addListenerPlaylist(int owner, String title, List<Integer> songIds, int type) {
        ListenerPlaylist p = new ListenerPlaylist();
        p.id = nextPlaylistId++;
        p.owner = owner;
        p.title = title;
        p.songIds.addAll(songIds);
        p.type = type;
        listenerPlaylists.put(p.id, p);
        return p;
    }

    /** The likes (or dislikes) of a user as a PLAYLIST with an id of its own. */
    JSONObject thumbPlaylist(int userId, int thumb) throws JSONException {
        List<Integer> songIds = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : thumbsOf(userId).entrySet())
            if (entry.getValue() == thumb)
                songIds.add(entry.getKey());
        return new JSONObject()
                .put("playlistId", FIRST_THUMB_PLAYLIST_ID + userId * 2 + (thumb > 0 ? 0 : 1))
                .put("title", thumb > 0 ? "Liked songs" : "Disliked songs")
                .put("songIds", join(songIds))
                .put("isThumblist", true);
    }

    /** STATION (Station.java). */
    JSONObject station(int stationId, String base) throws JSONException {
        JSONObject s = stations.get(stationId);
        return new JSONObject()
                .put("stationId", stationId)
                .put("stationName", s.getString("stationName"))
                .put("stationSubtitle", s.getString("stationSubtitle"))
                .put("stationDescription", s.getString("stationDescription"))
                .put("stationAlbumArtUrl", base + "/img/station_" + stationId + ".png")
                .put("stationWideAlbumArtUrl", base + "/img/station-wide_" + stationId + ".png");
    }

    /** VIDEO (Video.java); vidUrl is the YouTube link that the extractor stand-in resolves. */
    JSONObject video(JSONObject v, String base) throws JSONException {
        int id = v.getInt("id");
        return new JSONObject()
                .put("id", id)
                .put("name", v.getString("name"))
                .put("artistName", artists.get(v.getInt("artistId")).getString("artistName"))
                .put("vidId", v.getString("vidId"))
                .put("vidUrl", "https://www.youtube.com/watch?v=" + v.getString("vidId"))
                .put("vidDuration", v.getString("vidDuration"))
                .put("vidViewCount", v.getInt("vidViewCount"))
                .put("vidThumbUrl", base + "/img/video_" + id + ".png")
                .put("vidChannel", v.getString("vidChannel"))
                .put("vidPublishedAt", v.getString("vidPublishedAt"))
                .put("createdAt", v.getString("createdAt"))
                .put("updatedAt", v.getString("updatedAt"));
    }

    // ---- movies

    /** PERSON (Person.java). */
    JSONObject person(int personId, String base) throws JSONException {
        JSONObject p = people.get(personId);
        return new JSONObject()
                .put("id", personId)
                .put("name", p.getString("name"))
                .put("nameAm", p.getString("nameAm"))
                .put("gender", p.getString("gender"))
                .put("bio", p.getString("bio"))
                .put("bioAm", p.getString("bioAm"))
                .put("picUrl", base + "/img/person_" + personId + ".png")
                .put("isActive", true)
                .put("permalink", p.getString("permalink"));
    }

    /**
     * FLICK (Flick.java) of the given type (1 movie, 2 series, 3 episode), with "duration" for
     * movies and episodes.
     */
    JSONObject flick(JSONObject f, int type, String base) throws JSONException {
        int id = f.getInt("id");
        String permalink = f.getString("permalink");
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("type", type)
                .put("isActive", "1")
                .put("permalink", permalink)
                .put("name", f.getString("name"))
                .put("nameAm", f.getString("nameAm"))
                .put("story", f.getString("story"))
                .put("storyAm", f.getString("storyAm"))
                .put("bannerUrl", base + "/img/banner_" + id + ".png")
                .put("posterUrl", base + "/img/poster_" + id + ".png")
                .put("releaseDate", f.getString("releaseDate"))
                .put("flickUrls", new JSONArray().put(new JSONObject()
                        .put("url", base + "/video/stream/" + permalink).put("quality", "720")))
                .put("previewUrls", new JSONArray().put(new JSONObject()
                        .put("url", base + "/video/stream/" + permalink + "-preview").put("quality", "")));
        if (f.has("minutes"))
            json.put("duration", f.getInt("minutes") / 60 + " hour " + f.getInt("minutes") % 60 + " mins");
        if (f.has("rating")) {
            json.put("rating", f.getString("rating"));
            json.put("viewerRating", f.getInt("viewerRating"));
            json.put("viewCount", f.getInt("viewCount"));
        }
        if (f.has("genres")) {
            JSONArray array = new JSONArray();
            for (Integer genreId : ids(f.getJSONArray("genres")))
                array.put(new JSONObject(genres.get(genreId).toString()));
            json.put("genres", array);
        }
        for (String role : new String[]{"actors", "directors", "producers"}) {
            if (f.has(role)) {
                JSONArray array = new JSONArray();
                for (Integer personId : ids(f.getJSONArray(role)))
                    array.put(person(personId, base));
                json.put(role, array);
            }
        }
        return json;
    }

    /** SERIES (Series.java); with its EPISODEs when asked for the details. */
    JSONObject series(JSONObject s, boolean withEpisodes, String base) throws JSONException {
        JSONObject json = flick(s, 2, base);
        if (withEpisodes) {
            JSONArray episodes = new JSONArray();
            JSONArray seeded = s.getJSONArray("episodes");
            for (int i = 0; i < seeded.length(); i++)
                episodes.put(flick(seeded.getJSONObject(i), 3, base).put("parentId", s.getInt("id")));
            json.put("episodes", episodes);
        }
        return json;
    }
}
