package com.dralatec.traceback;

/**
 * Holds text stored as byte deltas and rebuilds it once, while the class initializes. The public
 * fields are plain mutable statics.
 */
public final class LocalEventConsts {
    /**
     * This table must stay declared above every field that calls decodeString. Statics initialize
     * in textual order, and a decode that ran before this line would see a null table.
     */
    private static final byte[] encodedBytes = {33, -40, -8, -32, 3, -20, 17, 2, 8, -10, 6, -2, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 32, 23, 15, 3, -8, 3, -7, -40, 44, -1, 0, -9, -2, 17, -15, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -39, 19, 14, 2, -8, -8, -1, -31, 49, -17, 9, 6, 11, -33, 33, 5, -33, 18, 9, -10, -31, 49, -17, 9, 6, -7, 35, -18, 19, 18, -22, 17, -14, 1, -1, -31, 49, -17, 9, 6, -10, 13, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -41, 17, 20, -2, -14, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -54, 47, -13, -4, 19, -15, -1, -31, 49, -17, 9, 6, 3, -28, 25, 18, -11, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 47, 0, -28, 27, -45, 31, 2, 8, -4, 11, -3, 6, -7, -10, -31, 49, -17, 9, 6, 14, 19, -5, 1, 10, -44, 44, -2, 3, -4, -7, 15, -15, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 47, 0, -28, 27, -41, 41, 3, -13, 2, 11, -3, 6, -7, -10, -31, 49, -17, 9, 6, -13, 8, -5, -2, 17, -31, 32, -12, -5, 5, 6, -15, 2, 11, -17, 19, -11, 6, -1, 14, 19, -5, 1, 10, -28, 33, -19, 17, 2, -15, -1, -31, 49, -17, 9, 6, 3, -16, 37, -9, -11, -2, -14, 13, -41, 37, -8, 9, -11, 4, -8, -33, 37, 10, -3, -4, -11, 24, -20, -1, 2, 17, -11, 13, -13, 11, 5, -7, 35, -33, 47, -13, -1, 5, 11, -15, -1, -31, 49, -17, 9, 6, 11, 33, -19, 17, 2, -48, 37, 10, -3, -4, -11, 24, -37, 21, 4, -8, 13, -45, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 27, 37, 6, -15, 13, 1, 1, -11, 11, -11, -8, 11, -41, 41, -3, -6, 8, -6, -1, -31, 49, -17, 9, 6, 13, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 27, 37, 6, -15, 13, 1, 1, -11, 11, -11, -8, 11, -41, 41, 3, 4, -14, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -38, 14, 21, -17, -28, 37, 5, 1, -19, 13, -11, 2, -18, 33, -19, 19, -15, -32, 49, -17, 9, 6, -7, 35, -32, 37, 10, -3, -4, -11, 24, -20, -1, -31, 49, -17, 9, 6, -7, 35, -33, 41, 3, 4, -14, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 27, 37, 6, -15, 13, 1, 1, -11, 11, -11, -8, 11, -40, 37, 10, -3, -4, -11, 24, -20, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -38, 33, -19, 17, 2, -15, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 32, 23, 15, 3, -8, 3, -7, -39, 37, 10, -16, 12, -1, 0, -9, -2, 17, -15, -1, -31, 49, -17, 9, 6, -7, 35, -33, 41, -3, -6, 8, -6, -1, -31, 49, -17, 9, 6, 12, -2, -63, 69, -4, 0, -2, -1, -11, -51, 70, -2, -17, 2, 2, -3, -1, 2, 8, -61, 55, 17, -17, 9, 6, -1, -69, 19, 34, 17, -11, 13, -13, 11, 5, -38, 33, -5, 1, 0, -11, -1, -31, 49, -17, 9, 6, 9, -3, -6, 8, -22, 29, -6, -13, -5, 1, 10, -43, 49, -3, -17, 19, -11, 6, -1};
    /**
     * These counters must be initialized before the first decode for the same reason. Their values
     * never change the decoded text.
     */
    private static int decodeCounterA = 0;
    private static int decodeCounterB = 1;
    /**
     * This field is read by the initializer of EVENT_ACTIVITY_CREATED and EVENT_START_DISPLAY_TIMER, so it must
     * stay above both.
     */
    private static int keySeed = 169;
    /**
     * Each call passes length, offset and key in that order. Some arguments come from table
     * entries, so editing the table changes both the bytes that get decoded and where decoding
     * starts.
     */
    public static String EVENT_ACTIVITY_PAUSED = decodeString((byte) -encodedBytes[267], (short) 722, (byte) encodedBytes[266]);
    public static String EVENT_ACTIVITY_RESUMED = decodeString((byte) (encodedBytes[219] - 1), (short) 799, (byte) encodedBytes[266]);
    public static String EVENT_ACTIVITY_CREATED = decodeString((byte) (encodedBytes[219] - 1), (short) (keySeed << 2), (byte) encodedBytes[266]);
    public static String EVENT_ACTIVITY_STARTED = decodeString((byte) (encodedBytes[219] - 1), (short) (keySeed - 3), (byte) encodedBytes[266]);
    public static String EVENT_ACTIVITY_STOPPED = decodeString((byte) (encodedBytes[219] - 1), (short) -encodedBytes[218], (byte) encodedBytes[266]);
    public static String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = decodeString((byte) (encodedBytes[32] + 1), (short) 305, (byte) encodedBytes[266]);
    public static String EVENT_INTERSTITIAL_DISPLAYED = decodeString((short) 52, (short) 219, (byte) encodedBytes[266]);
    public static String EVENT_INTERSTITIAL_CLICKED = decodeString((byte) (encodedBytes[56] + 1), (short) 407, (byte) encodedBytes[266]);
    public static String EVENT_INTERSTITIAL_CLOSED = decodeString((byte) encodedBytes[56], (short) 355, (byte) encodedBytes[266]);
    public static String EVENT_APP_TO_FOREGROUND;
    public static String EVENT_APP_TO_BACKGROUND;
    public static String EVENT_NETWORK_CONNECTED;
    public static String EVENT_NETWORK_DISCONNECTED;
    public static String EVENT_KEY_USER_INFO;
    public static String EVENT_KEY_OBJECT_UUID;
    public static String EVENT_KEY_ACTIVITY;
    public static String EVENT_KEY_INTEGRATION;
    public static String EVENT_KEY_IV;
    public static String EVENT_KEY_SIV;
    public static String EVENT_KEY_TIME_DISPLAYED;
    public static String EVENT_KEY_VIDEO_DURATION;
    public static String EVENT_KEY_AD_PACKAGE;
    public static String EVENT_KEY_CLICK_URL;
    public static String EVENT_KEY_AD_TYPE;
    public static String EVENT_KEY_AD_HASH;
    public static String EVENT_KEY_DO_NOT_SEND_EVENT;
    public static String EVENT_START_DISPLAY_TIMER;
    public static String EVENT_AD_DISPLAYED;
    public static String EVENT_AD_CLICKED;
    public static String EVENT_AD_CLOSED;
    public static String EVENT_AD_CREDITED;
    public static String EVENT_AD_REWARDED;
    public static String EVENT_VIDEO_COMPLETED;
    public static String EVENT_VIDEO_STARTED;

