/*
 * Tests InnerViewImpl shown as a popup. loadPopup sets the answer for pos id inner, loads, waits
 * for the load event and calls showAsPopupWindow. popup() reads the latest PopupWindow that
 * Robolectric recorded for the application.
 */
package com.lorvino.lib.impl;

import static com.lorvino.stubs.StubAdServer.creative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvino.comm.pi.IADI;
import com.lorvino.comm.util.UIUtil;
import com.lorvino.lib.AdTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InterstitialAdTest extends AdTestBase {

    private IADI loadPopup() throws Exception {
        server.setAd("inner", creative("i1", "popup.png"));
        IADI inner = new InnerViewImpl(activity, "app", "inner");
        inner.setAdListener(listener);
        inner.loadAd();
        waitForEvent("2[2]");
        inner.showAsPopupWindow();
        return inner;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void popupShowsAtHalfScreenWidthAndCloseButtonDismissesIt() throws Exception {
        IADI inner = loadPopup();
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        // In portrait the width is half the screen and the height keeps a 300:250 ratio. A
        // 720-pixel screen gives width 360 and height (int)(250*1.2)=300.
        int width = UIUtil.getWidthPixels(activity) / 2;
        assertEquals(width, popup.getWidth());
        assertEquals((int) (250 * (width / 300f)), popup.getHeight());
        waitForRequests("/track/i1/imp1?down=-999,-999&up=-999,-999");

        // loaded again, the ad is closed once
        inner.loadAd();
        waitFor("the second load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 2;
            }
        });
        // The popup content's second child is touched as the close control.
        touch(((ViewGroup) popup.getContentView()).getChildAt(1), 3, 4, 5, 6);
        waitForEvent("7");
        assertFalse(popup.isShowing());
        waitForRequests("/track/i1/close");
        // The pause lets a repeated close request arrive. Only one is expected, with c=1 and the
        // touch coordinates.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("/track/i1/close?c=1&down=3,4&up=5,6"), received("/track/i1/close"));
    }

    @Test
    public void landscapePopupIsHalfScreenHighAndDestroyClosesIt() throws Exception {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        IADI inner = loadPopup();
        // In landscape the height is half the screen and the width keeps 300:250. A height of 720
        // gives 360 and a width of (int)(300*1.44)=432.
        int height = UIUtil.getheightPixels(activity) / 2;
        assertEquals(height, popup().getHeight());
        assertEquals((int) (300 * (height / 250f)), popup().getWidth());

        // destroy must close the popup before returning and add event 7 after the load event.
        inner.destroy();
        assertFalse(popup().isShowing());
        assertEquals(Arrays.asList("2[2]", "7"), events);
    }

    @Test
    public void noAdGivesEvent1() throws Exception {
        // No creative is set for pos id none, and StubAdServer answers an unset pos id with an
        // empty ADResponse.
        IADI inner = new InnerViewImpl(activity, "app", "none");
        inner.setAdListener(listener);
        inner.loadAd();
        waitForEvent("1");
    }
}
