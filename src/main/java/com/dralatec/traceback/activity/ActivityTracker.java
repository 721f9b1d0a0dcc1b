package com.dralatec.traceback.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks Activity lifecycle events, where they are available.
 */
public abstract class ActivityTracker {
    /**
     * Set once by the first create() call and never replaced.
     */
    private static ActivityTracker instance;
    private static final byte[] STRING_DATA = {35, 122, 109, 26, 6, 2, 4, 3, 13, 35, -28, 11, 6, 3, 70, -82, 7, 81, -71, -3, -3,
            1, 21, -11, -4, 13, 10, -17, 17, 71, -36, -39, -1, 15, 0, -9, 5, -4, 9, 12, 23, -27, 10};
    public static final String TAG;
    boolean changingConfigurations = false;

    static {
        byte b = STRING_DATA[21];
        // TAG is a decoded prefix followed by this class's full name, built once at class load.
        TAG = decodeString(b, b, STRING_DATA[34]).intern() + ActivityTracker.class.getName();
    }

    /**
     * The Activity argument is used only on the first call; later calls return the existing
     * tracker. Lifecycle callbacks need API 14, so older versions get a tracker that reports no
     * Activity.
     */
    public static ActivityTracker create(Activity activity) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new LifecycleActivityTracker(activity);
            } else {
                instance = new NoOpActivityTracker();
                byte b = STRING_DATA[34];
                LogUtils.LogDebug(TAG, decodeString(b, b, STRING_DATA[21]).intern());
            }
        }
        return instance;
    }

    // Builds a string from the running differences stored in STRING_DATA
    private static String decodeString(int seed, short lengthKey, byte offsetKey) {
        int value = 84 - seed;
        int length = 34 - lengthKey * 27;
        byte[] data = STRING_DATA;
        byte[] chars = new byte[length];
        int index = 0;
        int position = offsetKey * 6 + 4;
        while (true) {
            int next = index + 1;
            chars[index] = (byte) value;
            if (next == length) {
                // hibyte 0 turns each byte into the char with the same low 8 bits.
                return new String(chars, 0);
            }
            value = value - data[position] + 2;
            position++;
            index = next;
        }
    }

    public abstract Activity getActivity();
    public abstract String getActivityName();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    final static class LifecycleActivityTracker extends ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private static final byte[] LIFECYCLE_STRING_DATA = {10, 109, -60, -17, 10, -4, -65, 69, -9, -7, 9, 3, -72, 47, -56, 64, -6, -13,
                22, -22, 11, -70, 37, 23, -7, 9, 3, -43, 26, -13, 22, -22, 11, -36, 32, -5, 7, -1, -58, 32, 15, -13, 11,
                -15, 9, 3, -1, 12, -1, -4, -5, 8, -22, -3, -70, 85, -20, 2, 7, -16, 6, 11, -1, -13, 1, -2, -78, 68, 7,
                1, -15, 0, 9, -5, 4, -9, -12, 1, -4, -4, 10, -10, -71, 68, 7, 1, -15, 0, 9, -5, 4, -9, -12, 43, -2, -5,
                1, -84, 65, 13, -15, -6, 17, -13, 3, -9, -73, 72, 7, -6, -3, -54, -28, 1, -4, -4, 10, -10, -71, 64, -3,
                0, 6, -6, 9, -5, 4, -9, -12};
        /**
         * Not final; it feeds the decode arguments in onActivityDestroyed, where 107 & 0x1d7 gives
         * 67.
         */
        private static int offsetSeed = 107;

        private String currentActivityName = "";
        private WeakReference<Activity> activityRef;
        /**
         * Goes up in onActivityCreated and down in onActivityDestroyed.
         */
        private int createdCount = 0;
        /**
         * Goes up in onActivityStarted and down in onActivityStopped; 0 means no tracked Activity
         * is started.
         */
        private int startedCount = 0;
        /**
         * Both sets are keyed by getLocalClassName, so two live instances of one class share an
         * entry.
         */
        private HashSet<String> startedActivities = new HashSet<String>();
        private HashSet<String> createdActivities = new HashSet<String>();

        public LifecycleActivityTracker(Activity activity) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            updateActivityRef(activity);
            // The Activity given at construction is already running, so it is marked started here;
            // the resume and pause clamps then bring the counters to 1 for it.
            startedActivities.add(activity.getLocalClassName());
        }

        @Override
        public Activity getActivity() {
            return (activityRef != null) ? activityRef.get() : null;
        }

        @Override
        public String getActivityName() {
            return currentActivityName;
        }

        private void updateActivityRef(Activity activity) {
            Activity prevActivity = (activityRef != null) ? activityRef.get() : null;
            if (prevActivity != null) {
                // currentActivityName takes the name of the Activity being replaced, not the new
                // one.
                currentActivityName = prevActivity.getClass().getName();
            }
            activityRef = new WeakReference<Activity>(activity);
        }

        private static void sendLifecycleBroadcast(Activity activity, String eventName, Bundle savedInstanceState) {
            try {
                // The Activity goes under key suffix "0"; the Bundle gets suffix "1" only when it
                // is non-null. On JSONException the error is logged and nothing is broadcast.
                Intent intent = new Intent(eventName)
                        .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, new JSONObject()
                                .put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName())
                                .toString())
                        .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "0", DeviceInfo.storeObject(activity, eventName));
                if (savedInstanceState != null) {
                    intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "1", DeviceInfo.storeObject(savedInstanceState, eventName));
                }

                LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
            catch (JSONException e) {
                LogUtils.LogError(TAG, decodeLifecycleString(LIFECYCLE_STRING_DATA[18], (byte) -LIFECYCLE_STRING_DATA[56],
                        (byte) (LIFECYCLE_STRING_DATA[13] - 1)) + e.getLocalizedMessage());
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            updateActivityRef(activity);

            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
            // never let the counters stay below one here
            if (createdCount <= 0) {
                createdCount = 1;
            }
            if (startedCount <= 0) {
                startedCount = 1;
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);

            // never let the counters stay below one here
            if (createdCount <= 0) {
                createdCount = 1;
            }
            if (startedCount <= 0) {
                startedCount = 1;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only fills an empty reference; later creations leave the resumed Activity in place.
            if (activityRef == null) {
                updateActivityRef(activity);
            }
            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, savedInstanceState);

            createdCount++;
            createdActivities.add(activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED, null);

            startedActivities.add(activity.getLocalClassName());
            // One decoded class name is left out of foreground counting; onActivityStopped skips
            // the same name, which keeps startedCount balanced.
            if (activity.getLocalClassName().equals(decodeLifecycleString(LIFECYCLE_STRING_DATA[71], LIFECYCLE_STRING_DATA[1],
                    (byte) -LIFECYCLE_STRING_DATA[59]))) {
                return;
            }

            ++startedCount;
            // if startedCount==1 -> the app just went into foreground...
            // if this is a configuration change, then don't fire the event
            if (startedCount == 1 && !changingConfigurations) {
                LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));

                LogUtils.LogDebug(TAG, decodeLifecycleString(LIFECYCLE_STRING_DATA[28], (byte) -LIFECYCLE_STRING_DATA[33],
                        LIFECYCLE_STRING_DATA[102]));
            }
            else {
                LogUtils.LogDebug(TAG, decodeLifecycleString((byte) (LIFECYCLE_STRING_DATA[28] + 1), (byte) 51,
                        LIFECYCLE_STRING_DATA[71]));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);

            // if this is a screen rotation we need to ignore all the calls
            changingConfigurations = activity.isChangingConfigurations();
            if (!startedActivities.contains(activity.getLocalClassName())) {
                return;
            }
            if (activity.getLocalClassName().equals(decodeLifecycleString(LIFECYCLE_STRING_DATA[71], LIFECYCLE_STRING_DATA[1],
                    (byte) -LIFECYCLE_STRING_DATA[59]))) {
                return;
            }

            startedActivities.remove(activity.getLocalClassName());
            --startedCount;
            // Nonzero means another tracked Activity is still started.
            if (startedCount != 0) {
                LogUtils.LogDebug(TAG, decodeLifecycleString((byte) (LIFECYCLE_STRING_DATA[28] + 1), (byte) 51,
                        LIFECYCLE_STRING_DATA[71]));
                return;
            }
            // we know that when startedCount==0 the app is in background
            if (!changingConfigurations) {
                LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                LogUtils.LogDebug(TAG, decodeLifecycleString(LIFECYCLE_STRING_DATA[28], LIFECYCLE_STRING_DATA[71],
                        LIFECYCLE_STRING_DATA[102]));
            }
            else {
                LogUtils.LogDebug(TAG, decodeLifecycleString((byte) (LIFECYCLE_STRING_DATA[28] + 1), (byte) 51,
                        LIFECYCLE_STRING_DATA[71]));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            sendLifecycleBroadcast(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Decrement comes first, so reaching 0 means this was the last created Activity.
            // Background is sent here only if onActivityStopped left startedCount above 0.
            createdCount--;
            if (createdActivities.contains(activity.getLocalClassName())) {
                if (createdCount != 0) {
                    createdActivities.remove(activity.getLocalClassName());
                    return;
                }
                // the last created activity is gone
                if (startedCount > 0) {
                    LogUtils.LogDebug(TAG, decodeLifecycleString(LIFECYCLE_STRING_DATA[28], (byte) (offsetSeed & 0x1d7),
                            LIFECYCLE_STRING_DATA[40]));
                    LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                }
            }

            createdActivities.remove(activity.getLocalClassName());
        }

        // Builds a string from the running differences stored in LIFECYCLE_STRING_DATA
        private static String decodeLifecycleString(byte lengthKey, byte offsetKey, short seed) {
            int position = 113 - offsetKey;
            int value = 115 - seed;
            byte[] data = LIFECYCLE_STRING_DATA;
            int length = 43 - lengthKey;
            byte[] chars = new byte[length];
            int last = length - 1;
            int index = 0;
            chars[index] = (byte) value;
            while (index != last) {
                index++;
                value = value + data[position] + 2;
                position++;
                chars[index] = (byte) value;
            }
            return new String(chars, 0).intern();
        }
    }

    /**
     * Used below API 14: it gets no lifecycle events, getActivity is always null and the name is
     * always empty.
     */
    static final class NoOpActivityTracker extends ActivityTracker {
        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public String getActivityName() {
            return "";
        }
    }
}
