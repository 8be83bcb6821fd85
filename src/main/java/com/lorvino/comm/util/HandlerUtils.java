/*
 * Lazily makes one Handler on the main looper, synchronized so that concurrent first calls still
 * share one instance, for posting work to the UI thread.
 */
package com.lorvino.comm.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {
    private static Handler sMainHandler;

    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
