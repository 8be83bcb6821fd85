/*
 * Holds shared string constants for the ad SDK; the version strings and the two endpoint fields
 * are not final and can be reassigned at runtime, while the rest are fixed.
 */
package com.lorvino.lib.constants;

public class Gconstants {

    public static  String ADK_VERSION = "1.6.2";
    public static  String protocol_version = "1.0";

    public static  String REQ_URL = "https://ssp.adsdk.example/api/getAD";
    public static final String GET_AD_CMD = "getAD";
    public static final String AD_PROVIDER = "lieying";
    public static final String DEFAULT_AD_LOGO_URL = "https://cdn.adsdk.example/static/image/tsa_ad_logo.png";
    public static final String DEFAULT_CLOSE_URL = "https://cdn.adsdk.example/static/image/ic_close.png";
    /**
     * Click-tracking URLs carrying this token are posted on close with it replaced by "1", and in
     * the float ad's click path with "0".
     */
    public static final String CLOSE_AD = "%%HHCLOSE%%";

    public static final String DURATION = "%%DURATION%%";
    public static final String UPX = "%%UPX%%";
    public static final String UPY = "%%UPY%%";
    public static final String DOWNX = "%%DOWNX%%";
    public static final String DOWNY = "%%DOWNY%%";

    public static final String CLICK = "%%CLICKID%%";
    public static final String LAT = "%%LAT%%";
    public static final String LON = "%%LON%%";
    
    public static String REQ_UPDATE_VERSION = "https://misc.adsdk.example/api/UpdateVersion";



}
