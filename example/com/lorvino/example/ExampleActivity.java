/*
 * Starts the library from a host activity and shows four kinds of ad, each bound to one position
 * id. onCreate first gives ADManager the context. It then lays out a full-screen frame that holds
 * a vertical column, a splash container and a skip label at the top right, and starts the splash,
 * banner, interstitial and float ads in that order. Every listener goes through log, which appends
 * one line to events; the interstitial's listener also opens its popup.
 */
package com.lorvino.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.manager.ADManager;
import com.lorvino.comm.pi.BVI;
import com.lorvino.comm.pi.FADI;
import com.lorvino.comm.pi.IADI;
import com.lorvino.comm.pi.NSPVI;
import com.lorvino.lib.impl.BannerViewImpl;
import com.lorvino.lib.impl.FloatAdImpl;
import com.lorvino.lib.impl.InnerViewImpl;
import com.lorvino.lib.impl.SplashViewImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app's activity: starts the library, then shows a splash, a banner, an interstitial
 * popup and a float ad, and logs each ADEvent.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "example-app";
    public static final String SPLASH_POS = "splash-pos";
    public static final String BANNER_POS = "banner-pos";
    public static final String INNER_POS = "inner-pos";
    public static final String FLOAT_POS = "float-pos";

    /**
     * A copy-on-write list, so readers can go through it while listeners append to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before any ad is built, because SharePrefUtil, XPreferences and AppUtil all reach
        // the host context through ADManager.
        ADManager.getInstance().init(this);

        FrameLayout root = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column);
        FrameLayout splashContainer = new FrameLayout(this);
        // Added after the column and at full size, so the splash sits over the other ads; the skip
        // label added next is drawn above the splash.
        root.addView(splashContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView skip = new TextView(this);
        skip.setText("Skip");
        root.addView(skip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        NSPVI splash = new SplashViewImpl(this, APP_ID, SPLASH_POS);
        splash.setAdListener(log("splash"));
        splash.setSkipView(skip);
        splash.fetchAndShowIn(splashContainer);

        BVI banner = new BannerViewImpl(this, APP_ID, BANNER_POS);
        banner.setAdListener(log("banner"));
        column.addView(banner.getView());
        banner.fetchAd();

        // Final so that the anonymous listener below can call showAsPopupWindow on it.
        final IADI inner = new InnerViewImpl(this, APP_ID, INNER_POS);
        final ADListener innerLog = log("interstitial");
        inner.setAdListener(new ADListener() {
            @Override
            public void onADEvent(ADEvent event) {
                innerLog.onADEvent(event);
                // event 2: the ad has arrived
                if (event.getType() == 2) {
                    inner.showAsPopupWindow();
                }
            }
        });
        inner.loadAd();

        FloatAdImpl floatAd = new FloatAdImpl(this, APP_ID, FLOAT_POS);
        column.addView(floatAd);
        // The same object serves as a View in the column and, through FADI, takes the ad calls.
        FADI floatAdInterface = floatAd;
        floatAdInterface.setAdListener(log("float"));
        floatAdInterface.loadAd();
    }

    private ADListener log(final String kind) {
        return new ADListener() {
            @Override
            public void onADEvent(ADEvent event) {
                // Gives "banner 2", or with params "float 5 [a, 1]"; AdExample watches for "splash
                // 1" in this form.
                String line = kind + " " + event.getType()
                        + (event.getParams() == null ? "" : " " + Arrays.toString(event.getParams()));
                events.add(line);
                System.out.println("ADEvent: " + line);
            }
        };
    }
}
