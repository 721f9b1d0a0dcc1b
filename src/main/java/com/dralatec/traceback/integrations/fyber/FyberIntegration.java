/*
 * Sets up Fyber ad tracking: initialize creates the shared instance, registers the display, click
 * and close handlers and installs listeners for three Fyber activity classes. Those handlers call
 * addAdData on instance, so initialize must run before any of them fires. Keys and labels are
 * produced at runtime by decodeString.
 */
package com.dralatec.traceback.integrations.fyber;

import com.fyber.Fyber;
import com.fyber.ads.interstitials.InterstitialActivity;
import com.fyber.ads.ofw.OfferWallActivity;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FyberIntegration {

    /**
     * Only the first call does any work; later calls leave the existing instance and registrations
     * untouched.
     */
    public static void initialize(JSONObject data) {
        if (instance == null) {
            instance = new FyberIntegration();

            // Each event name is the interstitial constant followed by the same two decoded
            // pieces, the second of which is also the integration label used in addAdData.
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED + decodeString((byte) encodedData [5], (byte) (encodedData [5] | 0x3b), encodedData [5])
                    + decodeString((byte) encodedData [119], (byte) encodedData [10], 91), new DisplayedEvent() );
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED + decodeString((byte) encodedData [5], (byte) (encodedData [5] | 0x3b), encodedData [5])
                    + decodeString((byte) encodedData [119], (byte) encodedData [10], 91), new ClickedEvent() );
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED + decodeString((byte) encodedData [5], (byte) (encodedData [5] | 0x3b), encodedData [5])
                    + decodeString((byte) encodedData [119], (byte) encodedData [10], 91), new ClosedEvent() );

            // One listener descriptor per Fyber ad activity class, built by createEventData.
            IntegrationUtils.setupActivityListener( createEventData(RewardedVideoActivity.class.getName()) );
            IntegrationUtils.setupActivityListener( createEventData(OfferWallActivity.class.getName()) );
            IntegrationUtils.setupActivityListener( createEventData(InterstitialActivity.class.getName()) );
        }
    }

    /**
     * Builds a four-entry descriptor: activity name, integration label, a true flag and one more
     * decoded pair; on JSONException it logs and returns what was filled.
     */
    private static JSONObject createEventData(String activityName) {
        JSONObject data = new JSONObject();

        try {
            data.put(decodeString((byte) encodedData [37], (byte) encodedData [202], (short)171), activityName);
            data.put(decodeString((byte) encodedData [37], (byte) encodedData [28], encodedData [37]),
                    decodeString((byte) encodedData [119], (byte) encodedData [10], 91));
            data.put(decodeString((byte) encodedData [10], (byte) encodedData [5], (short) (encodedData [5] | 0x6a)), true);
            data.put(decodeString((byte) encodedData [67], (byte) encodedData [5], (short) (encodedData [5] | 0x9e)),
                    decodeString((byte) (encodedData [107] + 1), (byte) encodedData [62], (short) -encodedData [30]));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedData [202], (byte) encodedData [34], 150),
                    decodeString((byte) -encodedData [47], (byte) -encodedData [80], 199) + e
                            + decodeString((byte) encodedData [62], 85, (short) encodedData [10]) + e.getLocalizedMessage()
            );
        }

        return data;
    }

    /**
     * Adds fields to data in place and returns the same object. A rewarded-video class name maps
     * to REWARDED_VIDEO, an offer-wall name to OFFER_WALL, and any other string to INTERSTITIAL.
     */
    final JSONObject addAdData(JSONObject data, String adType) {
        try {
            // appId may still be null here; org.json put with a null value removes the key instead
            // of storing it. The offset is 142 & 0x3e3 = 130.
            data.put(decodeString((byte) -encodedData [16], (byte) encodedData [10], (short) (keyMask & 0x3e3)), appId);
            data.put(LocalEventConsts.EVENT_KEY_AD_TYPE,
                    (adType.equals(RewardedVideoActivity.class.getName()) ? Advertising.AdType.REWARDED_VIDEO :
                            adType.equals(OfferWallActivity.class.getName()) ? Advertising.AdType.OFFER_WALL :
                                    Advertising.AdType.INTERSTITIAL).
                            getValue()
            );
            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString((byte) encodedData [119], (byte) encodedData [10], 91));
            data.put(LocalEventConsts.EVENT_KEY_IV, decodeString((byte) encodedData [119], (byte) -encodedData [87], (short) ((byte) -encodedData [87] | 0x13)));
            data.put(LocalEventConsts.EVENT_KEY_SIV, Fyber.RELEASE_VERSION_STRING);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedData [202], (byte) encodedData [34], 150),
                    decodeString((byte) encodedData [201], (byte) -encodedData [80], (short) encodedData [18]) + e.getLocalizedMessage());
        }
        return data;
    }

    /**
     * Filled lazily by DisplayedEvent from Fyber's configs.
     */
    String appId;
    static FyberIntegration instance;

    /**
     * Advanced by each decodeString step but never read when choosing output bytes.
     */
    static int counterA = 0;
    static int counterB = 1;
    private static int keyMask = 142;
    
    /**
     * Signed byte steps read sequentially by decodeString.
     */
    static final byte[] encodedData = { 112, 126, -99, -40, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80, -15, 17, -17, 12, 6, -57, -26, 3, -35, 34, 17, -11, 13, -13, 11, 5, -43, 19, 12, -8, -3, -6, -28, 34, -13, 1, 3, 15, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -37, 51, -23, 3, 13, 19, -23, -33, 47, 0, -39, 27, -48, -4, 23, 47, 0, -39, 27, -68, 13, -13, 8, 52, 8, -57, -2, 5, -4, -2, -14, -14, 14, -3, -12, 19, -4, 18, -52, 41, -3, -4, 9, 6, 19, -23, 3, 13, -3, 3, -3, 4, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9, -4, -1, -52, -26, -3, -1, -1, 5, -4, 3, -2, -15, 24, -63, -11, 0, 54, 19, -15, 11, -53, 54, -3, -6, -47, -17, 71, -3, -1, -1, 5, -4, 3, -2, -15, 24, -63, -11, 0, 58, 5, 5, 1, -19, 11, 0, 13, -13, 5, 6, -15, 2, 11, -17, 19, -11, 6, -1, -35, 26, 20 };
    /**
     * Yields len + 1 bytes: the first is 117 - id, and each later one adds the next encodedData
     * entry starting at index 203 - off; e.g. off 203 reads from index 0.
     */
    static String decodeString(byte len, int id, int off)
    {
        byte[] byteArr = new byte[len+1];
        int index = -1;
        byte current =(byte) (117 - id);
        int position = 203 - off;
        while (true) {
            ++index;
            byteArr[index] = current;
            // Stopping here means exactly len table entries are read.
            if(index == byteArr.length-1){ break;}
            byte delta = encodedData[position];
            // Both branches do the same thing, so output depends only on the arguments and the
            // table.
            switch ((counterB + 7) % 2 != 0 ? 0 : 1 ){
                case 0 : {
                    ++position; current += delta ;
                    break;
                }
                case 1 : {
                    ++position; current += delta ;
                    break;
                }
            }
            counterA = (counterB + 7) % 128;
            counterB = (counterA + 29) % 128;
        }
        // With hibyte 0, negative bytes map to chars 0x80-0xFF; intern returns the shared
        // canonical copy.
        return new String(byteArr, 0).intern();
    }
}
