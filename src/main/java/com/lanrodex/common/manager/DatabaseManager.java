/*
 * Stores the app's music, station, video and flick catalog in a local SQLite database and turns
 * rows back into model objects. As a SQLiteOpenHelper it builds six tables in onCreate, patches
 * older schemas in onUpgrade and turns on write-ahead logging in onOpen. The list writers build
 * one ContentValues per object, insert with replace-on-conflict inside a transaction, and hold the
 * instance lock so writers on the same helper run one at a time. Readers format SELECT text, hand
 * the Cursor to a read helper that maps and closes it, and lookups by id list rebuild the caller's
 * order through a HashMap. Listening history and the user's own playlists are kept outside the
 * database, in shared preferences and in Global's playlist store.
 */
package com.lanrodex.common.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Artist;
import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Flick;
import com.lanrodex.api.model.Movie;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Series;
import com.lanrodex.api.model.Station;
import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.Video;
import com.lanrodex.common.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One helper instance owns the connection and is also the lock object for every synchronized write
 * block below, so all writers must go through the same instance to be serialized.
 */
public class DatabaseManager extends SQLiteOpenHelper {
  private static final String TAG = "DatabaseManager";

  /**
   * The framework compares the version stored in the file with DATABASE_VERSION when the database
   * is first opened: a missing file leads to onCreate, and a lower stored version leads to
   * onUpgrade.
   */
  public DatabaseManager(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * The same name is used as the asset file that createDatabaseFromAssets copies, so the bundled
   * file and the live database must share it.
   */
  private static final String DATABASE_NAME = "database.db";
  /**
   * Raising this number makes every existing install run onUpgrade with its stored version as
   * oldVersion.
   */
  private static final int DATABASE_VERSION = 3;

  /**
   * Each table is dropped before it is created, so running onCreate against a file that already
   * holds these tables leaves them empty and in the current schema instead of keeping old rows and
   * columns.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    /** Create the SQLite tables */
    // Tracks
    db.execSQL(DROP_TABLE_TRACKS);
    db.execSQL(CREATE_TABLE_TRACKS);
    // Artists
    db.execSQL(DROP_TABLE_ARTISTS);
    db.execSQL(CREATE_TABLE_ARTISTS);
    // Playlists
    db.execSQL(DROP_TABLE_PLAYLISTS);
    db.execSQL(CREATE_TABLE_PLAYLISTS);
    // Stations
    db.execSQL(DROP_TABLE_STATIONS);
    db.execSQL(CREATE_TABLE_STATIONS);
    // Videos
    db.execSQL(DROP_TABLE_VIDEOS);
    db.execSQL(CREATE_TABLE_VIDEOS);
    // Flicks
    db.execSQL(DROP_TABLE_FLICKS);
    db.execSQL(CREATE_TABLE_FLICKS);
  }

  /**
   * Upgrades are applied step by step from oldVersion, so a jump from 1 to 3 runs both blocks
   * below in order.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // if previous is less than or equal to version 1, add the offline/store columns to tracks
    if (oldVersion <= 1 && newVersion >= 2) {
      // SQLite only accepts ADD COLUMN for a NOT NULL column if it has a non-null default, which
      // is why can_offline and is_for_sale carry DEFAULT values; the nullable columns need none.
      for (String query :
          new String[] {
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_CAN_OFFLINE + " INTEGER NOT NULL DEFAULT 1",
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_PRICE_BIRR + " TEXT NULL",
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_PRICE_USD + " TEXT NULL",
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_IS_FOR_SALE + " INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_STORE_SKU + " TEXT NULL",
            "ALTER TABLE " + TABLE_TRACKS + " ADD COLUMN " + TRACK_STORE_SKU_ET + " TEXT NULL"
          }) {
        // Each ALTER has its own try so that one failing statement, for example a column that is
        // already present, is only logged and the remaining columns are still added.
        try {
          db.execSQL(query);
        } catch (SQLiteException e) {
          Log.e(TAG, e.getMessage());
        }
      }
    }
    // This matches any upgrade that ends at version 3, from 1 or from 2; CREATE TABLE IF NOT
    // EXISTS makes it a no-op when the videos table is already there.
    if (newVersion == 3) {
      try {
        db.execSQL(CREATE_TABLE_VIDEOS);
      } catch (SQLException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    // Write-ahead logging lets reads on other connections proceed while a write transaction from
    // the synchronized writers is open.
    db.enableWriteAheadLogging();
  }

  /**
   * Column names for the tracks table; TRACK_NAME and ARTIST_NAME are both "name", which is why
   * the joined queries alias the artist's name as name_artist.
   */
  private static final String TABLE_TRACKS = "tracks";
  private static final String TRACK_ID = "_id";
  private static final String TRACK_ID_ARTIST = "id_artist";
  private static final String TRACK_ID_ALBUM = "id_album";
  private static final String TRACK_ID_STATION = "id_station";
  private static final String TRACK_NAME = "name";
  private static final String TRACK_NAME_ARTIST = "name_artist";
  private static final String TRACK_NAME_ALBUM = "name_album";
  private static final String TRACK_LIKES = "likes";
  private static final String TRACK_DURATION = "duration";
  private static final String TRACK_RADIO_ONLY = "radioOnly";
  private static final String TRACK_ACTIVE = "active";
  private static final String TRACK_GPLAY_URL = "gplay_url";
  private static final String TRACK_CAN_SKIP = "can_skip";
  private static final String TRACK_CAN_THUMB = "can_thumb";
  private static final String TRACK_THUMB_STATUS = "thumb_status";
  private static final String TRACK_CAN_OFFLINE = "can_offline";
  private static final String TRACK_AUDIO_AD = "audio_ad";
  private static final String TRACK_PRICE_BIRR = "price_birr";
  private static final String TRACK_PRICE_USD = "price_usd";
  private static final String TRACK_IS_FOR_SALE = "is_for_sale";
  private static final String TRACK_STORE_SKU = "store_sku";
  private static final String TRACK_STORE_SKU_ET = "store_sku_et";

  /**
   * The SQL is built by string concatenation; the // notes between the + signs are Java comments
   * and never reach SQLite. The thumb_status default is the string form of ThumbStatus.UNKNOWN, so
   * it must render as a number for the DDL to be valid.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_TRACKS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_TRACKS
          + " ("
          + TRACK_ID
          + " INTEGER PRIMARY KEY NOT NULL,"
          + // Track ID/pos
          " "
          + TRACK_ID_ARTIST
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Artist ID
          " "
          + TRACK_ID_ALBUM
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Album ID (or 0)
          " "
          + TRACK_ID_STATION
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Station ID
          " "
          + TRACK_NAME
          + " TEXT NOT NULL,"
          + // Name of the track (required)
          " "
          + TRACK_NAME_ALBUM
          + " TEXT,"
          + // Name of the album (or empty)
          " "
          + TRACK_NAME_ARTIST
          + " TEXT,"
          + // Name of the artist (or empty)
          " "
          + TRACK_LIKES
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Number of likes
          " "
          + TRACK_DURATION
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Duration of track
          " "
          + TRACK_RADIO_ONLY
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Only available in Radio
          " "
          + TRACK_ACTIVE
          + " INTEGER NOT NULL DEFAULT 1,"
          + // Whether its active/available
          " "
          + TRACK_GPLAY_URL
          + " TEXT,"
          + // GPlay download URL
          " "
          + TRACK_AUDIO_AD
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Whether its an audio ad
          " "
          + TRACK_CAN_SKIP
          + " INTEGER NOT NULL DEFAULT 1,"
          + // Whether Listeners can skip it
          " "
          + TRACK_CAN_THUMB
          + " INTEGER NOT NULL DEFAULT 1,"
          + // Whether Listeners can thumb up/down
          " "
          + TRACK_THUMB_STATUS
          + " INTEGER NOT NULL DEFAULT "
          + Track.ThumbStatus.UNKNOWN
          + ","
          + // The status of the thumb (up/down/unknown)
          " "
          + TRACK_CAN_OFFLINE
          + " INTEGER NOT NULL DEFAULT 1,"
          + // Whether its available for offline
          " "
          + TRACK_PRICE_BIRR
          + " TEXT NULL,"
          + // Price In Birr (if its for Sale, else NULL)
          " "
          + TRACK_PRICE_USD
          + " TEXT NULL,"
          + // Price In USD (if its for Sale, else NULL)
          " "
          + TRACK_IS_FOR_SALE
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Whether its For Sale
          " "
          + TRACK_STORE_SKU
          + " TEXT NULL,"
          + // AppStore/PlayStore Sku
          " "
          + TRACK_STORE_SKU_ET
          + " TEXT NULL"
          + // ET AppStore/PlayStore Sku
          ")";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String DROP_TABLE_TRACKS = "DROP TABLE IF EXISTS " + TABLE_TRACKS;

  /**
   * Preference key under which setHistory writes and getHistory reads the comma-separated track
   * ids.
   */
  private static final String HISTORY_TRACKS = "history_tracks";
  /**
   * Result alias for the per-artist active track count; it shares the text "tracks" with the table
   * name but is only ever used as a column alias, and readArtists looks it up by this name.
   */
  private static final String ARTIST_TRACKS_COUNT = "tracks";

  // Returns the tracks stored in History
  public List<Track> getHistory() {
    // History lives in shared preferences rather than a table, as a text such as "12,7,30"; a
    // missing or empty value yields an empty immutable list.
    String tracks_string = Global.getPreferences().getString(HISTORY_TRACKS, null);
    if (Util.isEmpty(tracks_string)) {
      return Collections.emptyList();
    }
    ArrayList<Integer> track_ids = new ArrayList<>();
    // Every piece must be a plain integer, as setHistory writes it; any other text makes
    // Integer.valueOf throw.
    for (String track_id : tracks_string.split(",")) {
      track_ids.add(Integer.valueOf(track_id));
    }
    // getTracks returns only active tracks that also have an artist row, so stored ids whose track
    // is inactive, absent or artist-less silently drop out of history.
    List<Track> tracks = getTracks(track_ids);
    Map<Integer, Track> map = new HashMap<>(tracks.size());
    for (Track track : tracks) {
      map.put(track.getId(), track);
    }
    // Walking the stored ids rather than the query result keeps the history in the stored order; a
    // repeated id yields the same Track object twice.
    List<Track> history = new ArrayList<>(track_ids.size());
    for (Integer track_id : track_ids) {
      if (map.get(track_id) != null) history.add(map.get(track_id));
    }
    return history;
  }

  // Stores the last 10 tracks in History
  public void setHistory(List<Track> tracks) {
    // An empty or null list returns early and leaves the previously stored history untouched.
    if (Util.isEmpty(tracks)) return;
    final int size = tracks.size();
    StringBuilder builder = new StringBuilder();
    // Only the last ten entries are kept: with 14 tracks j is 4, so positions 4 through 13 are
    // written; with 6 tracks j is 0 and all six are written.
    int j = (size > 10) ? (size - 10) : 0;
    for (int i = j; i < size; i++) {
      builder.append(tracks.get(i).getId());
      builder.append(',');
    }
    // Drops the trailing comma; at least one id was appended because the list is non-empty, so the
    // builder is never empty here.
    builder.deleteCharAt(builder.length() - 1);
    // apply() queues the preference write asynchronously and does not report failure.
    Global.getPreferences().edit().putString(HISTORY_TRACKS, builder.toString()).apply();
  }

