package com.dralatec.traceback;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.activity.TracebackConfig;
import com.dralatec.traceback.integrations.fyber.TracebackFyber;
import com.dralatec.traceback.server.EventServer;
import com.fyber.Fyber;
import com.fyber.ads.interstitials.InterstitialActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, run by its own command (see the README): an app starts the SDK and the
 * Fyber integration, shows and closes one Fyber interstitial, and the server's side is printed.
 * Robolectric stands in for the Android host, the event server stand-in for the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FyberExample {

    @Test
    public void run() throws Exception {
        try (EventServer server = new EventServer()) {
            AdPage.open();
            TracebackConfig.getInstance().setDeviceId(server.url());
            TracebackConfig.getInstance().setAdvertisingId("example-app-key");

            // The app's first Activity starts the SDK, then the Fyber SDK and its integration.
            ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
            CrashReporter.getInstance().initialize(app.get());
            Fyber.start("12345");
            TracebackFyber.initialize();

            // Fyber shows an interstitial; its page marks the ad shown; the user closes it.
            app.pause();
            ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class).setup();
            app.stop();
            run(100);
            AdPage.show(AdPage.of(ad.get()));
            run(100);
            ad.pause();
            app.restart().resume();
            ad.get().finish();
            ad.stop().destroy();
            run(100);

            List<EventServer.Post> posts = server.await(2);
            if (posts.size() < 2) {
                throw new AssertionError("the server received " + posts.size() + " of the ad's 2 events");
            }
            for (EventServer.Post post : posts) {
                System.out.println("server received " + post.path + (post.gzipped ? " (gzipped): " : ": ")
                        + post.body.toString(2));
            }
        }
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
