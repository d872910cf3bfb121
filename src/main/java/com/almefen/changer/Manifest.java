/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.almefen.changer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.monte.change.voice.effects.permission.C2D_MESSAGE";
    }
}
