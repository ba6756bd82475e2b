// Stand-in for Nokia's UI API class of the same name (a vibrator is a device; the real jar is not served).
// Only the member that ScriptVm calls. It is compiled with the build but left out of the MIDlet jar.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here; Nokia's vibrates the device.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
