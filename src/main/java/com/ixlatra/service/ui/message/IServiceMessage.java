package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * Marker interface indicating that a messages is from/to a UI client.
 *
 */
public interface IServiceMessage extends ISessionMessage {

    /**
     * Constant shared by every implementing class unless it declares its own.
     */
    long serialVersionUID = 6088561577153208255L;
}
