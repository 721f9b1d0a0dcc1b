/*
 * Checks under Robolectric that activity lifecycle steps become local events, and that the app
 * goes to the background only when none of its activities is started. Each test opens its listener
 * lists through TestSdk before it drives any activity. It then idles the main looper so that
 * posted events are delivered before the list sizes are read. The rule's sdk.app is an activity
 * controller that the tests pause, stop, restart and recreate. The last test sends a touch through
 * a real decor view and reads it back from TouchOverlay.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dralatec.traceback.activity.TouchOverlay;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The activities' lifecycle as local events, and the touch overlay on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /**
     * Each test relies on this rule for the SDK and the activity in sdk.app, and the counts
     * asserted below assume that no earlier events were captured.
     */
    @Rule
    public final TestSdk sdk = new TestSdk();

    @Test
    public void lifecycleGivesLocalEventsAndForegroundBackground() {
        // Each list collects the arguments of every post of one event name. As the asserts read
        // them, entry [0] is the event data and entry [1] is the activity.
        List<Object[]> resumed = TestSdk.listen(LocalEventConsts.EVENT_ACTIVITY_RESUMED);
        List<Object[]> paused = TestSdk.listen(LocalEventConsts.EVENT_ACTIVITY_PAUSED);
        List<Object[]> stopped = TestSdk.listen(LocalEventConsts.EVENT_ACTIVITY_STOPPED);
        List<Object[]> background = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_BACKGROUND);
        List<Object[]> foreground = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_FOREGROUND);

        // Pausing and then stopping the only activity leaves none started, so the test expects one
        // background event and no foreground one.
        sdk.app.pause().stop();
        TestSdk.idle();
        assertEquals(1, paused.size());
        // The event's second argument is the activity object itself, not a name or a copy.
        assertSame(sdk.app.get(), paused.get(0)[1]);
        assertEquals(1, stopped.size());
        assertEquals(1, background.size());
        assertEquals(0, foreground.size());

        // Restart and resume bring the same activity back, which must give exactly one foreground
        // event.
        sdk.app.restart().resume();
        TestSdk.idle();
        assertEquals(1, foreground.size());
        assertEquals(1, resumed.size());
        // The resumed event's data names the activity by its class name, and sdk.app holds a plain
        // android.app.Activity.
        assertEquals(Activity.class.getName(), ((JSONObject) resumed.get(0)[0]).optString(LocalEventConsts.EVENT_KEY_ACTIVITY));
    }

    @Test
    public void secondActivityKeepsTheAppInForeground() {
        List<Object[]> background = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_BACKGROUND);
        List<Object[]> foreground = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_FOREGROUND);
        // The second activity is fully set up while the first is only paused, so at every step at
        // least one activity is started and neither transition may fire.
        sdk.app.pause();
        ActivityController<OtherActivity> second = Robolectric.buildActivity(OtherActivity.class).setup();
        sdk.app.stop();
        second.pause();
        sdk.app.restart().resume();
        // Stopping and destroying the second activity after the first has resumed still leaves one
        // activity started.
        second.stop().destroy();
        TestSdk.idle();

        assertEquals(0, foreground.size());
        assertEquals(0, background.size());
    }

    @Test
    public void configurationChangeIsNoBackground() {
        List<Object[]> background = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_BACKGROUND);
        List<Object[]> foreground = TestSdk.listen(LocalEventConsts.EVENT_APP_TO_FOREGROUND);
        List<Object[]> created = TestSdk.listen(LocalEventConsts.EVENT_ACTIVITY_CREATED);
        sdk.app.pause();
        // recreate() destroys and rebuilds the activity the way a configuration change does. The
        // new instance gives one created event while the app stays in the foreground.
        sdk.app.recreate();
        TestSdk.idle();

        assertEquals(1, created.size());
        assertEquals(0, foreground.size());
        assertEquals(0, background.size());
    }

    @Test
    public void overlayKeepsTheLastTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSdk.idleFor(100);
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 134f, 0);
        // The touch goes in through the decor view, so it passes through whatever the SDK has
        // added to the window.
        activity.getWindow().getDecorView().dispatchTouchEvent(touch);
        // The framework recycles a dispatched event and hands it out again.
        touch.recycle();
        // After recycle(), obtaining a new event may return the same pooled object filled with
        // other values. The asserts then prove that the overlay kept its own copy of the down
        // event (time now, ACTION_DOWN) and not the reference.
        MotionEvent.obtain(now + 50, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0);

        MotionEvent last = TouchOverlay.getInstance().getLastTouchEvent();
        assertEquals(now, last.getEventTime());
        assertEquals(MotionEvent.ACTION_DOWN, last.getAction());
    }

    /**
     * A second activity class of the app.
     */
    public static class OtherActivity extends Activity {
    }
}
