package com.dralatec.DralatecApp;

/**
 * Automatically generated file. DO NOT MODIFY
 * */
public final class Manifest {
    public static final class permission {
        /**
         * Same string as com.daldaren.aoh.Manifest; both name the one app-package permission.
         */
        public static final String C2D_MESSAGE="com.daldaren.aoh.permission.C2D_MESSAGE";
    }
}
