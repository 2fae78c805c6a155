package com.soldalio.usbtuner;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the USB tuner bridge (a device, not rebuilt here): a tuner counts as attached while
 * the UsbManager lists an attached USB device: CheckDevice answers 0 then, NO_DEVICE otherwise (or
 * with no UsbManager). Init attaches the bridge to such a tuner, IsAttached tells whether it is
 * attached and SetDetach detaches it.
 */
public class Bridge {
    private static final int NO_DEVICE = 1;
    private static final Bridge bridge = new Bridge();
    private boolean attached;

    private Bridge() {
    }

    public static Bridge getBridge() {
        return bridge;
    }

    public int CheckDevice(UsbManager usbManager) {
        return (usbManager != null && !usbManager.getDeviceList().isEmpty()) ? 0 : NO_DEVICE;
    }

    public synchronized void Init(UsbManager usbManager, Context context, int deviceFilterResId) {
        attached = CheckDevice(usbManager) == 0;
    }

    public synchronized boolean IsAttached() {
        return attached;
    }

    public synchronized void SetDetach() {
        attached = false;
    }
}
