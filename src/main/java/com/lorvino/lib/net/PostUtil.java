/*
 * Fills in tracking URLs and sends them. replaceConst swaps the four touch-coordinate macros named
 * in Gconstants for numbers, using -999 for each when no touch is given. replaceConstWithDuration
 * also fills the duration macro, and replaceBracket percent-encodes braces and square brackets.
 * postReq fires a GET and only logs its status or error.
 */
package com.lorvino.lib.net;

import com.lorvino.comm.util.Logger;
import com.lorvino.lib.constants.Gconstants;

import sdk.net.NetworkCallBack;
import sdk.net.NetworkClientImpl;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

public class PostUtil {
    // the macro value when no touch is known
    private static final int NO_TOUCH = -999;

    /**
     * Sends a tracking request without waiting for it.
     */
    public static void postReq(String url, final String tag) {
        // The caller never learns the outcome; it only reaches the log under tag.
        NetworkClientImpl.getInstance().submit(new AdNetRequest(url, null), new NetworkCallBack() {
            @Override
            public void onResponse(Request request, Response response) {
                Logger.i(tag + ": " + response.getStatusCode() + " " + request.getUrl());
            }

            @Override
            public void onException(Exception exception) {
                Logger.e(tag + " fail: " + exception.getMessage());
            }
        });
    }

    public static String replaceConst(String url) {
        return replaceConst(url, NO_TOUCH, NO_TOUCH, NO_TOUCH, NO_TOUCH);
    }

    public static String replaceConst(String url, int downX, int downY, int upX, int upY) {
        // Each replace swaps every occurrence, and macros other than these pass through unchanged,
        // as RulesTest shows for the click-id one.
        return url.replace(Gconstants.DOWNX, String.valueOf(downX))
                .replace(Gconstants.DOWNY, String.valueOf(downY))
                .replace(Gconstants.UPX, String.valueOf(upX))
                .replace(Gconstants.UPY, String.valueOf(upY));
    }

    public static String replaceConstWithDuration(String url, int downX, int downY, int upX, int upY, long duration) {
        // Coordinates are filled first and the duration after: with (1, 2, 3, 4, 500), RulesTest
        // expects the URL's d, u and t values to become 1,2, 3,4 and 500.
        return replaceConst(url, downX, downY, upX, upY).replace(Gconstants.DURATION, String.valueOf(duration));
    }

    /**
     * Percent-encodes the brackets that a URL may not hold.
     */
    public static String replaceBracket(String url) {
        return url.replace("{", "%7B").replace("}", "%7D").replace("[", "%5B").replace("]", "%5D");
    }
}
