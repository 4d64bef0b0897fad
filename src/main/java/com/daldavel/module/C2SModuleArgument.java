package com.daldavel.module;

import java.util.HashMap;

import org.json.JSONObject;

/** The JSON object of a C2S call or result, read by Gson into nested maps and lists. */
public class C2SModuleArgument extends HashMap<String, Object> {

    /** The value as text, or null when the key is absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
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