  // Retrieves the a track with a specific ID
  public Track getTrack(Integer track_id) {
    // Returns null when the id is empty, when the track is inactive, or when no artists row
    // matches its artist id, because the query is an inner join on the artist.
    if (Util.isEmpty(track_id)) return null;
    // The %s placeholders and the argument list below are matched purely by position, so adding a
    // column means inserting both a "t.%s" in the SELECT and its name at the same position in the
    // arguments.
    String query =
        String.format(
            // SELECT
            " SELECT"
                + " t.%s,"
                + // TRACK_ID,
                " t.%s,"
                + // TRACK_ID_ARTIST,
                " t.%s,"
                + // TRACK_ID_ALBUM,
                " t.%s,"
                + // TRACK_ID_STATION
                " t.%s,"
                + // TRACK_NAME,
                " t.%s,"
                + // TRACK_NAME_ALBUM,
                " a.%s %s,"
                + // ARTIST_NAME aliased as TRACK_NAME_ARTIST
                " t.%s,"
                + // TRACK_LIKES,
                " t.%s,"
                + // TRACK_DURATION,
                " t.%s,"
                + // TRACK_RADIO_ONLY,
                " t.%s,"
                + // TRACK_ACTIVE,
                " t.%s,"
                + // TRACK_GPLAY_URL,
                " t.%s,"
                + // TRACK_AUDIO_AD,
                " t.%s,"
                + // TRACK_CAN_SKIP,
                " t.%s,"
                + // TRACK_CAN_THUMB,
                " t.%s,"
                + // TRACK_THUMB_STATUS,
                " t.%s,"
                + // TRACK_CAN_OFFLINE,
                " t.%s,"
                + // TRACK_PRICE_BIRR,
                " t.%s,"
                + // TRACK_PRICE_USD,
                " t.%s,"
                + // TRACK_IS_FOR_SALE,
                " t.%s,"
                + // TRACK_STORE_SKU,
                " t.%s"
                + // TRACK_STORE_SKU_ET
                // FROM
                " FROM %s t,"
                + // TABLE_TRACKS
                " %s a"
                + // TABLE_ARTISTS
                // WHERE
                " WHERE t.%s = 1"
                + // TRACK_ACTIVE
                // AND
                " AND a.%s = t.%s"
                + // ARTIST_ID = TRACK_ID_ARTIST
                // AND
                " AND t.%s = %s", // TRACK_ID = $track_id
            TRACK_ID,
            TRACK_ID_ARTIST,
            TRACK_ID_ALBUM,
            TRACK_ID_STATION,
            TRACK_NAME,
            TRACK_NAME_ALBUM,
            ARTIST_NAME,
            TRACK_NAME_ARTIST,
            TRACK_LIKES,
            TRACK_DURATION,
            TRACK_RADIO_ONLY,
            TRACK_ACTIVE,
            TRACK_GPLAY_URL,
            TRACK_AUDIO_AD,
            TRACK_CAN_SKIP,
            TRACK_CAN_THUMB,
            TRACK_THUMB_STATUS,
            TRACK_CAN_OFFLINE,
            TRACK_PRICE_BIRR,
            TRACK_PRICE_USD,
            TRACK_IS_FOR_SALE,
            TRACK_STORE_SKU,
            TRACK_STORE_SKU_ET,
            TABLE_TRACKS,
            TABLE_ARTISTS,
            TRACK_ACTIVE,
            ARTIST_ID,
            TRACK_ID_ARTIST,
            TRACK_ID,
            track_id.toString());
    // readTracks closes the cursor after mapping; the _id primary key means at most one row can
    // match.
    List<Track> result = readTracks(getReadableDatabase().rawQuery(query, null));
    if (Util.isEmpty(result)) return null;
    return result.get(0);
  }

  // Updates tracks
  public boolean setTracks(List<Track> tracks) {
    if (Util.isEmpty(tracks)) return true;
    // Holding the helper's lock keeps this transaction from interleaving with the other
    // synchronized writers on the same instance.
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      // Start transaction
      int count = 0;
      db.beginTransaction();
      try {
        // Loop over tracks
        for (Track track : tracks) {
          // An exception while building or inserting one track is logged and that track is
          // skipped; only an insert that returns -1 increments count.
          try {
            // Construct ContextValues from track
            ContentValues values = new ContentValues();
            values.put(TRACK_ID, track.getId());
            values.put(TRACK_ID_ALBUM, track.getAlbumId());
            values.put(TRACK_ID_ARTIST, track.getArtistId());
            values.put(TRACK_ID_STATION, track.getStationId());
            values.put(TRACK_NAME, track.getName());
            values.put(TRACK_NAME_ALBUM, track.getAlbumName());
            values.put(TRACK_NAME_ARTIST, track.getArtistName());
            values.put(TRACK_LIKES, track.getLikesCount());
            values.put(TRACK_DURATION, track.getDuration());
            values.put(TRACK_RADIO_ONLY, track.isRadioOnly() ? 1 : 0);
            values.put(TRACK_ACTIVE, track.isActive() ? 1 : 0);
            values.put(TRACK_GPLAY_URL, track.getGPlayUrl());
            values.put(TRACK_AUDIO_AD, track.isAudioAd() ? 1 : 0);
            values.put(TRACK_CAN_SKIP, track.canSkip() ? 1 : 0);
            values.put(TRACK_CAN_THUMB, track.canThumb() ? 1 : 0);
            // Stored as an integer taken from ThumbStatus.toString, which readTracks turns back
            // with ThumbStatus.parse; a non-numeric string throws here and is caught by the
            // handler below.
            values.put(TRACK_THUMB_STATUS, Integer.valueOf(track.getThumbStatus().toString()));
            values.put(TRACK_CAN_OFFLINE, track.canOffline() ? 1 : 0);
            values.put(TRACK_PRICE_BIRR, track.getPriceBirr());
            values.put(TRACK_PRICE_USD, track.getPriceUSD());
            values.put(TRACK_IS_FOR_SALE, track.isForSale() ? 1 : 0);
            values.put(TRACK_STORE_SKU, track.getStoreSKU());
            values.put(TRACK_STORE_SKU_ET, track.getStoreSKUForET());
            // CONFLICT_REPLACE deletes any row with the same _id and inserts this one, so every
            // column is rewritten from the Track rather than merged.
            if (db.insertWithOnConflict(TABLE_TRACKS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                == -1) {
              // Increase number of failures
              count++;
            }
          } catch (Exception e) {
            Log.e(DatabaseManager.TAG, "Failed to store track: " + track, e);
          }
        } // END LOOP
        // With one or more -1 results the transaction is left unmarked, so endTransaction rolls
        // back every insert made in this call, including the successful ones.
        if (count == 0) {
          // If successful, mark transaction as successful
          db.setTransactionSuccessful();
        } else {
          Log.d(DatabaseManager.TAG, "There were " + count + " failures while storing tracks: " + tracks);
        }
      } finally {
        // End transaction
        db.endTransaction();
      }
      // True only when no insert returned -1; skipped tracks that threw do not affect the result.
      return count == 0;
    }
  }

