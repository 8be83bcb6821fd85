package com.lorvino.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvino.stubs.StubAdServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, not a test: `mvn -B test -Dtest=AdExample` runs ExampleActivity under
 * Robolectric against the stand-in servers, then prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void run() throws Exception {
        // Each ad below is keyed by the same position id ExampleActivity uses, so the two files
        // must agree on those constants.
        StubAdServer server = StubAdServer.start();
        server.setAd(ExampleActivity.SPLASH_POS, StubAdServer.creative("splash", "splash.png"));
        // The banner position gets two creatives; the interstitial and float positions get one
        // each.
        server.setAd(ExampleActivity.BANNER_POS, StubAdServer.creative("banner1", "banner1.png"),
                StubAdServer.creative("banner2", "banner2.png"));
        server.setAd(ExampleActivity.INNER_POS, StubAdServer.creative("interstitial", "popup.png"));
        server.setAd(ExampleActivity.FLOAT_POS, StubAdServer.creative("float", "float.png"));

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // about as long as the splash's countdown, the clock going as fast as the wall clock
        for (int i = 0; i < 700 && !activity.events.contains("splash 1"); i++) {
            // Each pass moves the paused main looper's clock 10 ms and runs what falls due; 700
            // passes cap the wait near 7 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real sleep lets the network pool's threads answer; their results are posted to the
            // main looper and run on the next pass.
            Thread.sleep(10);
        }
        // Gives requests sent after the awaited event time to reach the stub server before its
        // list is read.
        Thread.sleep(500);

        List<String> received = server.requests();
        System.out.println("The stand-in received " + received.size() + " requests:");
        for (String request : received) {
            System.out.println("  " + request);
        }
    }
}
