/*
 * Stand-in for the maker's Keeva library configuration (not served): its debug logging switch.
 */
package com.dralatec.keeva;

public final class KeevaConfig {
    public static boolean logDebug = false;
}
