// Stand-in for Audience Network's AdSettings: test devices are ignored, no ad ever fills.
package com.facebook.ads;

public class AdSettings {
    /**
     * Ignored here, unlike the SDK, which records the device as a test device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
