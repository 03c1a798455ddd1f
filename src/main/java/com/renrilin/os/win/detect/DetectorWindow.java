package com.renrilin.os.win.detect;

import com.renrilin.jna.platform.win32.DBT2;
import com.renrilin.jna.platform.win32.Kernel32_2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * DetectorWindow detects volumes and devices being added and removed. Behind the scenes it
 * creates a hidden window to catch Windows events.
 */
class DetectorWindow implements WinUser.WindowProc {

    private static final Logger log = LoggerFactory.getLogger(DetectorWindow.class);

    /**
     * Messages at or above WM_APP are free for application use, so the private exit message cannot
     * collide with system messages.
     */
    private static final int WM_APP = 0x8000;

    private static final int WM_PLEASEEXIT = WM_APP + 1;

    private String windowClass;

    private WinDef.HMODULE hInst;

    private WinDef.HWND hWnd;

    private WinUser.HDEVNOTIFY hDevNotify;

    private final IDetectorWindowCallback callback;

    private final BlockingQueue<QueueItem> queue = new LinkedBlockingQueue<QueueItem>();

    protected QueueConsumer queueWorker;

    protected WindowConsumer windowWorker;

    public DetectorWindow(IDetectorWindowCallback callback) {
        this.callback = callback;
    }

    public void start() {
        log.debug("Starting DetectionWindow");

        // A worker is only replaced when absent or stopped, so calling start twice does not spawn
        // duplicate threads.
        if (queueWorker == null || !queueWorker.isRunning()) {
            // Create and kick off secondary worker thread that will handle real work
            queueWorker = new QueueConsumer();
            queueWorker.start(true);
        }

        if (windowWorker == null || !windowWorker.isRunning()) {
            // Create and kick off the secondary message loop thread
            windowWorker = new WindowConsumer();
            windowWorker.start(true);
        }

    }

    public void stop() {
        log.debug("Stopping DetectionWindow");

        // Tell the worker threads to exit so their messageloop get killed.

        if (windowWorker != null) {
            // Stopping the window worker posts WM_PLEASEEXIT so its blocking GetMessage loop
            // returns.
            windowWorker.stop();
            windowWorker = null;
        }

        if (queueWorker != null) {
            queueWorker.stop();
            // The queue worker blocks in queue.take, so it must be interrupted as well as stopped
            // to exit.
            queueWorker.interrupt();
            queueWorker = null;
        }

    }

    /**
     * Callback that Windows calls whenever a device changese state.
     */
    public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        switch (uMsg) {

            case WinUser.WM_DEVICECHANGE:
                // Hook any WM_DEVICECHANGE events and try to handle them generically
                WinDef.LRESULT lResult = onDeviceChange(wParam, lParam);
                // A null result means the event was not handled and falls through to
                // DefWindowProc.
                if (lResult != null) {
                    return lResult;
                }
                break;

            // >>>>>> Standard things that always need to be here
            case WinUser.WM_DESTROY:
                User32.INSTANCE.PostQuitMessage(0);
                return new WinDef.LRESULT(0);

            case WM_PLEASEEXIT:
                log.debug("WM_PLEASEEXIT received");
                User32.INSTANCE.PostQuitMessage(0);
                return new WinDef.LRESULT(0);
            // <<<<<< Standard things that always need to be here

            default:
        }

