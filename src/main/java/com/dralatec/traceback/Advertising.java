package com.dralatec.traceback;

/**
 * Advertising types as the events carry them.
 */
public final class Advertising {

    public enum AdType {
        BANNER(1), INTERSTITIAL(2), REWARDED_VIDEO(3), OFFER_WALL(4), NATIVE(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for any value that names no type, such as the 0 that a missing type reads as.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
