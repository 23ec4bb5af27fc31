/*
 * Holds the app's C2D_MESSAGE permission name as a constant, reached as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.belnonia.hyperion;

public final class Manifest {
    public static final class permission {
        @SuppressWarnings("UnusedDeclaration")
        public static final String C2D_MESSAGE = "com.belnonia.hyperion.permission.C2D_MESSAGE";
    }
}
