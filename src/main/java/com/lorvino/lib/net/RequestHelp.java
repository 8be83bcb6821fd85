/*
 * Starts an ADRequest builder with the position id and the library's fixed version fields, and
 * returns it unbuilt so that more fields can be set.
 */
package com.lorvino.lib.net;

import com.hh.ad.webapp.dto.ADRequest;
import com.lorvino.lib.constants.Gconstants;

public class RequestHelp {

    public static ADRequest.Builder getAdRequest(String posId) {
        return new ADRequest.Builder()
                .pos_id(posId)
                .adk_version(Gconstants.ADK_VERSION)
                .protocol_version(Gconstants.protocol_version);
    }
}
