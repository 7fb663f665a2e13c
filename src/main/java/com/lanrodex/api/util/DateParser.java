package com.lanrodex.api.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the dates of API records: RFC 3339 / ISO-8601 ("2017-03-10T14:22:05.000Z",
 * "2017-03-10T14:22:05+03:00"), "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd". Values without a zone
 * are UTC. Returns null for anything else and never throws.
 */
public final class DateParser {

    // date, optional time with optional fraction, optional zone (Z, +hh:mm or +hhmm)
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?)?(Z|[+-]\\d{2}:?\\d{2})?");

    private DateParser() {
    }

    public static Date parseDate(String value) {
        if (value == null)
            return null;
        Matcher m = DATE.matcher(value.trim());
        if (!m.matches())
            return null;
        String time = m.group(2) != null ? m.group(2) : "00:00:00";
        String zone = m.group(4) == null || "Z".equals(m.group(4)) ? "+0000" : m.group(4).replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = m.group(1) + " " + time + zone;
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length())
            return null;
        if (m.group(3) != null) {
            String millis = (m.group(3) + "00").substring(0, 3);
            date = new Date(date.getTime() + Integer.parseInt(millis));
        }
        return date;
    }
}
