package com.renrilin.messaging;

import java.nio.ByteBuffer;

/**
 * Message nonces of one direction of a session: a counter that the sender steps for each message and the receiver
 * checks, so that a message played again is refused.
 */
public class NonceManager {

    private int nonce;

    public static NonceManager CreateNonceManager() {
        return new NonceManager();
    }

    /**
     * @return the next nonce to send, never zero.
     */
    public synchronized byte[] next() {
        nonce++;
        if (nonce == 0) {
            nonce++;
        }
        return ByteBuffer.allocate(MessageHeader.NONCE_LENGTH).putInt(nonce).array();
    }

    /**
     * @return true if the received nonce comes after the last one accepted.
     */
    public synchronized boolean isValid(byte[] value) {
        return Integer.compareUnsigned(ByteBuffer.wrap(value).getInt(), nonce) > 0;
    }

    /**
     * Accepts a received nonce.
     */
    public synchronized void setNonce(byte[] value) {
        nonce = ByteBuffer.wrap(value).getInt();
    }
}
