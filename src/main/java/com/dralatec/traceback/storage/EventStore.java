/*
 * Persists events as JSON strings in a KeevaStorage, keyed by keyPrefix followed by the event id,
 * and reads them back into StoredEvent objects. getEvents loads up to a limit of entries into a
 * PriorityQueue ordered by StoredEvent.compareTo and skips any entry that fails to parse or
 * validate. count, add and updateEmptyState count entries with keyPrefix plus one suffix built by
 * decodeString. The empty flag is written through the synchronized setEmpty: by the constructor,
 * by add after a write, and by getEvents when nothing comes back.
 */
package com.dralatec.traceback.storage;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.activity.KeevaStorage;
import com.dralatec.traceback.event.StoredEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore {
    private KeevaStorage store;


    private boolean pending = false;


    private String name = "";
    private String keyPrefix = "";
    /**
     * Replaced with 10000 by the constructor.
     */
    private int maxSize = 0;

    private boolean empty = true;

    private static final byte[] lookupTable = {12, 102, 110, 26, 21, 2, 11, -82, 74, 11, -82, 67, 0, 4, -66, 0, 36, 31, 14, -70, 78, -83, 72, -1, 16, -83, 84, 2, -4, 4, -16, 7, -1, -68, 76, -5, 21, -88, 71, 10, 4, -81, 70, 18, -16, 10, 7, 31, 3, 6, 2, 6, -6, -70, 70, 18, -16, 10, 7, -57, -25, 1, -11, -4, -3, 1, -1, 0, -10, -32, 36, 31, 3, 6, -2, -17, 34, -4, 4, -16, 7, -1, -68, 9, 0, 5, 2, -47, 30, 20, -18, 45, 7, -8, -7, 11, -70, 78, -83, 68, 16, -12, -3, 20, -14, -68, 68, -1, 3, 6, -2, 0, -67, 70, 18, -16, 10, 7, -69, -13, 84, 2, -1, -8, 6, -6, -70, 87, -20, 12, 10, -15, -42, -25};
    private static int key = 247;
    private static int cursor = 0;
    private static int sequence = 1;

    /**
     * Builds a string of lastIndex + 1 bytes. The first byte is start + 41, and each later byte is
     * the previous one plus lookupTable[position] minus 1, with position starting at offset + 4.
     * A negative lastIndex gives a negative array size and throws. The result is interned.
     */
    private static String decodeString(int start, int offset, byte lastIndex) {
        int current = start + 41;
        int length = lastIndex + 1;
        byte[] out = new byte[length];
        int index = 0;
        int position = offset + 4;
        while (true) {
            out[index] = (byte) current;
            if (index == length - 1) {
                return new String(out, 0).intern();
            }
            current = lookupTable[position] + current - 1;
            position++;
            index++;
        }
    }


    /**
     * updateEmptyState runs last because it needs store and keyPrefix to already be set before it
     * can count entries.
     */
    public EventStore(String name, String keyPrefix, KeevaStorage store) {
        this.keyPrefix = keyPrefix;
        this.maxSize = 10000;

        this.name = name;
        this.store = store;


        updateEmptyState();
    }

    /**
     * Places a fresh random UUID string under one key and the given event under another, each key
     * built by decodeString.
     */
    public static JSONObject wrapWithId(JSONObject event) throws JSONException {
        JSONObject finalJSON = new JSONObject();
        finalJSON.put(decodeString((byte) lookupTable[34], (byte) (-lookupTable[59]), (byte) lookupTable[48]), UUID.randomUUID().toString());
        finalJSON.put(decodeString((byte) lookupTable[38], (byte) (key & 344), (byte) lookupTable[31]), event);

        return finalJSON;
    }

    public final PriorityQueue<StoredEvent> getEvents(int limit) {
        PriorityQueue<StoredEvent> result = null;

        // The storage returns a map of keys to stored strings; only its values are used below.
        HashMap<String, String> json_vals =
                store.getEntriesWithLimit(keyPrefix + decodeString((byte) lookupTable[61], (byte) ((byte) lookupTable[61] | 42),
                        (byte) lookupTable[12]), limit);

        // When no entries come back, the method returns null rather than an empty queue and marks
        // the store empty. For example, 3 entries with one malformed give a queue of 2.
        switch ((json_vals.size() != 0 ? '7' : 'c')) {
            case '7':
                result = new PriorityQueue<StoredEvent>();
                Collection<String> strEvents = json_vals.values();
                int i = sequence + 119;
                cursor = i % 128;
                for (String strEvent : strEvents) {
                    JSONObject eventJSON = null;
                    try {
                        eventJSON = new JSONObject(strEvent);
                        StoredEvent eventModel = new StoredEvent(eventJSON, true);
                        result.add(eventModel);
                    } catch (Exception e) {
                        // Catches parse failures and StoredEvent validation failures alike, so one
                        // bad entry is logged with its raw text and skipped instead of aborting
                        // the load.
                        LogUtils.LogError(logTag(), decodeString((byte) lookupTable[3], (byte) lookupTable[127], (byte) (lookupTable[127] >>> 1)) + strEvent);
                    }
                }
                break;
            default:
                // No events found
                setEmpty(true);
        }

        return result;
    }

    /**
     * Counts stored entries through the storage, using the same prefix-plus-suffix key as add and
     * updateEmptyState.
     */
    public final int count() {
        return store.countEntries(keyPrefix + decodeString((byte) lookupTable[61], (byte) ((byte) lookupTable[61] | 42), (byte) lookupTable[12]));
    }

    public final void add(StoredEvent event) {

        isBusy();


        int eventCount = store.countEntries(keyPrefix + decodeString((byte) lookupTable[61], (byte) ((byte) lookupTable[61] | 42),
                (byte) lookupTable[12]));

        // The check is strictly greater than, so with maxSize 10000 an add still happens at a
        // count of 10000, and the store can reach 10001 entries.
        if (eventCount > maxSize) {
            return;
        }

        // Save to storage
        String eventStr = event.getPayload().toString();
        LogUtils.LogDebug(logTag(), decodeString((byte) lookupTable[3], 43, (byte) lookupTable[18]) + eventStr);

        // The key is keyPrefix plus the id from StoredEvent.getId; storing an event with the same
        // id again writes to the same key.
        String finalKey = keyPrefix + event.getId();
        // An empty key is logged as an error and nothing is stored; the empty flag is left
        // unchanged.
        switch ((!TextUtils.isEmpty(finalKey) ? '*' : '+')) {
            case '+':
                int i = sequence + 55;
                cursor = i % 128;
                switch ((i % 2 == 0 ? ']' : 11)) {
                    case ']':
                        LogUtils.LogError(logTag(), decodeString(43, (byte) lookupTable[12], (byte) ((byte) lookupTable[12] | 43)));
                        break;
                    default:
                        LogUtils.LogError(logTag(), decodeString(43, (byte) lookupTable[12], (byte) ((byte) lookupTable[12] | 43)));
                }
                break;
            default:
                store.putKey(finalKey, eventStr);

                setEmpty(false);
        }
    }

    public final void remove(StoredEvent event) {
        // Deletes by the same keyPrefix-plus-id key that add writes; the empty flag is not updated
        // here.
        store.removeKey(keyPrefix + event.getId());

    }

    private synchronized void setEmpty(boolean val) {
        this.empty = val;
    }

    public final synchronized boolean isBusy() {
        {
            return this.pending;
        }
    }

    /**
     * Any positive count marks the store non-empty; a count of zero or below marks it empty.
     */
    private void updateEmptyState() {
        boolean isEmpty;

        int eventCount = store.countEntries(keyPrefix + decodeString((byte) lookupTable[61], (byte) ((byte) lookupTable[61] | 42),
                (byte) lookupTable[12]));
        switch ((eventCount > 0 ? 'T' : '3')) {
            case '3':
                isEmpty = true;
                break;
            case 'T':
            default:
                isEmpty = false;
                int i = cursor + 33;
                sequence = i % 128;
                break;
        }
        setEmpty(isEmpty);
    }

    private String logTag() {
        // Builds the log tag by putting name between two strings from decodeString, so messages
        // from stores with different names are kept apart.
        return decodeString((byte) (-lookupTable[132]), 60, (byte) lookupTable[89]) + name + decodeString((byte) lookupTable[12], (byte) ((byte) lookupTable[12] | 43), (byte) lookupTable[12]);
    }

}
