package com.evdeto.general.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{
    /**
     * "true" and "1" are true; anything else, empty or null included, is false.
     */
    public static boolean convertStringToBoolean(String value)
    {
        return "true".equals(value) || "1".equals(value);
    }

    /**
     * Maps each key to its value as the JSON holds it (JSONObject, JSONArray, String or number).
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException
    {
        // Values are not converted, so nested objects and arrays stay JSON and JSONObject.NULL
        // stays as it is.
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            result.put(key, json.get(key));
        }
        return result;
    }
}
