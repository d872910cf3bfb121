package com.facebook.ads;

/**
 * Stand-in for the ad network's settings; test devices are not registered anywhere.
 */
public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
