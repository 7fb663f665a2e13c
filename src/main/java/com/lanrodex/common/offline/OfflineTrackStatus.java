/*
 * Keeps per-track offline state (downloaded flag, purchased flag, expiry time in epoch
 * milliseconds) as one JSON map from track id to status. The map is stored as a single string in
 * the app preferences under Global.OFFLINE_TRACKS_PREFS. Every static read parses the whole map
 * with Gson, and every write rewrites the whole map, so a change is a read, modify and save cycle
 * as in markTrackAsDownloaded. updateTrackOfflineStatus copies the stored state onto a Track's own
 * flags.
 */
package com.lanrodex.common.offline;

import android.content.SharedPreferences;

import com.lanrodex.api.model.Track;
import com.lanrodex.api.model.User;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class OfflineTrackStatus {

  /**
   * Gson serialises these fields by name, so renaming one makes values already saved under the old
   * name read back as defaults.
   */
  boolean isDownloaded;
  boolean isPurchased;
  long expirationDate;

  /**
   * isPurchased is not set here and so starts false.
   */
  public OfflineTrackStatus(boolean isDownloaded, long expirationDate) {

    this.isDownloaded = isDownloaded;
    this.expirationDate = expirationDate;
  }

  public boolean isDownloaded() {

    return isDownloaded;
  }

  public void setDownloaded(boolean downloaded) {

    this.isDownloaded = downloaded;
  }

  public long getExpirationDate() {

    return expirationDate;
  }

  public void setExpirationDate(long expirationDate) {

    this.expirationDate = expirationDate;
  }

  public boolean isPurchased() {

    return isPurchased;
  }

  public void setPurchased(boolean purchased) {

    this.isPurchased = purchased;
  }

  public void setExpirationDateToFuture(int days) {

    long currentTime = System.currentTimeMillis();
    // The 24L makes the product a long; 30 days is 2,592,000,000 ms, more than an int can hold.
    currentTime += days * 24L * 60 * 60 * 1000;
    setExpirationDate(currentTime);
  }

  public static Map<Integer, OfflineTrackStatus> getOfflineTrackStatuses(Gson gson) {

    if (gson == null) {
      gson = new GsonBuilder().create();
    }

    String savedPlaylistJson = Global.getPreferences().getString(Global.OFFLINE_TRACKS_PREFS, null);
    if (savedPlaylistJson != null) {
      // Gson turns the JSON object's string keys back into Integer keys through the TypeToken's
      // full generic type.
      Map<Integer, OfflineTrackStatus> offlineTrackStatuses = gson.fromJson(savedPlaylistJson, new TypeToken<Map<Integer, OfflineTrackStatus>>() {
      }.getType());
      return offlineTrackStatuses;
    }
    // Null, not an empty map, when nothing is saved; every caller here checks for null before use.
    return null;
  }

  public static boolean isTrackOffline(Track track, Gson gson) {

    Map<Integer, OfflineTrackStatus> statuses = getOfflineTrackStatuses(gson);
    if (statuses != null) {
      // Only the presence of an entry counts; neither the downloaded flag nor expirationDate is
      // checked here.
      return statuses.containsKey(track.getId());
    } else {
      return false;
    }
  }

  public static boolean isTrackDownloaded(Track track) {

    OfflineTrackStatus trackStatus = OfflineTrackStatus.getOfflineTrackStatusForTrack(track.getId(), null);
    if (trackStatus != null) {
      return trackStatus.isDownloaded;
    } else {
      return false;
    }
  }

  public static void updateTrackOfflineStatus(Track track) {

    // Each of the two calls reads and parses the stored map separately.
    track.setAvailableOffline(isTrackOffline(track, null));
    track.setDownloaded(isTrackDownloaded(track));
  }

  public static void saveOfflineTrackStatuses(Map<Integer, OfflineTrackStatus> trackStatuses, Gson gson) {

    if (gson == null) {
      gson = new GsonBuilder().create();
    }

    Type type = new TypeToken<Map<Integer, OfflineTrackStatus>>() {
    }.getType();

    String jsonString = gson.toJson(trackStatuses, type);

    SharedPreferences.Editor editor = Global.getPreferences().edit();
    editor.putString(Global.OFFLINE_TRACKS_PREFS, jsonString);
    // commit writes synchronously on the calling thread.
    editor.commit();
  }

  public static OfflineTrackStatus getOfflineTrackStatusForTrack(Integer trackId, Gson gson) {

    OfflineTrackStatus trackStatus = null;
    Map<Integer, OfflineTrackStatus> offlineTrackStatuses = OfflineTrackStatus.getOfflineTrackStatuses(gson);
    if (offlineTrackStatuses != null) {
      trackStatus = offlineTrackStatuses.get(trackId);
    }

    return trackStatus;
  }

  public static void markTrackAsDownloaded(final Integer trackId, Gson gson) {

    if (gson == null) {
      gson = new GsonBuilder().create();
    }

    User user = UserManager.getUser();
    // Ten days is used when no user is signed in or the user's duration is zero or negative; a
    // duration of 7 gives now plus 604,800,000 ms.
    int expirationDays = 10;
    if (user != null && user.getOlDownloadDuration() > 0) {
      expirationDays = user.getOlDownloadDuration();
    }

    long currentTime = System.currentTimeMillis();
    currentTime += expirationDays * 24L * 60 * 60 * 1000;

    OfflineTrackStatus trackStatus = null;

    Map<Integer, OfflineTrackStatus> statuses = OfflineTrackStatus.getOfflineTrackStatuses(gson);
    if (statuses == null) {
      statuses = new HashMap<>();
    }
    trackStatus = statuses.get(trackId);
    // An existing entry keeps its isPurchased value; a new one starts with it false.
    if (trackStatus != null) {
      trackStatus.setDownloaded(true);
      trackStatus.setExpirationDate(currentTime);
    } else {
      trackStatus = new OfflineTrackStatus(true, currentTime);
    }

    statuses.put(trackId, trackStatus);

    saveOfflineTrackStatuses(statuses, gson);
  }

  public static void removeOfflinePlaylistFromSharedPrefs() {

    SharedPreferences.Editor editor = Global.getPreferences().edit();
    // After removal every lookup finds no stored map, so all tracks read as neither offline nor
    // downloaded.
    editor.remove(Global.OFFLINE_TRACKS_PREFS);
    editor.commit();
  }
}
