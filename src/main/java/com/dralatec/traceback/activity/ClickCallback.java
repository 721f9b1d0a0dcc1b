package com.dralatec.traceback.activity;

/**
 * Handed on with a clicked event, to the listeners of that event.
 */
public interface ClickCallback {
}
