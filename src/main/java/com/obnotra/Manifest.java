/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.obnotra;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.obnotra.permission.MAPS_RECEIVE";
    }
}
