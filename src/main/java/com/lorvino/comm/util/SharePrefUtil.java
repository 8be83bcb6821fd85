/*
 * Writes string and boolean values into one private preferences file of the host context, the file
 * XPreferences reads back.
 */
package com.lorvino.comm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvino.comm.manager.ADManager;

/**
 * Writes into the SDK's shared preferences in the host app.
 */
public class SharePrefUtil {
    public static final String PREFS_NAME = "lorvino_ad_sdk";

    public static void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    /**
     * Opens a new editor on each call; needs ADManager.init first, since until then getHostContext
     * returns null.
     */
    private static SharedPreferences.Editor edit() {
        return ADManager.getInstance().getHostContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    }
}
