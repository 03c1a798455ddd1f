/*
 * Contract for sending protobuf messages to peers named by computer guid. send may throw
 * PeerException, while sendDiscardable and safeSend report failure as false. broadcast returns a
 * count, and sendRequest blocks for a typed response, with or without an explicit timeout.
 */
package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.peer.exception.PeerException;
import com.google.protobuf.Message;

import java.util.Collection;

public interface IMessenger {

    boolean send(ComputerGuid peerGuid, Message message) throws PeerException;

    boolean sendDiscardable(ComputerGuid peerGuid, Message message);

    boolean safeSend(ComputerGuid guid, Message message);

    int broadcast(Collection<ComputerGuid> peerGuids, Message message);

    <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, long timeoutMillis);

    <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message);
}
