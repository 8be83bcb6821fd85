/*
 * Callback through which an ad hands ADEvent objects to the host.
 */
package com.lorvino.comm.listener;

public interface ADListener {
    void onADEvent(ADEvent event);
}
