package com.dralatec.traceback;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.activity.DeviceInfo;
import com.dralatec.traceback.activity.LocalBroadcaster;

import org.json.JSONObject;

/**
 * Registers listeners for local events and posts them, within the SDK's process.
 */
public final class LocalEventManager {

    public static void register(String name, LocalEvent event) {
        DeviceInfo.registerEventReceiver(CrashReporter.getInstance().getContext(), name, event);
    }

    /**
     * The user info travels as its text; each object is kept by DeviceInfo until every listener
     * has had it, and travels as its key, numbered from 0.
     */
    public static void post(String name, JSONObject data, Object... objects) {
        Intent intent = new Intent(name).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, data.toString());
        for (int i = 0; i < objects.length; i++) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i, DeviceInfo.storeObject(objects[i], name));
        }
        Context context = CrashReporter.getInstance().getContext();
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }
}
