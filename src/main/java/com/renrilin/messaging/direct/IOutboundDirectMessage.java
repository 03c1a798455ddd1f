package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;

/**
 * Marks a direct message that goes to the outbound queue.
 */
public interface IOutboundDirectMessage extends IMessage {
}
