/*
 * Lazily created process-wide holder for the device, session and advertising identifiers and the
 * app name and version. The constructor fills the device id, session id, app version and app name
 * with defaults decoded from a byte table, and sets the advertising id to empty. Setters later
 * replace the three identifiers, and buildIdentifier joins the device id and a caller string
 * around a decoded middle part.
 */
package com.dralatec.traceback.activity;

import android.text.TextUtils;

public class TracebackConfig {
    private static final byte[] encodedStrings = {
            62, 76, -98, -45, 13, 1, -3, 4, -56, -10, 1, 70, -14, 8, -6, 12, 0, 4, 3, -69, 70, -3, 1, -1, -62, 63, -10, -1, -16, 3, 3, -2, 0, 3, 9, -60, 62, 12, -71, 55, -1, 52, -30, 29, 4, -32, 45, 9, -57, 19, 4, -26, 14, -34, 12, 2, 6, 12, -11, -13, 16
    };

    private static TracebackConfig instance = null;
    private String advertisingId;
    private String deviceId;
    private String sessionId;
    private String appName;
    private String appVersion;

    public final void setAdvertisingId(String str) {
        this.advertisingId = str;
    }

    /**
     * Returns false for null or empty. Because the constructor sets "", it stays false until a
     * non-empty id is set.
     */
    public final boolean hasAdvertisingId() {
        return !TextUtils.isEmpty(this.advertisingId);
    }

    public final String buildIdentifier(String str) {
        // A null device id or null argument adds nothing to the result rather than the text
        // "null".
        String prefix = this.deviceId != null ? this.deviceId : "";
        return new StringBuilder().append(prefix)
                .append(decodeString((byte) (encodedStrings[41] - 1), (short) 23, (byte) -encodedStrings[19]))
                .append(str != null ? str : "").toString();
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final void setDeviceId(String str) {
        this.deviceId = str;
    }

    public final String getAdvertisingId() {
        return this.advertisingId;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(String str) {
        this.sessionId = str;
    }

    public static TracebackConfig getInstance() {
        // Locking on the class ensures that concurrent first calls create a single instance.
        synchronized (TracebackConfig.class) {
            if (instance == null) {
                instance = new TracebackConfig();
            }
        }
        return instance;
    }

    private TracebackConfig() {
        byte b = encodedStrings[16];
        this.deviceId = decodeString(b, b, encodedStrings[15]);
        this.advertisingId = "";
        byte b1 = (byte) (encodedStrings[41] - 1);
        this.sessionId = decodeString(b1, (byte) (b1 & 0x5d), (short) 38);
        this.appVersion = decodeString((byte) 23, encodedStrings[34], encodedStrings[16]);
        this.appName = decodeString((byte) 37, encodedStrings[34], (short) 67);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(byte startOffset, short lengthOffset, short seed) {
        // Yields 24 - lengthOffset bytes, starting with 116 - seed and reading from entry
        // startOffset + 4. For example, startOffset 40 reads from entry 44.
        int length = 24 - lengthOffset;
        int current = 116 - seed;
        int index = startOffset + 4;
        byte[] buffer = new byte[length];
        int last = length - 1;
        int position = 0;
        while (true) {
            buffer[position] = (byte) current;
            if (position == last) {
                return new String(buffer, 0).intern();
            }
            // Each next byte adds the table entry minus 1, and the running int is truncated to a
            // byte when stored.
            current = current + encodedStrings[index] - 1;
            index++;
            position++;
        }
    }

}
