/*
 * A static front for two analytics paths: Flurry session analytics, and the app's own batched
 * collector in com.lanrodex.common.stats.Analytics. Flurry calls reach Flurry only after start has
 * built the agent and set hasStarted; before that they are written to Logcat instead. The
 * logAnalyticsEvent family goes to the batched collector regardless of start. The getParams
 * helpers build string maps of device and track fields for either path.
 */
package com.lanrodex.common.utility;

import android.content.Context;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Track;
import com.lanrodex.common.manager.UserManager;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {

  private static final String TAG = Analytics.class.getSimpleName();

  public static final String EVENT_VIDEO_PLAYED_LIST = "Video Played_List";
  public static final String EVENT_VIDEO_PLAYED_NOWPLAYING = "Video Played_NowPlaying";

  /**
   * Set by start and never cleared; it decides each Flurry-or-Logcat branch below.
   */
  private static boolean hasStarted = false;

  /**
   * A signed-in user's id is passed to FlurryAgent once it has started.
   */
  public static void start(Context context, String apiKey) {

    Log.d(TAG, "Release Mode: Analytics Enabled");

    // These options are set on the builder so they apply from the start of the session.
    new FlurryAgent.Builder()
        .withLogEnabled(true)
        .withCaptureUncaughtExceptions(true)
        .build(context, apiKey);
    // Set after build so that the user id call just below already goes to Flurry.
    hasStarted = true;

    if (UserManager.getUser() != null) {
      setUserId(UserManager.getUser().getId().toString());
    }
  }

  public static void setUserId(String userId) {

    if (hasStarted) {
      FlurryAgent.setUserId(userId);
    } else {
      Log.d(TAG, "UserId: " + userId);
    }
  }

  public static void setLocation(double latitude, double longitude) {

    // Flurry takes no explicit location any more, so the location is only logged.
    Log.d(TAG, "Lat: " + latitude + " Lon: " + longitude);
  }

  public static void logError(String errorId, String message, String errorClass) {

    if (hasStarted) {
      FlurryAgent.onError(errorId, message, errorClass);
    } else {
      // Only the error class is logged here; errorId and message are dropped.
      Log.e(TAG, "Error: " + errorClass);
    }
  }

  public static void logError(String errorId, String message, Throwable throwable) {

    if (hasStarted) {
      FlurryAgent.onError(errorId, message, throwable);
    } else {
      // Logs the throwable's message with its cause, not the throwable itself; a null throwable
      // logs nothing.
      if (throwable != null) {
        Log.e(TAG, throwable.getMessage(), throwable.getCause());
      }
    }
  }

  public static void logEvent(String eventId) {

    if (hasStarted) {
      FlurryAgent.logEvent(eventId);
    } else {
      Log.d(TAG, eventId);
    }
  }

  public static void logEvent(String event, Map<String, String> params) {

    if (hasStarted) {
      FlurryAgent.logEvent(event, params);
    } else {
      Log.d(TAG, event + ": " + new JSONObject(params).toString());
    }
  }

  public static void logAnalyticsEvent(String event, Map<String, String> params) {

    // Goes to the batched collector whether or not start has run.
    com.lanrodex.common.stats.Analytics.SharedInstance().recordEvent(event, params);
  }

  public static void logAnalyticsEventWithTrack(String event, Track track, Map<String, String> extraParams) {

    HashMap<String, String> params = new HashMap<String, String>();
    // Track fields are put after extraParams, so an extra "track_id" or other track key is
    // replaced by the track's own value.
    params.putAll(extraParams);
    params.putAll(getTrackParamsOnly(track));
    logAnalyticsEvent(event, params);
  }

  public static void logAnalyticsEventWithTrack(String event, Track track) {

    logAnalyticsEvent(event, getTrackParamsOnly(track));
  }

  public static void logTimedEvent(String event, Map<String, String> params) {

    if (hasStarted) {
      // The true flag makes this a timed event, which logEndTimedEvent ends when given the same
      // event name.
      FlurryAgent.logEvent(event, params, true);
    } else {
      Log.d(TAG, "Time: " + event + ": " + new JSONObject(params).toString());
    }
  }

  public static void logEndTimedEvent(String event, Map<String, String> params) {

    if (hasStarted) {
      FlurryAgent.endTimedEvent(event, params);
    } else {
      Log.d(TAG, "Stop: " + event + ": " + new JSONObject(params).toString());
    }
  }

  public static HashMap<String, String> getParams() {

    HashMap<String, String> params = new HashMap<String, String>();
    // Each value comes from the API singleton; region and user id pass through String.valueOf.
    params.put("device_id", API.getInstance().getDeviceUUID());
    params.put("device_os", API.getInstance().getDeviceVersion());
    params.put("device_model", API.getInstance().getDeviceModel());
    params.put("app_version", API.getInstance().getAppVersion());
    params.put("region", String.valueOf(API.getInstance().getRegion()));
    params.put("user_id", String.valueOf(API.getInstance().getUserId()));
    params.put("client_id", API.getInstance().getClientId());

    return params;
  }

  public static HashMap<String, String> getTrackParams(Track track) {

    HashMap<String, String> params = getParams();
    // The track keys do not collide with the device keys above, so the result holds both sets.
    params.putAll(getTrackParamsOnly(track));

    return params;
  }

  public static HashMap<String, String> getTrackParamsOnly(Track track) {

    HashMap<String, String> params = new HashMap<String, String>();
    // The track id must be non-null or toString throws; every other null field becomes an empty
    // string.
    params.put("track_id", track.getId().toString());
    params.put("track_name", (track.getName() != null) ? track.getName() : "");
    params.put("artist_id", (track.getArtistId() != null) ? track.getArtistId().toString() : "");
    params.put("artist_name", (track.getArtistName() != null) ? track.getArtistName() : "");
    params.put("album_id", (track.getAlbumId() != null) ? track.getAlbumId().toString() : "");
    params.put("album_name", (track.getAlbumName() != null) ? track.getAlbumName() : "");
    params.put("station_id", (track.getStationId() != null) ? track.getStationId().toString() : "");
    // Both Flurry and the collector receive the radio flag as the string "1" or "0".
    params.put("played_on_radio", (track.isOnRadio()) ? "1" : "0");

    return params;
  }
}
