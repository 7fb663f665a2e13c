/*
 * Passes each call, inside a lock on the Catalogue, to one private method per handler/method pair,
 * which reads the string parameters, reads or changes the Catalogue and returns the data to send;
 * a bad number, failed sign-in, unknown id, duplicate e-mail or unknown method instead throws a
 * Refusal with a code. The calling user is user_id when it is 1 to 9 digits, else 0, and listener
 * playlist edits pass through ownPlaylist, which refuses playlists that user does not own. Lists
 * of playlists and videos come wrapped with a checksum, the hex hashCode of the payload text.
 */
package com.lanrodex.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the JSON RPC of the music host (srpc.php) and the movie host (rpc.php): one
 * method per handler/method pair the app sends (com.lanrodex.api.*API), each answering the
 * "data" its caller parses, or a refusal with the reason.
 */
final class Rpc {

    /** A refused call: the reply carries success false with this code and message. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Catalogue catalogue;

    Rpc(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Answers one call. base is the URL of this server as the app addressed it; it starts every
     * image and stream URL in the answer.
     */
    Object call(boolean movie, String handler, String method, JSONObject params, String base)
            throws Refusal, JSONException {
        synchronized (catalogue) {
            if (movie)
                return "flick".equals(handler) ? flick(method, params, base) : unknown(handler, method);
            switch (handler + "/" + method) {
                case "playlist/getBrowseCollection": return browseCollection(base);
                case "playlist/getSuperfeatured": return playlists(catalogue.superfeatured, base);
                case "playlist/getFeatured": return playlists(catalogue.featured, base);
                case "playlist/getVideos": return videos(base);
                case "playlist/getListenerPlaylists": return listenerPlaylists(user(params), base);
                case "playlist/getPlaylist": return playlist(params, base);
                case "playlist/createListenerPlaylist": return createListenerPlaylist(params, base);
                case "playlist/changeListenerPlaylist": return changeListenerPlaylist(params);
                case "playlist/addTrackToListenerPlaylist": return changeTrack(params, true, base);
                case "playlist/removeTrackFromListenerPlaylist": return changeTrack(params, false, base);
                case "playlist/deleteListenerPlaylist": return deleteListenerPlaylist(params);
                case "playlist/getLikes": return likes(params);
                case "radio/getRadioStation": return catalogue.station(station(params).getInt("stationId"), base);
                case "radio/getRadioStations": return stations(base);
                case "radio/getRadioPlaylist": return radioPlaylist(params);
                case "radio/setTrackThumb": return setTrackThumb(params);
                case "auth/userLogin": return login(params);
                case "auth/userRegister": return register(params);
                case "auth/facebookAuth": return facebook(params);
                case "auth/recoverPassword": return recover(params);
                case "auth/deviceAuthorization": return new JSONObject(catalogue.device.toString());
                case "annotation/syncAnnotations": return syncAnnotations(params);
                case "annotation/getAnnotationForTracks": return annotationForTracks(params);
                case "annotation/getAnnotationForArtist": return annotationForArtist(params);
                case "device/registerForNotification": return registerForNotification(params);
                case "device/checkLicensing":
                    // A licence server's answer: this stand-in never grants a licence.
                    throw new Refusal(403, "Purchases are not licensed on this device.");
                case "offline/savePurchaseTransaction": return savePurchase(params);
                case "stats/getSongStats": return songStats(params);
                default: return unknown(handler, method);
            }
        }
    }

    private static Object unknown(String handler, String method) throws Refusal {
        throw new Refusal(404, "Unknown method " + handler + "/" + method);
    }

    private static int user(JSONObject params) {
        String id = params.optString("user_id");
        return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
    }

    private static int intParam(JSONObject params, String key) throws Refusal {
        return (int) longParam(params, key);
    }

    private static long longParam(JSONObject params, String key) throws Refusal {
        String value = params.optString(key, "").trim();
        if (!value.matches("-?\\d{1,18}"))
            throw new Refusal(400, "Parameter " + key + " must be a number.");
        return Long.parseLong(value);
    }

    private static String checksum(JSONArray payload) {
        return Integer.toHexString(payload.toString().hashCode());
    }

    private static JSONObject payload(JSONArray payload) throws JSONException {
        return new JSONObject().put("payload", payload).put("checksum", checksum(payload));
    }

    // ---- playlist

