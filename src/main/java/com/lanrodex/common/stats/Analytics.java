/*
 * Buffers analytics events in memory as a JSON array mirrored into preferences, and posts them as
 * one JSON batch to an HTTP collector. recordEvent adds an event, persists the buffer, then sends
 * when the buffer holds more than ten events or an hour has passed since the last response.
 * Sending takes the whole buffer out under the instance lock, and a failed request puts those
 * events back and persists again. SharedInstance builds the single instance lazily, and that
 * instance loads any saved buffer.
 */
package com.lanrodex.common.stats;

import android.content.SharedPreferences;
import android.util.Log;

import com.lanrodex.api.API;
import com.lanrodex.common.Global;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {

  private static final int MIN_INTERVAL_BETWEEN_SENDS_SECONDS = 3600;
  private static final int MAX_EVENT_COUNT = 10;

  private static final String TAG = Analytics.class.getSimpleName();

  public static synchronized Analytics SharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new Analytics();
    }
    return sharedInstance;
  }

  private static final String KEY_PREFERENCE_ANALYTICS_EVENTS = "key_preference_analytics_events";

  private static Analytics sharedInstance;

  private JSONArray events;
  /**
   * Seconds as a fractional double; starting at zero makes the first recordEvent of a process
   * always send, since now minus zero exceeds 3600.
   */
  private volatile double lastEventSentTime = 0;

  private Analytics() {
    // A stored string that is not a valid JSON array leaves the buffer empty.
    String jsonString = Global.getPreferences().getString(KEY_PREFERENCE_ANALYTICS_EVENTS, "[]");

    try {
      events = new JSONArray(jsonString);
    } catch (JSONException e) {
      e.printStackTrace();
      events = new JSONArray();
    }
  }

  public synchronized void recordEvent(String eventName, Map<String, String> eventParams) {

    JSONObject event = new JSONObject();
    // Caller parameters are written first, so a parameter named "event" or "client_timestamp" is
    // replaced by the values put below.
    for (Map.Entry<String, String> entry : eventParams.entrySet()) {
      try {
        event.put(entry.getKey(), entry.getValue());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    try {
      event.put("event", eventName);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      event.put("client_timestamp", currentTimeSeconds());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    events.put(event);

    persist();

    Log.d(TAG, "Event added and persisted: " + event);

    // With MAX_EVENT_COUNT at 10, the eleventh buffered event triggers a send; sendEvents runs
    // while this method still holds the lock.
    if (events.length() > MAX_EVENT_COUNT || (currentTimeSeconds() - lastEventSentTime) > MIN_INTERVAL_BETWEEN_SENDS_SECONDS) {
      sendEvents();
    }
  }

  private synchronized JSONArray popAllEvents() {

    // The array itself is handed over and a fresh one takes its place, so events recorded during
    // the request go into the new buffer.
    JSONArray eventsToSend = events;
    events = new JSONArray();

    return eventsToSend;
  }

  private void unpopEvents(JSONArray eventsToJoin) {

    synchronized (Analytics.this) {
      // Returned events are appended after any recorded in the meantime, so the buffer is no
      // longer in time order.
      for (int i = 0; i < eventsToJoin.length(); i++) {
        try {
          JSONObject event = eventsToJoin.getJSONObject(i);
          events.put(event);
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e(TAG, "Failed to unpop events: " + eventsToJoin, e);
        }
      }

      persist();
    }
  }

  private void persist() {

    Global.editPreferences(new Global.SharedPreferencesEditorInterface() {

      @Override
      public void edit(SharedPreferences.Editor editor) {

        // toString is synchronized and serialises the current buffer.
        editor.putString(KEY_PREFERENCE_ANALYTICS_EVENTS, Analytics.this.toString());
      }
    });
  }
  // The system property stats.host points the collector at another host (a stand-in server on
  // this machine), as music.host and movie.host do for the API; without it this host stays.
  private static final String EVENT_URL = System.getProperty("stats.host", "http://collector.example") + "/api/event.php";

  private void sendEvents() {

    final JSONArray eventsToSend = popAllEvents();

    final JSONObject parameters = new JSONObject();
    try {
      parameters.put("commonParams", commonParams());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      parameters.put("events", eventsToSend);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Request request = new Request.Builder().url(EVENT_URL)
        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameters.toString()))
        .build();

    // enqueue runs the request on OkHttp's own threads, and the callbacks below run there too, not
    // on the caller's thread.
    OkHttpClient client = new OkHttpClient();
    client.newCall(request).enqueue(new Callback() {

      @Override
      public void onFailure(Call call, IOException e) {

        Log.e(TAG, "Events failed: " + parameters, e);
        unpopEvents(eventsToSend);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {

        // Any response, whatever its status code, counts as sent and restarts the hourly interval;
        // the events are not put back.
        lastEventSentTime = currentTimeSeconds();
        response.close();
        Log.d(TAG, "Events sent: " + parameters);
      }
    });

  }

  private static JSONObject commonParams() {

    JSONObject params;
    try {
      params = API.getInstance().getCommonParams();
    } catch (JSONException e) {
      e.printStackTrace();
      params = new JSONObject();
    }

    return params;
  }

  private static double currentTimeSeconds() {

    // Milliseconds divided by 1000. as a double, so 1,500 ms becomes 1.5 seconds.
    return new Date().getTime() / 1000.;
  }

  @Override
  public synchronized String toString() {

    return events.toString();
  }
}
