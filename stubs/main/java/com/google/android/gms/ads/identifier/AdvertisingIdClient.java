/*
 * Stand-in for Google Play Services' AdvertisingIdClient, which no registry here serves. It acts
 * as on a device without Play Services: the lookup always fails, so callers fall back.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Play Services is not available");
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