    private JSONObject browseCollection(String base) throws JSONException {
        JSONArray payload = new JSONArray();
        for (int i = 0; i < catalogue.catalogs.length(); i++) {
            JSONObject c = catalogue.catalogs.getJSONObject(i);
            JSONArray items = new JSONArray();
            for (Integer id : Catalogue.ids(c.getJSONArray("playlists")))
                items.put(catalogue.playlist(id, base));
            payload.put(new JSONObject()
                    .put("identifier", c.getInt("identifier"))
                    .put("title", c.getString("title"))
                    .put("previewCount", c.getInt("previewCount"))
                    .put("featuredItems", items));
        }
        return payload(payload);
    }

    private JSONObject playlists(JSONArray ids, String base) throws JSONException {
        JSONArray payload = new JSONArray();
        for (Integer id : Catalogue.ids(ids))
            payload.put(catalogue.playlist(id, base));
        return payload(payload);
    }

    private JSONObject videos(String base) throws JSONException {
        JSONArray payload = new JSONArray();
        for (int i = 0; i < catalogue.videos.length(); i++)
            payload.put(catalogue.video(catalogue.videos.getJSONObject(i), base));
        return payload(payload);
    }

    private JSONObject listenerPlaylists(int userId, String base) throws JSONException {
        JSONArray payload = new JSONArray();
        for (Catalogue.ListenerPlaylist p : catalogue.listenerPlaylists.values())
            if (p.owner == userId)
                payload.put(catalogue.playlist(p, base));
        return payload(payload);
    }

    private JSONObject playlist(JSONObject params, String base) throws Refusal, JSONException {
        int id = intParam(params, "playlist_id");
        if (catalogue.playlists.containsKey(id))
            return catalogue.playlist(id, base);
        if (catalogue.listenerPlaylists.containsKey(id))
            return catalogue.playlist(catalogue.listenerPlaylists.get(id), base);
        throw new Refusal(404, "There is no playlist " + id + ".");
    }

    /** The listener playlist of the params' playlist_id, if the calling user owns it. */
    private Catalogue.ListenerPlaylist ownPlaylist(JSONObject params) throws Refusal {
        int id = intParam(params, "playlist_id");
        Catalogue.ListenerPlaylist p = catalogue.listenerPlaylists.get(id);
        if (p == null || p.owner != user(params))
            throw new Refusal(404, "You have no playlist " + id + ".");
        return p;
    }

    private List<Integer> knownTracks(String joined) throws Refusal {
        List<Integer> ids = Catalogue.ids(joined);
        for (Integer id : ids)
            if (!catalogue.tracks.containsKey(id))
                throw new Refusal(404, "There is no track " + id + ".");
        return ids;
    }

    private JSONObject createListenerPlaylist(JSONObject params, String base) throws Refusal, JSONException {
        Catalogue.ListenerPlaylist p = catalogue.addListenerPlaylist(user(params), params.optString("playlist_name"),
                knownTracks(params.optString("song_ids")), intParam(params, "playlist_type"));
        return catalogue.playlist(p, base);
    }

    private Object changeListenerPlaylist(JSONObject params) throws Refusal {
        Catalogue.ListenerPlaylist p = ownPlaylist(params);
        List<Integer> songIds = knownTracks(params.optString("song_ids"));
        p.title = params.optString("playlist_name", p.title);
        p.songIds = songIds;
        p.type = intParam(params, "playlist_type");
        return JSONObject.NULL;
    }

    private JSONObject changeTrack(JSONObject params, boolean add, String base) throws Refusal, JSONException {
        Catalogue.ListenerPlaylist p = ownPlaylist(params);
        Integer trackId = knownTracks(params.optString("track_id")).get(0);
        if (add && !p.songIds.contains(trackId))
            p.songIds.add(trackId);
        if (!add)
            p.songIds.remove(trackId);
        return catalogue.playlist(p, base);
    }

    private Object deleteListenerPlaylist(JSONObject params) throws Refusal {
        catalogue.listenerPlaylists.remove(ownPlaylist(params).id);
        return JSONObject.NULL;
    }

    private JSONObject likes(JSONObject params) throws JSONException {
        int userId = user(params);
        return new JSONObject()
                .put("likes", catalogue.thumbPlaylist(userId, 1))
                .put("dislikes", catalogue.thumbPlaylist(userId, -1));
    }

    // ---- radio

    private JSONObject station(JSONObject params) throws Refusal {
        int id = intParam(params, "stationId");
        if (!catalogue.stations.containsKey(id))
            throw new Refusal(404, "There is no station " + id + ".");
        return catalogue.stations.get(id);
    }

