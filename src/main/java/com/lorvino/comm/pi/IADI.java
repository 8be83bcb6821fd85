/*
 * Calls for a popup interstitial: load it, show or close the popup, destroy it.
 */
package com.lorvino.comm.pi;

import com.lorvino.comm.listener.ADListener;

/**
 * Interstitial (popup) ad.
 */
public interface IADI {
    void setAdListener(ADListener listener);

    void loadAd();

    void showAsPopupWindow();

    void closePopupWindow();

    void destroy();
}
