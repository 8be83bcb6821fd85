/*
 * Tests FloatAdImpl, which is itself set as the activity's content view, against the answer for
 * pos id float. loadFloatAd sets the answer, loads, and waits for three children with the logo's
 * drawable set: content image, close button and logo, in that index order. The tests then check
 * the image and tracking requests StubAdServer recorded, the touch coordinates and close flag in
 * the click URLs, and the listener events.
 */
package com.lorvino.lib.impl;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.pi.FADI;
import com.lorvino.lib.AdTestBase;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.stubs.StubAdServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;

public class FloatAdTest extends AdTestBase {
    private FloatAdImpl floatAd;

    private FADI newFloatAd() {
        floatAd = new FloatAdImpl(activity, "app", "float");
        floatAd.setAdListener(listener);
        activity.setContentView(floatAd);
        return floatAd;
    }

    private void loadFloatAd(ADResponse.Creative creative) throws Exception {
        server.setAd("float", creative);
        newFloatAd().loadAd();
        waitFor("content, close button and logo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return floatAd.getChildCount() == 3
                        && ((ImageView) floatAd.getChildAt(2)).getDrawable() != null;
            }
        });
    }

    @Test
    public void loadShowsCreativeCloseButtonAndDefaultLogo() throws Exception {
        loadFloatAd(creative("f1", "float.png"));
        assertEquals(Collections.singletonList("2[4]"), events);
        waitForRequests("/track/f1/imp1?down=-999,-999&up=-999,-999");
        waitForRequests("/track/f1/imp2");
        // StubAdServer maps the two /static/image/ paths to images/logo.png and images/close.png,
        // and each must have been requested once the view is shown.
        assertEquals(Arrays.asList("/img/float.png", "/static/image/tsa_ad_logo.png", "/static/image/ic_close.png"),
                Arrays.asList(received("/img/").get(0), received("/static/image/tsa").get(0),
                        received("/static/image/ic").get(0)));
        // the close button's size moves the content below and beside it
        assertEquals(24, ((FrameLayout.LayoutParams) floatAd.getChildAt(0).getLayoutParams()).topMargin);

        // a second load shows the ad again in the same three views
        final ImageView close = (ImageView) floatAd.getChildAt(1);
        // Clearing the drawable lets the wait below notice when the second load sets it again.
        close.setImageDrawable(null);
        floatAd.loadAd();
        waitFor("the close button again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return close.getDrawable() != null;
            }
        });
        assertEquals(3, floatAd.getChildCount());
    }

    @Test
    public void tapPostsClicksOnceAndOpensLandingPagesAndCloseSendsEvent7() throws Exception {
        ADResponse.Creative f1 = creative("f1", "float.png");
        // A second event is added with landing page f2, so one tap must open two pages.
        loadFloatAd(f1.newBuilder().event(Arrays.asList(f1.event.get(0), f1.event.get(0).newBuilder()
                .event_value(StubAdServer.LANDING_URL + "f2").build())).build());
        ImageView content = (ImageView) floatAd.getChildAt(0);
        touch(content, 10, 11, 12, 13);
        waitForEvent("5");
        Intent browser = nextStartedActivity();
        assertEquals(new HashSet<>(Arrays.asList(StubAdServer.LANDING_URL + "f1?p=%7Bid%7D",
                StubAdServer.LANDING_URL + "f2")),
                new HashSet<>(Arrays.asList(browser.getDataString(), nextStartedActivity().getDataString())));
        waitForRequests("/track/f1/click?down=10,11&up=12,13");
        waitForRequests("/track/f1/close?c=0&down=10,11&up=12,13");
        waitForRequests("/landing/f1?p=%7Bid%7D");
        waitForRequests("/landing/f2");
        // The pause gives a duplicate click request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, received("/track/f1/click").size());

        // The close button closes the ad. Its close URL carries c=1 together with the earlier
        // tap's coordinates, 10,11 and 12,13.
        floatAd.getChildAt(1).performClick();
        waitForEvent("7");
        waitForRequests("/track/f1/close?c=1&down=10,11&up=12,13");
    }

    @Test
    public void failedRequestGivesEvent1WithTheCode() throws Exception {
        String url = Gconstants.REQ_URL;
        try {
            // StubAdServer answers /api/none with 404, and the failure event is expected to carry
            // that code as 1[404].
            Gconstants.REQ_URL = "https://ssp.adsdk.example/api/none";
            newFloatAd().loadAd();
            waitForEvent("1[404]");
        } finally {
            Gconstants.REQ_URL = url;
        }
    }
}
