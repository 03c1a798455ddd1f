/*
 * Receives detector events: names of added or removed volumes and devices, and a notification
 * handle when removal of a registered device is requested.
 */
package com.renrilin.os.win.detect;

import com.sun.jna.platform.win32.WinUser;

public interface IDetectorWindowCallback {
    public void detectorVolumeAdded(String volumeName);

    public void detectorVolumeRemoved(String volumeName);

    public void detectorDeviceAdded(String deviceName);

    public void detectorDeviceRemoved(String deviceName);

    public void deviceRemoveRequested(WinUser.HDEVNOTIFY heDevNotify);
}
