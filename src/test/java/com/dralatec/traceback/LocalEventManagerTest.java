/*
 * Tests the local event bus through TestSdk.listen. A post is delivered later, on the main looper,
 * to every listener of its name, with the data first and the passed objects after it. The objects
 * held for delivery in DeviceInfo are released once delivered.
 */
package com.dralatec.traceback;

import android.content.Intent;

import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.LocalBroadcaster;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The local event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalEventManagerTest {

    @Rule
    public final TestSdk sdk = new TestSdk();

    @Test
    public void everyListenerGetsDataAndObjectsThenTheyAreReleased() throws Exception {
        List<Object[]> first = TestSdk.listen("test.event");
        List<Object[]> second = TestSdk.listen("test.event");
        List<Object[]> other = TestSdk.listen("test.other");
        Object one = new Object();
        Object two = new Object();
        Object three = new Object();

        LocalEventManager.post("test.event", new JSONObject().put("key", "value"), one, two);
        // A second post before the first is delivered keeps the first's objects for all.
        LocalEventManager.post("test.event", new JSONObject(), three);
        // Nothing arrives until the main looper runs.
        assertEquals(0, first.size());
        TestSdk.idle();

        // Both listeners of the name get both posts, in order.
        for (List<Object[]> heard : List.of(first, second)) {
            assertEquals(2, heard.size());
            assertEquals("value", ((JSONObject) heard.get(0)[0]).getString("key"));
            assertSame(one, heard.get(0)[1]);
            assertSame(two, heard.get(0)[2]);
            assertSame(three, heard.get(1)[1]);
        }
        assertEquals(0, other.size());
        // The objects kept for delivery are gone once delivery is done.
        assertTrue(storedObjects().isEmpty());
    }

    @Test
    public void malformedUserInfoStillReachesTheListener() throws Exception {
        List<Object[]> heard = TestSdk.listen("test.event");
        // A broadcast built by hand, whose user info is not JSON and which carries one object key.
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("test.event")
                .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{not json")
                .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "0", DeviceInfo.storeObject(new Object(), "test.event")));
        TestSdk.idle();

        assertEquals(1, heard.size());
        // The listener gets empty data and, as a length of 1 shows, no objects.
        assertEquals(0, ((JSONObject) heard.get(0)[0]).length());
        assertEquals(1, heard.get(0).length);
    }

    private static Map<?, ?> storedObjects() throws Exception {
        // The field is static, so it is read with a null owner.
        Field field = DeviceInfo.class.getDeclaredField("objectsByUuid");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }
}
