package com.dralatec.traceback;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.activity.ActivityTracker;
import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.LocalBroadcaster;
import com.dralatec.traceback.activity.TouchOverlay;
import com.dralatec.traceback.activity.TracebackConfig;
import com.dralatec.traceback.integrations.fyber.FyberIntegration;
import com.dralatec.traceback.integrations.mediabrix.MediaBrixInterstitial;
import com.dralatec.traceback.server.EventServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK keeps its parts in statics, and Robolectric gives every test a new Application: each
 * test starts from a clean SDK.
 */
public final class TestSdk {

    public static void reset() throws Exception {
        Class<?>[] singletons = {ActivityTracker.class, CrashReporter.class, TouchOverlay.class, LocalBroadcaster.class,
                TracebackConfig.class, FyberIntegration.class, MediaBrixInterstitial.class, DeviceInfo.class};
        for (Class<?> type : singletons) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers()) && !(value instanceof byte[])
                        && (field.getType() == type || field.getType() == String.class)) {
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Configures the SDK for the server and starts it from a plain app Activity, as an app does.
     */
    public static Activity start(EventServer server) throws Exception {
        reset();
        TracebackConfig.getInstance().setAdvertisingId("app-key");
        TracebackConfig.getInstance().setDeviceId(server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrashReporter.getInstance().initialize(activity);
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
