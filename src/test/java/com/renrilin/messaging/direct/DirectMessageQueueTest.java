package com.renrilin.messaging.direct;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.peer.message.ProxyPayload;

import org.junit.jupiter.api.Test;

class DirectMessageQueueTest {

    @Test
    void sendAfterCloseThrowsMessagingClosed() {
        DirectMessageSender sender = new DirectMessageSender();
        sender.setSession(new Session(sender));
        sender.close();
        assertThrows(MessagingClosed.class, () -> sender.sendMessage(new ProxyPayload()));
    }
}