    // Each output byte is the previous one plus the next delta read from the table.
    private static String decodeString(short length, short offset, int key) {
        // Deltas are read from index 859 - offset upwards, so offset must not exceed 859. The last
        // delta read is at index 859 - offset + length, which must stay inside the table. For
        // example, offset 722 starts at index 137.
        int index = 859 - offset;
        // The first output byte is key + 72, cut to its low 8 bits, so sums wrap modulo 256.
        int value = key + 72;
        // The output holds length + 2 bytes and reads length + 1 deltas. A length of -1 gives one
        // byte and reads no deltas. A length of -2 or less makes the first write or the array
        // allocation throw.
        int total = length + 2;
        byte[] data = encodedBytes;
        byte[] result = new byte[total];
        int pos = 0;
        l1:
        while (true) {
            int nextPos = pos + 1;
            result[pos] = (byte) value;
            if (nextPos != total) {
                pos = nextPos;
                l2:
                while (true) {
                    byte delta = data[index];
                    int counter = decodeCounterA + 21;
                    // The shared counters stay in 0..127 and only pick which branch runs. Every
                    // branch adds the same delta and writes the same slot, so the output never
                    // depends on them.
                    decodeCounterB = counter % 128;
                    int switchState = 0;
                    int skip;
                    if (counter % 2 == 0) {
                        switchState = 9;
                        skip = 0;
                    } else {
                        skip = 1;
                    }
                    while (true) {
                        if (skip != 0) {
                            switchState = 52;
                            skip = 0;
                            continue;
                        }
                        // Cases 9 and 52 are identical. Each adds the current delta and steps one
                        // entry forward. For example, with value 100 and deltas 3 and -5, the
                        // output continues 103, 98.
                        switch (switchState) {
                            case 9:
                                value += delta;
                                index++;
                                break;
                            case 52:
                                value += delta;
                                index++;
                                break;
                            default:
                                skip = 1;
                                continue;
                        }
                        int counterNext = decodeCounterB + 39;
                        decodeCounterA = counterNext % 128;
                        int state = 0;
                        int skip2;
                        if (counterNext % 2 != 0) {
                            state = 3;
                            skip2 = 0;
                        } else {
                            skip2 = 1;
                        }
                        while (true) {
                            if (skip2 != 0) {
                                state = 96;
                                skip2 = 0;
                                continue;
                            }
                            // Case 3 writes the byte here. Case 96 goes back to the outer loop,
                            // which writes the same value at the same pos. Either way each
                            // position is filled once, in order.
                            switch (state) {
                                case 3:
                                    {
                                        int nextPos2 = pos + 1;
                                        result[pos] = (byte) value;
                                        if (nextPos2 != total) {
                                            pos = nextPos2;
                                            continue l2;
                                        }
                                        break l2;
                                    }
                                case 96:
                                    continue l1;
                                default:
                                    skip2 = 1;
                                    continue;
                            }
                        }
                    }
                }
            }
            // The hibyte argument is 0, so each byte b becomes the char b & 0xFF. Interning makes
            // equal decoded strings share one instance.
            return new String(result, 0).intern();
        }
    }