    private JSONArray stations(String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (Integer id : catalogue.stations.keySet())
            array.put(catalogue.station(id, base));
        return array;
    }

    /** The next portion of the station's tracks for this device, going round the list. */
    private JSONArray radioPlaylist(JSONObject params) throws Refusal, JSONException {
        JSONObject station = station(params);
        int stationId = station.getInt("stationId");
        List<Integer> trackIds = Catalogue.ids(station.getJSONArray("trackIds"));
        String key = params.optString("uuid") + "/" + stationId;
        Integer position = catalogue.radioPositions.get(key);
        int from = position == null ? 0 : position;
        int portion = catalogue.settings.getInt("radioPortion");
        JSONArray array = new JSONArray();
        for (int i = 0; i < portion; i++)
            array.put(catalogue.track(trackIds.get((from + i) % trackIds.size()), user(params), stationId));
        catalogue.radioPositions.put(key, (from + portion) % trackIds.size());
        return array;
    }

    private Object setTrackThumb(JSONObject params) throws Refusal {
        int userId = user(params);
        int trackId = knownTracks(params.optString("track_id")).get(0);
        int thumb = intParam(params, "thumb");
        Map<Integer, Integer> userThumbs = catalogue.thumbsOf(userId);
        if (thumb == 1 || thumb == -1)
            userThumbs.put(trackId, thumb);
        else
            userThumbs.remove(trackId);
        catalogue.likesChangedAt.put(trackId, Catalogue.now());
        return JSONObject.NULL;
    }

    // ---- auth

    private JSONObject login(JSONObject params) throws Refusal, JSONException {
        JSONObject user = catalogue.userByEmail(params.optString("email"));
        if (user == null)
            throw new Refusal(401, "No account is registered with this e-mail address.");
        if (!user.has("password"))
            throw new Refusal(401, "This account signs in with Facebook.");
        if (!user.getString("password").equals(params.optString("password")))
            throw new Refusal(401, "The password is wrong.");
        return catalogue.user(user);
    }

    private JSONObject register(JSONObject params) throws Refusal, JSONException {
        String email = params.optString("email");
        if (catalogue.userByEmail(email) != null)
            throw new Refusal(409, "An account with this e-mail address already exists.");
        String year = params.optString("yearOfBirth");
        return catalogue.user(catalogue.addUser(email, params.optString("password"), params.optString("name"),
                params.optString("gender", "unknown"), year.matches("\\d+") ? Integer.parseInt(year) : 0));
    }

    private JSONObject facebook(JSONObject params) throws JSONException {
        String facebookId = params.optString("facebookId");
        JSONObject user = catalogue.userByFacebookId(facebookId);
        if (user == null)
            user = catalogue.userByEmail(params.optString("email"));
        if (user == null) {
            String year = params.optString("yearOfBirth");
            user = catalogue.addUser(params.optString("email"), null, params.optString("name"),
                    params.optString("gender", "unknown"), year.matches("\\d+") ? Integer.parseInt(year) : 0);
        }
        user.put("facebookId", facebookId);
        user.put("facebookUrl", params.optString("facebookUrl"));
        user.put("updatedAt", Catalogue.dateTime(Catalogue.now()));
        return catalogue.user(user);
    }

    private Object recover(JSONObject params) throws Refusal, JSONException {
        if (catalogue.userByEmail(params.optString("email")) == null)
            throw new Refusal(404, "No account is registered with this e-mail address.");
        return JSONObject.NULL;
    }

    // ---- annotation

    /** Tracks and artists changed after the timestamp (seconds); every interaction. */
    private JSONObject syncAnnotations(JSONObject params) throws Refusal, JSONException {
        long since = longParam(params, "timestamp");
        int userId = user(params);
        JSONArray tracks = new JSONArray();
        for (JSONObject t : catalogue.tracks.values())
            if (t.getLong("updatedAt") > since)
                tracks.put(catalogue.track(t.getInt("trackId"), userId, null));
        JSONArray artists = new JSONArray();
        for (JSONObject a : catalogue.artists.values())
            if (a.getLong("updatedAt") > since)
                artists.put(catalogue.artist(a.getInt("artistId")));
        return new JSONObject()
                .put("tracks", tracks)
                .put("artists", artists)
                .put("interactions", new JSONArray(catalogue.interactions.toString()));
    }

    private JSONArray annotationForTracks(JSONObject params) throws Refusal, JSONException {
        JSONArray array = new JSONArray();
        for (Integer id : Catalogue.ids(params.optString("track_ids")))
            if (catalogue.tracks.containsKey(id))
                array.put(catalogue.track(id, user(params), null));
        return array;
    }

