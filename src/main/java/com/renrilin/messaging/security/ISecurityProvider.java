package com.renrilin.messaging.security;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;

import java.security.KeyPair;

public interface ISecurityProvider extends IPeerAgent {
    byte[] encrypt(IMessage message) throws Exception;

    byte[] encrypt(Session session, byte[] unencryptedData) throws Exception;

    byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception;

    byte[] decrypt(Session session, byte[] encryptedData) throws Exception;

    byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception;

    void startSecureSessionExchange(Session session);

    /**
     * Provides the keyPair to be used to derive a secret key for encryption. Depending on the provider this may or may
     * not be used.
     */
    void setKeyPair(KeyPair keyPair);

    /**
     * Called when the application shuts down
     */
    void stop();
}
