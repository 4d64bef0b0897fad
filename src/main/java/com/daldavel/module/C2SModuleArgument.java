package com.daldavel.module;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The JSON object of a C2S call or result, read by Gson into nested maps and lists. */
public class C2SModuleArgument extends HashMap<String, Object> {

    public C2SModuleArgument() {
    }

    /** A copy of another argument's entries. */
    public C2SModuleArgument(C2SModuleArgument arg) {
        super(arg);
    }

    /** Nested objects become arguments and arrays Object[]. */
    public C2SModuleArgument(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, fromJson(json.get(key)));
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return new C2SModuleArgument((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) items[i] = fromJson(array.get(i));
            return items;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public void putData(String key, Object value) {
        put(key, value);
    }

    /** 0 when the key is absent or not a number. */
    public int getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** False unless the value is true or "true". */
    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /** The value as text, or null when the key is absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** The value as it was read or put, or null when the key is absent. */
    public Object getObject(String key) {
        return get(key);
    }

    /** Null when a key or value can't be written as JSON. */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject(this);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJSONObject();
        return json == null ? super.toString() : json.toString();
    }
}