    private JSONObject annotationForArtist(JSONObject params) throws Refusal, JSONException {
        int id = intParam(params, "artist_id");
        if (!catalogue.artists.containsKey(id))
            throw new Refusal(404, "There is no artist " + id + ".");
        return catalogue.artist(id);
    }

    // ---- device, purchase, stats

    private Object registerForNotification(JSONObject params) throws Refusal {
        if (params.optString("deviceToken").isEmpty())
            throw new Refusal(400, "Parameter deviceToken is required.");
        intParam(params, "seedFlag");
        return JSONObject.NULL;
    }

    private Object savePurchase(JSONObject params) throws JSONException {
        JSONObject report = new JSONObject();
        for (String key : new String[]{"transaction_id", "asset_type", "asset_id", "price", "currency",
                "purchase_sku", "purchase_method", "telephone_number", "status", "user_id", "uuid"})
            report.put(key, params.optString(key));
        catalogue.purchases.add(report);
        return JSONObject.NULL;
    }

    /**
     * Like counts of the tracks whose likes changed after the timestamp. The app sends
     * milliseconds under timestamp_seconds, so values above 1e11 are read as milliseconds.
     */
    private JSONObject songStats(JSONObject params) throws Refusal, JSONException {
        long since = longParam(params, "timestamp_seconds");
        if (since > 100000000000L)
            since /= 1000;
        JSONObject counts = new JSONObject();
        for (Map.Entry<Integer, Long> entry : catalogue.likesChangedAt.entrySet())
            if (entry.getValue() > since)
                counts.put(entry.getKey().toString(), catalogue.likesCount(entry.getKey()));
        return counts;
    }

    // ---- flick (movie endpoint)

    private Object flick(String method, JSONObject params, String base) throws Refusal, JSONException {
        switch (method) {
            case "getMoviesAndSeries": {
                JSONArray movies = new JSONArray();
                for (JSONObject m : catalogue.movies.values())
                    movies.put(catalogue.flick(m, 1, base));
                JSONArray series = new JSONArray();
                for (JSONObject s : catalogue.series.values())
                    series.put(catalogue.series(s, false, base));
                return new JSONObject().put("Movies", movies).put("Series", series);
            }
            case "getMovies": return movies(params.optString("genre"), params.optString("order", "releaseDate"), base);
            case "getSeries": {
                JSONArray array = new JSONArray();
                for (JSONObject s : catalogue.series.values())
                    array.put(catalogue.series(s, false, base));
                return array;
            }
            case "getMovieDetails": return catalogue.flick(find(catalogue.movies, params), 1, base);
            case "getSeriesDetails": return catalogue.series(find(catalogue.series, params), true, base);
            case "getPersonDetails": return catalogue.person(find(catalogue.people, params).getInt("id"), base);
            default: return unknown("flick", method);
        }
    }

    /** The entry of the params' id whose permalink matches too. */
    private static JSONObject find(Map<Integer, JSONObject> map, JSONObject params) throws Refusal, JSONException {
        JSONObject entry = map.get(intParam(params, "id"));
        if (entry == null || !entry.getString("permalink").equals(params.optString("permalink")))
            throw new Refusal(404, "Nothing is found under " + params.optString("permalink") + ".");
        return entry;
    }

    /** Movies of the genre (id, name or permalink; all when empty) in the asked order. */
    private JSONArray movies(String genre, final String order, String base) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : catalogue.movies.values()) {
            boolean match = genre.isEmpty();
            for (Integer id : Catalogue.ids(m.getJSONArray("genres"))) {
                JSONObject g = catalogue.genres.get(id);
                match |= genre.equals(id.toString()) || genre.equalsIgnoreCase(g.getString("name"))
                        || genre.equalsIgnoreCase(g.getString("permalink"));
            }
            if (match)
                list.add(m);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                switch (order) {
                    case "name": return a.optString("name").compareToIgnoreCase(b.optString("name"));
                    case "viewCount": return b.optInt("viewCount") - a.optInt("viewCount");
                    case "viewerRating": return b.optInt("viewerRating") - a.optInt("viewerRating");
                    default: return b.optString("releaseDate").compareTo(a.optString("releaseDate"));
                }
            }
        });
        JSONArray array = new JSONArray();
        for (JSONObject m : list)
            array.put(catalogue.flick(m, 1, base));
        return array;
    }
}
