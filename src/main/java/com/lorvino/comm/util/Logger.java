/*
 * Writes info and error messages to the Android log under one fixed tag.
 */
package com.lorvino.comm.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "LorvinoAD";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
