/*
 * Drives BannerViewImpl under Robolectric against StubAdServer. Each test sets the answer for pos
 * id banner, builds and attaches the banner through showBanner, fetches, and waits until the
 * ViewFlipper holds one view per creative. Only then does it touch the banner or advance the main
 * looper. The tracking requests it expects follow from the URL macros in StubAdServer.creative, so
 * touch coordinates and the close flag show up in the checked query strings. showBanner sets the
 * banner and flipper fields that waitForImages reads, so it must run first.
 */
package com.lorvino.lib.impl;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.pi.BVI;
import com.lorvino.lib.AdTestBase;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.stubs.StubAdServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;

public class BannerAdTest extends AdTestBase {
    private BannerViewImpl banner;
    private ViewFlipper flipper;

    private BVI showBanner() {
        banner = new BannerViewImpl(activity, "app", "banner");
        // The flipper is the first child of the banner's first child.
        // closeSendsEvent4AndPostsCloseUrl touches the second child of that same group as the
        // close control.
        flipper = (ViewFlipper) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        BVI bvi = banner;
        bvi.setAdListener(listener);
        activity.setContentView(bvi.getView());
        // Robolectric keeps the window hidden from the app, and a ViewFlipper flips only in a visible one
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return bvi;
    }

    private void waitForImages(final int count) throws Exception {
        waitFor(count + " images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flipper.getChildCount() == count;
            }
        });
    }

    @Test
    public void fetchShowsBothCreativesFlipsAndRefreshes() throws Exception {
        server.setAd("banner", creative("b1", "banner1.png"), creative("b2", "banner2.png"));
        BVI bvi = showBanner();
        bvi.fetchAd();
        waitForImages(2);
        // No touch has happened yet, so the impression's touch macros below are filled with -999
        // instead of coordinates.
        assertEquals(Arrays.asList("2[1]", "2[1]"), events);
        assertEquals(Collections.singletonList("/track/b1/imp1?down=-999,-999&up=-999,-999"),
                waitForRequests("/track/b1/imp1"));
        waitForRequests("/track/b2/imp2");

        int shown = flipper.getDisplayedChild();
        // Advancing the main looper clock by four seconds must let the flipper move on, so the
        // displayed index changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotEquals(shown, flipper.getDisplayedChild());

        // After setRefresh the flipper must reach four views, so the refreshed creatives sit
        // beside the two already there.
        bvi.setRefresh(30);
        waitForImages(4);
    }

    @Test
    public void swipeShowsNextOrPreviousCreative() throws Exception {
        server.setAd("banner", creative("b1", "banner1.png"), creative("b2", "banner2.png"),
                creative("b3", "banner2.png"));
        showBanner().fetchAd();
        waitForImages(3);
        int shown = flipper.getDisplayedChild();
        // A drag from x=250 to x=60 goes left and shows the next view. With shown=2 that gives
        // (2+1)%3=0.
        touch(flipper, 250, 20, 60, 20);
        assertEquals((shown + 1) % 3, flipper.getDisplayedChild());
        // Each rightward drag steps back one view, and two steps back from shown+1 is written
        // (shown+2)%3 to stay non-negative. With shown=0 the index goes 1, 0, 2.
        touch(flipper, 60, 20, 250, 20);
        touch(flipper, 60, 20, 250, 20);
        assertEquals((shown + 2) % 3, flipper.getDisplayedChild());
    }

    @Test
    public void tapPostsClicksOnceAndOpensLandingPages() throws Exception {
        ADResponse.Creative b1 = creative("b1", "banner1.png");
        server.setAd("banner", b1.newBuilder().event(Arrays.asList(b1.event.get(0), b1.event.get(0).newBuilder()
                .event_value(StubAdServer.LANDING_URL + "b2").build())).build());
        showBanner().fetchAd();
        waitForImages(1);
        touch(flipper, 30, 20, 34, 22);
        assertEquals(Arrays.asList("2[1]", "5"), events);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The two URLs are compared as sets, so the order the pages open in does not matter. The
        // {id} placeholder is expected percent-encoded as %7Bid%7D.
        assertEquals(new HashSet<>(Arrays.asList(StubAdServer.LANDING_URL + "b1?p=%7Bid%7D",
                StubAdServer.LANDING_URL + "b2")),
                new HashSet<>(Arrays.asList(browser.getDataString(), nextStartedActivity().getDataString())));
        waitForRequests("/track/b1/click?down=30,20&up=34,22");
        // After a tap the close URL's %%HHCLOSE%% macro is 0. Closing with the close control gives
        // 1.
        waitForRequests("/track/b1/close?c=0&down=30,20&up=34,22");
        waitForRequests("/landing/b1?p=%7Bid%7D");
        waitForRequests("/landing/b2");
        Thread.sleep(300);
        assertEquals(1, received("/track/b1/click").size());
    }

    @Test
    public void closeSendsEvent4AndPostsCloseUrl() throws Exception {
        server.setAd("banner", creative("b1", "banner1.png"));
        showBanner().fetchAd();
        waitForImages(1);
        touch(((ViewGroup) banner.getChildAt(0)).getChildAt(1), 5, 6, 7, 8);
        waitForEvent("4");
        assertEquals(0, banner.getChildCount());
        assertEquals(Collections.singletonList("/track/b1/close?c=1&down=5,6&up=7,8"),
                waitForRequests("/track/b1/close"));
    }

    @Test
    public void failedAnswerOrNoServerGivesEvent1() throws Exception {
        // REQ_URL is a static field that later tests share, so it is saved here and restored in
        // finally.
        String url = Gconstants.REQ_URL;
        try {
            BVI bvi = showBanner();
            // StubAdServer answers any path it does not handle with 404.
            Gconstants.REQ_URL = "https://ssp.adsdk.example/api/none";
            bvi.fetchAd();
            waitForEvent("1");
            // The .invalid top-level domain never resolves, so this fetch fails before reaching a
            // server.
            Gconstants.REQ_URL = "https://no-such-host.invalid/api/getAD";
            bvi.fetchAd();
            waitFor("second event 1", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.equals(Arrays.asList("1", "1"));
                }
            });
        } finally {
            Gconstants.REQ_URL = url;
        }
    }
}
