// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

/** Small helpers around twitter4j's JSON classes, whose methods throw checked exceptions. */
final class Json {
    /**
     * Wraps twitter4j's JSON classes so that building and parsing errors surface as unchecked
     * IllegalArgumentException, with null values stored as JSONObject.NULL. The readers fall back
     * instead of failing: an empty array when a key holds no array, and the given fallback when a
     * key is missing, null or not a number. Dates are formatted in UTC with US locale.
     */
    private Json() {
    }

    /** Builds an object from alternating keys and values; a null value becomes JSON null. */
    static JSONObject o(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(json, (String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray a(Collection<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item == null ? JSONObject.NULL : item);
        }
        return array;
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage(), e);
        }
    }

    static JSONObject obj(JSONArray array, int i) {
        try {
            return array.getJSONObject(i);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray arr(JSONObject json, String key) {
        Object value = json.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    static String str(JSONObject json, String key, String fallback) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? fallback : String.valueOf(value);
    }

    static String str(JSONArray array, int i) {
        return String.valueOf(array.opt(i));
    }

    static long num(JSONObject json, String key, long fallback) {
        Object value = json.opt(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    static long num(JSONArray array, int i) {
        return ((Number) array.opt(i)).longValue();
    }

    /** Twitter's created_at form, e.g. "Wed Aug 27 13:08:45 +0000 2008". */
    static String date(long millis) {
        return format("EEE MMM dd HH:mm:ss Z yyyy", millis);
    }

    /** The ISO form used by trends ("as_of"), exactly 20 characters. */
    static String isoDate(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", millis);
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
