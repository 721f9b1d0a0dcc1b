package com.dralatec.traceback;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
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
import com.dralatec.traceback.storage.EventStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK for a test, against the event server stand-in, and stops it after. The SDK keeps
 * its parts in statics, and Robolectric gives every test a new Application: each test starts
 * from a clean SDK.
 */
public final class TestSdk extends ExternalResource {
    public EventServer server;
    /**
     * The app's first Activity, which started the SDK.
     */
    public ActivityController<Activity> app;

    /**
     * Configures the SDK for the server and starts it from a plain app Activity, as an app does.
     */
    @Override
    protected void before() throws Throwable {
        server = new EventServer();
        reset();
        TracebackConfig.getInstance().setAdvertisingId("app-key");
        TracebackConfig.getInstance().setDeviceId(server.url());
        app = Robolectric.buildActivity(Activity.class).setup();
        CrashReporter.getInstance().initialize(app.get());
        idle();
    }

    /**
     * Lets the uploads under way end, closes the SDK's database and stops the server.
     */
    @Override
    protected void after() {
        try {
            ExecutorService uploads = (ExecutorService) field(CrashReporter.getInstance(), "uploader");
            uploads.shutdown();
            uploads.awaitTermination(10, TimeUnit.SECONDS);
            Object keeva = field(CrashReporter.getInstance().getCredentials(), "keevaStore");
            ((SQLiteDatabase) field(keeva, "db")).close();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            server.close();
        }
    }

    private static void reset() throws Exception {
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

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's queue for the given time, as the running app would.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main thread's queue until the condition holds, for ten seconds at most: work that
     * background threads hand to the main thread gets done meanwhile.
     */
    public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(10);
            idle();
        }
        return true;
    }

    public static EventStore store() throws Exception {
        return (EventStore) field(CrashReporter.getInstance(), "eventStore");
    }

    /**
     * Waits for the server to have received count events, and returns the data of the last one,
     * which went to the URL of its name.
     */
    public JSONObject lastData(int count) throws Exception {
        List<EventServer.Post> posts = server.await(count);
        Assert.assertEquals(count, posts.size());
        Assert.assertTrue(sentUnderItsName(posts.get(count - 1)));
        return posts.get(count - 1).body.getJSONObject("data");
    }

    /**
     * Whether the post went to the server URL that its event's name gives.
     */
    public static boolean sentUnderItsName(EventServer.Post post) throws Exception {
        return new URL(TracebackConfig.getInstance().buildIdentifier(post.body.getString("name"))).getPath().equals(post.path);
    }

    /**
     * Whether some object within json, itself included, holds all the values.
     */
    public static boolean holds(JSONObject json, Object... values) {
        List<Object> found = new ArrayList<Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            Object value = json.opt(keys.next());
            if (value instanceof JSONObject && holds((JSONObject) value, values)) {
                return true;
            }
            found.add(value);
        }
        return found.containsAll(Arrays.asList(values));
    }

    /**
     * Listens to a local event and keeps what each delivery brought: its data, then its objects.
     */
    public static List<Object[]> listen(String name) {
        final List<Object[]> heard = new ArrayList<Object[]>();
        LocalEventManager.register(name, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Object[] delivery = new Object[params.length + 1];
                delivery[0] = data;
                System.arraycopy(params, 0, delivery, 1, params.length);
                heard.add(delivery);
            }
        });
        return heard;
    }
}
