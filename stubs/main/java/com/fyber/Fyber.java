/*
 * Stand-in for the Fyber ad SDK (an ad service, not rebuilt): it keeps the app id it was started
 * with in its config object, as the text "AppId - " and the id's digits.
 */
package com.fyber;

public final class Fyber {
    public static final String RELEASE_VERSION_STRING = "stand-in";

    private static a configs = new a(null);

    public static void start(String appId) {
        configs = new a(appId);
    }

    public static a getConfigs() {
        return configs;
    }

    /**
     * The SDK's config object.
     */
    public static final class a {
        private final String credentials;

        a(String appId) {
            this.credentials = appId != null ? "AppId - " + appId : null;
        }
    }
}
