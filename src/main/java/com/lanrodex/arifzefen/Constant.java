/*
 * Holds the app's shared compile-time constants: list counts, delays in milliseconds, permission
 * request codes, keys for push notification extras and intent extras, deep-link path segments,
 * entity type codes and fragment identifiers. Code in other files refers to them by name, so a key
 * or code only has to match itself wherever it is used.
 */
package com.lanrodex.arifzefen;

public class Constant {
    // constants
    public static final int FEATURED_COUNT = 7;
    public static final int RADIO_COUNT = 7;
    public static final int VIDEOS_COUNT = 7;
    public static final int DELAY_MS_TIMER = 1000;
    public static final int DELAY_MS_PLAYER = 500;
    /**
     * Launcher waits this long before it opens the auth screen, so the splash stays visible for
     * 2000 ms.
     */
    public static final int DELAY_MS_SPLASH = 2000;

    // permissions
    public static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1000;
    public static final int PERMISSIONS_REQUEST_SEND_SMS = 1001;

    // notification extras
    public static final String PUSH_ENTITY_ID = "eId";
    public static final String PUSH_PUSH_ID = "pId";
    public static final String PUSH_TITLE = "title";
    public static final String PUSH_MESSAGE = "message";
    public static final String PUSH_TYPE = "type";

    // deep link / intent params
    public static final String URI_ARTIST_PATH = "artist";
    public static final String URI_SONG_PATH = "song";
    public static final String URI_PLAYLIST_PATH = "list";
    public static final String URI_STATION_PATH = "station";
    public static final String URI_TITLE_PARAM = "title";

    // types
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_PLAYLIST = 2;
    public static final int TYPE_SONGLIST = 3;
    public static final int TYPE_STATION = 4;

    // extras
    public static final String FRAGMENT_ID = "fragment_id";
    public static final String PLAYLIST_JSON = "playlist_json";
    public static final String CATALOG_JSON = "catalog_json";
    public static final String PLAYLIST_EDIT = "playlist_edit";
    public static final String TRACK_ID = "track_id";
    public static final String TRACK_IDS = "track_ids";
    public static final String ARTIST_ID = "artist_id";

    // IDs
    public static final String FRAGMENT_ID_ARTIST = "id_artist";
    public static final String FRAGMENT_ID_CATALOG = "id_catalog";
    public static final String FRAGMENT_ID_PLAYLIST = "id_playlist";
    public static final String FRAGMENT_ID_MANAGE_ADD = "id_manage_add";
    public static final String FRAGMENT_ID_QUEUE = "id_queue";
}