    static {
        // lengthA also feeds the offset through an OR with 512, so one table byte controls both.
        byte lengthA = (byte) (encodedBytes[219] - 1);
        // If any decode in this block throws, class initialization fails. After that, every later
        // use of the class throws.
        EVENT_APP_TO_FOREGROUND = decodeString(lengthA, (short) (lengthA | 512), (byte) encodedBytes[266]);
        EVENT_APP_TO_BACKGROUND = decodeString((byte) (encodedBytes[219] - 1), (short) 624, (byte) encodedBytes[266]);
        EVENT_NETWORK_CONNECTED = decodeString((byte) encodedBytes[219], (short) 847, (byte) encodedBytes[266]);
        byte lengthB = (byte) (encodedBytes[56] + 1);
        EVENT_NETWORK_DISCONNECTED = decodeString(lengthB, (short) (lengthB | 69), (byte) encodedBytes[266]);
        byte lengthC = (byte) encodedBytes[10];
        EVENT_KEY_USER_INFO = decodeString(lengthC, (short) (lengthC | 464), (byte) -encodedBytes[267]);
        byte lengthD = (byte) encodedBytes[8];
        EVENT_KEY_OBJECT_UUID = decodeString(lengthD, (short) (lengthD | 503), (byte) -encodedBytes[95]);
        EVENT_KEY_ACTIVITY = decodeString((byte) encodedBytes[10], (short) 451, (byte) encodedBytes[232]);
        EVENT_KEY_INTEGRATION = decodeString((byte) encodedBytes[35], (short) 502, (byte) encodedBytes[0]);
        byte lengthE = (byte) encodedBytes[17];
        EVENT_KEY_IV = decodeString(lengthE, (short) (lengthE | 356), (byte) encodedBytes[0]);
        EVENT_KEY_SIV = decodeString((byte) encodedBytes[128], (short) 724, (byte) -encodedBytes[863]);
        byte lengthF = (byte) encodedBytes[93];
        EVENT_KEY_TIME_DISPLAYED = decodeString(lengthF, (short) (lengthF | 452), (byte) encodedBytes[47]);
        byte lengthG = (byte) encodedBytes[93];
        // offsetG also supplies the key through an OR with 46.
        short offsetG = (short) encodedBytes[17];
        EVENT_KEY_VIDEO_DURATION = decodeString(lengthG, offsetG, (byte) (offsetG | 46));
        byte lengthH = (byte) -encodedBytes[45];
        EVENT_KEY_AD_PACKAGE = decodeString(lengthH, (short) (lengthH | 848), (byte) encodedBytes[232]);
        EVENT_KEY_CLICK_URL = decodeString((byte) encodedBytes[10], (short) -encodedBytes[45], (byte) encodedBytes[266]);
        EVENT_KEY_AD_TYPE = decodeString((byte) encodedBytes[397], (short) 475, (byte) encodedBytes[232]);
        byte lengthI = (byte) encodedBytes[397];
        EVENT_KEY_AD_HASH = decodeString(lengthI, (short) (lengthI | 625), (byte) encodedBytes[232]);
        EVENT_KEY_DO_NOT_SEND_EVENT = decodeString((byte) encodedBytes[12], (short) 752, (byte) -encodedBytes[231]);
        EVENT_START_DISPLAY_TIMER = decodeString((byte) encodedBytes[443], (short) (keySeed | 260), (byte) encodedBytes[17]);
        EVENT_AD_DISPLAYED = decodeString((byte) encodedBytes[41], (short) 248, (byte) encodedBytes[17]);
        EVENT_AD_CLICKED = decodeString((byte) encodedBytes[91], (short) (encodedBytes[15] - 1), (byte) encodedBytes[17]);
        EVENT_AD_CLOSED = decodeString((byte) encodedBytes[12], (short) 232, (byte) encodedBytes[17]);
        EVENT_AD_CREDITED = decodeString((byte) encodedBytes[97], (short) 444, (byte) encodedBytes[17]);
        EVENT_AD_REWARDED = decodeString((byte) encodedBytes[97], (short) 739, (byte) encodedBytes[17]);
        EVENT_VIDEO_COMPLETED = decodeString((byte) encodedBytes[112], (short) 577, (byte) encodedBytes[17]);
        EVENT_VIDEO_STARTED = decodeString((byte) -encodedBytes[385], (short) 492, (byte) encodedBytes[17]);
    }
}
