/*
 * Carries one side's Diffie-Hellman public key for key agreement. toBytes sends the key's X.509
 * encoding, and fromBytes rebuilds a PublicKey from those bytes with a DH KeyFactory, so the
 * receiver gets a key it can pass to KeyAgreement.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Diffie-Hellman public key is used for key agreement to generate a secret key. The secret key is not transmitted. */
public class DHPublicKeyMessage extends Message implements IPriorityMessage {
    private static final long serialVersionUID = -4277516774128723500L;
    private PublicKey publicKey;

    public DHPublicKeyMessage() {}

    public DHPublicKeyMessage(PublicKey pk) {
        publicKey = pk;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public byte[] toBytes() {
        // publicKey stays null until the key constructor or a successful fromBytes sets it.
        return publicKey.getEncoded();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DH");

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytes);
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (Exception e) {
            // If the bytes do not decode, publicKey keeps its prior value, which is null on a
            // fresh message.
            e.printStackTrace();
        }
    }

    @Override
    public long getRemoteId() {

        return serialVersionUID;
    }

}
