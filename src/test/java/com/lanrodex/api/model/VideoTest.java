/*
 * Checks the date parsing behind Video through its three date fields, each built from JSON by the
 * video helper. The first test covers each accepted format; the second shows that unparseable text
 * gives 0.
 */
package com.lanrodex.api.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * DateParser through Video's parsing of its three dates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoTest {

    /** 2017-03-10T14:22:05Z */
    private static final long T = 1489155725000L;

    @Test
    public void datesParseInEachServedFormatAndWithoutAZoneAsUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A default zone other than UTC (GMT+05:00) shows that dates without a zone are read as
        // UTC, not as local time. The finally block restores the previous default so later tests
        // are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // Worked values: .25 s adds 250 ms; +03:00 is three hours ahead of UTC, so the instant
            // is T minus 3 h; no zone at all gives T exactly.
            Video v = video("2017-03-10T14:22:05.25Z", "2017-03-10T14:22:05+03:00", "2017-03-10 14:22:05");
            assertEquals(T + 250, v.getPublishedAt());
            assertEquals(T - 3 * 3600000L, v.getUpdatedAt());
            assertEquals(T, v.getCreatedAt());
            // -0130 is ninety minutes behind UTC, giving T plus 90 minutes; a bare date is
            // midnight UTC, so T minus 14:22:05.
            v = video("2017-03-10T14:22:05-0130", "2017-03-10", "2017-03-10T14:22:05");
            assertEquals(T + 90 * 60000L, v.getPublishedAt());
            assertEquals(T - (14 * 3600 + 22 * 60 + 5) * 1000L, v.getUpdatedAt());
            assertEquals(T, v.getCreatedAt());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void datesThatDoNotParseBecomeZero() throws Exception {
        // Covers an impossible day, hour 24, a slashed format, a one-digit offset and free text;
        // the string itself is the assertion message.
        for (String bad : new String[] {"2017-02-30", "2017-03-10T24:10:00Z", "10/03/2017", "2017-03-10T14:22:05+3", "soon"})
            assertEquals(bad, 0, video(bad, bad, bad).getPublishedAt());
    }

    private static Video video(String publishedAt, String updatedAt, String createdAt) throws Exception {
        return new Video(new JSONObject().put("id", "1").put("vidViewCount", "2")
                .put("vidPublishedAt", publishedAt).put("updatedAt", updatedAt).put("createdAt", createdAt));
    }
}
