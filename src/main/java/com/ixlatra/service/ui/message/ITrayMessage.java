package com.ixlatra.service.ui.message;

/**
 * Marker interface indicating that a messages is from/to the PC tray.
 *
 */
public interface ITrayMessage extends IBaseTrayMessage {

    /**
     * Constant shared by every implementing class unless it declares its own.
     */
    long serialVersionUID = 6088561577153208258L;
}
