/*
 * Receives ad lifecycle events from a local event bus, enriches each payload, and forwards it
 * through CrashReporter.dispatchEvent, with the integration and iv fields moved into a separate
 * metadata object. The added fields are display duration, click and video counts, last touch
 * position and screen size. Per-instance state links the handlers: displayedAds and clickCounts
 * are keyed by ad hash, displayStartTime and videoStartCount restart when a full-screen
 * (non-banner, non-native) ad is displayed, and lastCloseTime gates the displays that closes
 * create. Clicks on ad packages that are not installed are stored in the credentials store under a
 * prefixed key, with an expiry seven days ahead. processInstalledApps later matches installed
 * packages against those entries, sends an event carrying the time from click to install, and
 * purges expired entries.
 */
package com.dralatec.traceback.event;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.activity.TouchOverlay;
import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.CrashReporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks ad lifecycle events: display, click, close, credit, reward and video events.
 * Also keeps clicked ad packages that are not installed yet, until they get installed or expire.
 */
public final class AdEventTracker {

    // 7 days in milliseconds - lifetime of a stored click entry
    private static final long SEVEN_DAYS_MILLIS = TimeUnit.DAYS.toMillis(7);

    // Start time of the current display
    private long displayStartTime = System.currentTimeMillis();

    // Time of the last ad close
    private long lastCloseTime = 0;

    // Set of ad hashes that have been displayed
    private HashSet<String> displayedAds = new HashSet<String>();

    // Map of ad hash → click count
    private HashMap<String, Integer> clickCounts = new HashMap<String, Integer>();

    // Video start counter for video events
    private int videoStartCount = 0;

