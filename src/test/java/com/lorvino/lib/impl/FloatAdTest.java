package com.lorvino.lib.impl;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvino.comm.pi.FADI;
import com.lorvino.lib.AdTestBase;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.stubs.StubAdServer;

import java.util.Arrays;
import java.util.Collections;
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

    private void loadFloatAd() throws Exception {
        server.setAd("float", creative("f1", "float.png"));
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
        loadFloatAd();
        assertEquals(Collections.singletonList("2[4]"), events);
        waitForRequests("/track/f1/imp1?down=-999,-999&up=-999,-999");
        waitForRequests("/track/f1/imp2");
        assertEquals(Arrays.asList("/img/float.png", "/static/image/tsa_ad_logo.png", "/static/image/ic_close.png"),
                Arrays.asList(received("/img/").get(0), received("/static/image/tsa").get(0),
                        received("/static/image/ic").get(0)));
        // the close button's size moves the content below and beside it
        assertEquals(24, ((FrameLayout.LayoutParams) floatAd.getChildAt(0).getLayoutParams()).topMargin);
    }

    @Test
    public void tapPostsClicksAndOpensLandingPageAndCloseSendsEvent7() throws Exception {
        loadFloatAd();
        ImageView content = (ImageView) floatAd.getChildAt(0);
        touch(content, 10, 11, 12, 13);
        waitForEvent("5");
        Intent browser = nextStartedActivity();
        assertEquals(StubAdServer.LANDING_URL + "f1?p=%7Bid%7D", browser.getDataString());
        waitForRequests("/track/f1/click?down=10,11&up=12,13");
        waitForRequests("/track/f1/close?c=0&down=10,11&up=12,13");
        waitForRequests("/landing/f1?p=%7Bid%7D");

        floatAd.getChildAt(1).performClick();
        waitForEvent("7");
        waitForRequests("/track/f1/close?c=1&down=10,11&up=12,13");
    }

    @Test
    public void failedRequestGivesEvent1WithTheCode() throws Exception {
        String url = Gconstants.REQ_URL;
        try {
            Gconstants.REQ_URL = "https://ssp.adsdk.example/api/none";
            newFloatAd().loadAd();
            waitForEvent("1[404]");
        } finally {
            Gconstants.REQ_URL = url;
        }
    }
}
