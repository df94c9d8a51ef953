/*
 * Holds the permission name string that the app uses for C2D messages.
 */
package com.obdaria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obdaria.permission.C2D_MESSAGE";
    };
}
