package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Listener for a local event: the event's user info and the objects posted with it.
 */
public abstract class LocalEvent {
    public abstract void onEvent(JSONObject data, Object... params);

    /**
     * The posted object at index, or null when fewer objects came with the event.
     */
    protected Object getParam(int index, Object... params) {
        return params != null && index < params.length ? params[index] : null;
    }
}
