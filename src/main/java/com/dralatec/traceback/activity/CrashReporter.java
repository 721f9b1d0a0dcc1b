package com.dralatec.traceback.activity;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.event.AdEventTracker;
import com.dralatec.traceback.event.StoredEvent;
import com.dralatec.traceback.network.JsonPostClient;
import com.dralatec.traceback.network.NetworkStateReceiver;
import com.dralatec.traceback.storage.EventStore;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's hub: initialize starts and joins every part; ad events are stored here and uploaded
 * to the server.
 */
public final class CrashReporter {
    private static final String TAG = CrashReporter.class.getName();
    private static final String EVENT_KEY_PREFIX = "event.";
    private static final int UPLOAD_LIMIT = 100;

    private static CrashReporter instance;

    private Context context;
    private KeevaStorage credentials;
    private EventStore eventStore;
    /**
     * One thread, so uploads run one at a time and off the main thread.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Starts the SDK from the app's first Activity.
     */
    public void initialize(Activity activity) {
        context = activity.getApplicationContext();
        TracebackConfig config = TracebackConfig.getInstance();
        credentials = new KeevaStorage(config.getAppName(), config.getAppVersion());
        eventStore = new EventStore(TAG, EVENT_KEY_PREFIX, credentials);

        ActivityTracker.create(activity);
        TouchOverlay.getInstance().init();
        new AdEventTracker().registerListeners(context);
        context.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalEventManager.register(LocalEventConsts.EVENT_NETWORK_CONNECTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                upload();
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                processInstalledApps();
            }
        });

        processInstalledApps();
        upload();
    }

    private void processInstalledApps() {
        AdEventTracker.processInstalledApps(context.getPackageManager().getInstalledApplications(0));
    }

    public Context getContext() {
        return context;
    }

    public KeevaStorage getCredentials() {
        return credentials;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package's first install time, or 0 when it is unknown.
     */
    public long getInstallTime(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Stores the event and starts an upload. Nothing is stored while the SDK is not configured.
     */
    public void dispatchEvent(String name, JSONObject data, JSONObject metadata) throws JSONException {
        JSONObject event = DeviceInfo.buildDeviceInfo(false);
        if (event == null) {
            return;
        }
        event.put("name", name).put("data", data).put("metadata", metadata);
        eventStore.add(new StoredEvent(EventStore.wrapWithId(event), false));
        upload();
    }

    private void upload() {
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                sendStoredEvents();
            }
        });
    }

    /**
     * Posts the stored events oldest first; each one the server answers with 200 is removed, and
     * any other answer ends the upload, keeping the rest for the next one.
     */
    private void sendStoredEvents() {
        if (!NetworkStateReceiver.isNetworkAvailable()) {
            return;
        }
        PriorityQueue<StoredEvent> events = eventStore.getEvents(UPLOAD_LIMIT);
        while (events != null && !events.isEmpty()) {
            StoredEvent event = events.poll();
            try {
                JSONObject body = DeviceInfo.buildDeviceInfo(true);
                DeviceInfo.mergeJson(body, event.getEventData());
                HttpResponse response = JsonPostClient.postJson(body,
                        TracebackConfig.getInstance().buildIdentifier(event.getEventData().getString("name")));
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return;
                }
                eventStore.remove(event);
            } catch (Exception e) {
                LogUtils.LogError(TAG, e.toString());
                return;
            }
        }
    }
}
