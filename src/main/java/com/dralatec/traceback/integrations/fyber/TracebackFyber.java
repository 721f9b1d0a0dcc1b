/*
 * Public entry points that forward to FyberIntegration.initialize; the no-argument form passes
 * null.
 */
package com.dralatec.traceback.integrations.fyber;

import org.json.JSONObject;

public class TracebackFyber extends FyberIntegration {
    public static void initialize() {
        FyberIntegration.initialize(null);
    }

    public static void initialize(JSONObject data) {
        FyberIntegration.initialize(data);
    }
}
