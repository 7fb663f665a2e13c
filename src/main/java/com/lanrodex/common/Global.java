/*
 * Process-wide static holder. init opens the private preferences file named after this package,
 * copies the database out of assets, opens it and gets the ActionManager; every getter returns
 * null until it has run. The remaining methods cache or persist JSON-backed models (device
 * configuration, playlists, catalogs, video checksum) as preference strings, each write going
 * through editPreferences so it is committed in one batch.
 */
package com.lanrodex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.common.manager.ActionManager;
import com.lanrodex.common.manager.DatabaseManager;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class Global {
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());
    private static SharedPreferences preferences;
    private static DatabaseManager databaseManager;
    private static ActionManager actionManager;
    public static final String
            SYNC_LAST = "sync_last",
            VIDEO_CHECKSUM_KEY = "video_checksum",
            OFFLINE_TRACKS_PREFS = "offline_tracks",
            TMP_AUDIO_FILE_PREFIX = "d60c-";
    public static final int
            OFFLINE_DEFAULT_DOWNLOAD_DURATION = 10;
    /**
     * A fixed offset zone, so it never shifts for daylight saving.
     */
    public static final TimeZone TIMEZONE = TimeZone.getTimeZone("GMT-7");
    /**
     * 60 * 10 gives 600 seconds, ten minutes.
     */
    public static final long
            OFFLINE_DIALOG_COOLOFF_SECS = 60 * 10;
    /**
     * Held only in memory; nothing here persists it.
     */
    private static List<Artist> Artists;
    /**
     * Volatile so a value set on one thread is seen by others; filled lazily by
     * getDeviceConfiguration or set by persistDeviceConfiguration.
     */
    static volatile Device sharedDeviceInstance = null;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(Global.class.getPackage().getName(), Context.MODE_PRIVATE);

        // Create a database from assets folder
        DatabaseManager.createDatabaseFromAssets(context);
        databaseManager = new DatabaseManager(context);

        // Passes the stored preferences and the current time in milliseconds, so that moment is
        // taken at init.
        actionManager = ActionManager.getInstance(getPreferences(), System.currentTimeMillis());
    }

    public static Handler getHandler() {
        return handler;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public static ActionManager getActionManager() {
        return actionManager;
    }

    public static void setArtists(List<Artist> artists) {
        Artists = artists;
    }

    public static List<Artist> getArtists() {
        return Artists;
    }

    /**
     * Parses the stored configuration once, falling back to an empty object "{}". If parsing
     * throws, the cache stays null, null is returned, and the next call tries again.
     */
    public static Device getDeviceConfiguration() {
        if (sharedDeviceInstance == null) {
            try {
                sharedDeviceInstance = new Device(getPreferences().getString("device_configuration", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sharedDeviceInstance;
    }

    /**
     * Updates the in-memory copy before writing, so readers see the new device at once.
     */
    public static void persistDeviceConfiguration(final Device device) {
        sharedDeviceInstance = device;
        editPreferences(new SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString("device_configuration", device.toString());
            }
        });
    }

    /**
     * Stores the playlist JSON and its checksum under keys given by the playlist type, so each
     * type keeps its own pair.
     */
    public static void persistPlaylists(final Playlists playlists) {
        editPreferences(new SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString(playlists.type.key(), playlists.toString());
                editor.putString(playlists.type.checksumKey(), playlists.checksum);
            }
        });
    }

    public static void removeUserPlaylists() {
        editPreferences(new SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(Playlists.PlaylistsType.USER.checksumKey());
                editor.remove(Playlists.PlaylistsType.USER.key());
            }
        });
    }

    /**
     * A new Playlists is parsed from storage on every call, starting from "{}" when nothing is
     * stored.
     */
    public static Playlists getPlaylists(Playlists.PlaylistsType type) {
        return new Playlists(getPreferences().getString(type.key(), "{}"), type);
    }

    public static String getPlaylistsChecksum(Playlists.PlaylistsType type) {
        // Falls back to "{}", while getVideosChecksum falls back to an empty string.
        return getPreferences().getString(type.checksumKey(), "{}");
    }

    public static void persistVideosChecksum(final String checksum) {
        editPreferences(new Global.SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString(VIDEO_CHECKSUM_KEY, checksum);
            }
        });
    }

    public static String getVideosChecksum() {
        return getPreferences().getString(VIDEO_CHECKSUM_KEY, "");
    }

    public static void persistCatalogs(final Catalog.Catalogs catalogs) {
        editPreferences(new SharedPreferencesEditorInterface() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString("key_preference_catalogs", catalogs.toString());
                editor.putString("key_preference_catalogs_checksum", catalogs.checksum);
            }
        });
    }

    public static Catalog.Catalogs getCatalogs() {
        return new Catalog.Catalogs(getPreferences().getString("key_preference_catalogs", "{}"));
    }

    public static String getCatalogsChecksum() {
        return getPreferences().getString("key_preference_catalogs_checksum", "{}");
    }

    /**
     * Lets callers batch several edits into one commit; commit writes synchronously on the calling
     * thread, and its boolean result is ignored.
     */
    public static void editPreferences(SharedPreferencesEditorInterface spei) {
        SharedPreferences.Editor editor = getPreferences().edit();
        spei.edit(editor);
        editor.commit();
    }

    public interface SharedPreferencesEditorInterface {
        void edit(SharedPreferences.Editor editor);
    }
}
