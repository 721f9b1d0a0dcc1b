/*
 * Wraps a JSON event payload that is checked once, in the constructor, and then read through the
 * synchronized getPayload. A valid payload has a nested object under one key holding a string
 * field and a nonzero long field, plus a string field at the top level. equals and hashCode use
 * the top-level string, and compareTo orders events by the nested long. Every field name is built
 * at run time by decodeString from lookupTable, and the same argument triple always yields the
 * same interned key.
 */
package com.dralatec.traceback.event;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoredEvent implements Comparable {
    /**
     * Set once by the constructor after validate passes, so it is never null while the object
     * exists.
     */
    private JSONObject payload;
    private boolean fromStorage;

    private static final byte[] lookupTable = {61, 36, -24, 90, -1, 0, -12, -5, -68, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 65, -65, 51, 33, -2, -9, 5, -7, -70, 0, -12, -5, -1, 4, 1, -48, 29, 19, -19, -1, -83, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 80, 2, -13, 14, -14, 9, 6, -83, 17, -17, 9, 6, -42, 9, -4, -1, -46, 67, -2, 13, -71, 77, -84, 66, 3, -69, 78, 7, -9, 0, -75, -13, 12, -8, -69, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 65, -65, 51, 33, -2, -9, 5, -7, -70, -13, 12, -8, -1, 4, 1, -48, 29, 19, -19, -65, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 65, -65, 42, 9, -4, -1, 1, 19, 8, -5, -2, 17, -83};
    private static int offset = 104;
    private static int cursor = 0;
    private static int sequence = 1;

    /**
     * Builds lengthKey + 2 bytes. The first byte is start + 101, and each later byte adds
     * lookupTable[position], with position starting at offset + 5. Each char is in 0..255.
     */
    private static String decodeString(short lengthKey, byte start, byte offset) {
        int position = offset + 4;
        int length = lengthKey + 2;
        int current = start + 101;
        byte[] out = new byte[length];
        int index = 0;
        while (true) {
            position++;
            out[index] = (byte) current;
            if (index == length - 1) {
                return new String(out, 0).intern();
            }
            index++;
            current += lookupTable[position];
        }
    }


    /**
     * validate runs before any field is assigned, so a rejected payload never yields a
     * StoredEvent; fromStorage is only stored here.
     */
    public StoredEvent(JSONObject payload, boolean fromStorage) throws JSONException {
        validate(payload);
        this.payload = payload;
        this.fromStorage = fromStorage;
    }

    public final synchronized JSONObject getPayload() {
        {
            return this.payload;
        }
    }

    public final JSONObject getEventData() {
        // Uses optJSONObject, so this returns null instead of throwing if the nested object is
        // later removed from the payload.
        return getPayload().optJSONObject(decodeString((byte) lookupTable[12], (byte) (-lookupTable[10]), (byte) (offset >>> 2)));
    }

    private long getTimestamp() {
        // Reads the nested long with optLong, which gives 0 when the field is absent; the nested
        // object itself must still be present, since it is dereferenced directly.
        return getPayload().optJSONObject(decodeString((byte) lookupTable[12], (byte) (-lookupTable[10]), (byte) (offset >>> 2))).optLong(decodeString((byte) lookupTable[5], (byte) (lookupTable[5] | 15), (byte) lookupTable[4]));
    }

    public final String getId() {
        // Uses optString, so an absent top-level field gives an empty string rather than an
        // exception.
        return getPayload().optString(decodeString((byte) lookupTable[51], (byte) (lookupTable[58] - 1), (byte) ((byte) (lookupTable[58] - 1) | 7)));
    }

    @Override
    public final int hashCode() {
        // From the id, as equals compares ids.
        return (getPayload() != null ? getId().hashCode() : 0);
    }

    @Override
    public final int compareTo(Object storedEvent) {
        // The argument is cast unchecked, so a non-StoredEvent throws ClassCastException. With
        // longs 5 here and 9 there, this returns -1, so a PriorityQueue polls the smaller long
        // first.
        long targetTs = ((StoredEvent) storedEvent).getTimestamp();
        long currentTs = this.getTimestamp();

        return (currentTs < targetTs ? -1 : (currentTs == targetTs ? 0 : 1));
    }

    @Override
    public final String toString() {
        return getPayload().toString();
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = false;

        // The same reference returns true at once; null or a different runtime class gives false;
        // otherwise the two top-level strings are compared.
        switch ((this == o ? 'C' : 'W')) {
            case 'W':
                if (o != null) {
                    switch (((getClass() == o.getClass() ? 'A' : '5'))) {
                        case '5':
                        default:
                            result = false;
                            break;
                        case 'A':
                            StoredEvent that = (StoredEvent) o;

                            // optString yields an empty string for a missing field, so two
                            // payloads that both lack it compare equal.
                            result =
                                    (this.getPayload().optString(decodeString((byte) lookupTable[51], (byte) (lookupTable[58] - 1), (byte) ((byte) (lookupTable[58] - 1) | 7)))
                                            .equals(that.getPayload().optString(decodeString((byte) lookupTable[51], (byte) (lookupTable[58] - 1), (byte) ((byte) (lookupTable[58] - 1) | 7)))));
                            break;
                    }
                    break;
                } else {
                    result = false;
                    break;
                }
            case 'C':
                return true;

        }
        return result;
    }

    private static void validate(JSONObject payload) throws JSONException {
        // A null payload throws NullPointerException in every case, since both switch labels lead
        // to the same throw.
        if (payload == null) {
            int i = cursor + 5;
            sequence = i % 128;
            switch (i % 2 != 0 ? 10 : 11) {
                case 10:
                default:
                    throw new NullPointerException(decodeString((short) 22, (byte) lookupTable[5], (byte) (lookupTable[5] | 53)));
            }
        } else {
            // getJSONObject throws JSONException when the key is missing or not an object, so a
            // payload without the nested object fails on this call.
            if (payload.getJSONObject(decodeString((byte) lookupTable[12], (byte) (-lookupTable[10]), (byte) (offset >>> 2))) == null) {
                throw new JSONException(decodeString((byte) (lookupTable[35] + 1), (byte) (-lookupTable[10]), (byte) (offset - 2)));
            }
            // getString throws JSONException when the nested string field is absent.
            if (payload.getJSONObject(decodeString((byte) lookupTable[12], (byte) (-lookupTable[10]), (byte) (offset >>> 2))).getString(decodeString((byte) lookupTable[51], (byte) lookupTable[55], (byte) (offset - 5))) == null) {
                throw new JSONException(decodeString((short) 22, (byte) lookupTable[55], (byte) (lookupTable[71] - 1)));
            }
            // getLong throws when the field is missing or not numeric, and a value of exactly 0 is
            // rejected explicitly.
            if (payload.getJSONObject(decodeString((byte) lookupTable[12], (byte) (-lookupTable[10]), (byte) (offset >>> 2))).getLong(decodeString((byte) lookupTable[5], (byte) (lookupTable[5] | 15), (byte) lookupTable[4])) == 0) {
                throw new JSONException(decodeString((byte) lookupTable[36], (byte) (lookupTable[36] - 4), (byte) lookupTable[22]));
            }
            // Checks the top-level string that getId, equals and hashCode depend on.
            if (payload.getString(decodeString((byte) lookupTable[51], (byte) (lookupTable[58] - 1), (byte) ((byte) (lookupTable[58] - 1) | 7))) == null) {
                int i = sequence + 83;
                cursor = i % 128;
                throw new JSONException(decodeString((short) 22, (byte) 16, (byte) lookupTable[5]));
            }
        }
    }
}
