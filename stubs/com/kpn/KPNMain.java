package com.kpn;

import android.app.Activity;

/**
 * Stand-in for the push and promotion service's entry point; start does nothing.
 */
public class KPNMain {

    public static final KPNMain INSTANCE = new KPNMain();

    public void start(Activity activity) {
    }
}
