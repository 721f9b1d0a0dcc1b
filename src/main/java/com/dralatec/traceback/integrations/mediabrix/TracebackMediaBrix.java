package com.dralatec.traceback.integrations.mediabrix;

import org.json.JSONObject;

public class TracebackMediaBrix {

    /**
     * Initializes the Traceback SDK for MediaBrix.
     */
    public static void initialize() {
        initialize(null);
    }

    /**
     * Initializes the Traceback SDK for MediaBrix.
     *
     * @param customData Not used by this integration.
     */
    public static void initialize(JSONObject customData) {
        MediaBrixInterstitial.setup();
    }
}
