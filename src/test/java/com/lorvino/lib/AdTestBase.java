/*
 * Base for Robolectric tests that act as a host app. Before each test it starts and resets
 * StubAdServer, builds a plain activity and calls ADManager.init with it. Results posted to the
 * main looper run only when the looper is idled, so waitFor idles it in a loop until a condition
 * holds. waitForEvent and waitForRequests build on waitFor. touch and nextStartedActivity let
 * tests click and see which activity was launched.
 */
package com.lorvino.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.manager.ADManager;
import com.lorvino.stubs.StubAdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app as the README joins the library: an activity, ADManager's start, a listener,
 * and the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected StubAdServer server;
    protected Activity activity;
    /**
     * Events recorded as the type alone or the type plus params, such as "2" or "5[a, 1]", with no
     * space between, unlike ExampleActivity's log.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final ADListener listener = new ADListener() {
        @Override
        public void onADEvent(ADEvent event) {
            events.add(event.getType() + (event.getParams() == null ? "" : Arrays.toString(event.getParams())));
        }
    };

    @Before
    public void startHost() throws Exception {
        server = StubAdServer.start();
        server.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Comes before any ad is built, because SharePrefUtil and the other helpers read the host
        // context from ADManager.
        ADManager.getInstance().init(activity);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock time rather than Robolectric's clock, since network answers come from real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idle runs the tasks already due, such as ResponseEngine's posts, and the sleep gives
            // the network threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected void waitForEvent(final String event) throws Exception {
        // The message is built once, so on a timeout it shows the events as they were when waiting
        // began.
        waitFor("event " + event + " in " + events, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /** Waits until the stand-in has received a request starting with "GET " + path, and returns them all. */
    protected List<String> waitForRequests(final String path) throws Exception {
        // This message, too, shows the requests as they were when waiting began, not at the
        // timeout.
        waitFor(path + " in " + server.requests(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received(path).isEmpty();
            }
        });
        // Read again after the wait, so requests that arrived in the meantime are included.
        return received(path);
    }

    protected List<String> received(String path) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            // A prefix match, so "/c" also matches "/click".
            if (request.startsWith("GET " + path)) {
                // Drops the 4-character "GET ", so "GET /click?x=1" becomes "/click?x=1".
                found.add(request.substring(4));
            }
        }
        return found;
    }

    /** A touch that goes down at (downX, downY) and up at (upX, upY). */
    protected static void touch(View view, int downX, int downY, int upX, int upY) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same downTime and the up event is stamped 50 ms later, so code
        // that measures eventTime minus downTime sees 50.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    protected static Intent nextStartedActivity() {
        // Removes and returns the oldest activity intent Robolectric recorded for the application,
        // or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
