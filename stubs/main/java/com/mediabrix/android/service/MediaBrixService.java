/*
 * Stand-in for the MediaBrix service (an ad service, not rebuilt): the app id it was started with;
 * it loads no zones.
 */
package com.mediabrix.android.service;

import com.mediabrix.android.workflow.AdState;

public final class MediaBrixService {
    private static String appId;

    public static void initialize(String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }

    public static AdState getByZone(String zoneId) {
        return null;
    }
}
