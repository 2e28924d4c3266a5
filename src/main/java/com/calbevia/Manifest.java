/*
 * Holds the custom maps-receive permission name as a nested constant.
 */
package com.calbevia;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.calbevia.permission.MAPS_RECEIVE";
    }
}