    /**
     * Registers receivers for all ad lifecycle events.
     */
    public final void registerListeners(Context context) {
        // Display timer reset
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                // Each receiver only forwards its payload to the matching handler, so tracker
                // state changes only for events that arrive after registerListeners has run.
                AdEventTracker.this.resetDisplayTimer();
            }
        });

        // Ad displayed
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onAdDisplayed(data);
            }
        });

        // Ad credited
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                // onAdCredited is static and reads no instance state, so it is called through the
                // class rather than the instance.
                AdEventTracker.onAdCredited(data);
            }
        });

        // Ad rewarded
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onAdRewarded(data);
            }
        });

        // Ad clicked
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onAdClicked(data);
            }
        });

        // Ad closed
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onAdClosed(data);
            }
        });

        // Video started
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onVideoStarted(data);
            }
        });

        // Video completed
        DeviceInfo.registerEventReceiver(context,
                LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... extras) {
                AdEventTracker.this.onVideoCompleted(data);
            }
        });
    }

    /** Resets the display timer. */
    public final void resetDisplayTimer() {
        // Later addDisplayTime and onAdClicked report elapsed milliseconds measured from this
        // value.
        this.displayStartTime = System.currentTimeMillis();
    }

    // ============ Event Processing ============

    public final void onAdDisplayed(JSONObject args) {
        // A missing hash becomes the empty string, so all hashless ads share one slot in
        // displayedAds and clickCounts.
        String adHash = args.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        // The hash is needed only for local bookkeeping, and any time-displayed value supplied by
        // the caller is dropped, so display events never carry either field.
        args.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        args.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
        int adType = args.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);

        // An ad already shown is only reported again if it is a banner or native ad
        if (displayedAds.contains(adHash)) {
            Advertising.AdType shownType = Advertising.AdType.fromInt(adType);
            if (shownType != Advertising.AdType.BANNER && shownType != Advertising.AdType.NATIVE) {
                return;
            }
        }

        // Each accepted display restarts the click count for this hash, so onAdClicked's repeat
        // count is counted per display.
        clickCounts.put(adHash, 0);
        Advertising.AdType type = Advertising.AdType.fromInt(adType);
        // Only full-screen types restart the shared display timer and video counter. Banners and
        // natives leave both unchanged.
        if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE) {
            displayStartTime = System.currentTimeMillis();
            videoStartCount = 0;
        }
        displayedAds.add(adHash);
        addTouchData(args);
        // A payload carrying the do-not-send key still updates local state but emits nothing.
        // onAdClicked and onAdClosed pass copies of their own args here, so the flag comes from
        // their payloads.
        if (!args.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            sendEvent(decodeString((byte) (baseKey >>> 1), 137, (byte) -encodedBytes[37]), args);
        }
    }

    /** Handles AD_CREDITED. */
    public static void onAdCredited(JSONObject args) {
        // Credited events get no display time or touch data. Only the hash and metadata fields
        // removed by sendEvent change.
        byte b = (byte) (baseKey >>> 1);
        sendEvent(decodeString(b, (short) (b | 0xC2), (byte) 39), args);
    }

    public final void onAdRewarded(JSONObject args) {
        // Reward events carry the time since the last full-screen display unless the caller
        // already set it.
        addDisplayTime(args);
        sendEvent(decodeString((byte)(baseKey >>> 1), (short)0x163, (byte)39), args);
    }

    public final void onAdClicked(JSONObject args) {
        // The copy keeps the hash, which is removed from args on the next lines, so a display
        // created at the end of this method is recorded under this ad.
        JSONObject displayArgs = DeviceInfo.copyJson(args);
        String adHash = args.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        args.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        // Example: the first click after a display goes from 0 to 1 and a third click gives 3. A
        // click with no prior display has no entry and starts at 1.
        Integer currentCount = clickCounts.get(adHash);
        int newCount;
        if (currentCount != null) {
            newCount = currentCount.intValue() + 1;
        } else {
            newCount = 1;
        }
        clickCounts.put(adHash, newCount);

        // Derive the ad package from the click URL when it is not given
        if (args.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !args.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                args.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE,
                        DeviceInfo.matchPattern(
                                args.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                // A failed put is logged and the click continues without a derived package.
                LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                        decodeString((byte)(-encodedBytes[477]), (short)0xAB, (byte)encodedBytes[86]) + e.getLocalizedMessage());
            }
        }

        boolean isInterstitial = false;
        try {
            // The null default together with TextUtils.isEmpty skips both a missing and an empty
            // package name.
            String packageName = args.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
            if (!TextUtils.isEmpty(packageName)) {
                // For an installed package the click is only flagged in the outgoing args, and
                // nothing is stored.
                if (CrashReporter.getInstance().isPackageInstalled(packageName)) {
                    // Already installed - mark the click
                    byte b = (byte) encodedBytes[45];
                    short s = (short) (b | 0xAF);
                    args.put(decodeString(b, s, (byte) (s & 0x69)), true);
                } else {
                    // Not installed - keep the click with an expiry time
                    JSONObject credData = DeviceInfo.copyJson(args);
                    // The expiry is the click time plus seven days. processInstalledApps recovers
                    // the click time as the expiry minus SEVEN_DAYS_MILLIS.
                    long expiryTime = System.currentTimeMillis() + SEVEN_DAYS_MILLIS;
                    try {
                        credData.put(decodeString((byte)encodedBytes[157], (short)(encodedBytes[157] | 0x201), (byte)(encodedBytes[2]-1)), expiryTime);
                    } catch (JSONException e) {
                        LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                                decodeString((byte)(-encodedBytes[477]), (short)encodedBytes[42], (byte)encodedBytes[39]) + e.getLocalizedMessage());
                    }
                    // The key is the prefix plus the package name, so a later click on the same
                    // uninstalled package overwrites the earlier entry and its expiry.
                    CrashReporter.getInstance().getCredentials().putKey(withPrefix(packageName), credData.toString());
                }
            }

            // getInt throws when the ad type is absent or not numeric. That skips display time,
            // repeat count and touch data, but the event is still sent below with isInterstitial
            // left false.
            Advertising.AdType adType = Advertising.AdType.fromInt(args.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            isInterstitial = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE;
            // Display time is added only for full-screen ads and only when the caller did not
            // supply it. Example: displayed at 10,000 ms and clicked at 13,500 ms gives 3,500.
            if (!args.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && isInterstitial) {
                args.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, System.currentTimeMillis() - displayStartTime);
            }
            // The repeat field appears only from the second click onward. The get cannot return
            // null here because put ran above.
            if (clickCounts.get(adHash) > 1) {
                args.put(decodeString((byte) encodedBytes[194], (short) encodedBytes[473], (byte) encodedBytes[2]),
                        clickCounts.get(adHash));
            }
            addTouchData(args);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString((byte) (baseKey + 5), 342, (byte) encodedBytes[13]));
        }

        // The click event is sent even when one of the JSON steps above failed.
        sendEvent(decodeString((byte)(baseKey >>> 1), (short)0xC8, (byte)(-encodedBytes[48])), args);

        // A full-screen click with no recorded display creates one from the earlier copy. That
        // display resets the timer and video counter, sets this hash's click count back to 0, and
        // sends a display event unless the copy carries the do-not-send key.
        if (isInterstitial) {
            if (displayedAds.contains(adHash)) {
                return;
            }
            onAdDisplayed(displayArgs);
        }
    }

    public final void onAdClosed(JSONObject args) {
        // As in onAdClicked, the copy is taken before the hash is removed, so a display created
        // below is recorded under this ad's hash.
        JSONObject displayArgs = DeviceInfo.copyJson(args);
        // As in onAdClicked, a missing hash becomes the empty string.
        String adHash = args.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        args.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        // A close of an ad not shown yet counts as a display, unless it follows another close within 2 seconds
        if (!displayedAds.contains(adHash)) {
            long timeSinceLastClose = System.currentTimeMillis() - lastCloseTime;
            // Example: a close 1,000 ms after the previous close creates no display, while a gap
            // of 3,000 ms does. lastCloseTime starts at 0, so the first close always qualifies.
            if (timeSinceLastClose > 2000) {
                onAdDisplayed(displayArgs);
            }
        }

        // When a full-screen display was just created above, the timer was reset a moment ago, so
        // the reported display time is close to 0.
        addDisplayTime(args);
        addTouchData(args);
        sendEvent(decodeString((byte)(baseKey >>> 1), 0xE2, (byte)(encodedBytes[2]-1)), args);
        // Removing the hash lets the same ad be displayed and reported again after it closes.
        displayedAds.remove(adHash);
        // This is set after sending, so the two-second window counts from the end of this close.
        lastCloseTime = System.currentTimeMillis();
    }

    public final void onVideoStarted(JSONObject args) {
        // Full-screen displays reset the counter. The count field appears only from the second
        // start on, so a replay reports 2.
        videoStartCount++;
        if (videoStartCount > 1) {
            addVideoCount(args);
        }
        addDisplayTime(args);
        byte b = (byte) encodedBytes[76];
        sendEvent(decodeString(b, (short)(b | 0x180), (byte)encodedBytes[42]), args);
    }

    public final void onVideoCompleted(JSONObject args) {
        // Completion does not increment the counter. It reports how many starts occurred when
        // there were more than one.
        if (videoStartCount > 1) {
            addVideoCount(args);
        }
        addDisplayTime(args);
        sendEvent(decodeString((byte)encodedBytes[76], (short)0x126, (byte)(encodedBytes[3]+1)), args);
    }

    /**
     * Adds the current start count under a decoded key. A failed put is logged, and the event is
     * still sent by the caller.
     */
    private void addVideoCount(JSONObject args) {
        try {
            args.put(decodeString((byte)encodedBytes[76], (short)0x1F8, (byte)(-encodedBytes[195])), videoStartCount);
        } catch (JSONException e) {
            byte b = (byte) -encodedBytes[477];
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString(b, (short)(b | 0xCB), (byte)encodedBytes[157]) + e.getLocalizedMessage());
        }
    }

    /**
     * Processes the installed apps list against the stored click entries.
     */
    public static void processInstalledApps(List<ApplicationInfo> appList) {
        // Lookups and removals below all build keys through withPrefix, the same way onAdClicked
        // stored them.
        Map<String, String> entries = CrashReporter.getInstance().getCredentials()
                .getEntries(withPrefix(decodeString((byte)encodedBytes[71], (short)(baseKey | 0x146), (byte)baseKey)));
        Iterator<ApplicationInfo> iter = appList.iterator();

        while (iter.hasNext()) {
            ApplicationInfo appInfo = iter.next();
            if (!entries.containsKey(withPrefix(appInfo.packageName))) {
                continue;
            }
            String existingData = entries.get(withPrefix(appInfo.packageName));
            // The entry is removed before parsing, so a malformed entry is dropped even when the
            // JSON step fails.
            CrashReporter.getInstance().getCredentials().removeKey(withPrefix(appInfo.packageName));

            // A result above zero is used as the install time. Otherwise the current time is used
            // in the other branch.
            long installTime = CrashReporter.getInstance().getInstallTime(appInfo.packageName);
            try {
                JSONObject dataJson = new JSONObject(existingData);
                if (installTime > 0L) {
                    // Use install time from package
                    byte b = (byte) encodedBytes[29];
                    String installTimeKey = decodeString(b, (short)(b | 0x172), (byte)(-encodedBytes[43]));
                    long expiryMillis = dataJson.getLong(decodeString((byte)encodedBytes[157], (short)(encodedBytes[157] | 0x201), (byte)(encodedBytes[2]-1)));
                    // Example: clicked at T with expiry T plus 7 days, installed at T plus 3
                    // hours, gives 10,800,000 ms from click to install.
                    dataJson.put(installTimeKey, installTime - (expiryMillis - SEVEN_DAYS_MILLIS));
                } else {
                    // This branch writes under a key decoded with different arguments from the
                    // branch above, so the two cases are reported under separate fields.
                    String installTimeKey = decodeString((byte)encodedBytes[29], (short)0x1F2, (byte)(encodedBytes[3]+1));
                    long nowMillis = System.currentTimeMillis();
                    long expiryMillis = dataJson.getLong(decodeString((byte)encodedBytes[157], (short)(encodedBytes[157] | 0x201), (byte)(encodedBytes[2]-1)));
                    dataJson.put(installTimeKey, nowMillis - (expiryMillis - SEVEN_DAYS_MILLIS));
                }
                // Sends the matched entry after its expiry field is dropped.
                removeEntry(dataJson);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                        decodeString((byte)(-encodedBytes[477]), (short)(baseKey | 0x182), (byte)encodedBytes[13]) + e.getLocalizedMessage());
            }
        }

        // Clean up expired entries
        removeExpiredEntries();
    }

    /** Removes stored entries whose expiry time has passed. */
    private static void removeExpiredEntries() {
        // The entries are read again here, so entries matched and removed above are not checked a
        // second time.
        Map<String, String> entries = CrashReporter.getInstance().getCredentials()
                .getEntries(withPrefix(decodeString((byte)encodedBytes[71], (short)(baseKey | 0x146), (byte)baseKey)));
        Iterator<String> iter = entries.keySet().iterator();

        while (iter.hasNext()) {
            String prefixedKey = iter.next();
            try {
                JSONObject dataJson = new JSONObject(entries.get(prefixedKey));
                long nowMillis = System.currentTimeMillis();
                // optLong returns 0 when the expiry field is missing, so such an entry counts as
                // expired and is removed.
                long expiryMillis = dataJson.optLong(
                        decodeString((byte)encodedBytes[157], (short)(encodedBytes[157] | 0x201), (byte)(encodedBytes[2]-1)));
                if (nowMillis > expiryMillis) {
                    // Entry has expired - remove it
                    CrashReporter.getInstance().getCredentials().removeKey(prefixedKey);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                        decodeString((byte)(-encodedBytes[477]), (short)0x1E4, (byte)encodedBytes[94]) + e.getLocalizedMessage());
            }
        }
    }

    /** Drops the expiry field from an entry and sends it as an event. */
    private static void removeEntry(JSONObject entryData) {
        // The expiry is internal bookkeeping and is removed before the entry is sent as an install
        // event.
        String expiryKey = decodeString((byte)encodedBytes[157], (short)(encodedBytes[157] | 0x201), (byte)(encodedBytes[2]-1));
        entryData.remove(expiryKey);
        sendEvent(decodeString((byte)(baseKey >>> 1), (short)(baseKey | 0x86), (byte)encodedBytes[42]), entryData);
    }

    /** Adds display duration to event args if not already present. */
    private void addDisplayTime(JSONObject args) {
        try {
            // A value set by the caller is kept, and only a missing one is filled from
            // displayStartTime.
            if (!args.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                args.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, System.currentTimeMillis() - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString((byte)(-encodedBytes[477]), (short)0x20D, (byte)encodedBytes[42]) + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED
                            + decodeString((byte)89, (short)0x201, (byte)(-encodedBytes[48])) + e.getLocalizedMessage());
        }
    }

    /** Adds touch event data (coordinates, timing) and screen size to event args. */
    private static void addTouchData(JSONObject args) {
        try {
            JSONObject touchData = new JSONObject();
            // The last touch comes from TouchOverlay. When none is recorded, placeholders are
            // written below.
            MotionEvent touchEvent = TouchOverlay.getInstance().getLastTouchEvent();

            if (touchEvent != null) {
                touchData.put(decodeString((byte)encodedBytes[13], (short)encodedBytes[94], (byte)baseKey), Math.round(touchEvent.getX()));
                touchData.put(decodeString((byte)encodedBytes[94], (short)encodedBytes[42], (byte)baseKey), Math.round(touchEvent.getY()));
                // This converts the MotionEvent time, which uses the uptimeMillis clock, to
                // wall-clock time. Example: now 1,000,000, uptime 50,000 and event at 48,000 give
                // 998,000.
                touchData.put(decodeString((byte)encodedBytes[29], (short)encodedBytes[473], (byte)baseKey),
                        System.currentTimeMillis() - (SystemClock.uptimeMillis() - touchEvent.getEventTime()));
            } else {
                // Each field is -1 when no touch is known, so the touch object always has the same
                // three fields.
                touchData.put(decodeString((byte)encodedBytes[13], (short)encodedBytes[94], (byte)baseKey), -1);
                touchData.put(decodeString((byte)encodedBytes[94], (short)encodedBytes[42], (byte)baseKey), -1);
                touchData.put(decodeString((byte)encodedBytes[29], (short)encodedBytes[473], (byte)baseKey), -1);
            }

            args.put(decodeString((byte)(-encodedBytes[9]), (short)0xD0, (byte)(encodedBytes[2]-1)), touchData);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString((byte)(-encodedBytes[477]), (short)0x118, (byte)24) + e.getLocalizedMessage());
        }

        // Screen size is added even when building the touch data failed.
        addScreenSize(args);
    }

    /** Adds screen dimension data to event args. */
    private static void addScreenSize(JSONObject args) {
        try {
            JSONObject screenSize = new JSONObject();
            DisplayMetrics metrics = new DisplayMetrics();
            // Width and height are read from the default display of the current activity.
            IntegrationUtils.getCurrentActivity().getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics);

            screenSize.put(decodeString((byte)encodedBytes[30], (short)encodedBytes[473], (byte)baseKey), metrics.widthPixels);
            screenSize.put(decodeString((byte)encodedBytes[154], (short)encodedBytes[473], (byte)baseKey), metrics.heightPixels);
            args.put(decodeString((byte)encodedBytes[25], (short)0x159, (byte)encodedBytes[148]), screenSize);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString((byte)(-encodedBytes[477]), (short)0x58, (byte)encodedBytes[187]) + e.getLocalizedMessage());
        }
    }

    // ============ Event Emission ============

    /** Sends an event via the CrashReporter. Moves integration fields into the metadata. */
    private static void sendEvent(String eventName, JSONObject eventData) {
        // Removed here as well, so events from paths that never strip it, such as credited and
        // rewarded, do not carry the hash.
        eventData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        try {
            JSONObject metadata = new JSONObject();
            // remove returns the value or null. org.json's put with null removes the key, so
            // metadata lacks any field that was absent from the payload.
            Object integration = eventData.remove(LocalEventConsts.EVENT_KEY_INTEGRATION);
            metadata.put(LocalEventConsts.EVENT_KEY_INTEGRATION, integration);
            metadata.put(LocalEventConsts.EVENT_KEY_IV, eventData.remove(LocalEventConsts.EVENT_KEY_IV));

            // eventData now holds only the event fields, with the hash, integration and iv already
            // taken out.
            CrashReporter.getInstance().dispatchEvent(eventName, eventData, metadata);
        } catch (JSONException e) {
            byte b = (byte) (baseKey + 5);
            LogUtils.LogError(decodeString((byte) encodedBytes[42], 362, (byte) encodedBytes[2]),
                    decodeString(b, (short)(b | 0x48), (byte)encodedBytes[192]) + eventName);
        }
    }

    // ============ String Decoding ============

    private static final byte[] encodedBytes = {94, 108, 42, 34, -18, 9, 8, -8, 14, -13, 51, -50, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -83, 6, 80, -73, -8, 5, 2, 53, 27, 14, 5, -17, 42, -38, 9, 12, -3, 9, 37, -36, -13, 16, -12, 48, -40, 4, 7, -7, -18, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5, 2, 79, -78, 14, -7, 6, 3, -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3, 10, -4, 8, -11, 58, 27, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5, 2, 79, -78, 14, -7, 6, 3, -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3, 10, -4, 8, 46, 27, 14, 6, 0, -9, 17, -19, 0, 20, -16, -1, 16, 2, 12, -3, 9, 37, -36, -13, 16, -12, 48, -40, 4, 7, -7, -16, -6, 8, -10, 2, -2, -1, -2, 6, -18, 14, -17, 23, -16, 15, 0, 2, 11, -16, 22, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -18, 5, 3, 18, 66, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -64, -2, 6, -3, -8, 4, 7, -7, 7, 2, 14, 6, 0, -9, 17, -3, -11, 3, -2, 5, 8, -14, 16, 2, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8, 72, -75, 12, -17, 0, 85, -83, 6, -5, 19, -4, 47, 27, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -85, 14, 5, -17, 42, -38, 9, 78, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -3, -8, -2, -3, 15, 2, -2, 6, -3, -14, 14, 2, -4, -10, 16, 2, 12, -17, 0, 33, -26, -5, 19, -4, -2, 6, -3, -8, 4, 7, -7, 7, 2, -4, -4, 0, 20, -10, 1, 8, 2, -14, 1, 18, -9, -4, -4, 0, 20, -10, 1, 8, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -79, 16, -1, -7, 11, -5, 3, 70, -77, 14, -11, 9, 70, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -4, -4, -9, 4, 5, 12, -23, 21, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -16, 18, -8, -5, 85, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8, 72, -82, 17, -14, 14, 1, -8, 79, -82, 11, -16, 22, 44, 27, -2, 55, -52, -8, 4, 7, -7, 7, 2, 55, -65, 16, -1, -7, 11, -5, 3, 56, -8, 4, 7, -7, 30, -38, 9, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -68, -18, 9, 8, -8, 14, -13, 51, -50, 85, -83, 6, 80, -66, -8, 4, 7, -7, 76, -73, -8, 5, 2, 53, 27};
    /**
     * baseKey feeds the arguments of many decodeString calls, so changing it changes every decoded
     * name that depends on it.
     */
    private static int baseKey = 49;
    private static int counterA = 0;
    private static int counterB = 1;

    /**
     * Builds a storage key by appending the suffix to a decoded prefix. onAdClicked,
     * processInstalledApps and removeExpiredEntries all use it, so their keys line up.
     */
    private static String withPrefix(String suffix) {
        byte b = (byte) (baseKey >>> 1);
        short s = (short) (b | 0x26);
        return decodeString(b, s, (byte) (s >>> 1)) + suffix;
    }

    /**
     * Builds a string of 50 - size bytes. The first byte is 121 - start, and each following byte
     * is the previous one minus encodedBytes[pos] plus 1, reading forward from 537 - offset. The
     * bytes become chars through the String(byte[], int) constructor with high byte 0, and the
     * result is interned.
     */
    private static String decodeString(int start, int offset, int size) {
        int pos = 537 - offset;
        byte[] src = encodedBytes;
        int keyByte = 121 - start;
        int len = 50 - size;
        byte[] buf = new byte[len];
        int idx = -1;
        int end = len - 1;
        while (true) {
            idx++;
            buf[idx] = (byte) keyByte;
            // The loop ends once the last slot is filled, so it reads one table byte fewer than
            // the length.
            if (idx == end) {
                return new String(buf, 0).intern();
            }
            byte nextByte = src[pos];
            int tmp = counterB + 39;
            counterA = tmp % 128;
            pos++;
            keyByte = keyByte + -nextByte + 1;
        }
    }
}
