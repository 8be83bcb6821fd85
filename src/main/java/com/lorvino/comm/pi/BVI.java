/*
 * Calls a host makes on a banner ad: getView supplies the view to place, fetchAd loads, destroy
 * ends it.
 */
package com.lorvino.comm.pi;

import android.view.View;

import com.lorvino.comm.listener.ADListener;

/**
 * Banner ad view.
 */
public interface BVI {
    void fetchAd();

    void setAdListener(ADListener listener);

    View getView();

    void setRefresh(int interval);

    void setRollAnimation(int flowerPercent);

    void setShowCloseButton(boolean bshow);

    void destroy();
}
