/*
 * Marker message type whose constant is implicitly public, static and final.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

public interface IDesktopMessage extends IMessage {

    long serialVersionUID = 6088561577153208249L;
}
