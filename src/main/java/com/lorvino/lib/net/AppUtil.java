/*
 * Helpers for opening links and for downloading, installing and launching APKs, most of them
 * through the host context from ADManager, so ADManager.init has to run first. APKs live under one
 * fixed folder on external storage: fileExist checks there, buildRequest points a DownloadManager
 * request at the same file, and isDownloading looks for an unfinished download by URL.
 * startBrowser and openApk start activities from the application context, which needs
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.lorvino.lib.net;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lorvino.comm.manager.ADManager;

import java.io.File;

public class AppUtil {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String DOWNLOAD_DIR = "HHMTDOWNLOAD";

    private static Context hostContext() {
        return ADManager.getInstance().getHostContext();
    }

    public static void startBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostContext().startActivity(intent);
    }

    public static boolean isLegalUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isHaveInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that is read
            // as not installed.
            hostContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return whether the DownloadManager holds this url pending, running or paused
     */
    public static boolean isDownloading(String url) {
        DownloadManager dm = (DownloadManager) hostContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty Query matches every download the manager knows about, so the rows are filtered
        // by hand below.
        Cursor c = dm.query(new DownloadManager.Query());
        // The status constants are single bits: pending 1, running 2 and paused 4 make 7, so a
        // successful row (8) ANDs to 0 and is skipped.
        int unfinished = DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED;
        try {
            while (c.moveToNext()) {
                // The url given comes first in equals, so a row whose URI column is null just
                // doesn't match.
                if (url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)))
                        && (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) & unfinished) != 0) {
                    return true;
                }
            }
            return false;
        } finally {
            // The cursor is closed on every path, the early return included.
            c.close();
        }
    }

    private static File apkFile(String name) {
        // Every APK name resolves under DOWNLOAD_DIR at the root of external storage; fileExist
        // and buildRequest share this path.
        return new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR + "/" + name);
    }

    public static boolean fileExist(String name) {
        return apkFile(name).exists();
    }

    public static DownloadManager.Request buildRequest(String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        request.setDestinationUri(Uri.fromFile(apkFile(name)));
        return request;
    }

    public static String getPackageName(Context context, String path) {
        // getPackageArchiveInfo returns null when the file can't be parsed as a package, and this
        // method then returns null too.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    /**
     * @return the intent that installs the APK at path, or null where there is no file
     */
    public static Intent getInstallIntent(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openApk(String packageName) {
        // getLaunchIntentForPackage returns null for a package with no launcher activity or one
        // that isn't installed, and then nothing is started.
        Intent intent = hostContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hostContext().startActivity(intent);
        }
    }
}
