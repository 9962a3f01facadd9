package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator of the Nokia UI API, which no registry serves. The host has no
 * vibrator, so each request is written to the standard output.
 */
public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        // No check is made here; the Nokia call rejects a freq outside 0 to 100.
        System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl: vibra stopped");
    }
}
