/*
 * Tests the MediaBrix integration with MediaBrix started under app id mbx-app. The ad activity is
 * driven by setting the fields its player would set, and each change must bring exactly one event
 * to the server, with none repeated.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.integrations.mediabrix.TracebackMediaBrix;
import com.dralatec.traceback.server.EventServer;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.MediaBrixService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaBrixTest {

    @Rule
    public final TestSdk sdk = new TestSdk();

    @Before
    public void startMediaBrix() throws Exception {
        AdPage.open();
        MediaBrixService.initialize("mbx-app");
        TracebackMediaBrix.initialize();
    }

    /**
     * Stands in for the ad's player, which sets its state in the activity.
     */
    private static void play(Object owner, String name, Object value) throws Exception {
        // Sets even private fields, then runs the main thread for 300 ms so the integration's work
        // in that span sees the change.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
        TestSdk.idleFor(300);
    }

    @Test
    public void videoAdGivesEachEventOncePerDisplay() throws Exception {
        ActivityController<AdViewActivity> ad = Robolectric.buildActivity(AdViewActivity.class).setup();
        TestSdk.idle();
        AdPage.show(AdPage.of(ad.get()));
        TestSdk.idleFor(300);
        JSONObject displayed = sdk.lastData(1);
        assertTrue(TestSdk.holds(displayed, "mbx-app"));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), displayed.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

        play(ad.get(), "duration", 30);
        // A duration on its own brings no event; it appears in the started event that follows.
        assertEquals(1, sdk.server.posts().size());
        play(ad.get(), "playbackState", 1);
        JSONObject started = sdk.lastData(2);
        assertEquals(30, started.getInt(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));
        play(ad.get(), "playbackFinished", true);
        assertEquals(30, sdk.lastData(3).getInt(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));
        Field state = AdViewActivity.class.getDeclaredField("ad");
        state.setAccessible(true);
        // The reward flag sits on the activity's inner ad object, not on the activity itself.
        play(state.get(ad.get()), "rewardedConfirmation", true);
        sdk.lastData(4);
        ad.pause();
        ad.get().finish();
        ad.stop();
        TestSdk.idleFor(300);
        JSONObject closed = sdk.lastData(5);
        // Unlike the started and finished events, the closed event carries no video duration.
        assertFalse(closed.has(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));

        Set<String> names = new HashSet<String>();
        for (EventServer.Post post : sdk.server.posts()) {
            names.add(post.body.getString("name"));
        }
        // Five posts with five distinct names means each event came once.
        assertEquals(5, names.size());
        TestSdk.idleFor(1000);
        // Another second of running adds no post, so nothing is sent again.
        assertEquals(5, sdk.server.posts().size());
    }
}
