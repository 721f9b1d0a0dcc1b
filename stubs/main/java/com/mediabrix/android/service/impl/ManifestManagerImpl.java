/*
 * Stand-in for MediaBrix's manifest manager (an ad service, not rebuilt): its manifest names a
 * developer with no code.
 */
package com.mediabrix.android.service.impl;

public final class ManifestManagerImpl {
    private static final ManifestManagerImpl instance = new ManifestManagerImpl();

    public static ManifestManagerImpl getInstance() {
        return instance;
    }

    public Manifest getManifest() {
        return new Manifest(new Developer(null));
    }

    public static final class Manifest {
        private final Developer developer;

        Manifest(Developer developer) {
            this.developer = developer;
        }

        public Developer getDeveloper() {
            return developer;
        }
    }

    public static final class Developer {
        private final String code;

        Developer(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
