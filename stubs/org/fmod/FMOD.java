package org.fmod;

import android.content.Context;

/**
 * Stand-in for the Java side of the FMOD audio engine, which is not to be had here; mylibrary
 * plays and renders through libsox instead, so there is nothing to set up.
 */
public class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
