package com.dralatec.traceback;

import com.dralatec.traceback.integrations.mediabrix.TracebackMediaBrix;
import com.dralatec.traceback.server.EventServer;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.MediaBrixService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
    private EventServer server;

    @Before
    public void startMediaBrix() throws Exception {
        server = new EventServer();
        AdPage.open();
        TestSdk.start(server);
        MediaBrixService.initialize("mbx-app");
        TracebackMediaBrix.initialize();
    }

    @After
    public void stopSdk() throws Exception {
        TestSdk.stop(server);
    }

    /**
     * Stands in for the ad's player, which sets its state in the activity.
     */
    private static void play(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
        TestSdk.idleFor(300);
    }

    private JSONObject next(int count) throws Exception {
        List<EventServer.Post> posts = server.await(count);
        assertEquals(count, posts.size());
        assertTrue(TestSdk.sentUnderItsName(posts.get(count - 1)));
        return posts.get(count - 1).body.getJSONObject("data");
    }

    @Test
    public void videoAdGivesEachEventOncePerDisplay() throws Exception {
        ActivityController<AdViewActivity> ad = Robolectric.buildActivity(AdViewActivity.class).setup();
        TestSdk.idle();
        AdPage.show(AdPage.of(ad.get()));
        TestSdk.idleFor(300);
        JSONObject displayed = next(1);
        assertTrue(TestSdk.holds(displayed, "mbx-app"));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), displayed.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

        play(ad.get(), "duration", 30);
        assertEquals(1, server.posts().size());
        play(ad.get(), "playbackState", 1);
        JSONObject started = next(2);
        assertEquals(30, started.getInt(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));
        play(ad.get(), "playbackFinished", true);
        assertEquals(30, next(3).getInt(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));
        Field state = AdViewActivity.class.getDeclaredField("ad");
        state.setAccessible(true);
        play(state.get(ad.get()), "rewardedConfirmation", true);
        next(4);
        ad.pause();
        ad.get().finish();
        ad.stop();
        TestSdk.idleFor(300);
        JSONObject closed = next(5);
        assertFalse(closed.has(LocalEventConsts.EVENT_KEY_VIDEO_DURATION));

        Set<String> names = new HashSet<String>();
        for (EventServer.Post post : server.posts()) {
            names.add(post.body.getString("name"));
        }
        assertEquals(5, names.size());
        TestSdk.idleFor(1000);
        assertEquals(5, server.posts().size());
    }
}
