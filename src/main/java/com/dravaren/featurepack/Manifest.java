/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.dravaren.featurepack;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "com.g5e.nineclues2.android.full.permission.C2D_MESSAGE";
    }
}
