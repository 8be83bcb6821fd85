/*
 * Tests DownloadFile's APK flow started from a banner tap. The tapped creative carries one key-2
 * event. Normally its URL is asked for a JSON answer with the APK link and a click id, which
 * StubAdServer's /dl/link returns as dstlink and clickid. With hhdl=1 in the click URL, the event
 * URL is downloaded directly. ShadowDownloadManager holds the enqueued requests. finish copies the
 * APK to a request's destination, marks it successful and broadcasts completion. install registers
 * a launchable activity and broadcasts ACTION_PACKAGE_ADDED. The tests then check the dl1 to dl4
 * tracking requests, where dl2 and dl3 carry the click id kept in XPreferences under PACKAGE.
 */
package com.lorvino.lib.net;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.lib.AdTestBase;
import com.lorvino.lib.impl.BannerViewImpl;
import com.lorvino.lib.utils.XPreferences;
import com.lorvino.stubs.StubAdServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadFileTest extends AdTestBase {
    /**
     * install() registers this package, and XPreferences stores the click id under this same key.
     */
    private static final String PACKAGE = "com.adsdk.example.advertised";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private Application app;
    private DownloadManager dm;

    @Before
    public void newAppProcess() {
        // DownloadFile lives as long as the app's process; each test's app gets its own
        ReflectionHelpers.setStaticField(DownloadFile.class, "instance", null);
        // Downloads from earlier tests are forgotten too, so download() only sees ids from this
        // test.
        ShadowDownloadManager.reset();
        app = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Keeps the tracking URLs from creative: dl1 to dl4, with dl2 and dl3 carrying %%CLICKID%%. It
     * replaces the clicks with clickUrl alone and the events with a single key-2 event pointing at
     * eventUrl.
     */
    private static ADResponse.Creative downloadCreative(String eventUrl, String clickUrl) {
        return creative("d1", "banner1.png").newBuilder().click(Collections.singletonList(clickUrl))
                .event(Collections.singletonList(new ADResponse.ADEvent.Builder().event_key(2)
                        .event_value(eventUrl).build())).build();
    }

    /** Shows a banner of these creatives and returns its flipper once all are in it. */
    private ViewFlipper showBanner(final ADResponse.Creative... creatives) throws Exception {
        server.setAd("banner", creatives);
        BannerViewImpl banner = new BannerViewImpl(activity, "app", "banner");
        banner.setAdListener(listener);
        activity.setContentView(banner);
        banner.fetchAd();
        final ViewFlipper flipper = (ViewFlipper) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        waitFor("the creatives", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flipper.getChildCount() == creatives.length;
            }
        });
        return flipper;
    }

    private void tapBanner(ADResponse.Creative creative) throws Exception {
        touch(showBanner(creative), 30, 20, 31, 21);
    }

    /** The id of the latest download that the DownloadManager holds. */
    private long download() {
        Cursor c = dm.query(new DownloadManager.Query());
        // Starting at 0 means 0 comes back when the DownloadManager holds nothing. Otherwise the
        // largest id is taken as the latest.
        long id = 0;
        while (c.moveToNext()) {
            id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        return id;
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private void broadcastDownloadComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper for four seconds lets the receiver, and anything it posts there,
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** Clicks a banner whose event downloads through the stand-in's link, and returns the download. */
    private long clickToDownload() throws Exception {
        // The event URL is /dl/link, whose answer gives APK_URL and a fresh click id clickN.
        tapBanner(downloadCreative(StubAdServer.DOWNLOAD_LINK_URL, StubAdServer.TRACK_URL + "d1/click"));
        waitForRequests("/track/d1/dl1");
        return download();
    }

    /** Lets the DownloadManager finish with the stand-in's APK, and returns the click id stored for it. */
    private String finish(long id) throws Exception {
        File file = new File(request(id).getDestination().getPath());
        // The destination folder is created so that the copy has somewhere to go.
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/app.apk").toPath(), file.toPath());
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastDownloadComplete(id);
        // Returns an empty string when nothing is stored under PACKAGE.
        return XPreferences.getInstance().getPreferences().getString(PACKAGE, "");
    }

    /** Tells the app that the stand-in's APK is installed, with an activity to launch. */
    private void install() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
    }

    @Test
    public void clickAsksForTheLinkEnqueuesTheApkAndPostsDownloadStart() throws Exception {
        // The event URL's macros are filled before it is requested: %%DOWNX%% becomes the tap's
        // down x of 30, and {a} is sent as %7Ba%7D.
        tapBanner(downloadCreative(StubAdServer.DOWNLOAD_LINK_URL + "?down=%%DOWNX%%&x={a}",
                StubAdServer.TRACK_URL + "d1/click"));
        waitForRequests("/dl/link?down=30&x=%7Ba%7D");
        waitForRequests("/track/d1/dl1");
        ShadowDownloadManager.ShadowRequest request = request(download());
        // The enqueued URI is the dstlink from StubAdServer's JSON, and the description is the pos
        // id, banner.
        assertEquals(StubAdServer.APK_URL, request.getUri().toString());
        assertEquals(APK_MIME_TYPE, request.getMimeType());
        assertEquals("banner", request.getDescription());
        assertTrue(request.getDestination().getPath()
                .startsWith(Environment.getExternalStorageDirectory() + "/HHMTDOWNLOAD/"));
    }

    @Test
    public void finishedDownloadStartsInstallAndPostsFinishWithTheClickId() throws Exception {
        long id = clickToDownload();
        // A completion broadcast for a download that is still running must show a toast and start
        // no installer.
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        broadcastDownloadComplete(id);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(null, nextStartedActivity());

        String clickId = finish(id);
        assertTrue(clickId.startsWith("click"));
        Intent install = nextStartedActivity();
        assertEquals(APK_MIME_TYPE, install.getType());
        // The install intent must point at the file that finish copied into place.
        assertTrue(new File(install.getData().getPath()).isFile());
        assertEquals(Collections.singletonList("/track/d1/dl2?click=" + clickId), waitForRequests("/track/d1/dl2"));
    }

    @Test
    public void installedPackagePostsInstallAndActiveAndLaunchesTheApp() throws Exception {
        String clickId = finish(clickToDownload());
        nextStartedActivity();
        // This broadcast names another package. The singleton check below proves it posted no dl3.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        install();
        assertEquals(Collections.singletonList("/track/d1/dl3?click=" + clickId), waitForRequests("/track/d1/dl3"));
        waitForRequests("/track/d1/dl4");
        // The default "x" tells an absent key from a cleared one, so the condition holds only once
        // the stored value is the empty string.
        waitFor("the app launched and its click id cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(app).peekNextStartedActivity();
                return started != null && PACKAGE.equals(started.getComponent().getPackageName())
                        && XPreferences.getInstance().getPreferences().getString(PACKAGE, "x").isEmpty();
            }
        });
    }

    @Test
    public void overlappingDownloadsFinishAndInstallWithTheirOwnClickId() throws Exception {
        long first = clickToDownload();
        // a second download, started without a click id, is enqueued while the first runs
        assertTrue(DownloadFile.getInstance().downloadAPK(activity, StubAdServer.APK_URL + "?v=2", null, "d2.apk",
                "banner", creative("d2", "banner2.png"), null));
        long second = download();

        // Finishing the first download must post d1's dl2 with the first click id, even though the
        // second download is still queued.
        String clickId = finish(first);
        assertEquals(APK_MIME_TYPE, nextStartedActivity().getType());
        assertEquals(Collections.singletonList("/track/d1/dl2?click=" + clickId), waitForRequests("/track/d1/dl2"));
        // The second download fails, and the install afterwards must still post d1's dl3 with the
        // first click id exactly once.
        request(second).setStatus(DownloadManager.STATUS_FAILED);
        broadcastDownloadComplete(second);
        install();
        assertEquals(Collections.singletonList("/track/d1/dl3?click=" + clickId), waitForRequests("/track/d1/dl3"));
    }

    @Test
    public void hhdlClickDownloadsTheEventUrlUnderTheAppNameUnlessTheFileIsThere() throws Exception {
        // With hhdl=1 the event URL is enqueued directly, with no /dl/link request. The file is
        // named after the creative's app_name, d1.apk.
        tapBanner(downloadCreative(StubAdServer.APK_URL, StubAdServer.TRACK_URL + "d1/click?hhdl=1"));
        waitForRequests("/track/d1/dl1");
        File file = new File(request(download()).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "HHMTDOWNLOAD/d1.apk"), file);
        assertEquals(Collections.emptyList(), received("/dl/link"));

        // Once the file exists and DownloadFile starts fresh, the second tap enqueues nothing. The
        // count stays at one download and one dl1 request.
        file.getParentFile().mkdirs();
        file.createNewFile();
        ReflectionHelpers.setStaticField(DownloadFile.class, "instance", null);
        tapBanner(downloadCreative(StubAdServer.APK_URL, StubAdServer.TRACK_URL + "d1/click?hhdl=1"));
        assertEquals(1, dm.query(new DownloadManager.Query()).getCount());
        assertEquals(1, received("/track/d1/dl1").size());
    }

    @Test
    public void clickAfterAnHhdlOneOnTheSameBannerStillAsksForTheLink() throws Exception {
        ADResponse.Creative hhdl = downloadCreative(StubAdServer.APK_URL + "?v=2",
                StubAdServer.TRACK_URL + "d1/click?hhdl=1");
        ViewFlipper flipper = showBanner(hhdl,
                downloadCreative(StubAdServer.DOWNLOAD_LINK_URL, StubAdServer.TRACK_URL + "d1/click"));
        // The creatives can sit in either order, so the hhdl one is found by comparing a view's
        // tag with the creative.
        int hhdlChild = hhdl.equals(flipper.getChildAt(0).getTag()) ? 0 : 1;
        flipper.setDisplayedChild(hhdlChild);
        touch(flipper, 30, 20, 31, 21);
        waitForRequests("/track/d1/dl1");
        flipper.setDisplayedChild(1 - hhdlChild);
        // The other creative's click must still ask /dl/link. So the latest download is the plain
        // APK_URL from the JSON, not the hhdl creative's APK_URL?v=2.
        touch(flipper, 30, 20, 31, 21);
        waitFor("the second download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received("/track/d1/dl1").size() == 2;
            }
        });
        assertEquals(StubAdServer.APK_URL, request(download()).getUri().toString());
    }

    @Test
    public void answerThatIsNotJsonDownloadsTheEventUrlWhichThenCountsAsDownloading() throws Exception {
        String eventUrl = StubAdServer.LANDING_URL + "d1";
        // StubAdServer answers landing paths with an empty 200 body, which is not JSON, so the
        // event URL itself is downloaded.
        tapBanner(downloadCreative(eventUrl, StubAdServer.TRACK_URL + "d1/click"));
        waitForRequests("/track/d1/dl1");
        ShadowDownloadManager.ShadowRequest request = request(download());
        assertEquals(eventUrl, request.getUri().toString());
        // For this URL, isDownloading must be true while the request is pending and false once it
        // is successful.
        request.setStatus(DownloadManager.STATUS_PENDING);
        assertTrue(AppUtil.isDownloading(eventUrl));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertFalse(AppUtil.isDownloading(eventUrl));
    }
}
