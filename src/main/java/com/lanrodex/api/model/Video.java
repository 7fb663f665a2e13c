/*
 * Builds a read-only video record, either from one JSON object of the API or from explicit values,
 * and exposes it only through getters. The JSON constructor reads each field with optString and
 * turns the id and view count into ints with Integer.parseInt. It turns the duration string into
 * whole seconds via getDuration and the three date strings into epoch milliseconds via parseDate.
 * Missing or unparseable dates become 0 rather than failing, while a missing or non-numeric id or
 * view count makes parseInt throw.
 */
package com.lanrodex.api.model;

import android.text.TextUtils;

import com.lanrodex.api.util.DateParser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Video {

    private static final String TAG = Video.class.getSimpleName();

    private static final String VIDEO_ID = "id";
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

    private int id;
    private String name, artistName, videoId, url;
    /**
     * Length in whole seconds, as computed by getDuration.
     */
    private int duration;
    private int viewCount;
    private String thumbUrl, channel;
    /**
     * Epoch milliseconds from Date.getTime, or 0 when the source string was empty or could not be
     * parsed.
     */
    private long publishedAt, updatedAt, createdAt;

    public Video(JSONObject json) throws JSONException {
        // With a null fallback, optString yields null for an absent key, and Integer.parseInt
        // throws NumberFormatException on null or non-digits; that exception is not a
        // JSONException.
        this.id = Integer.parseInt(json.optString(VIDEO_ID, null));
        this.name = json.optString(VIDEO_NAME, null);
        this.artistName = json.optString(VIDEO_ARTIST, null);
        this.videoId = json.optString(VIDEO_VID_ID, null);
        this.url = json.optString(VIDEO_VID_URL, null);
        // The long from getDuration is narrowed to int; for example "PT4M10S" gives 250.
        this.duration = (int) getDuration(json.optString(VIDEO_DURATION, null));
        this.viewCount = Integer.parseInt(json.optString(VIDEO_VIEW_COUNT, null));
        this.thumbUrl = json.optString(VIDEO_THUMB_URL, null);
        this.channel = json.optString(VIDEO_CHANNEL, null);
        this.publishedAt = parseDate(json.optString(VIDEO_PUBLISHED_AT, null));
        this.updatedAt = parseDate(json.optString(VIDEO_UPDATED_AT, null));
        this.createdAt = parseDate(json.optString(VIDEO_CREATED_AT, null));
    }

    public Video(int id, String name, String artistName, String videoId, String url,
                 int duration, int viewCount, String thumbUrl, String channel, long publishedAt,
                 long updatedAt, long createdAt) {
        this.id = id;
        this.name = name;
        this.artistName = artistName;
        this.videoId = videoId;
        this.url = url;
        this.duration = duration;
        this.viewCount = viewCount;
        this.thumbUrl = thumbUrl;
        this.channel = channel;
        this.publishedAt = publishedAt;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
    }

    /**
     * Returns 0 for an empty or null string and also when DateParser yields null, so callers read
     * 0 as "no date" instead of catching an exception.
     */
    private static long parseDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return 0;
        }
        Date date = DateParser.parseDate(dateString);
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    // Converts a duration such as "PT1H2M3S" into seconds
    private static long getDuration(String strDuration) {
        if (TextUtils.isEmpty(strDuration)) {
            return 0;
        }
        // Drops the first two characters, taken to be the "PT" prefix, leaving for example
        // "1H2M3S".
        String str = strDuration.substring(2);
        String indicator[][] = {{"H", "3600"}, {"M", "60"}, {"S", "1"}};
        long duration = 0;
        // Units are searched in the order H, M, S, and each match cuts its number and letter off
        // the front, so the parts must appear in that order; "1H2M3S" gives 3600, then "2M3S" adds
        // 120, then "3S" adds 3, for 3723. A missing unit is skipped, so "PT45S" gives 45.
        for (int i = 0; i < indicator.length; i++) {
            int index = str.indexOf(indicator[i][0]);
            if (index != -1) {
                String num = str.substring(0, index);
                duration = duration + (Integer.parseInt(num) * Integer.parseInt(indicator[i][1]));
                str = str.substring(num.length() + 1);
            }
        }
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getChannel() {
        return channel;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
