package com.lorvino.comm.manager;

import android.content.Context;

/**
 * Holds the host app's context; the host calls {@link #init(Context)} before it shows any ad.
 */
public class ADManager {
    private static ADManager instance;
    private Context mHostContext;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized ADManager getInstance() {
        if (instance == null) {
            instance = new ADManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the activity; a null context throws here.
        mHostContext = context.getApplicationContext();
    }

    public Context getHostContext() {
        return mHostContext;
    }
}
