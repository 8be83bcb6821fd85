/*
 * Opens the same preferences file that SharePrefUtil writes, through the host context from
 * ADManager, and turns stored JSON text into a map of strings.
 */
package com.lorvino.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvino.comm.manager.ADManager;
import com.lorvino.comm.util.Logger;
import com.lorvino.comm.util.SharePrefUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back what SharePrefUtil writes.
 */
public class XPreferences {
    private static final XPreferences instance = new XPreferences();

    public static XPreferences getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return ADManager.getInstance().getHostContext()
                .getSharedPreferences(SharePrefUtil.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the JSON object's entries as strings; empty for text that isn't a JSON object
     */
    public static Map<String, String> json2Map(String json) {
        // If reading a key fails partway through, the entries read before it stay in the returned
        // map.
        Map<String, String> map = new HashMap<>();
        try {
            // An empty string or JSON array text makes this throw JSONException, which is logged
            // and leaves the map empty, as RulesTest checks.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            Logger.e("json2Map: " + e.getMessage());
        }
        return map;
    }
}
