/*
 * Tests SplashViewImpl, which is given a container and an optional skip view and then fetches and
 * shows the ad itself. newSplash lays out a root holding a 300x500 container and a sibling skip
 * TextView. showSplash sets impression URLs that carry the %%DURATION%% macro and waits for the
 * show event. The tests then advance Robolectric's main looper clock to run the countdown, or tap
 * or skip. Afterwards they compare the listener events and the tracking requests StubAdServer
 * recorded.
 */
package com.lorvino.lib.impl;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.pi.NSPVI;
import com.lorvino.lib.AdTestBase;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.stubs.StubAdServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SplashAdTest extends AdTestBase {
    private FrameLayout container;
    private TextView skip;

    private NSPVI newSplash() {
        FrameLayout root = new FrameLayout(activity);
        container = new FrameLayout(activity);
        // The fixed width of 300 is the value the content image's width is checked against.
        root.addView(container, new FrameLayout.LayoutParams(300, 500));
        skip = new TextView(activity);
        skip.setText("Skip");
        root.addView(skip);
        activity.setContentView(root);
        NSPVI splash = new SplashViewImpl(activity, "app", "splash");
        splash.setAdListener(listener);
        splash.setSkipView(skip);
        return splash;
    }

    private void showSplash(ADResponse.Creative creative) throws Exception {
        server.setAd("splash", creative.newBuilder().impression(Arrays.asList(
                StubAdServer.TRACK_URL + "s1/imp1?t=%%DURATION%%", StubAdServer.TRACK_URL + "s1/imp2?t=%%DURATION%%"))
                .build());
        newSplash().fetchAndShowIn(container);
        waitForEvent("3[3]");
    }

    /**
     * Advances the main looper's clock so the posted countdown steps run without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsCreativeCountsDownAndEndsWithLastImpression() throws Exception {
        showSplash(creative("s1", "splash.png"));
        // The ad adds an overlay as the container's second child. The skip view must have been
        // moved into it out of the root.
        ViewGroup above = (ViewGroup) container.getChildAt(1);
        assertSame(above, skip.getParent());
        ImageView content = (ImageView) above.getChildAt(0);
        assertNotNull(content.getDrawable());
        assertEquals(300, content.getLayoutParams().width);
        assertTrue(waitForRequests("/track/s1/imp1").get(0).matches("/track/s1/imp1\\?t=\\d+"));

        // Running 5.1 seconds lets the countdown step from 5[4] down to 5[1] and end with 1. imp2
        // is sent after that.
        idleFor(5100);
        assertEquals(Arrays.asList("5[5]", "3[3]", "5[4]", "5[3]", "5[2]", "5[1]", "1"), events);
        assertTrue(waitForRequests("/track/s1/imp2").get(0).matches("/track/s1/imp2\\?t=\\d+"));
        // Running out is not a close, so no close URL is posted and imp2's duration is never 0.
        assertEquals(Collections.emptyList(), received("/track/s1/close"));
        assertEquals(Collections.emptyList(), received("/track/s1/imp2?t=0"));
    }

    @Test
    public void setFetchDelayShortensTheCountdown() throws Exception {
        server.setAd("splash", creative("s1", "splash.png"));
        NSPVI splash = newSplash();
        // With a 3000 ms fetch delay the ad must already have ended after 3.1 seconds.
        splash.setFetchDelay(3000);
        splash.fetchAndShowIn(container);
        waitForEvent("3[3]");
        idleFor(3100);
        assertEquals("1", events.get(events.size() - 1));
    }

    @Test
    public void landscapeTurnsSkipViewAndLogoAndSkipClosesTheAd() throws Exception {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // admark gives the logo URL, and the logo becomes the overlay's second child.
        showSplash(creative("s1", "splash.png").newBuilder().admark(StubAdServer.IMAGE_URL + "logo.png").build());
        final View logo = ((ViewGroup) container.getChildAt(1)).getChildAt(1);
        waitFor("logo turned", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logo.getRotation() == 270;
            }
        });
        assertEquals(270, skip.getRotation(), 0);

        // The skip click must post event 1 before returning. It sends imp2 and a close URL with
        // c=1. With no touch the macros read 0,0 here, not the -999 used in impressions.
        skip.performClick();
        assertEquals("1", events.get(events.size() - 1));
        waitForRequests("/track/s1/imp2");
        waitForRequests("/track/s1/close?c=1&down=0,0&up=0,0");
    }

    @Test
    public void skipViewMayBeLeftOutOrComeWithoutParent() throws Exception {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        server.setAd("splash", creative("s1", "splash.png").newBuilder().admark(StubAdServer.IMAGE_URL + "logo.png")
                .build());
        // No skip view is set and the container is the whole content view. The overlay must still
        // appear with content and a turned logo.
        container = new FrameLayout(activity);
        activity.setContentView(container);
        NSPVI splash = new SplashViewImpl(activity, "app", "splash");
        splash.setAdListener(listener);
        splash.fetchAndShowIn(container);
        waitFor("logo turned", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getChildCount() == 2
                        && ((ViewGroup) container.getChildAt(1)).getChildAt(1).getRotation() == 270;
            }
        });

        // A skip view with no parent meets a container that is not attached. fetchAndShowIn must
        // give the skip view a parent before it returns.
        TextView newSkip = new TextView(activity);
        splash = new SplashViewImpl(activity, "app", "splash");
        splash.setSkipView(newSkip);
        splash.fetchAndShowIn(new FrameLayout(activity));
        assertNotNull(newSkip.getParent());
    }

    @Test
    public void tapSendsEvent4PostsClicksAndOpensLandingPage() throws Exception {
        showSplash(creative("s1", "splash.png"));
        touch(((ViewGroup) container.getChildAt(1)).getChildAt(0), 20, 21, 22, 23);
        waitForEvent("4");
        assertEquals(StubAdServer.LANDING_URL + "s1?p=%7Bid%7D", nextStartedActivity().getDataString());
        waitForRequests("/track/s1/click?down=20,21&up=22,23");
        // A tap closes with c=0, unlike the skip's c=1.
        waitForRequests("/track/s1/close?c=0&down=20,21&up=22,23");
    }

    @Test
    public void noAdHidesContainerAndFailedRequestSendsEvent2() throws Exception {
        // setAd is not called in this test, and without an ad the container must end up GONE.
        newSplash().fetchAndShowIn(container);
        waitFor("container hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getVisibility() == View.GONE;
            }
        });
        String url = Gconstants.REQ_URL;
        try {
            // StubAdServer answers /api/none with 404, and the splash reports this failure as
            // 2[-1], not as the HTTP code.
            Gconstants.REQ_URL = "https://ssp.adsdk.example/api/none";
            newSplash().fetchAndShowIn(container);
            waitForEvent("2[-1]");
        } finally {
            Gconstants.REQ_URL = url;
        }
    }
}
