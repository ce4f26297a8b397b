/*
 * Parses JSON text into the given class using one shared Gson instance. That instance reads the
 * API's date strings into UTC DateTime values and leaves every other type to Gson's defaults.
 */
package jibe.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JsonParser {

    /**
     * SR open API v2 writes times as "/Date(1401973200000)/": milliseconds since the epoch, UTC.
     */
    private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)\\)/");

    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // getAsString expects a JSON primitive. matches() requires the whole string to fit the
            // pattern, so any text around the date is rejected.
            Matcher matcher = DATE.matcher(json.getAsString());
            if (!matcher.matches()) {
                throw new JsonParseException("not a date: " + json);
            }
            // For example, "/Date(1401973200000)/" gives that many milliseconds after the epoch,
            // in UTC. A string with an offset such as "/Date(123+0200)/" fails the match and
            // throws JsonParseException, and a number too large for a long makes parseLong throw.
            return new DateTime(Long.parseLong(matcher.group(1)), DateTimeZone.UTC);
        }
    }).create();

    private JsonParser() {
    }

    public static <T> T parse(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
