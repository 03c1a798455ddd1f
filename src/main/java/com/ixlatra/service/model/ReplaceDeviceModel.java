/*
 * Holds the state of a replace-device flow: whether this device can take part, whether the flow is
 * running, which device is selected and which screen is shown. The setters do not notify
 * observers, so callers must call notifyObservers themselves after a change. reset restores the
 * values a new instance starts with.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ReplaceDeviceModel extends Model {

    private static final long serialVersionUID = 5819589847782493056L;

    private static final Logger log = LoggerFactory.getLogger(ReplaceDeviceModel.class);

    /**
     * Whether this device is a candidate for replace device.
     */
    private boolean available;
    private boolean inProgress;
    /**
     * Null means no device is selected, both at start and after reset.
     */
    private Long deviceSelectedGuid;
    private String screenState;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Long getDeviceSelectedGuid() {
        return deviceSelectedGuid;
    }

    public void setDeviceSelectedGuid(Long deviceSelectedGuid) {
        this.deviceSelectedGuid = deviceSelectedGuid;
    }

    public String getScreenState() {
        return screenState;
    }

    public void setScreenState(String screenState) {
        this.screenState = screenState;
    }

    /**
     * Sends no notification; observers learn of the reset only if the caller notifies them.
     */
    public void reset() {
        available = false;
        inProgress = false;
        deviceSelectedGuid = null;
        screenState = null;
    }

    public void log() {
        log.info("available={}", available);
        log.info("inProgress={}", inProgress);
        log.info("deviceSelectedGuid={}", deviceSelectedGuid);
        log.info("screenState={}", screenState);
    }
}
