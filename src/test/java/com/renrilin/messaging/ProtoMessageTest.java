package com.renrilin.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlatra.common.cpc.message.CPCAddFriendRequestMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.renrilin.messaging.nio.MessageFactory;
import com.renrilin.protos.api.SharedMessageIdMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A legacy message sent as its protocol buffer form and read back, as Session and MessageConnection
 * do it.
 */
class ProtoMessageTest {

    @BeforeAll
    static void registerMessageIds() {
        SharedMessageIdMap.init();
    }

    @Test
    void legacyRequestTravelsAsProtoAndComesBack() {
        CPCAddFriendRequestMessage sent = new CPCAddFriendRequestMessage("OFFER-7");
        assertTrue(ProtoFactory.hasProtoEquivalent(sent));
        ProtoWrapper out = ProtoFactory.convertToProtoMessage(sent);
        assertTrue(out instanceof RequestProtoWrapper);
        MessageHeader header = MessageHeader.forMessage(out.getMessage());
        byte[] payload = out.toBytes();

        IMessage in = new MessageFactory().newInstance(header.getMessageId());
        in.fromBytes(payload);
        assertEquals(out.getMessage(), ((ProtoWrapper) in).getMessage());

        CPCAddFriendRequestMessage back = (CPCAddFriendRequestMessage) ProtoFactory.convertToLegacy((ProtoWrapper) in);
        assertEquals("OFFER-7", back.getFriendOfferCode());
        assertEquals(sent.getRequestId(), back.getRequestId());
    }

    @Test
    void logCopyDoneWithoutTicketComesBackWithoutTicket() {
        ProtoWrapper out = ProtoFactory.convertToProtoMessage(new CPCLogCopyDoneMessage("service.log", 5L, null, null));
        CPCLogCopyDoneMessage back = (CPCLogCopyDoneMessage) ProtoFactory.convertToLegacy(out);
        assertEquals("service.log", back.getFilename());
        assertNull(back.getTicket());
    }

    @Test
    void unknownHeaderIdsAreRefused() {
        short unknown = 32001;
        MessageFactory factory = new MessageFactory();
        assertFalse(factory.hasType(unknown));
        assertNull(factory.newInstance(unknown));
    }
}
