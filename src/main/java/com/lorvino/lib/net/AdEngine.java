/*
 * Sends an ad request through one shared instance: it logs the position id, posts the request's
 * encoded bytes to Gconstants.REQ_URL through NetworkClientImpl, and leaves the answer to the
 * given ResponseEngine.
 */
package com.lorvino.lib.net;

import com.hh.ad.webapp.dto.ADRequest;
import com.lorvino.comm.util.Logger;
import com.lorvino.lib.constants.Gconstants;

import h.comm.protocol.ResponseEngine;

import sdk.net.NetworkClientImpl;

public class AdEngine {
    private static final AdEngine instance = new AdEngine();

    public static AdEngine getInstance() {
        return instance;
    }

    public AdEngine() {
    }

    /**
     * Posts the encoded request to the ad server; the engine gets the answer.
     */
    public void reqAd(ADRequest request, ResponseEngine engine) {
        Logger.i("req ad, pos id: " + request.pos_id);
        NetworkClientImpl.getInstance().submit(new AdNetRequest(Gconstants.REQ_URL, request.encode()), engine);
    }
}
