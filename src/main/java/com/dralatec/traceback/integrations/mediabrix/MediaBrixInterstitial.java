/*
 * Turns the interstitial lifecycle events that LocalEventManager delivers into generic ad
 * displayed, clicked and closed events. While an ad is on screen, it polls private fields of the
 * ad activity every 100 ms to post video-started, video-completed and rewarded events. All state
 * sits on the single instance built by setup(): the session id, the polling handler, the activity
 * being polled, and three flags that stop each derived event from firing twice per ad. The
 * displayed event starts polling. The closed event runs one last poll, stops the handler and
 * resets the flags. Keys and names come from decodeString().
 */
package com.dralatec.traceback.integrations.mediabrix;

import android.os.Bundle;
import android.os.Handler;

import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.MediaBrixService;
import com.mediabrix.android.service.impl.ManifestManagerImpl;
import com.mediabrix.android.workflow.AdState;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.activity.DeviceInfo;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MediaBrixInterstitial is a specialized integration of Traceback's capabilities with the MediaBrix Interstitial ad format.
 * To integrate MediaBrix Interstitial events with the Traceback SDK.
 */
public final class MediaBrixInterstitial {

	/* Singleton Setup */

	static MediaBrixInterstitial instance;

	/* Private Members */

	// Encoded string table read by decodeString().
	static final byte[] encodedBytes = {122, -49, -80, 98, 21, -17, 82, -77, 8, 1, -5, 8, -1, -16, 9, -15, 46, -41, 42, -37, -6,
            15, -13, 12, 5, -2, -2, 69, -29, 29, -87, 14, -5, 10, -11, -8, 73, -63, 11, -22, 25, -10, -5, -6, 15, -13,
            4, 13, -11, 49, 27, -73, 3, 70, -8, -76, -5, 9, 11, -10, 9, 70, -77, 8, 1, -5, 8, -1, -16, 9, -15, 46, -41,
            42, -37, -6, 15, -13, 12, 5, -2, -2, 69, -1, -28, 0, 29, -7, -78, 7, 10, -1, -1, -3, -5, 9, 1, 61, -2, 9,
            -91, 91, 23, -110, 14, -5, 10, -11, -8, 73, -63, 11, -22, 25, -10, -5, -6, 15, -13, 4, 13, -11, 76, -29, 29,
            -91, 91, 23, 0, -105, 17, -8, -10, 14, 34, -44, 2, 0, 12, -13, 10, 42, 26, -70, -15, 7, 11, -17, 11, -6, 1,
            70, -59, -10, 9, 59, 9, -91, 91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -86, 21, -17, 82, -67, -10, 9, 26, -41, 4,
            1, 78, -29, 29, -42, -9, 4, 1, 32, -66, 15, -17, -1, 14, 61, -59, -10, 9, 59, -18, 50, 0, 0, -96, 3, 70, -8,
            -59, -10, 9, 26, -41, 4, 1, 64, -61, 2, -5, 10, 68, -29, 0, 0, 29, -7, -38, -24, -15, 12, -7, 11, 61, 7, -6,
            0, 6, -67, -10, 9, 26, -41, 4, 1, 64, -64, 13, -12, 8, 69, -29, 0, 0, 29, -7, -72, -1, 11, -9, 25, 3, 6, 37,
            -2, 9, -91, 91, 23, 0, 0, 0, -107, 18, 31, -41, 3, 6, -8, 67, -1, -18, 27, 23, 0, 0, -116, 116, 0, 0, -105,
            13, -15, -1, 3, 4, 78, -77, 8, 1, -5, 8, -1, -16, 9, -15, 46, -41, 42, -37, -6, 15, -13, 12, 5, -2, -2, 55,
            -68, 17, -8, -10, 14, 34, -44, 2, 0, 12, -13, 10, 60, -59, -10, 9, 59, -18, 50, 0, -116, 116, -116, 66, 27,
            -93, 66, 8, 1, -5, 8, -1, -16, 9, -15, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -70, -3, 4, -7, 8,
            68, -65, -3, 42, 26, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -80, 4, 11, -24, 23, 1, -2, -8, 24,
            -33, 19, -19, 15, 69, -70, -3, 4, -7, 8, 42, 26, 4, 11, -24, 23, 1, -2, -8, 24, -33, 19, -19, 15, -45, 0, 3,
            -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -70, -3, 4, -7, 8, 68, -68, -17, 3, 17, -19, 11, -6, 1, 52, 26, -45,
            0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -80, 4, 11, -24, 23, 1, -2, -8, 37, -35, -5, 5, -10, 11, 3, 1,
            68, -70, -3, 4, -7, 8, 42, 26, 11, 14, -37, 9, 11, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71,
            -69, -17, 17, -9, -6, 84, -74, -9, 4, 1, 52, 26, -3, 18, -19, -18, 22, -17, 14, -1, 1, -9, 31, -27, 38, -37,
            4, 5, 2, -17, -13, 13, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -83, 14, -15, -1, 5, 80, -80,
            15, -17, 17, -12, -6, 57, 26, 3, -3, 3, -2, -3, 35, -34, -17, 11, -13, 13, -11, -5, 43, -19, -12, 8, 11, 33,
            -47, 0, 39, -27, 15, -7, -11, 17, -13, -3, -17, 7, 5, -11, 4, 11, -24, 23, 1, -2, -8, 37, -35, -5, 5, -10,
            11, 3, 1, 4, 0, 2, 1, 11, 33, -52, -30, 17, -2, -2, 3, 1, -2, -8, 30, -24, 1, -5, 8, 31, -48, 9, -15, 11,
            18, -34, 3, -1, 11, -13, -2, -5, 13, 5, -1, -10, 44, -44, 2, -3, 4, 7, -15, 15, 1, -17, 3, 17, -19, 11, -6,
            1, -5, -6, 15, -2, -11, 17, -19, 11, -6, 1, 35, -26, -20, -3, 11, 8, -21, 1, 9};

