/*
 * Adds JSON-to-Java conversion on top of the shared AIR conversions. jsonToMap and jsonToList each
 * walk their container and pass every element through fromJson, which recurses into nested objects
 * and arrays. For example, {"a":[1,{"b":null}]} becomes a map whose key a holds a list of 1 and a
 * map from b to null.
 */
package nativeTestFirebaseRealtimeDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The shared conversions, plus JSON to the Map and List values that Firebase takes. Nested
 * objects and arrays are converted too, and JSONObject.NULL becomes null.
 */
public class Conversions extends com.zalvolio.Conversions {

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        // The result is a HashMap, so the JSON key order is not kept.
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }

        return map;
    }

    public static List<Object> jsonToList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < json.length(); i++) {
            list.add(fromJson(json.get(i)));
        }

        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return jsonToList((JSONArray) value);
        // JSONObject.NULL is a single sentinel object, so it is compared by identity and replaced
        // with Java null. Numbers, strings and booleans pass through unchanged.
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
