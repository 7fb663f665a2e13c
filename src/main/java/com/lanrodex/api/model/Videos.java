/*
 * Parses an API response whose "payload" array holds video objects and whose "checksum" string
 * comes with them, keeping both in public final fields. Malformed input is logged and leaves a
 * shorter or empty list instead of failing construction.
 */
package com.lanrodex.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Videos {

    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_CHECKSUM = "checksum";

    public final List<Video> list;
    public final String checksum;

    public Videos(JSONObject jsonObject) {
        final List<Video> list = new ArrayList<>();
        try {
            final JSONArray array = jsonObject.getJSONArray(KEY_PAYLOAD);
            for (int i = 0; i < array.length(); i++) {
                // A JSONException skips just that element; any other exception, such as a
                // NumberFormatException from Video, reaches the outer catch and ends the loop,
                // keeping the videos already added.
                try {
                    list.add(new Video(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read after the try, so a missing or non-array payload still yields a checksum; an absent
        // checksum becomes "".
        this.checksum = jsonObject.optString(KEY_CHECKSUM, "");
        this.list = list;
    }

    public List<Video> getList() {
        // A read-only view over the same list, not a copy.
        return Collections.unmodifiableList(list);
    }

    public String getChecksum() {
        return checksum == null ? "" : checksum;
    }

}
