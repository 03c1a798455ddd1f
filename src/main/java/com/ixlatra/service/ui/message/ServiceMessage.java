/*
 * Abstract base that joins the messaging Message class with IServiceMessage and adds only a
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

public abstract class ServiceMessage extends Message implements IServiceMessage {
    private static final long serialVersionUID = -2042134551946701757L;
}