  // Updates track likes for one or more tracks
  public boolean setTrackLikes(List<Track> tracks) {
    if (Util.isEmpty(tracks)) return true;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      // Start transaction
      boolean failure = false;
      db.beginTransaction();
      try {
        // Loop over tracks
        for (Track track : tracks) {
          // Construct ContextValues from track
          ContentValues values = new ContentValues();
          values.put(TRACK_LIKES, track.getLikesCount());
          // The id is bound through selectionArgs instead of being formatted into the SQL text.
          if (db.updateWithOnConflict(
                  TABLE_TRACKS,
                  values,
                  TRACK_ID + " = ?",
                  new String[] {track.getId().toString()},
                  SQLiteDatabase.CONFLICT_IGNORE)
              == -1) {
            // Set failure and exit loop
            failure = true;
            // The first -1 stops the loop and leaves failure set, so the transaction rolls back
            // every update from this call.
            break;
          }
        } // END LOOP
        if (!failure) {
          // If successful, mark transaction as successful
          db.setTransactionSuccessful();
        }
      } finally {
        // End transaction
        db.endTransaction();
      }
      return !failure;
    }
  }

  /**
   * Loads the playlist's tracks lazily and stores them on the playlist, so later calls return the
   * cached list; if the load finds nothing the list stays empty and the next call queries again.
   */
  public List<Track> getTracks(Playlist playlist) {
    if (playlist == null || playlist.getId() == null) return Collections.emptyList();
    if (Util.isEmpty(playlist.getTracks()))
      playlist.setTracks(getTracks(playlist.getSongsList()));
    return playlist.getTracks();
  }

  // Returns the active tracks with the given IDs, in the given order
  public List<Track> getTracks(List<Integer> track_ids) {
    if (Util.isEmpty(track_ids)) return Collections.emptyList();
    // The ids are joined straight into an IN list, e.g. [5,2,9] becomes "IN (5,2,9)"; SQLite may
    // return those rows in any order, which is why the result is rebuilt below.
    String query =
        String.format(
            "SELECT"
                + " t.%s,"
                + // TRACK_ID,
                " t.%s,"
                + // TRACK_ID_ARTIST,
                " t.%s,"
                + // TRACK_ID_ALBUM,
                " t.%s,"
                + // TRACK_ID_STATION
                " t.%s,"
                + // TRACK_NAME,
                " t.%s,"
                + // TRACK_NAME_ALBUM,
                " a.%s %s,"
                + // ARTIST_NAME aliased as TRACK_NAME_ARTIST
                " t.%s,"
                + // TRACK_LIKES,
                " t.%s,"
                + // TRACK_DURATION,
                " t.%s,"
                + // TRACK_RADIO_ONLY,
                " t.%s,"
                + // TRACK_ACTIVE,
                " t.%s,"
                + // TRACK_GPLAY_URL,
                " t.%s,"
                + // TRACK_AUDIO_AD,
                " t.%s,"
                + // TRACK_CAN_SKIP,
                " t.%s,"
                + // TRACK_CAN_THUMB,
                " t.%s,"
                + // TRACK_THUMB_STATUS,
                " t.%s,"
                + // TRACK_CAN_OFFLINE,
                " t.%s,"
                + // TRACK_PRICE_BIRR,
                " t.%s,"
                + // TRACK_PRICE_USD,
                " t.%s,"
                + // TRACK_IS_FOR_SALE,
                " t.%s,"
                + // TRACK_STORE_SKU,
                " t.%s"
                + // TRACK_STORE_SKU_ET

                // FROM
                " FROM %s t,"
                + // TABLE_TRACKS
                " %s a"
                + // TABLE_ARTISTS

                // WHERE
                " WHERE t.%s = 1"
                + // TRACK_ACTIVE

                // AND
                " AND a.%s = t.%s"
                + // ARTIST_ID = TRACK_ID_ARTIST

                // AND
                " AND t.%s IN (%s)", // TRACK_ID IN (ids)
            // SELECT
            TRACK_ID,
            TRACK_ID_ARTIST,
            TRACK_ID_ALBUM,
            TRACK_ID_STATION,
            TRACK_NAME,
            TRACK_NAME_ALBUM,
            ARTIST_NAME,
            TRACK_NAME_ARTIST,
            TRACK_LIKES,
            TRACK_DURATION,
            TRACK_RADIO_ONLY,
            TRACK_ACTIVE,
            TRACK_GPLAY_URL,
            TRACK_AUDIO_AD,
            TRACK_CAN_SKIP,
            TRACK_CAN_THUMB,
            TRACK_THUMB_STATUS,
            TRACK_CAN_OFFLINE,
            TRACK_PRICE_BIRR,
            TRACK_PRICE_USD,
            TRACK_IS_FOR_SALE,
            TRACK_STORE_SKU,
            TRACK_STORE_SKU_ET,
            // FROM
            TABLE_TRACKS,
            TABLE_ARTISTS,
            // WHERE
            TRACK_ACTIVE,
            // AND
            ARTIST_ID,
            TRACK_ID_ARTIST,
            // AND
            TRACK_ID,
            TextUtils.join(",", track_ids));
    // Get List of Tracks
    List<Track> tracks = readTracks(getReadableDatabase().rawQuery(query, null));
    // Create Map (for Reordering)
    Map<Integer, Track> map = new HashMap<>(tracks.size());
    // Index tracks by ID
    for (Track track : tracks) {
      // If the query returned the same id twice, the later row would replace the earlier one in
      // the map.
      map.put(track.getId(), track);
    }
    // Convert List to Array
    Integer[] track_id_array = new Integer[track_ids.size()];
    for (int i = 0; i < track_id_array.length; i++) {
      track_id_array[i] = track_ids.get(i);
    }
    // Initialize ArrayList
    List<Track> result = new ArrayList<>(track_id_array.length);
    // Build Tracks List in the requested order
    for (Integer track_id : track_id_array) {
      // Following track_ids restores the caller's order: for ids 5,2,9 with rows read back as
      // 2,5,9 the result is 5,2,9.
      if (map.get(track_id) != null) result.add(map.get(track_id));
    }
    return result;
  }

  // Search for tracks by track name
  public List<Track> searchTracks(String search) {
    // Empty or null input returns an empty list without querying.
    if (Util.isEmpty(search)) return Collections.emptyList();
    // Same joined projection as getTracks, filtered by a substring match on the track name with no
    // ORDER BY.
    String query =
        String.format(
            "SELECT"
                + " t.%s,"
                + // TRACK_ID,
                " t.%s,"
                + // TRACK_ID_ARTIST,
                " t.%s,"
                + // TRACK_ID_ALBUM,
                " t.%s,"
                + // TRACK_ID_STATION
                " t.%s,"
                + // TRACK_NAME,
                " t.%s,"
                + // TRACK_NAME_ALBUM,
                " a.%s %s,"
                + // ARTIST_NAME aliased as TRACK_NAME_ARTIST
                " t.%s,"
                + // TRACK_LIKES,
                " t.%s,"
                + // TRACK_DURATION,
                " t.%s,"
                + // TRACK_RADIO_ONLY,
                " t.%s,"
                + // TRACK_ACTIVE,
                " t.%s,"
                + // TRACK_GPLAY_URL,
                " t.%s,"
                + // TRACK_AUDIO_AD,
                " t.%s,"
                + // TRACK_CAN_SKIP,
                " t.%s,"
                + // TRACK_CAN_THUMB,
                " t.%s,"
                + // TRACK_THUMB_STATUS,
                " t.%s,"
                + // TRACK_CAN_OFFLINE,
                " t.%s,"
                + // TRACK_PRICE_BIRR,
                " t.%s,"
                + // TRACK_PRICE_USD,
                " t.%s,"
                + // TRACK_IS_FOR_SALE,
                " t.%s,"
                + // TRACK_STORE_SKU,
                " t.%s"
                + // TRACK_STORE_SKU_ET

                // FROM
                " FROM %s t,"
                + // TABLE_TRACKS
                " %s a"
                + // TABLE_ARTISTS

                // WHERE
                " WHERE t.%s = 1"
                + // TRACK_ACTIVE

                // AND
                " AND a.%s = t.%s"
                + // ARTIST_ID = TRACK_ID_ARTIST

                // AND
                " AND t.%s LIKE %s", // TRACK_NAME LIKE search, escaping string
            // SELECT
            TRACK_ID,
            TRACK_ID_ARTIST,
            TRACK_ID_ALBUM,
            TRACK_ID_STATION,
            TRACK_NAME,
            TRACK_NAME_ALBUM,
            ARTIST_NAME,
            TRACK_NAME_ARTIST,
            TRACK_LIKES,
            TRACK_DURATION,
            TRACK_RADIO_ONLY,
            TRACK_ACTIVE,
            TRACK_GPLAY_URL,
            TRACK_AUDIO_AD,
            TRACK_CAN_SKIP,
            TRACK_CAN_THUMB,
            TRACK_THUMB_STATUS,
            TRACK_CAN_OFFLINE,
            TRACK_PRICE_BIRR,
            TRACK_PRICE_USD,
            TRACK_IS_FOR_SALE,
            TRACK_STORE_SKU,
            TRACK_STORE_SKU_ET,
            // FROM
            TABLE_TRACKS,
            TABLE_ARTISTS,
            // WHERE
            TRACK_ACTIVE,
            // AND
            ARTIST_ID,
            TRACK_ID_ARTIST,
            // AND
            TRACK_NAME,
            DatabaseUtils.sqlEscapeString("%" + search + "%"));
    // sqlEscapeString quotes the pattern and doubles embedded single quotes, e.g. don't becomes
    // '%don''t%'; any % or _ typed by the user still act as LIKE wildcards.
    return readTracks(getReadableDatabase().rawQuery(query, null));
  }

  // Reads all tracks from Cursor into a list
  private List<Track> readTracks(Cursor cursor) {
    final List<Track> tracks = new ArrayList<>();
    readTracks(
        cursor,
        new OnReadTrackListener() {
          @Override
          public void onReadTrack(Track track) {
            tracks.add(track);
          }
        });
    return tracks;
  }

  // Reads from Cursor, converts each tuple to track, and passes to track listener
  private interface OnReadTrackListener {
    void onReadTrack(Track track);
  }

  /**
   * Column indexes are looked up once by name before the loop, so every query passed in must
   * select all these columns under these names, including the artist name aliased as name_artist;
   * the "t." prefix is not part of the cursor's column names.
   */
  private void readTracks(Cursor cursor, OnReadTrackListener listener) {
    int id_track_index = cursor.getColumnIndex(TRACK_ID);
    int id_album_index = cursor.getColumnIndex(TRACK_ID_ALBUM);
    int id_artist_index = cursor.getColumnIndex(TRACK_ID_ARTIST);
    int id_station_index = cursor.getColumnIndex(TRACK_ID_STATION);
    int track_name_index = cursor.getColumnIndex(TRACK_NAME);
    int album_name_index = cursor.getColumnIndex(TRACK_NAME_ALBUM);
    int artist_name_index = cursor.getColumnIndex(TRACK_NAME_ARTIST);
    int track_likes_index = cursor.getColumnIndex(TRACK_LIKES);
    int track_duration_index = cursor.getColumnIndex(TRACK_DURATION);
    int track_radioOnly_index = cursor.getColumnIndex(TRACK_RADIO_ONLY);
    int track_active_index = cursor.getColumnIndex(TRACK_ACTIVE);
    int track_gplay_index = cursor.getColumnIndex(TRACK_GPLAY_URL);
    int track_audioAd_index = cursor.getColumnIndex(TRACK_AUDIO_AD);
    int track_canSkip_index = cursor.getColumnIndex(TRACK_CAN_SKIP);
    int track_canThumb_index = cursor.getColumnIndex(TRACK_CAN_THUMB);
    int track_thumbStatus_index = cursor.getColumnIndex(TRACK_THUMB_STATUS);
    int track_canOffline_index = cursor.getColumnIndex(TRACK_CAN_OFFLINE);
    int track_price_birr_index = cursor.getColumnIndex(TRACK_PRICE_BIRR);
    int track_price_usd_index = cursor.getColumnIndex(TRACK_PRICE_USD);
    int track_isForSale_index = cursor.getColumnIndex(TRACK_IS_FOR_SALE);
    int track_storeSKU_index = cursor.getColumnIndex(TRACK_STORE_SKU);
    int track_storeSKUEt_index = cursor.getColumnIndex(TRACK_STORE_SKU_ET);
    while (cursor.moveToNext()) {
      // Store Metadata
      Integer track_id = cursor.getInt(id_track_index);
      // Each boolean below counts only an exact stored 1 as true; any other value reads as false.
      Integer album_id = cursor.getInt(id_album_index);
      Integer artist_id = cursor.getInt(id_artist_index);
      Integer station_id = cursor.getInt(id_station_index);
      String track_name = cursor.getString(track_name_index);
      String album_name = cursor.getString(album_name_index);
      String artist_name = cursor.getString(artist_name_index);
      Integer track_likes = cursor.getInt(track_likes_index);
      Integer track_duration = cursor.getInt(track_duration_index);
      Boolean track_radioOnly = (cursor.getInt(track_radioOnly_index) == 1);
      Boolean track_active = (cursor.getInt(track_active_index) == 1);
      String track_gplay = cursor.getString(track_gplay_index);
      Boolean track_audioAd = (cursor.getInt(track_audioAd_index) == 1);
      Boolean track_canSkip = (cursor.getInt(track_canSkip_index) == 1);
      Boolean track_canThumb = (cursor.getInt(track_canThumb_index) == 1);
      Track.ThumbStatus track_thumbStatus =
          Track.ThumbStatus.parse(cursor.getInt(track_thumbStatus_index));
      Boolean track_canOffline = (cursor.getInt(track_canOffline_index) == 1);
      String price_birr = cursor.getString(track_price_birr_index);
      String price_usd = cursor.getString(track_price_usd_index);
      Boolean isForSale = (cursor.getInt(track_isForSale_index) == 1);
      String storeSKU = cursor.getString(track_storeSKU_index);
      String storeSKUEt = cursor.getString(track_storeSKUEt_index);
      // Construct track and pass it to the listener
      if (listener != null) {
        // The listener is called once per row in cursor order, so callers that group rows depend
        // on their query's ORDER BY.
        listener.onReadTrack(
            new Track(
                track_id,
                album_id,
                artist_id,
                station_id,
                track_name,
                album_name,
                artist_name,
                track_likes,
                track_duration,
                track_radioOnly,
                track_active,
                track_gplay,
                track_audioAd,
                track_canSkip,
                track_canThumb,
                track_thumbStatus,
                track_canOffline,
                price_birr,
                price_usd,
                isForSale,
                storeSKU,
                storeSKUEt));
      }
    } // END READ CURSOR
    // The cursor is closed here after the last row, so callers must not use it after passing it
    // in.
    cursor.close();
  }

  // Retrieves an album from a specific track in the album
  public Playlist getAlbumByTrack(Track track) {
    // Returns null for a null track or an empty id; otherwise it always returns a playlist, with
    // no tracks if none match.
    if (track == null || Util.isEmpty(track.getId())) return null;
    // Selects every active track that has an artist row and shares this track's album id, sorted
    // by album name and then track name.
    String query =
        String.format(
            // SELECT
            " SELECT"
                + " t.%s,"
                + // TRACK_ID,
                " t.%s,"
                + // TRACK_ID_ARTIST,
                " t.%s,"
                + // TRACK_ID_ALBUM,
                " t.%s,"
                + // TRACK_ID_STATION
                " t.%s,"
                + // TRACK_NAME,
                " t.%s,"
                + // TRACK_NAME_ALBUM,
                " a.%s %s,"
                + // ARTIST_NAME aliased as TRACK_NAME_ARTIST
                " t.%s,"
                + // TRACK_LIKES,
                " t.%s,"
                + // TRACK_DURATION,
                " t.%s,"
                + // TRACK_RADIO_ONLY,
                " t.%s,"
                + // TRACK_ACTIVE,
                " t.%s,"
                + // TRACK_GPLAY_URL,
                " t.%s,"
                + // TRACK_AUDIO_AD,
                " t.%s,"
                + // TRACK_CAN_SKIP,
                " t.%s,"
                + // TRACK_CAN_THUMB,
                " t.%s,"
                + // TRACK_THUMB_STATUS,
                " t.%s,"
                + // TRACK_CAN_OFFLINE,
                " t.%s,"
                + // TRACK_PRICE_BIRR,
                " t.%s,"
                + // TRACK_PRICE_USD,
                " t.%s,"
                + // TRACK_IS_FOR_SALE,
                " t.%s,"
                + // TRACK_STORE_SKU,
                " t.%s"
                + // TRACK_STORE_SKU_ET
                // FROM
                " FROM %s t,"
                + // TABLE_TRACKS
                " %s a"
                + // TABLE_ARTISTS
                // WHERE
                " WHERE t.%s = 1"
                + // TRACK_ACTIVE
                // AND
                " AND a.%s = t.%s"
                + // ARTIST_ID = TRACK_ID_ARTIST
                // AND
                " AND t.%s = %s" // TRACK_ID_ALBUM = $album_id
                // ORDER BY
                + " ORDER BY t.%s, t.%s",
            // SELECT
            TRACK_ID,
            TRACK_ID_ARTIST,
            TRACK_ID_ALBUM,
            TRACK_ID_STATION,
            TRACK_NAME,
            TRACK_NAME_ALBUM,
            ARTIST_NAME,
            TRACK_NAME_ARTIST,
            TRACK_LIKES,
            TRACK_DURATION,
            TRACK_RADIO_ONLY,
            TRACK_ACTIVE,
            TRACK_GPLAY_URL,
            TRACK_AUDIO_AD,
            TRACK_CAN_SKIP,
            TRACK_CAN_THUMB,
            TRACK_THUMB_STATUS,
            TRACK_CAN_OFFLINE,
            TRACK_PRICE_BIRR,
            TRACK_PRICE_USD,
            TRACK_IS_FOR_SALE,
            TRACK_STORE_SKU,
            TRACK_STORE_SKU_ET,
            // FROM
            TABLE_TRACKS,
            TABLE_ARTISTS,
            // WHERE
            TRACK_ACTIVE,
            // AND
            ARTIST_ID,
            TRACK_ID_ARTIST,
            // AND
            TRACK_ID_ALBUM,
            track.getAlbumId().toString(),
            // ORDER BY
            TRACK_NAME_ALBUM,
            TRACK_NAME);
    // Construct album
    final Playlist album =
        new Playlist(track.getAlbumId(), track.getArtistId(), track.getAlbumName(), track.getArtistName(), "", "");
    // Read tracks from query
    readTracks(
        getReadableDatabase().rawQuery(query, null),
        new OnReadTrackListener() {
          // Each row overwrites the title and subtitle when its own values are non-empty, so the
          // album ends up named after the last matching row, not the track passed in.
          @Override
          public void onReadTrack(Track track) {
            if (!Util.isEmpty(track.getAlbumName())) album.setTitle(track.getAlbumName());
            if (!Util.isEmpty(track.getArtistName())) album.setSubtitle(track.getArtistName());
            album.addTrack(track);
          }
        });
    return album;
  }

  /**
   * Column names for the artists table; ARTIST_ID is "_id" like TRACK_ID, but the joined track
   * queries never select a._id, so the two do not collide in the cursor.
   */
  private static final String TABLE_ARTISTS = "artists";
  private static final String ARTIST_ID = "_id";
  private static final String ARTIST_NAME = "name";
  private static final String ARTIST_BIOGRAPHY = "biography";
  private static final String ARTIST_URL_PAGE = "url_page";
  private static final String ARTIST_URL_EVENT = "url_event";
  private static final String ARTIST_IMAGE = "image";
  private static final String ARTIST_ACTIVE = "active";

  /**
   * Built by concatenation like the tracks DDL; the // notes are Java comments and are not sent to
   * SQLite.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_ARTISTS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_ARTISTS
          + " ("
          + ARTIST_ID
          + " INTEGER PRIMARY KEY NOT NULL,"
          + // Artist ID
          " "
          + ARTIST_NAME
          + " TEXT NOT NULL,"
          + // Artist's name
          " "
          + ARTIST_BIOGRAPHY
          + " TEXT,"
          + // Artist's biography
          " "
          + ARTIST_URL_PAGE
          + " TEXT,"
          + // Artist's page URL
          " "
          + ARTIST_URL_EVENT
          + " TEXT,"
          + // Artist's event URL
          " "
          + ARTIST_IMAGE
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Artist has image
          " "
          + ARTIST_ACTIVE
          + " INTEGER NOT NULL DEFAULT 1"
          + // Artist is active
          ")";

  private static final String DROP_TABLE_ARTISTS = "DROP TABLE IF EXISTS " + TABLE_ARTISTS;

  // Retrieves the info for a specific artist
  public Artist getArtist(Integer artist_id) {
    if (Util.isEmpty(artist_id)) return null;
    List<Artist> artists =
        readArtists(
            getReadableDatabase()
                .query(
                    TABLE_ARTISTS,
                    null,
                    ARTIST_ID + " = ?",
                    new String[] {artist_id.toString()},
                    null,
                    null,
                    null));
    if (Util.isEmpty(artists)) return null;
    return artists.get(0);
  }

  // Stores Artist Info in the Database
  public boolean setArtists(List<Artist> artists) {
    if (Util.isEmpty(artists)) return true;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      // Insert Artists
      int count = 0;
      db.beginTransaction();
      try {
        // Loop over artists
        for (Artist artist : artists) {
          try {
            // Construct ContextValues from artist
            ContentValues values = new ContentValues();
            values.put(ARTIST_ID, artist.getId());
            values.put(ARTIST_NAME, artist.getName());
            values.put(ARTIST_BIOGRAPHY, artist.getBiography());
            values.put(ARTIST_URL_PAGE, artist.getPageUrl());
            values.put(ARTIST_URL_EVENT, artist.getEventUrl());
            values.put(ARTIST_IMAGE, artist.hasImage() ? 1 : 0);
            values.put(ARTIST_ACTIVE, artist.isActive() ? 1 : 0);
            // Replacing on _id conflict rewrites every column of an existing artist row from the
            // Artist object.
            if (db.insertWithOnConflict(TABLE_ARTISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                == -1) {
              // Increase number of failures
              count++;
            }
          } catch (Exception e) {
            Log.e(DatabaseManager.TAG, "Failed to stare artist: " + artist, e);
          }
        }
        // Any -1 leaves the transaction unmarked, so endTransaction discards all artists written
        // in this call.
        if (count == 0) {
          // If successful, mark transaction as successful
          db.setTransactionSuccessful();
        } else {
          Log.d(DatabaseManager.TAG, "There were " + count + " failures while storing artists: " + artists);
        }
      } finally {
        // End transaction
        db.endTransaction();
      }
      return (count == 0);
    }
  }

  /**
   * Wraps one artist in a list so it goes through the same transaction and failure counting as
   * setArtists.
   */
  public boolean setArtist(Artist artist) {
    List<Artist> artists = new ArrayList<>(1);
    artists.add(artist);
    return setArtists(artists);
  }

  // Returns all active artists with active tracks in the database
  public List<Artist> getArtists() {
    String query =
        String.format(
            "SELECT *, (SELECT COUNT(*) FROM %s WHERE %s = 1 AND %s = %s.%s) %s"
                + " FROM %s WHERE %s = 1 AND %s > 0"
                + " ORDER BY %s ASC",
            // SELECT
            TABLE_TRACKS,
            TRACK_ACTIVE,
            TRACK_ID_ARTIST,
            TABLE_ARTISTS,
            ARTIST_ID,
            ARTIST_TRACKS_COUNT,
            // FROM/WHERE
            TABLE_ARTISTS,
            ARTIST_ACTIVE,
            ARTIST_TRACKS_COUNT,
            // ORDER BY
            ARTIST_NAME);
    return readArtists(getReadableDatabase().rawQuery(query, null));
  }

  // Search for artists by name
  public List<Artist> searchArtists(String search) {
    // Same per-artist track count as getArtists, but without the count > 0 filter or an ORDER BY,
    // so active artists with no tracks can still match.
    if (Util.isEmpty(search)) return Collections.emptyList();
    String query =
        String.format(
            "SELECT *, (SELECT COUNT(*) FROM %s WHERE %s = 1 AND %s = %s.%s) %s"
                + " FROM %s WHERE %s = 1 AND %s LIKE %s",
            // SELECT
            TABLE_TRACKS,
            TRACK_ACTIVE,
            TRACK_ID_ARTIST,
            TABLE_ARTISTS,
            ARTIST_ID,
            ARTIST_TRACKS_COUNT,
            // FROM/WHERE
            TABLE_ARTISTS,
            ARTIST_ACTIVE,
            ARTIST_NAME,
            DatabaseUtils.sqlEscapeString("%" + search + "%"));
    // The pattern is quoted by sqlEscapeString, so a name containing a single quote still forms a
    // valid literal.
    return readArtists(getReadableDatabase().rawQuery(query, null));
  }

  /**
   * Maps artist rows and closes the cursor; the track count is read only when the query selected
   * the "tracks" alias, and is 0 otherwise.
   */
  private List<Artist> readArtists(Cursor cursor) {
    int artist_id_index = cursor.getColumnIndex(ARTIST_ID);
    int artist_name_index = cursor.getColumnIndex(ARTIST_NAME);
    int artist_biography_index = cursor.getColumnIndex(ARTIST_BIOGRAPHY);
    int artist_url_page_index = cursor.getColumnIndex(ARTIST_URL_PAGE);
    int artist_url_event_index = cursor.getColumnIndex(ARTIST_URL_EVENT);
    int artist_active_index = cursor.getColumnIndex(ARTIST_ACTIVE);
    int artist_image_index = cursor.getColumnIndex(ARTIST_IMAGE);
    int artist_tracks_index = cursor.getColumnIndex(ARTIST_TRACKS_COUNT);
    List<Artist> artists = new ArrayList<>();
    while (cursor.moveToNext()) {
      // Store Metadata
      Integer id = cursor.getInt(artist_id_index);
      String name = cursor.getString(artist_name_index);
      String biography = cursor.getString(artist_biography_index);
      String url_page = cursor.getString(artist_url_page_index);
      String url_event = cursor.getString(artist_url_event_index);
      Boolean active = (cursor.getInt(artist_active_index) == 1);
      Boolean image = (cursor.getInt(artist_image_index) == 1);
      // Track count is only present when the query selected it
      Integer tracks = (artist_tracks_index > -1) ? cursor.getInt(artist_tracks_index) : 0;
      // Construct artist
      artists.add(
          new Artist(
              id, name, biography, url_page, url_event, image, active, tracks));
    } // END READ CURSOR
    cursor.close();
    return artists;
  }

  /**
   * Builds a playlist holding only the artist's active track ids as one comma-separated string,
   * without loading the tracks themselves.
   */
  public Playlist getTracksByArtistId(Integer artistId) {
    if (Util.isEmpty(artistId)) {
      return null;
    }
    // The inner SELECT sorts the artist's active tracks by name and the outer GROUP_CONCAT joins
    // their ids with commas, e.g. "4,17,9"; the aggregate always yields one row, whose ids value
    // is NULL when nothing matches.
    final String query =
        "SELECT GROUP_CONCAT(t.%s) AS ids FROM (" + "SELECT %s, %s FROM %s WHERE %s = 1 AND %s = %s" + " ORDER BY %s) t";

    final String fullQuery =
        String.format(
            query,
            TRACK_ID,
            TRACK_ID,
            TRACK_NAME,
            TABLE_TRACKS,
            TRACK_ACTIVE,
            TRACK_ID_ARTIST,
            artistId.toString(),
            TRACK_NAME);
    // The artist id is formatted into the SQL text, not bound as an argument.
    final Cursor cursor = getReadableDatabase().rawQuery(fullQuery, null);
    // A result other than exactly one row returns null after closing the cursor.
    if (cursor.getCount() != 1) {
      cursor.close();
      return null;
    }
    cursor.moveToNext();
    final int ids_index = cursor.getColumnIndex("ids");
    // getString yields null when no tracks matched, and that null is what the playlist receives as
    // its track id list.
    final String playlist_ids = cursor.getString(ids_index);
    cursor.close();
    // The playlist gets id -1, this artist id and empty title, subtitle and art, with the joined
    // ids as its track list.
    return new Playlist(-1, artistId, "", "", "", playlist_ids);
  }

  // Retrieves albums of a specific Artist
  public List<Playlist> getAlbumsByArtistId(Integer artist_id) {
    // Empty artist id returns an empty list without querying.
    if (Util.isEmpty(artist_id)) return Collections.emptyList();
    // Sorting by album name and then track name keeps each album's tracks next to each other,
    // which the grouping listener below relies on.
    String query =
        String.format(
            // SELECT
            " SELECT"
                + " t.%s,"
                + // TRACK_ID,
                " t.%s,"
                + // TRACK_ID_ARTIST,
                " t.%s,"
                + // TRACK_ID_ALBUM,
                " t.%s,"
                + // TRACK_ID_STATION
                " t.%s,"
                + // TRACK_NAME,
                " t.%s,"
                + // TRACK_NAME_ALBUM,
                " a.%s %s,"
                + // ARTIST_NAME aliased as TRACK_NAME_ARTIST
                " t.%s,"
                + // TRACK_LIKES,
                " t.%s,"
                + // TRACK_DURATION,
                " t.%s,"
                + // TRACK_RADIO_ONLY,
                " t.%s,"
                + // TRACK_ACTIVE,
                " t.%s,"
                + // TRACK_GPLAY_URL,
                " t.%s,"
                + // TRACK_AUDIO_AD,
                " t.%s,"
                + // TRACK_CAN_SKIP,
                " t.%s,"
                + // TRACK_CAN_THUMB,
                " t.%s,"
                + // TRACK_THUMB_STATUS,
                " t.%s,"
                + // TRACK_CAN_OFFLINE,
                " t.%s,"
                + // TRACK_PRICE_BIRR,
                " t.%s,"
                + // TRACK_PRICE_USD,
                " t.%s,"
                + // TRACK_IS_FOR_SALE,
                " t.%s,"
                + // TRACK_STORE_SKU,
                " t.%s"
                + // TRACK_STORE_SKU_ET
                // FROM
                " FROM %s t,"
                + // TABLE_TRACKS
                " %s a"
                + // TABLE_ARTISTS
                // WHERE
                " WHERE t.%s = 1"
                + // TRACK_ACTIVE
                // AND
                " AND a.%s = t.%s"
                + // ARTIST_ID = TRACK_ID_ARTIST
                // AND
                " AND t.%s = %s" // TRACK_ID_ARTIST = $artist_id
                // ORDER BY
                + " ORDER BY t.%s, t.%s",
            // SELECT
            TRACK_ID,
            TRACK_ID_ARTIST,
            TRACK_ID_ALBUM,
            TRACK_ID_STATION,
            TRACK_NAME,
            TRACK_NAME_ALBUM,
            ARTIST_NAME,
            TRACK_NAME_ARTIST,
            TRACK_LIKES,
            TRACK_DURATION,
            TRACK_RADIO_ONLY,
            TRACK_ACTIVE,
            TRACK_GPLAY_URL,
            TRACK_AUDIO_AD,
            TRACK_CAN_SKIP,
            TRACK_CAN_THUMB,
            TRACK_THUMB_STATUS,
            TRACK_CAN_OFFLINE,
            TRACK_PRICE_BIRR,
            TRACK_PRICE_USD,
            TRACK_IS_FOR_SALE,
            TRACK_STORE_SKU,
            TRACK_STORE_SKU_ET,
            // FROM
            TABLE_TRACKS,
            TABLE_ARTISTS,
            // WHERE
            TRACK_ACTIVE,
            // AND
            ARTIST_ID,
            TRACK_ID_ARTIST,
            // AND
            TRACK_ID_ARTIST,
            artist_id.toString(),
            // ORDER BY
            TRACK_NAME_ALBUM,
            TRACK_NAME);

    // Add Tracks to albums
    final List<Playlist> albums = new ArrayList<>();
    // Albums are grouped by album name, not album id: rows (A,x), (A,y), (B,z) give album A with x
    // and y, then album B with z.
    readTracks(
        getReadableDatabase().rawQuery(query, null),
        new OnReadTrackListener() {
          // Holds the album currently being filled across successive callbacks; it is null until
          // the first track with a non-empty album name arrives.
          private Playlist album = null;

          @Override
          public void onReadTrack(Track track) {
            // Add to Album
            if (album != null && album.getTitle().equals(track.getAlbumName())) {
              // Within a group these updates only rewrite the title with the same name and the
              // subtitle with this row's artist name.
              if (!Util.isEmpty(track.getAlbumName())) album.setTitle(track.getAlbumName());
              if (!Util.isEmpty(track.getArtistName())) album.setSubtitle(track.getArtistName());
              album.addTrack(track);
            } else {
              // A track with an empty album name is dropped whenever it would start a new group,
              // so such tracks never form an album.
              if (Util.isEmpty(track.getAlbumName())) return;
              // Start a new album
              album =
                  new Playlist(
                      track.getAlbumId(),
                      track.getArtistId(),
                      track.getAlbumName(),
                      track.getArtistName(),
                      "",
                      track.getId().toString());
              // The new album is seeded with this first track's id as its id string and also
              // receives the Track object through addTrack.
              album.addTrack(track);
              albums.add(album);
            }
          }
        });
    return albums;
  }

  /**
   * Returns the playlists of one type in the rank order that setPlaylists wrote them.
   */
  public List<Playlist> getPlaylists(int playlist_type) {
    SQLiteDatabase db = getReadableDatabase();
    // The type is concatenated into the selection text; readPlaylists closes the cursor.
    Cursor cursor = db.query(TABLE_PLAYLISTS, null, PLAYLIST_TYPE + " = " + playlist_type, null, null, null, PLAYLIST_RANK);
    return readPlaylists(cursor);
  }

  public boolean setPlaylists(List<Playlist> playlists, int playlist_type) {
    // Empty or null input returns false and leaves the stored playlists of this type untouched.
    if (Util.isEmpty(playlists)) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      boolean failure = false;
      db.beginTransaction();
      try {
        // Inside the transaction, so a failed insert keeps the old playlists.
        db.delete(TABLE_PLAYLISTS, PLAYLIST_TYPE + " = " + playlist_type, null);
        // Rank counts up from 0 in list order, so getPlaylists gives back the list in the order it
        // was passed here.
        int count = 0;
        for (Playlist playlist : playlists) {
          ContentValues values = new ContentValues();
          // _id is the primary key of the whole table, so a playlist whose id is already stored
          // under another type, a catalog or a thumbs entry replaces that row.
          values.put(PLAYLIST_ID, playlist.getId());
          values.putNull(PLAYLIST_ID_USER);
          values.put(PLAYLIST_ID_ARTIST, playlist.getArtistId());
          values.putNull(PLAYLIST_ID_CATALOG);
          values.putNull(PLAYLIST_CATALOG_TITLE);
          values.putNull(PLAYLIST_CATALOG_COUNT);
          values.put(PLAYLIST_TITLE, playlist.getTitle());
          values.put(PLAYLIST_SUBTITLE, playlist.getSubtitle());
          values.put(PLAYLIST_URL_ALBUM, playlist.getAlbumArtUrl());
          // Track ids are stored as one comma-joined text; readPlaylists hands it back to the
          // Playlist constructor unchanged.
          values.put(PLAYLIST_TRACK_IDS, playlist.joinSongIds());
          values.put(PLAYLIST_TYPE, playlist_type);
          values.put(PLAYLIST_RANK, count);
          count++;
          // The first -1 stops the loop; without setTransactionSuccessful the delete above is
          // rolled back along with the partial inserts.
          if (db.insertWithOnConflict(TABLE_PLAYLISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            failure = true;
            break;
          }
        } // END LOOP
        if (!failure) db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      return !failure;
    }
  }

  /**
   * Reads the user playlists from Global instead of the database and returns nothing when no user
   * is signed in.
   */
  public List<Playlist> getListenerPlaylists() {
    if (UserManager.getUser() == null) return Collections.emptyList();

    Playlists userPlaylists = Global.getPlaylists(Playlists.PlaylistsType.USER);

    // Dereferences userPlaylists directly, so Global.getPlaylists is expected to return a non-null
    // holder.
    if (Util.isEmpty(userPlaylists.list)) return Collections.emptyList();

    // Leave out the offline subscription/purchase lists
    Iterator<Playlist> it = userPlaylists.list.iterator();
    while (it.hasNext()) {
      Playlist playlist = it.next();
      if (playlist.isOfflineSubscriptionList() || playlist.isOfflinePurchaseList()) it.remove();
    }

    return userPlaylists.list;
  }

  /**
   * Returns the first user playlist flagged as the offline subscription list, or null; it does not
   * check whether a user is signed in.
   */
  public Playlist getOfflineSubscriptionPlaylist() {
    Playlists userPlaylists = Global.getPlaylists(Playlists.PlaylistsType.USER);

    if (Util.isEmpty(userPlaylists.list)) return null;

    for (Playlist playlist : userPlaylists.list) {
      if (playlist.isOfflineSubscriptionList()) {
        return playlist;
      }
    }
    return null;
  }

  /**
   * Same lookup as getOfflineSubscriptionPlaylist but for the offline purchase list.
   */
  public Playlist getOfflinePurchasePlaylist() {
    Playlists userPlaylists = Global.getPlaylists(Playlists.PlaylistsType.USER);

    if (Util.isEmpty(userPlaylists.list)) return null;

    for (Playlist playlist : userPlaylists.list) {
      if (playlist.isOfflinePurchaseList()) {
        return playlist;
      }
    }
    return null;
  }

  /**
   * Adds, replaces or removes a playlist in the user's stored collection; it needs a non-empty id
   * and a signed-in user, otherwise it returns false without changes.
   */
  public boolean setListenerPlaylist(Playlist playlist, boolean remove) {

    if (playlist == null || Util.isEmpty(playlist.getId())) return false;

    if (UserManager.getUser() == null) {
      return false;
    }

    Playlists userPlaylists = Global.getPlaylists(Playlists.PlaylistsType.USER);
    boolean updated = true;
    if (remove) {
      // For a removal the result is whatever removePlaylist reports; adds and replacements always
      // report true.
      updated = userPlaylists.removePlaylist(playlist);
    } else if (userPlaylists.list.contains(playlist)) {
      // A stored copy with the same id is replaced in place.
      userPlaylists.list.set(userPlaylists.list.indexOf(playlist), playlist);
    } else {
      userPlaylists.addPlaylist(playlist);
    }
    // The collection is persisted in every branch, including a removal that reported false.
    Global.persistPlaylists(userPlaylists);
    return updated;
  }

  // Retrieves liked/disliked playlist
  public Playlist getThumbsPlaylist(boolean thumbs_up) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(TABLE_PLAYLISTS, null, PLAYLIST_TYPE + " = " + (thumbs_up ? TYPE_LIKES : TYPE_DISLIKES), null, null, null, null);
    // Construct List of Playlists (Should contain only one, using getFirst)
    List<Playlist> playlists = readPlaylists(cursor);
    for (Playlist playlist : playlists) {
      playlist.setIsThumblist();
    }
    // When nothing is stored, a new playlist is returned with id 1 for thumbs up or 0 for thumbs
    // down and the fixed favourites title and subtitle; it is not written to the database.
    return (playlists.size() > 0) ? playlists.get(0) : new Playlist(thumbs_up ? 1 : 0, MY_FAVORITES_TITLE, RECENTLY_LIKED);
  }

  // Caches thumbed playlist
  public boolean setThumbsPlaylist(Playlist playlist, boolean thumbs_up) {
    if (playlist == null || playlist.getId() == null) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(PLAYLIST_ID, playlist.getId());
      if (UserManager.getUser() != null)
        values.put(PLAYLIST_ID_USER, UserManager.getUser().getId().toString());
      values.put(PLAYLIST_ID_ARTIST, playlist.getArtistId());
      values.putNull(PLAYLIST_ID_CATALOG);
      values.putNull(PLAYLIST_CATALOG_TITLE);
      values.putNull(PLAYLIST_CATALOG_COUNT);
      values.put(PLAYLIST_TITLE, playlist.getTitle());
      values.put(PLAYLIST_SUBTITLE, playlist.getSubtitle());
      values.put(PLAYLIST_URL_ALBUM, playlist.getAlbumArtUrl());
      values.put(PLAYLIST_TRACK_IDS, playlist.joinSongIds());
      values.put(PLAYLIST_TYPE, thumbs_up ? TYPE_LIKES : TYPE_DISLIKES);
      // playlist_rank is NOT NULL with a default, and under CONFLICT_REPLACE SQLite substitutes
      // the column default for a NULL, so the row is stored with rank 0.
      values.putNull(PLAYLIST_RANK);
      // insertWithOnConflict returns the new rowid, which for an INTEGER PRIMARY KEY table equals
      // the _id written, so this reports success only for a positive id.
      return db.insertWithOnConflict(TABLE_PLAYLISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }
  }


  // Retrieves Catalogs with playlists, ordered by rank
  public List<Catalog> getCatalogs() {
    // Catalog rows are those with a non-null catalog id, read ordered by catalog id and then rank.
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(TABLE_PLAYLISTS, null, PLAYLIST_ID_CATALOG + " IS NOT NULL", null, null, null, PLAYLIST_ID_CATALOG + ", " + PLAYLIST_RANK);
    final List<Integer> catalogIds = new ArrayList<>();
    final Map<Integer, Catalog> catalogMap = new HashMap<>();
    // readPlaylists builds a fresh Catalog per row; the map keeps the first instance seen for each
    // id and the playlists of later rows are added to it.
    readPlaylists(cursor, new OnReadPlaylistListener() {
      @Override
      public void onReadPlaylist(Catalog catalog, Playlist playlist) {
        boolean new_catalog = true;
        Catalog stored_catalog = catalogMap.get(catalog.getId());
        if (stored_catalog != null) {
          catalog = stored_catalog;
          new_catalog = false;
        }
        catalog.addPlaylist(playlist);
        if (new_catalog) {
          catalogMap.put(catalog.getId(), catalog);
        }
        // catalogIds keeps first-seen order, which is ascending catalog id here: rows (7,p1),
        // (7,p2), (9,p3) give [catalog 7 with p1 and p2, catalog 9 with p3].
        if (!catalogIds.contains(catalog.getId())) catalogIds.add(catalog.getId());
      }
    });
    List<Catalog> catalogs = new ArrayList<>();
    for (Integer catalogId : catalogIds) {
      Catalog catalog = catalogMap.get(catalogId);
      if (catalog != null) catalogs.add(catalog);
    }
    return catalogs;
  }

  // Stores Catalogs and playlists
  public boolean setCatalogs(List<Catalog> catalogs) {
    // Empty or null input returns false without touching stored catalogs.
    if (Util.isEmpty(catalogs)) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      boolean failure = false;
      db.beginTransaction();
      try {
        // Inside the transaction, so a failed insert keeps the old catalogs.
        db.delete(TABLE_PLAYLISTS, PLAYLIST_ID_CATALOG + " IS NOT NULL", null);
        for (Catalog catalog : catalogs) {
          // Rank restarts at 0 for each catalog, so getCatalogs returns each catalog's playlists
          // in the order given here.
          int count = 0;
          for (Playlist playlist : catalog.getPlaylists()) {
            ContentValues values = new ContentValues();
            // A playlist id shared by two catalogs occupies one _id, so the later catalog's insert
            // replaces the earlier row.
            values.put(PLAYLIST_ID, playlist.getId());
            values.putNull(PLAYLIST_ID_USER);
            values.put(PLAYLIST_ID_ARTIST, playlist.getArtistId());
            values.put(PLAYLIST_ID_CATALOG, catalog.getId());
            values.put(PLAYLIST_CATALOG_TITLE, catalog.getTitle());
            values.put(PLAYLIST_CATALOG_COUNT, catalog.getCount());
            values.put(PLAYLIST_TITLE, playlist.getTitle());
            values.put(PLAYLIST_SUBTITLE, playlist.getSubtitle());
            values.put(PLAYLIST_URL_ALBUM, playlist.getAlbumArtUrl());
            values.put(PLAYLIST_TRACK_IDS, playlist.joinSongIds());
            // A NULL into the NOT NULL type column is turned into the default 0 by
            // CONFLICT_REPLACE, so catalog rows are stored with type 0 rather than NULL.
            values.putNull(PLAYLIST_TYPE);
            values.put(PLAYLIST_RANK, count);
            count++;
            if (db.insertWithOnConflict(TABLE_PLAYLISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
              failure = true;
              // The break leaves only the inner loop and later catalogs are still attempted, but
              // with failure set nothing is committed and the delete above is rolled back too.
              break;
            }
          }
        }
        if (!failure) db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      return !failure;
    }
  }

  /**
   * Column names for the playlists table, which holds typed lists, thumbs lists and catalog
   * playlists side by side under one shared _id key.
   */
  private static final String TABLE_PLAYLISTS = "playlists";
  private static final String PLAYLIST_ID = "_id";
  private static final String PLAYLIST_ID_USER = "user_id";
  private static final String PLAYLIST_ID_ARTIST = "artist_id";
  private static final String PLAYLIST_ID_CATALOG = "catalog_id";
  private static final String PLAYLIST_CATALOG_TITLE = "catalog_title";
  private static final String PLAYLIST_CATALOG_COUNT = "catalog_count";
  private static final String PLAYLIST_TITLE = "playlist_title";
  private static final String PLAYLIST_SUBTITLE = "playlist_subtitle";
  private static final String PLAYLIST_URL_ALBUM = "playlist_url_album";
  private static final String PLAYLIST_TRACK_IDS = "playlist_track_ids";
  private static final String PLAYLIST_TYPE = "playlist_type";
  private static final String PLAYLIST_RANK = "playlist_rank";

  /**
   * Values stored in playlist_type; TYPE_NONE equals the column default that catalog rows end up
   * with.
   */
  private static final int TYPE_NONE = 0;
  private static final int TYPE_LIKES = 2;
  private static final int TYPE_DISLIKES = 3;

  /**
   * Built by concatenation; user_id and catalog_id are nullable, while type and rank are NOT NULL
   * with defaults, which is what lets the REPLACE writes above turn NULLs into 0.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_PLAYLISTS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_PLAYLISTS
          + " ("
          + PLAYLIST_ID
          + " INTEGER PRIMARY KEY NOT NULL,"
          + // Playlist ID
          " "
          + PLAYLIST_ID_USER
          + " INTEGER,"
          + // User ID (or null, which indicates not a user playlist)
          " "
          + PLAYLIST_ID_ARTIST
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Artist ID
          " "
          + PLAYLIST_ID_CATALOG
          + " INTEGER,"
          + // Catalog ID
          " "
          + PLAYLIST_CATALOG_TITLE
          + " TEXT,"
          + // Catalog Title
          " "
          + PLAYLIST_CATALOG_COUNT
          + " INTEGER,"
          + // Catalog playlist count
          " "
          + PLAYLIST_TITLE
          + " TEXT NOT NULL,"
          + // Name of the playlist (required)
          " "
          + PLAYLIST_SUBTITLE
          + " TEXT NOT NULL DEFAULT '',"
          + // Subtitle of the playlist
          " "
          + PLAYLIST_URL_ALBUM
          + " TEXT,"
          + // URL to the Album cover
          " "
          + PLAYLIST_TRACK_IDS
          + " TEXT NOT NULL DEFAULT '',"
          + // Comma delimited Track IDs
          " "
          + PLAYLIST_TYPE
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Type (Current/Thumbs up/Thumbs down)
          " "
          + PLAYLIST_RANK
          + " INTEGER NOT NULL DEFAULT 0"
          + // Order/Rank
          ")";

  private static final String DROP_TABLE_PLAYLISTS = "DROP TABLE IF EXISTS " + TABLE_PLAYLISTS;

  /**
   * Collects the playlists of each row and discards the Catalog built alongside them.
   */
  private List<Playlist> readPlaylists(Cursor cursor) {
    final List<Playlist> playlists = new ArrayList<>();
    readPlaylists(
        cursor,
        new OnReadPlaylistListener() {
          @Override
          public void onReadPlaylist(Catalog catalog, Playlist playlist) {
            playlists.add(playlist);
          }
        });
    return playlists;
  }

  /**
   * Title and subtitle of the placeholder returned by getThumbsPlaylist when no thumbs list is
   * stored.
   */
  private static final String MY_FAVORITES_TITLE = "My Favorites";
  private static final String RECENTLY_LIKED = "Recently Liked";

  /**
   * Passes both the Catalog and the Playlist built from one row, so callers can group playlists by
   * catalog or ignore the catalog.
   */
  private interface OnReadPlaylistListener {
    void onReadPlaylist(Catalog catalog, Playlist playlist);
  }

  /**
   * Maps every row into a Catalog and a Playlist and closes the cursor; user id, type and rank are
   * not read back.
   */
  private void readPlaylists(Cursor cursor, OnReadPlaylistListener listener) {
    int playlist_index_id = cursor.getColumnIndex(PLAYLIST_ID);
    int playlist_index_artist = cursor.getColumnIndex(PLAYLIST_ID_ARTIST);
    int playlist_index_catalog = cursor.getColumnIndex(PLAYLIST_ID_CATALOG);
    int playlist_index_catalog_title = cursor.getColumnIndex(PLAYLIST_CATALOG_TITLE);
    int playlist_index_catalog_count = cursor.getColumnIndex(PLAYLIST_CATALOG_COUNT);
    int playlist_index_title = cursor.getColumnIndex(PLAYLIST_TITLE);
    int playlist_index_subtitle = cursor.getColumnIndex(PLAYLIST_SUBTITLE);
    int playlist_index_album = cursor.getColumnIndex(PLAYLIST_URL_ALBUM);
    int playlist_index_tracks = cursor.getColumnIndex(PLAYLIST_TRACK_IDS);
    while (cursor.moveToNext()) {
      Integer playlist_id = cursor.getInt(playlist_index_id);
      Integer artist_id = cursor.getInt(playlist_index_artist);
      Integer catalog_id = cursor.getInt(playlist_index_catalog);
      String catalog_title = cursor.getString(playlist_index_catalog_title);
      Integer catalog_count = cursor.getInt(playlist_index_catalog_count);
      String playlist_title = cursor.getString(playlist_index_title);
      String playlist_subtitle = cursor.getString(playlist_index_subtitle);
      String playlist_album = cursor.getString(playlist_index_album);
      String playlist_tracks = cursor.getString(playlist_index_tracks);
      if (listener != null) {
        listener.onReadPlaylist(
            new Catalog(catalog_id, catalog_title, catalog_count, null),
            new Playlist(
                playlist_id,
                artist_id,
                playlist_title,
                playlist_subtitle,
                playlist_album,
                playlist_tracks));
      }
    }
    cursor.close();
  }

  /**
   * Column names for the stations table; rank decides the order in which getStations returns rows.
   */
  private static final String TABLE_STATIONS = "stations";
  private static final String STATION_ID = "_id";
  private static final String STATION_TITLE = "station_title";
  private static final String STATION_SUBTITLE = "station_subtitle";
  private static final String STATION_DESCRIPTION = "station_description";
  private static final String STATION_URL_ALBUM = "station_url_album";
  private static final String STATION_URL_ALBUM_WIDE = "station_url_album_wide";
  private static final String STATION_RANK = "station_rank";

  /**
   * Built by concatenation; rank is NOT NULL with default 0, and the // notes are Java comments
   * outside the SQL.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_STATIONS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_STATIONS
          + " ("
          + STATION_ID
          + " INTEGER PRIMARY KEY NOT NULL,"
          + // Station ID
          " "
          + STATION_TITLE
          + " TEXT NOT NULL,"
          + // Name of the station (required)
          " "
          + STATION_SUBTITLE
          + " TEXT NOT NULL DEFAULT '',"
          + // Subtitle of the station
          " "
          + STATION_DESCRIPTION
          + " TEXT NOT NULL DEFAULT '',"
          + // Description of the station
          " "
          + STATION_URL_ALBUM
          + " TEXT,"
          + // URL to the Album cover
          " "
          + STATION_URL_ALBUM_WIDE
          + " TEXT,"
          + // URL to the Album wide cover
          " "
          + STATION_RANK
          + " INTEGER NOT NULL DEFAULT 0" // Order/Rank
          + ")";

  private static final String DROP_TABLE_STATIONS = "DROP TABLE IF EXISTS " + TABLE_STATIONS;

  // Retrieves the info for a specific station
  public Station getStation(Integer station_id) {
    if (Util.isEmpty(station_id)) return null;
    List<Station> stations =
        readStations(
            getReadableDatabase()
                .query(
                    TABLE_STATIONS,
                    null,
                    STATION_ID + " = ?",
                    new String[] {station_id.toString()},
                    null,
                    null,
                    STATION_RANK));
    if (Util.isEmpty(stations)) return null;
    return stations.get(0);
  }

  // Retrieves a number (or all) stations from DB
  public List<Station> getStations(Integer limit) {
    SQLiteDatabase db = getReadableDatabase();
    return readStations(
        db.query(TABLE_STATIONS, null, null, null, null, null, STATION_RANK + " DESC", Util.isEmpty(limit) ? null : limit.toString()));
  }

  // Returns the stations with the given IDs, in the given order
  public List<Station> getStations(List<Integer> station_ids) {
    if (Util.isEmpty(station_ids)) return Collections.emptyList();
    String query =
        String.format("SELECT * FROM %s s WHERE s.%s IN (%s)", TABLE_STATIONS, STATION_ID, TextUtils.join(",", station_ids));
    // Get List of Stations
    List<Station> stations = readStations(getReadableDatabase().rawQuery(query, null));
    // Create Map (for Reordering)
    Map<Integer, Station> map = new HashMap<>(stations.size());
    // Index stations by ID
    for (Station station : stations) {
      map.put(station.getId(), station);
    }
    // Build Stations List in the requested order
    List<Station> result = new ArrayList<>();
    for (Integer stationId : station_ids) {
      if (map.get(stationId) != null) result.add(map.get(stationId));
    }
    return result;
  }

  // Stores station metadata, ranked by the current time
  public boolean setStation(Station station) {
    if (station == null || Util.isEmpty(station.getId())) return false;
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(STATION_ID, station.getId());
    values.put(STATION_TITLE, station.getTitle());
    values.put(STATION_SUBTITLE, station.getSubtitle());
    values.put(STATION_DESCRIPTION, station.getDescription());
    values.put(STATION_URL_ALBUM, station.getAlbumArtUrl());
    values.put(STATION_URL_ALBUM_WIDE, station.getAlbumArtWideUrl());
    // The rank is the current time in milliseconds, far larger than the 0-to-n-1 ranks setStations
    // writes, so a station stored here sorts ahead of every list-stored station under rank DESC.
    values.put(STATION_RANK, System.currentTimeMillis());
    // Success means the insert did not return -1.
    return db.insertWithOnConflict(TABLE_STATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1;
  }

  // Updates stations
  public boolean setStations(List<Station> stations) {
    // Empty or null input returns false and leaves the table as it was.
    if (Util.isEmpty(stations)) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      boolean failure = false;
      db.beginTransaction();
      try {
        // Clear Table, and Insert Stations, in one transaction
        db.delete(TABLE_STATIONS, null, null);
        // Ranks count down so that rank DESC returns the input order: stations A, B, C get ranks
        // 2, 1, 0.
        int count = stations.size();
        for (Station station : stations) {
          ContentValues values = new ContentValues();
          values.put(STATION_ID, station.getId());
          values.put(STATION_TITLE, station.getTitle());
          values.put(STATION_SUBTITLE, station.getSubtitle());
          values.put(STATION_DESCRIPTION, station.getDescription());
          values.put(STATION_URL_ALBUM, station.getAlbumArtUrl());
          values.put(STATION_URL_ALBUM_WIDE, station.getAlbumArtWideUrl());
          values.put(STATION_RANK, --count);
          // The first -1 stops the loop and rolls back the table clear along with the inserts.
          if (db.insertWithOnConflict(TABLE_STATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            failure = true;
            break;
          }
        } // END LOOP
        if (!failure) db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      return !failure;
    }
  }

  /**
   * Maps station rows and closes the cursor; rank is read only for ordering in SQL and is not
   * passed to Station.
   */
  private List<Station> readStations(Cursor cursor) {
    int station_index_id = cursor.getColumnIndex(STATION_ID);
    int station_index_title = cursor.getColumnIndex(STATION_TITLE);
    int station_index_subtitle = cursor.getColumnIndex(STATION_SUBTITLE);
    int station_index_description = cursor.getColumnIndex(STATION_DESCRIPTION);
    int station_index_album = cursor.getColumnIndex(STATION_URL_ALBUM);
    int station_index_album_wide = cursor.getColumnIndex(STATION_URL_ALBUM_WIDE);
    List<Station> stations = new ArrayList<>();
    while (cursor.moveToNext()) {
      Integer station_id = cursor.getInt(station_index_id);
      String station_title = cursor.getString(station_index_title);
      String station_subtitle = cursor.getString(station_index_subtitle);
      String station_description = cursor.getString(station_index_description);
      String station_album = cursor.getString(station_index_album);
      String station_album_wide = cursor.getString(station_index_album_wide);
      stations.add(new Station(
              station_id, station_title, station_subtitle, station_description, station_album, station_album_wide));
    }
    cursor.close();
    return stations;
  }

  /**
   * Column names for the videos table; published time drives the order of getVideos.
   */
  private static final String TABLE_VIDEOS = "videos";
  private static final String VIDEO_ID = "_id";
  private static final String VIDEO_NAME = "name";
  private static final String VIDEO_ARTIST = "artistName";
  private static final String VIDEO_VID_ID = "vidId";
  private static final String VIDEO_VID_URL = "vidUrl";
  private static final String VIDEO_DURATION = "vidDuration";
  private static final String VIDEO_VIEW_COUNT = "vidViewCount";
  private static final String VIDEO_THUMB_URL = "vidThumbUrl";
  private static final String VIDEO_CHANNEL = "vidChannel";
  private static final String VIDEO_PUBLISHED_AT = "vidPublishedAt";
  private static final String VIDEO_UPDATED_AT = "updatedAt";
  private static final String VIDEO_CREATED_AT = "createdAt";

  /**
   * Built by concatenation; every column has a NOT NULL default, so missing values read back as
   * empty strings or 0.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_VIDEOS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_VIDEOS
          + " ("
          + VIDEO_ID
          + " INTEGER PRIMARY KEY NOT NULL,"
          + // Video ID
          " "
          + VIDEO_NAME
          + " TEXT NOT NULL DEFAULT '',"
          + // Name of the video
          " "
          + VIDEO_ARTIST
          + " TEXT NOT NULL DEFAULT '',"
          + // Primary Artist name
          " "
          + VIDEO_VID_ID
          + " TEXT NOT NULL DEFAULT '',"
          + // YouTube Video ID
          " "
          + VIDEO_VID_URL
          + " TEXT NOT NULL DEFAULT '',"
          + // YouTube Video URL
          " "
          + VIDEO_DURATION
          + " INTEGER NOT NULL DEFAULT 0,"
          + // YouTube Video Duration
          " "
          + VIDEO_VIEW_COUNT
          + " INTEGER NOT NULL DEFAULT 0,"
          + // View Count at Request Time
          " "
          + VIDEO_THUMB_URL
          + " TEXT NOT NULL DEFAULT '',"
          + // Video Thumbnail URL
          " "
          + VIDEO_CHANNEL
          + " TEXT NOT NULL DEFAULT '',"
          + // YouTube Video Channel Name
          " "
          + VIDEO_PUBLISHED_AT
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Timestamp Video was Published
          " "
          + VIDEO_UPDATED_AT
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Timestamp Video was Updated
          " "
          + VIDEO_CREATED_AT
          + " INTEGER NOT NULL DEFAULT 0" // Timestamp Video was Created
          + ")";

  private static final String DROP_TABLE_VIDEOS = "DROP TABLE IF EXISTS " + TABLE_VIDEOS;

  // Retrieves Video with video id
  public Video getVideo(int video_id) {
    SQLiteDatabase db = getReadableDatabase();
    List<Video> videos = readVideos(
          db.query(TABLE_VIDEOS, null, VIDEO_ID + " = ?", new String[] {Integer.toString(video_id)}, null, null, null));
    if (Util.isEmpty(videos)) return null;
    return videos.get(0);
  }

  // Returns up to 1000 videos from the database
  public List<Video> getVideos() {
    return getVideos(1000);
  }

  // Returns top number of videos in the database
  public List<Video> getVideos(int limit) {
    return readVideos(getReadableDatabase().query(
            TABLE_VIDEOS, null, null, null, null, null, VIDEO_PUBLISHED_AT + " DESC", Integer.toString(limit)));
  }

  /**
   * Replaces the whole videos table with the given list; empty or null input returns false.
   */
  public boolean setVideos(List<Video> videos) {
    if (Util.isEmpty(videos)) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      db.delete(TABLE_VIDEOS, null, null);
      boolean failure = false;
      db.beginTransaction();
      try {
        for (Video video : videos) {
          ContentValues values = new ContentValues();
          values.put(VIDEO_ID, video.getId());
          values.put(VIDEO_NAME, video.getName());
          values.put(VIDEO_ARTIST, video.getArtistName());
          values.put(VIDEO_VID_ID, video.getVideoId());
          values.put(VIDEO_VID_URL, video.getUrl());
          values.put(VIDEO_DURATION, video.getDuration());
          values.put(VIDEO_VIEW_COUNT, video.getViewCount());
          values.put(VIDEO_THUMB_URL, video.getThumbUrl());
          values.put(VIDEO_CHANNEL, video.getChannel());
          values.put(VIDEO_PUBLISHED_AT, video.getPublishedAt());
          values.put(VIDEO_UPDATED_AT, video.getUpdatedAt());
          values.put(VIDEO_CREATED_AT, video.getCreatedAt());
          // The first -1 stops the loop and leaves the transaction unmarked, so the inserts from
          // this call are rolled back.
          if (db.insertWithOnConflict(TABLE_VIDEOS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            failure = true;
            break;
          }
        } // END LOOP
        if (!failure) db.setTransactionSuccessful();
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      } finally {
        db.endTransaction();
      }
      return !failure;
    }
  }

  /**
   * Static, since it uses only column constants; an empty cursor is closed and yields a new empty
   * list.
   */
  private static List<Video> readVideos(Cursor cursor) {
    try {
      if (cursor.getCount() <= 0) {
        cursor.close();
        return new ArrayList<>();
      }
      int videoIdIndex = cursor.getColumnIndex(VIDEO_ID);
      int videoNameIndex = cursor.getColumnIndex(VIDEO_NAME);
      int videoArtistIndex = cursor.getColumnIndex(VIDEO_ARTIST);
      int videoVideoIdIndex = cursor.getColumnIndex(VIDEO_VID_ID);
      int videoUrlIndex = cursor.getColumnIndex(VIDEO_VID_URL);
      int videoDurationIndex = cursor.getColumnIndex(VIDEO_DURATION);
      int videoViewCountIndex = cursor.getColumnIndex(VIDEO_VIEW_COUNT);
      int videoThumbUrlIndex = cursor.getColumnIndex(VIDEO_THUMB_URL);
      int videoChannelIndex = cursor.getColumnIndex(VIDEO_CHANNEL);
      int videoPublishedAtIndex = cursor.getColumnIndex(VIDEO_PUBLISHED_AT);
      int videoUpdatedAtIndex = cursor.getColumnIndex(VIDEO_UPDATED_AT);
      int videoCreatedAtIndex = cursor.getColumnIndex(VIDEO_CREATED_AT);
      List<Video> videosList = new ArrayList<>();
      while (cursor.moveToNext()) {
        // Store Metadata
        int id = cursor.getInt(videoIdIndex);
        String name = cursor.getString(videoNameIndex);
        String artist = cursor.getString(videoArtistIndex);
        String videoId = cursor.getString(videoVideoIdIndex);
        String url = cursor.getString(videoUrlIndex);
        int duration = cursor.getInt(videoDurationIndex);
        int viewCount = cursor.getInt(videoViewCountIndex);
        String thumbUrl = cursor.getString(videoThumbUrlIndex);
        String channel = cursor.getString(videoChannelIndex);
        // The three timestamps are read as long because the columns may hold values beyond int
        // range.
        long publishedAt = cursor.getLong(videoPublishedAtIndex);
        long updatedAt = cursor.getLong(videoUpdatedAtIndex);
        long createdAt = cursor.getLong(videoCreatedAtIndex);
        videosList.add(new Video(
                id, name, artist, videoId, url, duration, viewCount, thumbUrl, channel, publishedAt, updatedAt, createdAt));
      } // END READ CURSOR
      cursor.close();
      return videosList;
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  // Copies the bundled database from assets if none exists yet
  public static void createDatabaseFromAssets(Context context) {
    File db = context.getDatabasePath(DATABASE_NAME);
    if (db.exists()) return;
    Log.d(DatabaseManager.TAG, "Creating Database");
    // Stores a fixed value under Global.SYNC_LAST before copying, and does so even if the copy
    // below fails.
    Global.getPreferences().edit().putLong(Global.SYNC_LAST, 1491839425663L).apply();
    try {
      // Creates the databases directory, which may not exist before any database has been opened.
      db.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(db);
      InputStream in = context.getAssets().open(DATABASE_NAME);
      byte[] buffer = new byte[1024];
      int length;
      // The asset is copied in 1 KB chunks until read reports no more bytes.
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
      out.flush();
      out.close();
      in.close();
    } catch (IOException e) {
      // An IOException is logged together with the target path; the method returns normally.
      Log.e(DatabaseManager.TAG, e.getMessage() + " (" + db.getAbsolutePath() + ")", e.getCause());
    }
  }

  /**
   * Column names for the flicks table; fid is not a primary key, so nothing conflicts on id and
   * the same flick can be stored once per category.
   */
  private static final String TABLE_FLICKS = "flicks";
  private static final String FLICK_ID = "fid";
  private static final String FLICK_TYPE = "type";
  private static final String FLICK_ACTIVE = "active";
  private static final String FLICK_PERMALINK = "permalink";
  private static final String FLICK_NAME = "name";
  private static final String FLICK_NAME_AM = "name_am";
  private static final String FLICK_STORY = "story";
  private static final String FLICK_STORY_AM = "story_am";
  private static final String FLICK_RATING = "rating";
  private static final String FLICK_RATING_VIEWER = "rating_viewer";
  private static final String FLICK_VIEW_COUNT = "view_count";
  private static final String FLICK_URL_BANNER = "url_banner";
  private static final String FLICK_URL_POSTER = "url_poster";
  private static final String FLICK_DATE_RELEASE = "date_release";
  private static final String FLICK_DURATION = "duration";
  private static final String FLICK_CATEGORY = "category";

  /**
   * Built by concatenation; the table has no primary key, and the // notes sit outside the SQL
   * text.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CREATE_TABLE_FLICKS =
      "CREATE TABLE IF NOT EXISTS "
          + TABLE_FLICKS
          + " ("
          + FLICK_ID
          + " INTEGER NOT NULL,"
          + // Flick ID
          " "
          + FLICK_TYPE
          + " INTEGER NOT NULL DEFAULT 0,"
          + // Flick type
          " "
          + FLICK_ACTIVE
          + " INTEGER NOT NULL DEFAULT 1,"
          + // Flick active
          " "
          + FLICK_PERMALINK
          + " TEXT NOT NULL DEFAULT '',"
          + // Flick permalink
          " "
          + FLICK_NAME
          + " TEXT NOT NULL,"
          + // Name of the flick
          " "
          + FLICK_NAME_AM
          + " TEXT NOT NULL,"
          + // Name of the flick (AM)
          " "
          + FLICK_STORY
          + " TEXT,"
          + // Synopsis of the flick
          " "
          + FLICK_STORY_AM
          + " TEXT,"
          + // Synopsis of the flick (AM)
          " "
          + FLICK_RATING
          + " TEXT,"
          + // Community Rating(s)
          " "
          + FLICK_RATING_VIEWER
          + " INTEGER,"
          + // Viewer Rating
          " "
          + FLICK_VIEW_COUNT
          + " INTEGER,"
          + // View Count
          " "
          + FLICK_URL_BANNER
          + " TEXT,"
          + // URL of the flick banner
          " "
          + FLICK_URL_POSTER
          + " TEXT,"
          + // URL of the flick poster
          " "
          + FLICK_DATE_RELEASE
          + " TEXT,"
          + // Release date
          " "
          + FLICK_DURATION
          + " INTEGER,"
          + // Runtime
          " "
          + FLICK_CATEGORY
          + " TEXT"
          + // Movie Category
          " )";

  private static final String DROP_TABLE_FLICKS = "DROP TABLE IF EXISTS " + TABLE_FLICKS;

  // Returns the flicks with the given IDs, in the given order
  public List<Flick> getFlicks(List<Integer> flick_ids) {
    if (Util.isEmpty(flick_ids)) return Collections.emptyList();
    String query =
        String.format("SELECT * FROM %s s WHERE s.%s IN (%s)", TABLE_FLICKS, FLICK_ID, TextUtils.join(",", flick_ids));
    // Get List of Flicks
    List<Flick> flicks = readFlicks(getReadableDatabase().rawQuery(query, null));
    // Create Map (for Reordering)
    Map<Integer, Flick> map = new HashMap<>(flicks.size());
    // Index flicks by ID
    for (Flick flick : flicks) {
      map.put(flick.getId(), flick);
    }
    // Build Flicks List in the requested order
    List<Flick> result = new ArrayList<>();
    for (Integer flickId : flick_ids) {
      if (map.get(flickId) != null) result.add(map.get(flickId));
    }
    return result;
  }

  /**
   * Groups flicks by category; the LinkedHashMap keeps categories in the order first seen and rows
   * are read in ROWID order, which is the order setFlicks inserted them.
   */
  public Map<String, List<Flick>> getFlicks() {
    final Map<String, List<Flick>> flicks = new LinkedHashMap<>();
    readFlicks(
        getReadableDatabase().query(TABLE_FLICKS, null, FLICK_CATEGORY + " IS NOT NULL", null, null, null, "ROWID ASC"),
        new OnReadFlickListener() {
          @Override
          public void onReadFlick(String category, Flick flick) {
            // A category seen for the first time gets a new list; later rows of that category are
            // appended to it.
            List<Flick> categoryFlicks = flicks.get(category);
            if (categoryFlicks != null) {
              categoryFlicks.add(flick);
            } else {
              categoryFlicks = new ArrayList<>();
              categoryFlicks.add(flick);
              flicks.put(category, categoryFlicks);
            }
          }
        });
    return flicks;
  }

  /**
   * Replaces the whole flicks table with the given category map; empty or null input returns
   * false.
   */
  public boolean setFlicks(Map<String, List<Flick>> flicks) {
    if (Util.isEmpty(flicks)) return false;
    synchronized (this) {
      SQLiteDatabase db = getWritableDatabase();
      boolean failure = false;
      db.beginTransaction();
      try {
        // Clear Table, in the same transaction as the inserts
        db.delete(TABLE_FLICKS, null, null);
        for (Map.Entry<String, List<Flick>> entry : flicks.entrySet()) {
          String category = entry.getKey();
          for (Flick flick : entry.getValue()) {
            ContentValues values = new ContentValues();
            values.put(FLICK_ID, flick.getId());
            // The type is stored as the text of Flick.Type.toString in an INTEGER column, and
            // readFlicks reads it back with getInt and Flick.Type.parse, so that text must be a
            // number.
            values.put(FLICK_TYPE, flick.getType().toString());
            values.put(FLICK_ACTIVE, flick.isActive() ? 1 : 0);
            values.put(FLICK_PERMALINK, flick.getPermalink());
            values.put(FLICK_NAME, flick.getName());
            values.put(FLICK_NAME_AM, flick.getNameAm());
            values.put(FLICK_STORY, flick.getStory());
            values.put(FLICK_STORY_AM, flick.getStoryAm());
            values.put(FLICK_RATING, flick.getRating());
            values.put(FLICK_RATING_VIEWER, flick.getViewerRating());
            values.put(FLICK_VIEW_COUNT, flick.getViewCount());
            values.put(FLICK_URL_BANNER, flick.getBannerUrl());
            values.put(FLICK_URL_POSTER, flick.getPosterUrl());
            // The release date is stored as formatted text and handed back to the constructors
            // unparsed.
            values.put(FLICK_DATE_RELEASE, Util.formatDate(flick.getReleaseDate()));
            // Only a Movie carries a duration; other flicks leave the column NULL.
            if (flick instanceof Movie) {
              values.put(FLICK_DURATION, ((Movie) flick).getDuration());
            }
            values.put(FLICK_CATEGORY, category);
            if (db.insertWithOnConflict(TABLE_FLICKS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
              failure = true;
              // The break leaves only the current category's loop, but with failure set nothing is
              // committed and the table clear is rolled back.
              break;
            }
          }
        } // END LOOP
        if (!failure) db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      return !failure;
    }
  }

  // Reads tuples from a query into flicks
  private List<Flick> readFlicks(Cursor cursor) {
    // Collects every flick read and drops its category.
    final List<Flick> flicks = new ArrayList<>();
    readFlicks(
        cursor,
        new OnReadFlickListener() {
          @Override
          public void onReadFlick(String category, Flick flick) {
            flicks.add(flick);
          }
        });
    return flicks;
  }

  /**
   * Passes each row's category along with the flick so getFlicks can group them.
   */
  private interface OnReadFlickListener {
    void onReadFlick(String category, Flick flick);
  }

  /**
   * Column indexes are resolved once; each row becomes a Movie when its type parses to MOVIE and a
   * Series otherwise, and the cursor is closed after the last row.
   */
  private void readFlicks(Cursor cursor, OnReadFlickListener listener) {
    int idIndex = cursor.getColumnIndex(FLICK_ID);
    int typeIndex = cursor.getColumnIndex(FLICK_TYPE);
    int activeIndex = cursor.getColumnIndex(FLICK_ACTIVE);
    int permalinkIndex = cursor.getColumnIndex(FLICK_PERMALINK);
    int nameIndex = cursor.getColumnIndex(FLICK_NAME);
    int nameAmIndex = cursor.getColumnIndex(FLICK_NAME_AM);
    int storyIndex = cursor.getColumnIndex(FLICK_STORY);
    int storyAmIndex = cursor.getColumnIndex(FLICK_STORY_AM);
    int ratingIndex = cursor.getColumnIndex(FLICK_RATING);
    int ratingViewerIndex = cursor.getColumnIndex(FLICK_RATING_VIEWER);
    int viewCountIndex = cursor.getColumnIndex(FLICK_VIEW_COUNT);
    int urlBannerIndex = cursor.getColumnIndex(FLICK_URL_BANNER);
    int urlPosterIndex = cursor.getColumnIndex(FLICK_URL_POSTER);
    int releaseIndex = cursor.getColumnIndex(FLICK_DATE_RELEASE);
    int durationIndex = cursor.getColumnIndex(FLICK_DURATION);
    int categoryIndex = cursor.getColumnIndex(FLICK_CATEGORY);
    while (cursor.moveToNext()) {
      Integer id = cursor.getInt(idIndex);
      Flick.Type type = Flick.Type.parse(cursor.getInt(typeIndex));
      Boolean active = (cursor.getInt(activeIndex) == 1);
      String permalink = cursor.getString(permalinkIndex);
      String name = cursor.getString(nameIndex);
      String nameAm = cursor.getString(nameAmIndex);
      String story = cursor.getString(storyIndex);
      String storyAm = cursor.getString(storyAmIndex);
      String rating = cursor.getString(ratingIndex);
      Integer ratingViewer = cursor.getInt(ratingViewerIndex);
      Integer viewCount = cursor.getInt(viewCountIndex);
      String urlBanner = cursor.getString(urlBannerIndex);
      String urlPoster = cursor.getString(urlPosterIndex);
      String dateRelease = cursor.getString(releaseIndex);
      String category = cursor.getString(categoryIndex);
      if (listener != null) {
        if (Flick.Type.MOVIE == type) {
          // Duration is read only for movies; a Series receives null for its last argument.
          Integer duration = cursor.getInt(durationIndex);
          listener.onReadFlick(
              category,
              new Movie(
                  id,
                  type,
                  active,
                  permalink,
                  name,
                  nameAm,
                  story,
                  storyAm,
                  rating,
                  ratingViewer,
                  viewCount,
                  urlBanner,
                  urlPoster,
                  null,
                  null,
                  null,
                  null,
                  null,
                  null,
                  dateRelease,
                  duration));
        } else {
          // Fields that this table does not store are passed as null to both constructors.
          listener.onReadFlick(
              category,
              new Series(
                  id,
                  type,
                  active,
                  permalink,
                  name,
                  nameAm,
                  story,
                  storyAm,
                  rating,
                  ratingViewer,
                  viewCount,
                  urlBanner,
                  urlPoster,
                  null,
                  null,
                  null,
                  null,
                  null,
                  null,
                  dateRelease,
                  null));
        }
      }
    } // END READ CURSOR
    cursor.close();
  }
}
