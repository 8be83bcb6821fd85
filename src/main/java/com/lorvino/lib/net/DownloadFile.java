/*
 * Runs ad-driven APK downloads through the system DownloadManager and posts the creative's
 * tracking URLs when a download finishes and when the app is installed. A lazily created singleton
 * registers three broadcast receivers on the ADManager host context in its constructor.
 * downloadAPK records the clickId and base64 creative, then enqueues the download. The
 * download-complete receiver calls checkDownloadStatus, which starts the install, links the
 * package name to the clickId, persists the DownLoadInfo JSON and posts the finish URLs.
 * appReceiver later calls reportInstalled, which follows package name to clickId to DownLoadInfo
 * to post the install and active URLs. State is shared through static maps, the static mTaskId and
 * preference keys.
 */
package com.lorvino.lib.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.manager.ADManager;
import com.lorvino.comm.util.Logger;
import com.lorvino.comm.util.SharePrefUtil;
import com.lorvino.comm.util.TemporaryThreadManager;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.lib.utils.XPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFile {
    private static DownloadFile instance = null;
    private static DownloadManager downloadManager;
    /**
     * Holds one download id only: downloadAPK overwrites it on every enqueue and downloadReceiver
     * overwrites it with the broadcast's id, so checkDownloadStatus always queries whichever id
     * was set last.
     */
    private static long mTaskId;
    private final XPreferences mPreferences;

    /**
     * Creating the instance runs the constructor, so the host context must already be available
     * from ADManager before the first call.
     */
    public static DownloadFile getInstance() {
        if (instance == null) {
            synchronized (DownloadFile.class) {
                instance = new DownloadFile();
            }
        }
        return instance;
    }

    /**
     * The constructor is public, and each call replaces the static clickIdMap and map with empty
     * maps and registers another set of receivers on the host context.
     */
    public DownloadFile() {
        map = new HashMap<>();
        clickIdMap = new HashMap<>();
        mPreferences = XPreferences.getInstance();
        /**注册广播**/
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and an IntentFilter with no data scheme
        // does not match intents that have data, so the scheme is required for appReceiver to
        // fire.
        filter.addDataScheme("package");
        ADManager.getInstance().getHostContext().registerReceiver(appReceiver, filter);

        apkFilter = new IntentFilter();
        apkFilter.addAction(PACKAGE_ADD);
        apkFilter.addAction(PACKAGE_REPLACED);
        ADManager.getInstance().getHostContext().registerReceiver(apkReceiver, apkFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ADManager.getInstance().getHostContext().registerReceiver(downloadReceiver, intentFilter);

    }


    /**
     * Returns true only when a new request was enqueued. The URL must be legal and not already
     * downloading, extend must not be installed and its file must not exist, and the URL must not
     * already be in map; any failed check returns false without side effects.
     */
    public boolean downloadAPK(Context mContext, String url, ADResponse.ADEvent event, String extend, String aid
            , ADResponse.Creative creative, String clickId) {
        boolean enqueued = false;
        if (AppUtil.isLegalUrl(url) && !AppUtil.isHaveInstalled(extend) && !AppUtil.isDownloading(url)) {
            if (!AppUtil.fileExist(extend)) {
                // No local file yet, start the download
                if (clickId != null && clickId.length() > 0) {
                    // Only a non-empty clickId adds an entry, but the whole map is written again
                    // each time under KEY_CLICKMAP, where checkDownloadStatus looks up the clickId
                    // by download URI.
                    clickIdMap.put(url, clickId);
                }
                SharePrefUtil.putString(KEY_CLICKMAP, new JSONObject(clickIdMap).toString());

                //***** save clickId,downloadUrl,creative*******//
                downLoadInfo = new DownLoadInfo();
                downLoadInfo.setDownLoadUrl(url);
                downLoadInfo.setClickId(clickId);
                // creative must be non-null here; its encoded bytes are base64'd so they fit in a
                // JSON string, and they are decoded again with ADResponse.Creative.ADAPTER after
                // download and after install.
                downLoadInfo.setCreativeString(ByteString.of(creative.encode()).base64());
                if (clickId != null) {
                    // Kept only in memory until checkDownloadStatus persists the whole map; with a
                    // null clickId nothing is stored for this download.
                    downLoadInfos.put(clickId, DownLoadInfo.toJsonObject(downLoadInfo).toString());
                }
                // A URL already in map counts as already enqueued in this process, so no second
                // request is made and false is returned.
                if (map != null && map.containsKey(url)) {
                    Logger.i("yafadfafa");
                } else {
                    if (map == null)
                        map = new HashMap<>();
                    map.put(url, event);
                    DownloadManager.Request request = AppUtil.buildRequest(url, extend);
                    // The aid travels as the request description and is read back from
                    // COLUMN_DESCRIPTION in checkDownloadStatus.
                    request.setDescription(aid);
                    // Uses the host context, not the mContext argument, to get the DownloadManager
                    // that checkDownloadStatus later reuses.
                    downloadManager = (DownloadManager) ADManager.getInstance().getHostContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    mTaskId = downloadManager.enqueue(request);
                    enqueued = true;
                }
            }
        }
        return enqueued;

    }

    /**
     * Only the added and replaced actions start work, and the work runs on a
     * TemporaryThreadManager thread. Packages with no stored clickId are ignored, so only apps
     * downloaded through this class are reported.
     */
    public void reportInstalled(String action, String packageName) {
        Logger.i("reportInstall pid " + android.os.Process.myPid() + " pkg name: " + packageName + "; action: " + action);

        if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            TemporaryThreadManager.get().start(new Runnable() {
                @Override
                public void run() {
                    try {
                        String clickId = mPreferences.getPreferences().getString(packageName, "");
                        Logger.i("package xsp: " + clickId);
                        if (TextUtils.isEmpty(clickId)) return;
                        SharePrefUtil.putString(PACKAGE_NAME, packageName);
                        // The flag key is the package name twice, e.g. "com.a" gives "com.acom.a".
                        SharePrefUtil.putBoolean(packageName + packageName,true);
                        String              downLoadInfoPrefence = mPreferences.getPreferences().getString(KEY_DOWN_LOAD_INFO, "");
                        Map<String, String> downLoadInfoMap      = XPreferences.json2Map(downLoadInfoPrefence);
                        DownLoadInfo        downLoadInfo         = null;
                        // If the saved map is empty or lacks this clickId, downLoadInfo stays null
                        // and nothing is posted or cleared.
                        if (downLoadInfoMap != null && downLoadInfoMap.size() > 0 && downLoadInfoMap.containsKey(clickId)) {
                            downLoadInfo = DownLoadInfo.toDownloadInfo(downLoadInfoMap.get(clickId));
                        }
                        if (downLoadInfo == null) {
                            Logger.i("downLoadInfo null");
                        } else {
                            String          creativeString = downLoadInfo.getCreativeString();
                            ADResponse.Creative creative       = ADResponse.Creative.ADAPTER.decode(ByteString.decodeBase64(creativeString));
                            List<ADResponse.ADTrack> tracking       = creative.tracking;
                            ADResponse.ADTrack       adTrack;
                            for (int i = 0; i < tracking.size(); i++) {
                                adTrack = tracking.get(i);
                                // Install URLs get each Gconstants.CLICK occurrence replaced by
                                // the clickId, e.g. clickId "42" puts "42" wherever the
                                // placeholder appears, then PostUtil.replaceConst runs on the
                                // result.
                                if (adTrack.tracking_key == 3) {
                                    List<String> trackingValueList = adTrack.tracking_value;
                                    for (String trackingValue : trackingValueList) {
                                        Logger.i("trackingValue 3: " + trackingValue);
                                        if (trackingValue.contains(Gconstants.CLICK)) {
                                            Logger.i("安装完成");
                                            trackingValue = trackingValue.replace(Gconstants.CLICK, clickId);
                                        }
                                        trackingValue = PostUtil.replaceConst(trackingValue);
                                        Logger.i("post url: " + trackingValue);
                                        PostUtil.postReq(trackingValue, "INSTALLED FINISHED");
                                    }
                                }
                                // Active URLs get replaceConst but no clickId substitution.
                                if (adTrack.tracking_key == 4) {
                                    List<String> activeList = adTrack.tracking_value;
                                    for (String activeUrl : activeList) {
                                        Logger.i("post active url: " + activeUrl);
                                        activeUrl = PostUtil.replaceConst(activeUrl);
                                        PostUtil.postReq(activeUrl, "ACTIVE");
                                    }
                                }
                            }
                            // After posting, the app is opened and the package's clickId is set to
                            // "", so a repeat install broadcast stops at the empty check; the
                            // clickId entry is also removed from the persisted info map.
                            AppUtil.openApk(packageName);
                            SharePrefUtil.putString(packageName, "");
                            if (downLoadInfoMap.containsKey(clickId)) {
                                downLoadInfoMap.remove(clickId);
                                SharePrefUtil.putString(KEY_DOWN_LOAD_INFO, new JSONObject(downLoadInfoMap).toString());
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a bad base64 creative, is only logged; preference
                        // writes made before it are kept.
                        Log.i("ad_dl", "report installed fail: " + e);
                    }
                }
            });
        }
    }

    /**
     * Inspects only the download whose id is in mTaskId. An empty cursor does nothing but close.
     */
    public void checkDownloadStatus(Context context) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            String aid = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

            String localuri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String uri = "";
            // Above API 23 the file path is taken from COLUMN_LOCAL_URI; otherwise
            // COLUMN_LOCAL_FILENAME is used and url and aid are read again from the same columns.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)//兼容7.0安装
            {
                if(localuri != null){
                    uri = Uri.parse(localuri).getPath();
                }
            }else{
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                uri = c.getString(columnIndex);
                int descriptionIndex = c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                aid = c.getString(descriptionIndex);
                int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                url = c.getString(uriIndex);
            }
            this.aid = aid;
            // A download still running, paused or pending only shows a long toast, and the cursor
            // is closed before returning.
            if (DownloadManager.STATUS_RUNNING == status
                    || DownloadManager.STATUS_PAUSED == status
                    || DownloadManager.STATUS_PENDING == status) {
                Toast.makeText(context,"更新任务已在后台进行中，无需重复更新",Toast.LENGTH_LONG).show();
                c.close();
                return;
            } else {
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.i("下载完成, " + url);
                        // The install is scheduled before any tracking checks, so it starts even
                        // if the URL has no event or clickId.
                        installAPK(uri);


                        if (map != null) {
                            // map lives only in memory, so after a process restart event is null
                            // and the clickId link and finish tracking are skipped.
                            ADResponse.ADEvent event = map.get(url);
                            if (event != null) {
                                String packageName = AppUtil.getPackageName(context, uri);
                                Logger.i("downloadCompleted pid: " + android.os.Process.myPid() + " getPackageName(): " + packageName);

                                // clickMap holds <downloadUrl, clickId>
                                String              clickMapString = mPreferences.getPreferences().getString(KEY_CLICKMAP, "");
                                Map<String, String> clickMap       = XPreferences.json2Map(clickMapString);
                                // The clickId comes from the persisted click map, not from
                                // downLoadInfos, so a URL enqueued without a clickId stops here.
                                if (!clickMap.containsKey(url)) {
                                    Logger.i("downloadUrl 不存在, " + url);
                                    c.close();
                                    return;
                                }
                                String clickId = clickMap.get(url);
                                Logger.i("clickId, " + clickId);
                                // This package-to-clickId entry is what reportInstalled reads
                                // after installation.
                                SharePrefUtil.putString(packageName, clickId);

                                // save <clickId, downloadInfo>
                                String   json     = downLoadInfos.get(clickId);
                                DownLoadInfo downLoadInfo = DownLoadInfo.toDownloadInfo(json);
                                downLoadInfo.setPackageName(packageName);
                                // The stored info is updated with the package name, and then the
                                // whole in-memory map replaces the value saved under
                                // KEY_DOWN_LOAD_INFO.
                                downLoadInfos.put(clickId, DownLoadInfo.toJsonObject(downLoadInfo).toString());
                                Logger.i("ad_dl DownloadInfo ->" + downLoadInfo.toString());
                                json = new JSONObject(downLoadInfos).toString();
                                SharePrefUtil.putString(KEY_DOWN_LOAD_INFO, json);

                                //post download finished url
                                ADResponse.Creative      creative_finish = null;
                                String          creativeBase64  = downLoadInfo.getCreativeString();
                                try {
                                    // A decode IOException leaves creative_finish null, which
                                    // leads to the early return below.
                                    creative_finish = ADResponse.Creative.ADAPTER.decode(ByteString.decodeBase64(creativeBase64));
                                } catch (IOException e) {
                                }
                                if (creative_finish == null) {
                                    Logger.i("creative_finish null ");
                                    c.close();
                                    return;
                                }
                                List<ADResponse.ADTrack> tracking = creative_finish.tracking;
                                for (int i = 0; i < tracking.size(); i++) {
                                    ADResponse.ADTrack adTrack = tracking.get(i);
                                    // Download-finished URLs get the clickId substitution but,
                                    // unlike the install path, no replaceConst.
                                    if (adTrack.tracking_key == 2) {
                                        List<String> trackingValueList = adTrack.tracking_value;
                                        for (String trackingValue : trackingValueList) {
                                            Logger.i("trackingValue 2: " + trackingValue);
                                            if (trackingValue.contains(Gconstants.CLICK)) {
                                                trackingValue = trackingValue.replace(Gconstants.CLICK, clickId);
                                            }
                                            Logger.i("下载完成post url: " + trackingValue);
                                            PostUtil.postReq(trackingValue, "DOWNLOAD FINISHED");
                                        }
                                    }
                                }
                            }

                        }
                        break;

                    // Only logged; the URL stays in map, so a later downloadAPK for it in this
                    // process returns false.
                    case DownloadManager.STATUS_FAILED:
                        Logger.e("download fail");
                        break;
                }
            }
        }

        // Reached on the running path with no return, including a non-matching status; the early
        // returns close the cursor themselves.
        if (c != null) {
            c.close();
        }
    }

    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to the current mTaskId if the extra is missing.
                mTaskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mTaskId);
                checkDownloadStatus(ADManager.getInstance().getHostContext());
            }
        }
    };

    /**
     * Waits 3 * 1000 = 3000 ms on the main looper before asking AppUtil for an install intent; a
     * null intent starts nothing.
     */
    public void installAPK(final String uri) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = AppUtil.getInstallIntent(uri);
                if (intent != null)
                    ADManager.getInstance().getHostContext().startActivity(intent);
            }
        }, 3 * 1000);
    }

    public BroadcastReceiver apkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ad_dl", "receive app custom install");
            // Both branches are empty, so this receiver only logs.
            if (intent.getAction().equals(PACKAGE_ADD)) {

            } else if (intent.getAction().equals(PACKAGE_REPLACED)) {

            }
        }
    };

    // Listen for package installation, get the installed package name and report it with its clickId
    public BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ad_dl", "receive app install");
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // For data "package:com.a", getSchemeSpecificPart gives "com.a".
                String package_name = intent.getData().getSchemeSpecificPart();
                reportInstalled(intent.getAction(), package_name);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {

            }
        }
    };


    IntentFilter filter, apkFilter, intentFilter;
    /**
     * Set by checkDownloadStatus from the finished download's description.
     */
    String       aid;
    private final String PACKAGE_ADD        = "ad.android.intent.action.PACKAGE_ADDED";
    private final String PACKAGE_REPLACED   = "ad.android.intent.action.PACKAGE_ADDED";
    /**
     * Preference key for the JSON map of download URL to clickId.
     */
    public static final String KEY_CLICKMAP = "key_clickmap";

    public static final  String PACKAGE_NAME       = "package_name";
    /**
     * Preference key for the JSON map of clickId to serialized DownLoadInfo.
     */
    public static final  String KEY_DOWN_LOAD_INFO = "key_down_load_info";
    private static Map<String, String> clickIdMap  = null;
    /**
     * Download URL to its ADEvent; an entry both blocks re-enqueueing and enables finish tracking.
     */
    private static Map<String, ADResponse.ADEvent> map     = null;

    /**
     * clickId to DownLoadInfo JSON; created once with the class and not reset by the constructor.
     */
    private static Map<String,String> downLoadInfos = new HashMap<>();
    private DownLoadInfo downLoadInfo;


    // stores download url, apk package name, clickId and creative
    public static class DownLoadInfo {

        /**
         * Fields default to "", so unset values serialize as empty strings.
         */
        String packageName   = "";
        String downLoadUrl   = "";
        String clickId       = "";
        String creativeString     = "";


        public DownLoadInfo() {

        }


        public String getCreativeString() {
            return creativeString;
        }

        public void setCreativeString(String creativeString) {
            this.creativeString = creativeString;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getDownLoadUrl() {
            return downLoadUrl;
        }

        public void setDownLoadUrl(String downLoadUrl) {
            this.downLoadUrl = downLoadUrl;
        }

        public String getClickId() {
            return clickId;
        }

        public void setClickId(String clickId) {
            this.clickId = clickId;
        }


        @Override
        public String toString() {
            return "DownLoadInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", downLoadUrl='" + downLoadUrl + '\'' +
                    ", clickId='" + clickId + '\'' +
                    ", creativeString='" + creativeString + '\'' +
                    '}';
        }

        public static JSONObject toJsonObject(DownLoadInfo downLoadInfo) {
            JSONObject json = new JSONObject();
            try {
                json.put("clickId", downLoadInfo.getClickId());
                json.put("downloadUrl", downLoadInfo.getDownLoadUrl());
                json.put("packageName", downLoadInfo.getPackageName());
                json.put("creativeString", downLoadInfo.getCreativeString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Keys are read in order, and getString throws on a missing key, so the fields read before
         * the failure are kept and the rest stay ""; invalid JSON leaves every field "".
         */
        public static DownLoadInfo toDownloadInfo(String json) {
            DownLoadInfo downLoadInfo = new DownLoadInfo();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
                downLoadInfo.setClickId(jsonObject.getString("clickId"));
                downLoadInfo.setDownLoadUrl(jsonObject.getString("downloadUrl"));
                downLoadInfo.setPackageName(jsonObject.getString("packageName"));
                downLoadInfo.setCreativeString(jsonObject.getString("creativeString"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return downLoadInfo;
        }
    }

}
