/*
 * Stand-in for the maker's Keeva Base64 helper (not served); hands on to android.util.Base64.
 */
package com.dralatec.keeva;

public final class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
