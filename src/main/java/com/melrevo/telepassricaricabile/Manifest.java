/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.melrevo.telepassricaricabile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melrevo.telepassricaricabile.permission.C2D_MESSAGE";
    }
}
