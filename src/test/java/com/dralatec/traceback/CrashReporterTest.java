/*
 * Checks the SDK start and the upload path. An ad display posted as a local event is stored, then
 * sent gzipped and signed to the test server, and it is removed only after a 200 answer. display()
 * posts an interstitial display whose data also carries an "ad" key equal to the hash, so that
 * posts can be told apart, and then idles the looper. count() reads how many events remain in
 * TestSdk's store and turns any failure into an AssertionError, so that lambdas can call it. The
 * network test drives CONNECTIVITY_ACTION broadcasts and expects a reconnect to send an event held
 * back by a 500 answer.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.TouchOverlay;
import com.dralatec.traceback.activity.TracebackConfig;
import com.dralatec.traceback.server.EventServer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start, the upload of stored events and the network state.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Rule
    public final TestSdk sdk = new TestSdk();

    private static void display(String adHash) throws Exception {
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, Advertising.AdType.INTERSTITIAL.getValue())
                .put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash).put("ad", adHash));
        TestSdk.idle();
    }

    @Test
    public void startJoinsThePartsForLaterActivities() throws Exception {
        List<Object[]> created = TestSdk.listen(LocalEventConsts.EVENT_ACTIVITY_CREATED);
        // An activity built after the SDK start must still get the created event and the touch
        // overlay view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSdk.idle();

        assertEquals(1, created.size());
        assertEquals(Activity.class.getName(), ((JSONObject) created.get(0)[0]).getString(LocalEventConsts.EVENT_KEY_ACTIVITY));
        assertSame(activity, created.get(0)[1]);
        // The overlay's view id is a private static field, so the test reads it by reflection.
        Field overlayId = TouchOverlay.class.getDeclaredField("DRALATEC_TOUCH_OVERLAY_ID");
        overlayId.setAccessible(true);
        assertNotNull(activity.findViewById(overlayId.getInt(null)));
    }

    @Test
    public void storedEventIsPostedSignedAndRemoved() throws Exception {
        display("ad-1");

        List<EventServer.Post> posts = sdk.server.await(1);
        assertEquals(1, posts.size());
        EventServer.Post post = posts.get(0);
        assertTrue(TestSdk.sentUnderItsName(post));
        assertTrue(post.gzipped);
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(),
                post.body.getJSONObject("data").getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        // The signature follows the signed text, inside the object.
        String signed = post.text.substring(0, post.text.lastIndexOf(',')) + "}";
        // The body must hold the HMAC of the text before the last comma, closed with a brace:
        // {"a":1,"s":"X"} is signed as {"a":1}.
        assertTrue(TestSdk.holds(post.body, DeviceInfo.computeHmac(signed)));
        // Removal happens after the server's answer and off the test thread, so the count is
        // polled.
        assertTrue(TestSdk.eventually(() -> count() == 0));
    }

    @Test
    public void eventIsKeptUntilTheServerAnswers200() throws Exception {
        // A 500 answer must leave the event stored, and the 300 ms sleep lets the upload fail
        // before the count is read.
        sdk.server.answer(500);
        display("ad-1");
        sdk.server.await(1);
        Thread.sleep(300);
        assertEquals(1, count());
        // The refused posts may number more than one, so later posts are indexed from this count.
        int refused = sdk.server.posts().size();

        sdk.server.answer(200);
        display("ad-2");
        assertTrue(TestSdk.eventually(() -> count() == 0));
        List<EventServer.Post> posts = sdk.server.posts();
        // After the 200 answer, the kept ad-1 event is sent first and ad-2 after it, in time
        // order.
        assertEquals(refused + 2, posts.size());
        assertEquals("ad-1", posts.get(refused).body.getJSONObject("data").getString("ad"));
        assertEquals("ad-2", posts.get(refused + 1).body.getJSONObject("data").getString("ad"));
    }

    @Test
    public void unconfiguredSdkStoresNothing() throws Exception {
        // Without an advertising id, events must be neither stored nor sent.
        TracebackConfig.getInstance().setAdvertisingId(null);
        display("ad-1");
        Thread.sleep(300);
        assertEquals(0, count());
        assertEquals(0, sdk.server.posts().size());
    }

    @Test
    public void connectivityChangeGivesNetworkState() throws Exception {
        List<Object[]> disconnected = TestSdk.listen(LocalEventConsts.EVENT_NETWORK_DISCONNECTED);
        List<Object[]> connected = TestSdk.listen(LocalEventConsts.EVENT_NETWORK_CONNECTED);
        sdk.server.answer(500);
        display("ad-1");
        sdk.server.await(1);
        Thread.sleep(300);
        int refused = sdk.server.posts().size();

        // A broadcast flagged with EXTRA_NO_CONNECTIVITY must give the disconnected event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(TestSdk.eventually(() -> disconnected.size() == 1));

        sdk.server.answer(200);
        // A plain broadcast counts as connected and must send the event that was kept since the
        // 500 answer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestSdk.eventually(() -> connected.size() == 1));
        assertEquals(refused + 1, sdk.server.await(refused + 1).size());
        assertTrue(TestSdk.eventually(() -> count() == 0));
        // The reconnect must not give a second disconnected event.
        assertEquals(1, disconnected.size());
    }

    private static int count() {
        try {
            return TestSdk.store().count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