        // give the default behavior if we haven't explicitly handled
        return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
    }

    /**
     * Initialize the window helper to receive notifications. Call this in the same thread that will do the message
     * pump.
     *
     * @return true if initialization is successful
     */
    protected boolean initialize() {
        // Build a new window and register with OS to receive callbacks
        windowClass = "Code42WindowClass";

        // Get module handle for this module
        hInst = Kernel32_2.INSTANCE.GetModuleHandle("");

        // Create WNDCLASSEX (similar to C WNDCLASSEX)
        WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
        wClass.hInstance = hInst;
        // This object becomes the window procedure, so callback receives every message for the
        // window.
        wClass.lpfnWndProc = this;
        wClass.lpszClassName = windowClass;

        WinDef.ATOM classAtom = User32.INSTANCE.RegisterClassEx(wClass);
        if (classAtom.longValue() == 0) {
            checkLastError("RegisterClassEx");
            log.debug("RegisterClassEx failed");
            return false;
        }

        hWnd = User32.INSTANCE.CreateWindowEx(
                8 /* WS_EX_TOPMOST */, windowClass,
                "Code42 hidden helper window used only to catch windows events", 0, 0, 0, 0, 0, null, null, hInst, null);
        if (hWnd == null) {
            checkLastError("CreateWindowEx");
            log.debug("CreateWindowEx failed");
            return false;
        }

        // Register for Device notifications
        DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
        notificationFilter.dbcc_size = notificationFilter.size();
        notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
        // Filters broadcasts to volume device interface arrivals and removals.
        notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_VOLUME;

        // Set up a handler to handle device add/remove notifications through Windows callbacks
        hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, 0);
        if (hDevNotify == null) {
            checkLastError("RegisterDeviceNotification");
            log.debug("RegisterDeviceNotification failed");
            return false;
        }

        return true;
    }

    /**
     * Used to register particular devices to be monitored. Most devices are detected and handled automatically once
     * this class is started, but some still require registration of their particular device handles to do cleanup
     * appropriately.
     * 
     * @param devicePath Path to device to monitor
     * @return HDEVNOTIFY object used to unregister this monitoring.
     */
    public WinUser.HDEVNOTIFY registerDevice(String devicePath) {

        WinNT.HANDLE handle = WinBase.INVALID_HANDLE_VALUE;
        WinUser.HDEVNOTIFY notifyHandle = null;

        try {
            log.debug("registerDevice: " + devicePath);
            
            // Open device so that we can set up a handle to it to do device monitoring (for this particular device)
            handle = Kernel32_2.INSTANCE.CreateFile(devicePath, 0, WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE, null, WinNT.OPEN_EXISTING, 0, null);
            if (handle == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Unable to open device: {}, err: {}", devicePath, Kernel32_2.INSTANCE.GetLastError());
                return notifyHandle;
            }

            // Register for device notifications
            DBT2.DEV_BROADCAST_HANDLE notificationFilter = new DBT2.DEV_BROADCAST_HANDLE();
            notificationFilter.dbch_size = notificationFilter.size();
            notificationFilter.dbch_devicetype = DBT.DBT_DEVTYP_HANDLE;
            notificationFilter.dbch_handle = handle;

            notifyHandle = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, 0);
            if (notifyHandle == null) {
                checkLastError("RegisterDeviceNotification (registerDevice)");
                log.warn("Error regisering for device notifications for: " + devicePath);
            }
        } catch (Exception e) {
            // Exceptions are logged, not propagated.
            log.warn("Unable to register for device notifications: {}", devicePath, e);
        } finally {
            // #Caller is responsible for closing this file handle!
            if (handle != WinBase.INVALID_HANDLE_VALUE) {
                Kernel32_2.INSTANCE.CloseHandle(handle);
            }
        }

        // Null when the device could not be opened or registration failed.
        return notifyHandle;
    }

    /**
     * Stop monitoring particular device.
     * @param notifyHandle returned from DetectorWindow.registerDevice 
     */
    public void unregisterDevice(WinUser.HDEVNOTIFY notifyHandle) {
        boolean ret = User32.INSTANCE.UnregisterDeviceNotification(notifyHandle);
        if (!ret) {
            checkLastError("UnregisterDeviceNotification");
            log.debug("unregisterDevice failed");
        }
    }

    private void cleanup() {

        // NOTE: It's critical that we not crash in this method or else the app won't exit cleanly

        // Unregister our device change handler so we stop receiving notifications on one path
        if (hDevNotify != null) {
            User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
            hDevNotify = null;
        }

        // Session notification is unregistered whenever a window exists.
        if (hWnd != null) {
            Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
        }

        // The window is destroyed before its class is unregistered, as unregistering fails while
        // a window of the class still exists.
        if (hWnd != null) {
            User32.INSTANCE.DestroyWindow(hWnd);
            hWnd = null;
        }

        if (windowClass != null) {
            User32.INSTANCE.UnregisterClass(windowClass, hInst);
            hInst = null;
        }

    }

    /**
     * Called when WM_DEVICECHANGE event occurs, but optimized for our particular use of it.
     *
     * @param wParam wParam of WM_DEVICECHANGE event
     * @param lParam lParam of WM_DEVICECHANGE event
     * @return non-null if handled, null otherwise
     */
    protected WinDef.LRESULT onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        try {
            // Runs on the message pump thread; exceptions are caught so a bad event cannot escape
            // back into native code.
            switch (wParam.intValue()) {

                // Ignored
                case DBT.DBT_DEVNODES_CHANGED:
                    return null;

                case DBT.DBT_DEVICEARRIVAL:
                    return onDeviceChange(lParam, true);

                case DBT.DBT_DEVICEREMOVECOMPLETE:
                    return onDeviceChange(lParam, false);

                case DBT.DBT_DEVICEQUERYREMOVE:
                    // A query-remove is reported as a removal, before the device actually goes
                    // away.
                    return onDeviceChange(lParam, false);

                case DBT.DBT_CUSTOMEVENT:
                    return onCustomEvent(lParam);

                default:
                    log.debug("Unknown WM_DEVICECHANGE message received: {}", wParam.intValue());
            }
        } catch (Exception e) {
            log.warn("Exception handling onDeviceChange notification", e);
        }

        return null;
    }

    private WinDef.LRESULT onCustomEvent(WinDef.LPARAM lParam) {
        DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());
        // Only handle-based events carry an event GUID; the header is re-read as
        // DEV_BROADCAST_HANDLE from the same pointer.
        if (bhdr.dbch_devicetype == DBT.DBT_DEVTYP_HANDLE) {
            DBT2.DEV_BROADCAST_HANDLE dbh = new DBT2.DEV_BROADCAST_HANDLE(bhdr.getPointer());

            if (GUID_IO_VOLUME_LOCK.equals(dbh.dbch_eventguid)) {
                callback.deviceRemoveRequested(dbh.dbch_hdevnotify);
                // Volume lock requests are forwarded with the notify handle from registerDevice so
                // the callback can identify the device.
                return new WinDef.LRESULT(1L);

            } else {
                log.debug("Unhandled DBT_CUSTOMEVENT message received. eventGuid = {}", dbh.dbch_eventguid.toGuidString());
            }
        } else {
            log.debug("Unhandled DBT_CUSTOMEVENT message received");
        }
        return null;
    }

    /**
     * Called when WM_DEVICECHANGE event occurs.
     *
     * @param lParam value of LPARAM received on WM_DEVICECHANGE event
     * @param isAdd true if dealing with an add, false otherwise
     * @return non-null if handled, null otherwise
     */
    protected WinDef.LRESULT onDeviceChange(WinDef.LPARAM lParam, boolean isAdd) {

        DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());

        switch (bhdr.dbch_devicetype) {
            case DBT.DBT_DEVTYP_OEM:
            case DBT.DBT_DEVTYP_PORT:
                break;

            case DBT.DBT_DEVTYP_VOLUME:
                DBT.DEV_BROADCAST_VOLUME bvl = new DBT.DEV_BROADCAST_VOLUME(bhdr.getPointer());
                // Bit n of the unit mask stands for drive letter n, e.g. mask 0b10100 reports C:
                // and E:.
                int logicalDriveAffected = bvl.dbcv_unitmask;
                int driveLetterIndex = 0;
                while (logicalDriveAffected != 0) {
                    if (0 != (logicalDriveAffected & 0x1)) {
                        String drive = String.format("%c:", (char) ((int) 'A' + driveLetterIndex)); // A, B, C, D, E F, ...
                        volumeChanged(isAdd, drive);
                    }
                    // Unsigned shift so that a set top bit does not loop forever by sign
                    // extension.
                    logicalDriveAffected >>>= 1; // Keep shifting right
                    driveLetterIndex++;
                }
                break;

            case DBT.DBT_DEVTYP_DEVICEINTERFACE:
                DBT.DEV_BROADCAST_DEVICEINTERFACE bdif = new DBT.DEV_BROADCAST_DEVICEINTERFACE(bhdr.getPointer());
                deviceChanged(isAdd, bdif.getDbcc_name());
                break;

            case DBT.DBT_DEVTYP_HANDLE:
                DBT2.DEV_BROADCAST_HANDLE dbh = new DBT2.DEV_BROADCAST_HANDLE(bhdr.getPointer());
                callback.deviceRemoveRequested(dbh.dbch_hdevnotify);
                break;

            default:
                return null; // We don't handle those, so let callback know we didn't deal with it
        }

        // Handled, return non-null indicating success
        return new WinDef.LRESULT(1L);
    }

    private void deviceChanged(boolean isAdd, String deviceName) {
        log.debug("deviceChanged: {}", deviceName);
        QueueItem.Action action = isAdd ? QueueItem.Action.devicedAdded : QueueItem.Action.deviceRemoved;
        QueueItem item = new QueueItem(action, deviceName);
        try {
            // Volume and device changes are queued so the window procedure returns quickly and
            // callbacks run on the queue thread.
            queue.put(item);
        } catch (InterruptedException e) {
            log.warn("Unexepected exception while adding item to queue: {}", deviceName, e);
        }
    }

    private void volumeChanged(boolean isAdd, String volumeName) {
        log.debug("volumeChanged: {}", volumeName);
        QueueItem.Action action = isAdd ? QueueItem.Action.volumeAdded : QueueItem.Action.volumeRemoved;
        QueueItem item = new QueueItem(action, volumeName);
        try {
            queue.put(item);
        } catch (InterruptedException e) {
            log.warn("Unexepected exception while adding item to queue: {}", volumeName, e);
        }
    }

    /**
     * Check for an error with that last Windows native call and log it if there is one. Only call this after doing some
     * (N)native code so it's got something to actaully check for.
     *
     * @param caller string that represents more details about what caused error
     * @return errorCode (0 for success)
     */
    private int checkLastError(String caller) {
        // Must be read right after the failing native call, before any other call can overwrite
        // the thread's last error.
        int rc = Kernel32_2.INSTANCE.GetLastError();
        if (rc != 0) { // 0 is success
            log.warn(caller + " error: " + rc);
        }
        return rc;
    }

    private void processItem(QueueItem item) {
        try {
            switch (item.action) {
                case deviceRemoved:
                    callback.detectorDeviceRemoved(item.data);
                    break;
                case devicedAdded:
                    callback.detectorDeviceAdded(item.data);
                    break;
                case volumeAdded:
                    callback.detectorVolumeAdded(item.data);
                    break;
                case volumeRemoved:
                    callback.detectorVolumeRemoved(item.data);
                    break;
                default:
                    log.warn("Unsupported action: {}", item.action);
                    break;
            }
        } catch (Exception e) {
            log.warn("Exception while processing queue item", e);
        }
    }

    protected void messagePump(AWorker worker) {
        // Windows message loop must be in same thread or windows will give error 1412
        // The message loop processes any Windows messages that have been posted to the queue associated with the
        // current window.  We use a userMessage to signal that we're trying to get this message pump to thread to
        // exit.  GetMessage blocks until there are messages.  It will return -1 when there is an error and 0 when it
        // is told to quit (either we get some message or WM_DESTROY calls PostQuitMessage which signals that
        // GetMessage should return 0).

        WinUser.MSG msg = new WinUser.MSG();
        // Exits on WM_QUIT (0), on error (-1), or once the worker is stopped after the next
        // message arrives.
        while (User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) > 0 && worker.isRunning()) {
            User32.INSTANCE.TranslateMessage(msg);
            User32.INSTANCE.DispatchMessage(msg);
        }

        log.debug("Exiting message pump");
    }

    protected void postStopMessage() {
        // Wakes the pump thread, which may be blocked in GetMessage, so it can see the stop.
        User32.INSTANCE.PostMessage(hWnd, WM_PLEASEEXIT, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
    }

    // Simple class for putting into the queue of things we have to process.
    private static class QueueItem {

        public enum Action {
            volumeAdded, volumeRemoved, devicedAdded, deviceRemoved
        };

        public final Action action;

        public final String data;

        public QueueItem(Action action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    /**
     * Here we will pull messages from any producer (windows).
     * This is a single-producer, single-consumer queue.
     * Windows produces these item by calling deviceChanged/volumeChanged
     */
    private class QueueConsumer extends AWorker {

        public QueueConsumer() {
            super("DetectorWindow_Queue");
        }

        @Override
        protected void doWork() throws Throwable {
            // Blocks until an item arrives; interruption by stop ends the wait.
            QueueItem item = queue.take();
            processItem(item);
        }

        @Override
        protected boolean handleException(Throwable t) {
            if (!(t instanceof InterruptedException)) {
                log.warn("Exception in QueueConsumer thread", t);
            }
            // Returning true for every throwable, interruptions included, which are not logged.
            return true;
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }

    }

    /**
     * Here we will instantiate a window and pump messages from it.
     * These messages will be consumed in callback and put into async queue for processing.
     */
    private class WindowConsumer extends AWorker {

        public WindowConsumer() {
            super("DetectorWindow_MessagePump");
        }

        @Override
        protected void doWork() throws Throwable {
            try {
                // Window creation, pumping and cleanup all run on this single thread, as Windows
                // requires for the window's messages.
                if (DetectorWindow.this.initialize()) {
                    messagePump(this);
                } else {
                    log.debug("DetectorWindow not intialized; exiting window thread");
                }
            } catch (Exception e) {
                log.warn("Message pump exception", e);
            } finally {
                // Avoid leaks.
                cleanup();
                // Note: We must also manually flag the worker thread to exit at this point

                super.stop();
            }
        }

        @Override
        protected boolean handleException(Throwable t) {
            if (!(t instanceof InterruptedException)) {
                log.warn("Exception in WindowConsumer thread", t);
            }
            return true;
        }

        @Override
        public void stop() {
            // The flag is set before the message is posted so the pump sees the stop when it
            // wakes.
            super.stop();
            postStopMessage();
        }

    }

    /**
     * Event GUID for volume lock custom notifications, compared in onCustomEvent.
     */
    private final Guid.GUID GUID_IO_VOLUME_LOCK = new Guid.GUID("50708874-c9af-11d1-8fef-00a0c9a06d32");

}
