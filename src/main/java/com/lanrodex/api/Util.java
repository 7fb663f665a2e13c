/*
 * Static helpers for the model classes: emptiness and format checks, JSON key presence, URL
 * encoding, number and duration parsing, and US-locale formatting of dates, times and ratio-based
 * heights. Each method is stateless, and only the precompiled patterns and format strings are
 * shared.
 */
package com.lanrodex.api;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Util {
	
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String FORMAT_DATE = "%04d-%02d-%02d";
	private static final String FORMAT_TIME = "%02d:%02d";
	private static final String FORMAT_DATE_DISPLAY = "MMMM dd, yyyy";
	
	private static final Pattern DATE = Pattern.compile("^\\d{2}/\\d{2}/(\\d{4})$");
	private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	private static final Pattern DURATION = Pattern.compile("(\\d+) hour (\\d+) mins");
	
	/**
	 * Zero counts as empty as well as null.
	 */
	public static boolean isEmpty(Integer integer) {
		return integer == null || integer == 0;
	}

	/**
	 * Whitespace-only text also counts as empty.
	 */
	public static boolean isEmpty(String string) {
		return TextUtils.isEmpty(string) || string.trim().isEmpty();
	}

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

    /**
     * Accepts only ASCII digits, with no sign or point: "0042" is true, "-5" is false. A true
     * result does not mean the value fits in an int.
     */
    public static boolean isInteger(String string) {
        if (isEmpty(string)) return false;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

	public static boolean isId(Integer id) {
		return id != null && id > 0;
	}

    public static boolean isYear(String string) {
        return !isEmpty(string) && string.length() == 4 && isInteger(string);
    }

    public static boolean isEmail(String string) {
        return !isEmpty(string) && EMAIL.matcher(string).matches();
    }

    public static boolean isPassword(String string) {
        return !isEmpty(string);
    }

    public static String getYear(String maybeYear) {
        return isYear(maybeYear) ? maybeYear : "0000";
    }

	/**
	 * A key mapped to JSON null counts as absent, so callers guarded by this never read a null
	 * value with getInt or getString.
	 */
	public static boolean has(JSONObject object, String name) {
		return object.has(name) && !object.isNull(name);
	}
	
	public static String encodeUrl(String param) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// utf-8 is always supported; null is returned otherwise
		}
		return encoded;
	}
	
	/**
	 * The text is trimmed first, so " 2.5 " gives 2.5. Blank text trims to empty, fails to parse
	 * and yields the default.
	 */
	public static double optParseDouble(String string, double defaultValue) {
		if (string == null || string.isEmpty())
			return defaultValue;
		try {
			return Double.parseDouble(string.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Hours are dropped: 3725 leaves 125 after the modulo, which is 2 minutes and 5 seconds, so
	 * the result is "02:05".
	 */
	public static String formatTime(int elapsedTime) {
        int minutes = (elapsedTime % 3600) / 60;
        int seconds = elapsedTime % 60;
        return String.format(Locale.US, FORMAT_TIME, minutes, seconds);
	}
	
	public static String formatDate(Calendar when) {
		// Calendar.MONTH is zero-based
		int year = when.get(Calendar.YEAR), month = when.get(Calendar.MONTH) + 1, day = when.get(Calendar.DAY_OF_MONTH);
		return String.format(Locale.US, FORMAT_DATE, year, month, day);
	}
	
	public static String formatDisplayDate(Calendar when) {
		return DateFormat.format(FORMAT_DATE_DISPLAY, when).toString();
	}
	
	/**
	 * The whole text must match: "1 hour 30 mins" gives 90 minutes, and anything else gives 0.
	 */
	public static int parseDuration(String string) {

		Matcher matcher = DURATION.matcher(string);
		
		if (matcher.matches()) {
			int hours = Integer.valueOf(matcher.group(1)), mins = Integer.valueOf(matcher.group(2));
			return hours * 60 + mins;
		}
		
		return 0;
		
	}
	
	/**
	 * Width 300 gives 150 here, 225 in getHeight43 and 120 in getHeight52. The cast truncates, so
	 * 301 gives 150.
	 */
	public static int getHeight21(int width) {
        return (int) (width * 1.0 / 2.0);
	}
	
	public static int getHeight43(int width) {
        return (int) (width * 3.0 / 4.0);
	}
	
	public static int getHeight52(int width) {
        return (int) (width * 2.0 / 5.0);
	}

    /**
     * Only null falls back, so an empty or blank string is returned unchanged.
     */
    public static String defaultIfEmpty(String string, String defaultIfEmpty) {
        if (string == null) return defaultIfEmpty;
        else return string;
    }
	
}
