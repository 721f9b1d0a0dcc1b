package com.dralatec.traceback.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * This class contains the methods to add a general Overlay over each Activity.
 * This will be used to collect all touch events.
 */
public final class TouchOverlay {
    /**
     * Fixed id lets addOverlay find an overlay already attached, so an Activity that already holds
     * one is not given another.
     */
    private static final int DRALATEC_TOUCH_OVERLAY_ID = 160764468;

    // Singleton
    private static TouchOverlay instance = null;

    private MotionEvent lastTouchEvent;

    private TouchOverlay() {
    }

    public static synchronized TouchOverlay getInstance() {
        if (instance == null) {
            instance = new TouchOverlay();
        }
        return instance;
    }

    public void init() {
        // Every Activity created after init gets an overlay; getParam(0, ...) must be that
        // Activity.
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = (Activity) getParam(0, params);
                instance.addOverlay(activity);
            }
        });

        // Also cover the activity that is already current.
        addOverlay(IntegrationUtils.getCurrentActivity());
    }

    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    private void addOverlay(Activity activity) {
        View view = activity.findViewById(DRALATEC_TOUCH_OVERLAY_ID);

        if (view == null) {
            RelativeLayout layout = new RelativeLayout(activity) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
                    // Keeps a copy of only the most recent event, overwritten on each touch: the
                    // framework recycles the dispatched one. The copy takes the touch's screen
                    // coordinates, not the overlay's own. Returning super's result leaves the event
                    // to the views underneath instead of taking it.
                    lastTouchEvent = MotionEvent.obtain(motionEvent);
                    lastTouchEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
                    return super.onInterceptTouchEvent(motionEvent);
                }
            };
            layout.setId(DRALATEC_TOUCH_OVERLAY_ID);

            // Add the overlay to the top of the hierarchy
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The content root can be missing; then nothing is attached and the id lookup
                    // finds nothing on a later call.
                    ViewGroup vg = activity.findViewById(android.R.id.content);
                    if (vg != null) {
                        vg.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                }
            });
        }

    }
}
