package com.daldaren.aoh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2D_MESSAGE under the app package; same value as the other Manifest
         * copy.
         */
        public static final String C2D_MESSAGE="com.daldaren.aoh.permission.C2D_MESSAGE";
    }
}
