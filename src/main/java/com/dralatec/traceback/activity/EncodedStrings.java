package com.dralatec.traceback.activity;

/**
 * Holds text stored as byte deltas and rebuilds it once, while the class initializes. The public
 * fields are plain mutable statics.
 */
public final class EncodedStrings {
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
     * This field is read by the initializer of encodedString03 and encodedString27, so it must
     * stay above both.
     */
    private static int keySeed = 169;
    /**
     * Each call passes length, offset and key in that order. Some arguments come from table
     * entries, so editing the table changes both the bytes that get decoded and where decoding
     * starts.
     */
    public static String encodedString01 = decodeString((byte) -encodedBytes[267], (short) 722, (byte) encodedBytes[266]);
    public static String encodedString02 = decodeString((byte) (encodedBytes[219] - 1), (short) 799, (byte) encodedBytes[266]);
    public static String encodedString03 = decodeString((byte) (encodedBytes[219] - 1), (short) (keySeed << 2), (byte) encodedBytes[266]);
    public static String encodedString04 = decodeString((byte) (encodedBytes[219] - 1), (short) (keySeed - 3), (byte) encodedBytes[266]);
    public static String encodedString05 = decodeString((byte) (encodedBytes[219] - 1), (short) -encodedBytes[218], (byte) encodedBytes[266]);
    public static String encodedString06 = decodeString((byte) (encodedBytes[32] + 1), (short) 305, (byte) encodedBytes[266]);
    public static String encodedString07 = decodeString((short) 52, (short) 219, (byte) encodedBytes[266]);
    public static String encodedString08 = decodeString((byte) (encodedBytes[56] + 1), (short) 407, (byte) encodedBytes[266]);
    public static String encodedString09 = decodeString((byte) encodedBytes[56], (short) 355, (byte) encodedBytes[266]);
    public static String encodedString10;
    public static String encodedString11;
    public static String encodedString12;
    public static String encodedString13;
    public static String encodedString14;
    public static String encodedString15;
    public static String encodedString16;
    public static String encodedString17;
    public static String encodedString18;
    public static String encodedString19;
    public static String encodedString20;
    public static String encodedString21;
    public static String encodedString22;
    public static String encodedString23;
    public static String encodedString24;
    public static String encodedString25;
    public static String encodedString26;
    public static String encodedString27;
    public static String encodedString28;
    public static String encodedString29;
    public static String encodedString30;
    public static String encodedString31;
    public static String encodedString32;
    public static String encodedString33;
    public static String encodedString34;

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
        // The value named offsetA is passed as the length. It also feeds the offset through an OR
        // with 512, so one table byte controls both.
        byte offsetA = (byte) (encodedBytes[219] - 1);
        // If any decode in this block throws, class initialization fails. After that, every later
        // use of the class throws.
        encodedString10 = decodeString(offsetA, (short) (offsetA | 512), (byte) encodedBytes[266]);
        encodedString11 = decodeString((byte) (encodedBytes[219] - 1), (short) 624, (byte) encodedBytes[266]);
        encodedString12 = decodeString((byte) encodedBytes[219], (short) 847, (byte) encodedBytes[266]);
        byte offsetB = (byte) (encodedBytes[56] + 1);
        encodedString13 = decodeString(offsetB, (short) (offsetB | 69), (byte) encodedBytes[266]);
        byte offsetC = (byte) encodedBytes[10];
        encodedString14 = decodeString(offsetC, (short) (offsetC | 464), (byte) -encodedBytes[267]);
        byte offsetD = (byte) encodedBytes[8];
        encodedString15 = decodeString(offsetD, (short) (offsetD | 503), (byte) -encodedBytes[95]);
        encodedString16 = decodeString((byte) encodedBytes[10], (short) 451, (byte) encodedBytes[232]);
        encodedString17 = decodeString((byte) encodedBytes[35], (short) 502, (byte) encodedBytes[0]);
        byte offsetE = (byte) encodedBytes[17];
        encodedString18 = decodeString(offsetE, (short) (offsetE | 356), (byte) encodedBytes[0]);
        encodedString19 = decodeString((byte) encodedBytes[128], (short) 724, (byte) -encodedBytes[863]);
        byte offsetF = (byte) encodedBytes[93];
        encodedString20 = decodeString(offsetF, (short) (offsetF | 452), (byte) encodedBytes[47]);
        byte offsetG = (byte) encodedBytes[93];
        // The value named lengthValue is passed as the offset. It also supplies the key through an
        // OR with 46.
        short lengthValue = (short) encodedBytes[17];
        encodedString21 = decodeString(offsetG, lengthValue, (byte) (lengthValue | 46));
        byte offsetH = (byte) -encodedBytes[45];
        encodedString22 = decodeString(offsetH, (short) (offsetH | 848), (byte) encodedBytes[232]);
        encodedString23 = decodeString((byte) encodedBytes[10], (short) -encodedBytes[45], (byte) encodedBytes[266]);
        encodedString24 = decodeString((byte) encodedBytes[397], (short) 475, (byte) encodedBytes[232]);
        byte offsetI = (byte) encodedBytes[397];
        encodedString25 = decodeString(offsetI, (short) (offsetI | 625), (byte) encodedBytes[232]);
        encodedString26 = decodeString((byte) encodedBytes[12], (short) 752, (byte) -encodedBytes[231]);
        encodedString27 = decodeString((byte) encodedBytes[443], (short) (keySeed | 260), (byte) encodedBytes[17]);
        encodedString28 = decodeString((byte) encodedBytes[41], (short) 248, (byte) encodedBytes[17]);
        encodedString29 = decodeString((byte) encodedBytes[91], (short) (encodedBytes[15] - 1), (byte) encodedBytes[17]);
        encodedString30 = decodeString((byte) encodedBytes[12], (short) 232, (byte) encodedBytes[17]);
        encodedString31 = decodeString((byte) encodedBytes[97], (short) 444, (byte) encodedBytes[17]);
        encodedString32 = decodeString((byte) encodedBytes[97], (short) 739, (byte) encodedBytes[17]);
        encodedString33 = decodeString((byte) encodedBytes[112], (short) 577, (byte) encodedBytes[17]);
        encodedString34 = decodeString((byte) -encodedBytes[385], (short) 492, (byte) encodedBytes[17]);
    }
}
