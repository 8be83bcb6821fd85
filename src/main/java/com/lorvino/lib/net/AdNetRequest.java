/*
 * The library's concrete Request; a null body makes it a GET.
 */
package com.lorvino.lib.net;

import sdk.net.rr.Request;

public class AdNetRequest extends Request {

    public AdNetRequest(String url, byte[] body) {
        super(url, body);
    }
}
