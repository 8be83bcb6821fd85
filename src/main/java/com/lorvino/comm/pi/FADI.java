/*
 * Calls a host makes on a float ad, from loading through closing and destroying.
 */
package com.lorvino.comm.pi;

import com.lorvino.comm.listener.ADListener;

/**
 * Float ad view.
 */
public interface FADI {
    void setAdListener(ADListener listener);

    void loadAd();

    void showFloatAd();

    void closeFloatAd();

    void destroy();
}
