/*
 * Groups the messages read from one connection with their enqueue time, which MessageWorker uses
 * for delivery order and delay logging.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;

class MessageQueuePacket {
    final MessageConnection connection;
    final ArrayList<IMessage> messages = new ArrayList<IMessage>(75);
    long enqueuedTime;

    public MessageQueuePacket(MessageConnection connection) {
        this.connection = connection;
    }
}