    /**
     * Set from the activity's session map on the first displayed event and never reset on close,
     * so later ads reuse it; addAdFields sends it as EVENT_KEY_SIV.
     */
    String sessionId;
	/**
	 * Non-null only between a displayed and a closed event; the polling runnable checks it under
	 * the instance lock to decide whether to keep going.
	 */
	Handler handler;
	AdViewActivity adActivity;
	/**
	 * Each flag latches true so its event is posted at most once per ad, and only the closed
	 * handler clears them.
	 */
	boolean videoStarted = false;
	boolean videoCompleted = false;
	boolean rewarded = false;

	/* Public Static Methods */

	public static void setup() {
		// Makes setup idempotent, so repeated initialize calls register the listeners and the
		// activity listener only once.
		if (instance == null) {
			instance = new MediaBrixInterstitial();

			// The key is the displayed constant plus two decoded suffixes; the clicked and closed
			// keys append the same two suffixes, so the three registrations differ only in the
			// constant.
			LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED + decodeString((byte) encodedBytes[142], 675, (short) encodedBytes[85]) + decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]), new LocalEvent() {
				@Override
				public void onEvent(final JSONObject object, Object... args) {
					// The session is read only while sessionId is still null, from the current
					// activity cast to AdViewActivity.
					if (instance.sessionId == null)
						instance.sessionId = (String) ((AdViewActivity) IntegrationUtils.getCurrentActivity()).getSession().get(decodeString((byte) -encodedBytes[551], 0x248, (short) encodedBytes[24]));

                    // addAdFields adds fields to the object it is given and returns that same
                    // object.
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, instance.addAdFields(object, Advertising.AdType.INTERSTITIAL));

					instance.adActivity = (AdViewActivity) IntegrationUtils.getCurrentActivity();
					// A no-argument Handler binds to the Looper of the thread running this
					// callback, so every poll runs on that thread.
					instance.handler = new Handler();
					// The runnable re-posts itself every 100 ms while handler is non-null; for
					// example, an ad shown for 5 seconds gets about 50 polls.
					instance.handler.post(new Runnable() {
						public void run() {
							// Locking on instance stops a poll from running while the closed
							// handler clears handler and adActivity.
							synchronized (instance) {
								if (instance.handler != null) {
									instance.handleVideoEvents(instance.adActivity, object);
									instance.handler.postDelayed(this, 100);
								}
							}
						}
					});
				}
			});

			LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED + decodeString((byte) encodedBytes[142], 675, (short) encodedBytes[85]) + decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]), new LocalEvent() {
				@Override
				public void onEvent(JSONObject object, Object... args) {
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, instance.addAdFields(object, Advertising.AdType.INTERSTITIAL));
				}
			});

			LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED + decodeString((byte) encodedBytes[142], 675, (short) encodedBytes[85]) + decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]), new LocalEvent() {
				@Override
				public void onEvent(JSONObject object, Object... args) {
					// One last poll before teardown catches a completion or reward that happened
					// since the last 100 ms tick.
					synchronized (instance) {
						instance.handleVideoEvents(instance.adActivity, object);
						// Removing callbacks drops the pending runnable, and nulling handler stops
						// a run already in progress from posting itself again.
						instance.handler.removeCallbacksAndMessages(null);
						instance.handler = null;
						instance.adActivity = null;
					}

                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, instance.addAdFields(object, Advertising.AdType.INTERSTITIAL));

					// The flags are reset only after the closed event is posted, so the next ad
					// can produce its own started, completed and rewarded events.
					instance.videoStarted = false;
					instance.videoCompleted = false;
					instance.rewarded = false;
				}
			});

			IntegrationUtils.setupActivityListener(createAdInfo());
		}
	}

	/* Private Methods */

	private static JSONObject createAdInfo() {
		// Holds three entries: the ad activity's class name, the same string used as the event-key
		// suffix, and one more decoded value. On a JSONException the error is logged and the
		// object is returned partly filled.
		JSONObject adInfo = new JSONObject();
		try {
			adInfo.put(decodeString((byte) -encodedBytes[370], 0x235, (short) encodedBytes[47]), AdViewActivity.class.getName());
			adInfo.put(decodeString((byte) encodedBytes[36], 0x296, (short) encodedBytes[47]), decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]));
			adInfo.put(decodeString((byte) -encodedBytes[511], 0x20a, (short) encodedBytes[14]), decodeString((byte) -encodedBytes[170], (short) encodedBytes[85], (short) (encodedBytes[85] | 0x153)));
		} catch (JSONException e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], 0x215, (short) -encodedBytes[84]) + e + decodeString((byte) encodedBytes[85], (short) (encodedBytes[85] | 0x213), (short) encodedBytes[136]) + e.getLocalizedMessage());
		}
		return adInfo;
	}

    /**
     * Handle MediaBrix Interstitial video events.
     *
     * @param activity Current activity.
     * @param json JSON object to fill with Traceback ad data.
     */
	private void handleVideoEvents(AdViewActivity activity, JSONObject json) {
		// The three checks (started, completed, reward) each have their own try block, so a
		// missing field in one is logged and does not stop the others.
		try {
			if (!videoStarted) {
				JSONObject event = DeviceInfo.copyJson(json);

				// Read a private AdViewActivity field to see whether the video has started.
				Field startedField = AdViewActivity.class.getDeclaredField(decodeString((byte) encodedBytes[556], 0x194, (short) encodedBytes[23]));
				startedField.setAccessible(true);
				// Only the int value 1 counts as started.
				boolean started = (startedField.getInt(activity) == 1);
				if (started) {
					// Started latches only once a positive duration is written; while the duration
					// is still 0, the next poll tries again, so a posted started event always
					// carries a duration.
					if (putVideoDuration(activity, event)) {
						videoStarted = true;

                        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, addAdFields(event, Advertising.AdType.INTERSTITIAL));
					}
				}
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], 0x172, (short) encodedBytes[134]) + e.getLocalizedMessage());
		}

		try {
			if (!videoCompleted) {
				JSONObject event = DeviceInfo.copyJson(json);

				// Read a private AdViewActivity field to see whether the video has completed.
				Field completedField = AdViewActivity.class.getDeclaredField(decodeString((byte) encodedBytes[556], (short) (encodedBytes[556] | 0x202), (short) encodedBytes[21]));
				completedField.setAccessible(true);
				boolean completed = completedField.getBoolean(activity);
				if (completed) {
					// Unlike started, completion latches whatever putVideoDuration returns, so a
					// completed event can lack a duration.
					videoCompleted = true;
					putVideoDuration(activity, event);

					// If the reward was already confirmed, flag it on the completion event.
					if (rewarded) {
						// This marks completion that arrives after the reward; the flag added on a
						// reward that arrives after completion covers the other order.
						event.put(decodeString((byte) -encodedBytes[370], 0x201, (short) encodedBytes[14]), true);
					}

                    LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, addAdFields(event, Advertising.AdType.INTERSTITIAL));
				}
			} else {
				// Once the ad has both completed and been rewarded, nothing is left to detect.
				if (rewarded) return;
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], (short) (encodedBytes[261] | 0x198), (short) encodedBytes[261]) + e.getLocalizedMessage());
		}

		// Skips the reward check once it has already fired, so the reward is posted at most once
		// per ad.
		if (rewarded) return;

		try {
			JSONObject event = DeviceInfo.copyJson(json);

			// Read the private AdState of the activity to see whether the reward was confirmed.
			Field stateField = AdViewActivity.class.getDeclaredField(decodeString((byte) -encodedBytes[370], 0x2a3, (short) encodedBytes[9]));
			stateField.setAccessible(true);
			// If the state field is null, the resulting NullPointerException is caught and logged
			// below, and the next poll tries again.
			if (((AdState) stateField.get(activity)).hasRewardedConfirmation()) {
				rewarded = true;

				if (videoCompleted) {
					// This flag is added only when completion came first.
					event.put(decodeString((byte) -encodedBytes[170], 0x282, (short) encodedBytes[47]), true);

                    LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, addAdFields(event, Advertising.AdType.INTERSTITIAL));
				} else {
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, addAdFields(event, Advertising.AdType.INTERSTITIAL));
				}
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], 0x15b, (short) encodedBytes[102]) + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns true only when the duration field is positive and has been written to json; zero, a
	 * negative value or a reflection failure returns false and adds no duration.
	 */
	private static boolean putVideoDuration(AdViewActivity activity, JSONObject json) {
		try {
			// Read a private AdViewActivity field holding the video duration.
			Field durationField = AdViewActivity.class.getDeclaredField(decodeString((byte) encodedBytes[219], 0x28f, (short) encodedBytes[89]));
			durationField.setAccessible(true);
			int duration = durationField.getInt(activity);
			if (duration > 0) {
				json.put(LocalEventConsts.EVENT_KEY_VIDEO_DURATION, duration);

				return true;
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], 0x1a0, (short) encodedBytes[29]) + e.getLocalizedMessage());
		}

		return false;
	}

	/**
	 * Helper method to add MediaBrix specific ad fields to a JSON object.
	 *
	 * @param json JSONObject to be modified.
	 * @return A JSONObject for the controller to pass on to listeners.
	 */
	private JSONObject addAdFields(JSONObject json, Advertising.AdType adType) {
		try {
			// Adds the app id and the developer code from the manifest.
			json.put(decodeString((byte) -encodedBytes[7], 0x242, (short) encodedBytes[235]), MediaBrixService.getAppId());
			json.put(decodeString((byte) -encodedBytes[7], 0x279, (short) encodedBytes[14]), ManifestManagerImpl.getInstance().getManifest().getDeveloper().getCode());

			json.put(decodeString((byte) -encodedBytes[7], 0x2a4, (short) encodedBytes[24]), getZoneId());
			String zoneTypeKey = decodeString((byte) -encodedBytes[7], 0x1e2, (short) encodedBytes[24]);
			String zoneId = getZoneId();

			String zoneType = null;
			// zoneType stays null when there is no zone id, no AdState for the zone, no type, or a
			// type equal to the integration name; org.json's put with a null value removes the
			// key.
			if (zoneId != null) {
				AdState adState = MediaBrixService.getByZone(zoneId);
				if (adState != null) {
					if (adState.getType() != null) {
						if (!adState.getType().equals(decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]))) zoneType = adState.getType();
					}
				}
			}
			json.put(zoneTypeKey, zoneType);

			Integer adTypeVal = null;
			// A null adType leaves adTypeVal null, so put removes the ad-type key.
			if (adType != null) adTypeVal = adType.getValue();
			json.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adTypeVal);

			json.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString((byte) -encodedBytes[7], 0x153, (short) encodedBytes[8]));
			json.put(LocalEventConsts.EVENT_KEY_IV, decodeString((byte) encodedBytes[130], (short) (encodedBytes[130] | 0x220), (short) encodedBytes[46]));
			// Until a displayed event has set sessionId, it is null and this key is left out.
			json.put(LocalEventConsts.EVENT_KEY_SIV, sessionId);
		} catch (JSONException e) {
			LogUtils.LogError(decodeString((byte) (encodedBytes[447] - 1), 0x261, (short) encodedBytes[395]), decodeString((byte) encodedBytes[261], (short) (encodedBytes[261] | 0x1c2), (short) encodedBytes[142]) + e.getLocalizedMessage());
		}

		return json;
	}

	private static String getZoneId() {
		// Reads the extras of whatever activity is current at call time, not the stored
		// adActivity; the result is null when there are no extras.
		Bundle bundle = IntegrationUtils.getCurrentActivity().getIntent().getExtras();
		if (bundle != null) {
			return bundle.getString(decodeString((byte) -encodedBytes[370], (short) ((byte) -encodedBytes[370] | 0x20c), (short) encodedBytes[24]));
		}

		return null;
	}

	// Decodes a string from the table: each next character is the previous one minus the next table byte.
	static String decodeString(short start, int keyStartIndex, short arrayLength) {
		// With start s, keyStartIndex k and arrayLength n, the output is s+32, then each next
		// character is the previous value minus encodedBytes[k+4], then [k+5], and so on, n+1
		// characters in all.
		int current = start + 32;
		// For example, arrayLength 4 gives 5 output bytes, reading table entries k+4 through k+7.
		int limit = arrayLength + 1;
		byte[] encodedBytes = MediaBrixInterstitial.encodedBytes;
		byte[] out = new byte[limit];
		int outIndex = 0;
		int ki = keyStartIndex + 4;
		while (true) {
			// Only the low 8 bits are stored, so drift outside the byte range wraps.
			out[outIndex] = (byte) current;
			outIndex++;
			if (outIndex == limit) {
				// The hibyte constructor makes each char the unsigned byte value with a zero high
				// byte; intern returns one shared instance for equal results.
				return new String(out, 0).intern();
			}
			byte encodedChar = encodedBytes[ki];
			ki++;
			current -= encodedChar;
		}
	}
}
