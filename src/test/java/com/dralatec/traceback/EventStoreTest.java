/*
 * Tests EventStore over a KeevaStorage opened for the test: the order of read-back, removal, the
 * skipping of unreadable entries, and the checks StoredEvent makes on its payload. The store uses
 * the prefix "test.", and the unreadable-entries test writes under that prefix to be read. Each
 * event's time goes under the key left after removing the app key from the short device info, so
 * the test never names that key. event() wraps the name and time with EventStore.wrapWithId before
 * building the StoredEvent.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.KeevaStorage;
import com.dralatec.traceback.event.StoredEvent;
import com.dralatec.traceback.storage.EventStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * The same storage is kept so a test can write a raw entry beside the store's own entries.
     */
    private KeevaStorage storage;
    private EventStore store;
    private String timeKey;

    @Rule
    public final TestSdk sdk = new TestSdk();

    @Before
    public void openStore() throws Exception {
        storage = new KeevaStorage("secret", "test-store");
        store = new EventStore("test", "test.", storage);
        // The stored event's time goes under the key that the device info's short form uses.
        JSONObject info = DeviceInfo.buildDeviceInfo(false);
        // The short info holds two keys, so with the app key removed, the one left names the time
        // field.
        info.remove(keyOf(info, "app-key"));
        timeKey = info.keys().next();
    }

    /**
     * Returns the first key whose value equals the given one, or null if no key matches.
     */
    private static String keyOf(JSONObject json, Object value) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (value.equals(json.opt(key))) {
                return key;
            }
        }
        return null;
    }

    private StoredEvent event(String name, long time) throws JSONException {
        return new StoredEvent(EventStore.wrapWithId(new JSONObject().put("name", name).put(timeKey, time)), false);
    }

    @Test
    public void eventsComeBackInTimeOrderAndLeaveWhenRemoved() throws Exception {
        StoredEvent added = event("b", 2000);
        store.add(added);
        store.add(event("c", 3000));
        store.add(event("a", 1000));
        assertEquals(3, store.count());

        // getEvents returns a priority queue ordered by the time field, so polling gives a, b, c
        // whatever the order of adding.
        PriorityQueue<StoredEvent> events = store.getEvents(10);
        assertEquals("a", events.poll().getEventData().getString("name"));
        StoredEvent second = events.poll();
        assertEquals("b", second.getEventData().getString("name"));
        // Read back, it is the same event to a hash set as the one that was added.
        assertEquals(1, new HashSet<StoredEvent>(List.of(added, second)).size());
        assertEquals("c", events.poll().getEventData().getString("name"));
        // The limit caps the result, so asking for 2 of 3 events gives 2.
        assertEquals(2, store.getEvents(2).size());

        // Removing the read-back copy removes the stored event, since both count as the same
        // event.
        store.remove(second);
        assertEquals(2, store.count());
    }

    @Test
    public void unreadableEntriesAreSkippedAndAnEmptyStoreGivesNull() throws Exception {
        // An empty store gives null, not an empty queue.
        assertNull(store.getEvents(10));
        // A non-JSON entry under the store's prefix is skipped, which leaves only the valid event.
        storage.putKey("test.broken", "{not json");
        store.add(event("a", 1000));
        assertEquals(1, store.getEvents(10).size());
    }

    @Test
    public void badPayloadsAreRejected() throws Exception {
        JSONObject noName = new JSONObject().put(timeKey, 1000);
        JSONObject noTime = new JSONObject().put("name", "a");
        // A time of 0 is rejected just like a missing time.
        JSONObject zeroTime = new JSONObject().put("name", "a").put(timeKey, 0);
        for (JSONObject bad : new JSONObject[] {noName, noTime, zeroTime}) {
            try {
                new StoredEvent(EventStore.wrapWithId(bad), false);
                fail("accepted " + bad);
            } catch (JSONException expected) {
            }
        }
        try {
            // An object not made by wrapWithId lacks the wrapped event and must be rejected.
            new StoredEvent(new JSONObject(), false);
            fail("accepted an event without its object");
        } catch (JSONException expected) {
        }
        try {
            // A null payload fails with NullPointerException rather than JSONException.
            new StoredEvent(null, false);
            fail("accepted no payload");
        } catch (NullPointerException expected) {
        }
    }
}
