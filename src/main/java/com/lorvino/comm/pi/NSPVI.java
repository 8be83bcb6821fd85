/*
 * Calls for a splash ad; fetchAndShowIn loads it into the given container, with an optional skip
 * view and fetch delay.
 */
package com.lorvino.comm.pi;

import android.view.View;
import android.view.ViewGroup;

import com.lorvino.comm.listener.ADListener;

/**
 * Splash ad view.
 */
public interface NSPVI {
    void setAdListener(ADListener listener);

    void fetchAndShowIn(ViewGroup viewGroup);

    void setFetchDelay(int delay);

    void setSkipView(View skipView);

    void destroy();
}
