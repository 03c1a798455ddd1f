package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;

/**
 * Marks a direct message that goes to the receiving side's inbound queue.
 */
public interface IInboundDirectMessage extends IMessage {
}
