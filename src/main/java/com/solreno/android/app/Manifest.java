/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.solreno.android.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solreno.android.app.permission.C2D_MESSAGE";
    }
}
