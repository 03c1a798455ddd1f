package com.renrilin.messaging.security;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DHBlowfishProvider implements ISecurityProvider {
    private static final String CIPHER_BLOWFISH = "Blowfish";
    private static final String SESSION_KEY_AGREE = "SESSION_KEY_AGREE";
    private static final String SESSION_DISABLE_DH = "SESSION_DISABLE_DH";
    private static final String SESSION_SECURED_CONFIRMED = "SESSION_SECURED_CONFIRMED";
    private static final String SESSION_TIMESTAMP = "SESSION_TZ";
    private static final Logger log = LoggerFactory.getLogger(DHBlowfishProvider.class);
    private final String cipherType = CIPHER_BLOWFISH;
    private DHParameterSpec dhParams;
    private SecurityProvider pkSecurityProvider;

    public DHBlowfishProvider() {
        try {
            long start = System.currentTimeMillis();
            AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");

            paramGen.init(2048);

            AlgorithmParameters params = paramGen.generateParameters();
            dhParams = params.getParameterSpec(DHParameterSpec.class);

            log.info("DH: Initialized. Done generating algorithm parameters - time(ms)=" + (System.currentTimeMillis() - start));
        } catch (GeneralSecurityException e) {
            log.error("DH: Exception constructing DHBlowfishProvider! " + e, e);
        }

    }

    @Override
    public void stop() {
        if(pkSecurityProvider != null) {
            pkSecurityProvider.stop();
        }
    }

    /**
     * This class assumes the provider was constructed, configured and is now able to perform as a normal
     * ISecurityProvider.
     * 
     */
    public void setPkSecurityProvider(SecurityProvider pkSecurityProvider) {
        this.pkSecurityProvider = pkSecurityProvider;
    }

    /**
     * Sets the keyPair to be used a long-term identity
     */
    @Override
    public void setKeyPair(KeyPair keyPair) {
        // The DH exchange itself does not use the key pair; pass it on to the pkSecurityProvider.
        if (pkSecurityProvider != null) {
            pkSecurityProvider.setKeyPair(keyPair);
        }
    }

    /**
     * Called by another ISecurityProvider to relinquish control of this DH session.
     * 
     * @param session
     */
    void disable(Session session) {
        session.put(SESSION_DISABLE_DH, Boolean.TRUE);
    }

    /**
     * @param session
     * @return True if messages received on this session should be ignored. This occurs if another
     *         ISecurityProvider has taken over this secure-session.
     */
    boolean isDisabled(Session session) {
        Boolean disabled = (Boolean) session.get(SESSION_DISABLE_DH);
        return disabled != null && disabled;
    }

    /** convenience method */
    @Override
    public byte[] encrypt(Session session, byte[] unencryptedData) throws Exception {
        ICipherPair cipher = session.getSessionCipherPair();

        if (cipher == null) {
            throw new Exception("DH: Unable to encrypt! Session is not secure - session=" + session);
        }

        try {
            return encrypt(cipher, unencryptedData);
        } catch (Exception e) {
            throw new Exception("DH: Exception encrypting message for session=" + session + ", " + e, e);
        }
    }

    @Override
    public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception {
        return cipher.encrypt(unencryptedData, 0, unencryptedData.length);
    }

    /** convenience method */
    @Override
    public byte[] encrypt(IMessage message) throws Exception {
        return encrypt(message.getSession(), message.toBytes());
    }

    @Override
    public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
        ICipherPair cipher = session.getSessionCipherPair();

        if (cipher == null) {
            throw new Exception("DH: Unable to decrypt! Session is not secure - session=" + session);
        }
        try {

            return decrypt(cipher, encryptedData);
        } catch (Exception e) {
            throw new Exception("DH: Exception decrypting message for session=" + session, e);
        }
    }

    @Override
    public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception {
        return cipher.decrypt(encryptedData, 0, encryptedData.length);
    }

    public void receiveDHPublicKeyMessage(DHPublicKeyMessage pkm) {
        Session session = pkm.getSession();

        if (isDisabled(session)) {
            log.trace("DH: DISABLED - session={}", session);
            return;
        }
        log.trace("DH: RECEIVED DH public key - session={}", session);

        PublicKey remotePublicKey = pkm.getPublicKey();

        // the acceptor sends its public key first
        // if we are the initiator then we must generate and reply with our own key exchange
        if (session.isInitiator()) {
            try {
                // Reuse the remote side's DH parameters for our own key pair
                DHParameterSpec dhParams = ((DHPublicKey) remotePublicKey).getParams();
                exchangeKeys(session, dhParams);
            } catch (GeneralSecurityException e) {
                log.warn("DH: Unable to generate Diffie Hellman key pair for session {}", session, e);
                return;
            } catch (MessageException e) {
                log.warn("DH: Unable to exchange Diffie Hellman keys for session {}, e={}", session, e);
                return;
            }
        }

        // now that we have a public key from the other side
        // we should be able to generate our secret

        KeyAgreement keyAgree;

        try {
            // agree on secret here
            keyAgree = (KeyAgreement) session.get(SESSION_KEY_AGREE);
            keyAgree.doPhase(remotePublicKey, true);

            // Derive the Blowfish session key from the agreed DH secret
            // Blowfish keys are limited to 56 bytes, so only the leading part of the secret is used
            byte[] sharedSecret = keyAgree.generateSecret();
            byte[] keyBytes = Arrays.copyOf(sharedSecret, Math.min(sharedSecret.length, 56));

            Blowfish128 cipher = new Blowfish128(keyBytes);
            session.setSessionCipherPair(cipher);

            log.trace("DH: SENDING DH public key READY message - session={}", session);
            session.sendMessage(new DHPublicKeyReadyMessage());

            notifySessionSecured(session);
        } catch (MessagingClosed e) {
            log.info("DH: MessagingClosed while receiving Diffie Hellman public key for session {}", session);
        } catch (Exception e) {
            log.warn("DH: Invalid key exchange from session {}, e={}", session, e, e);
        }
    }

    /**
     * Arrives on both sides once the remote side has set up its session cipher.
     */
    public void receiveDHPublicKeyReadyMessage(DHPublicKeyReadyMessage pkrm) {
        Session session = pkrm.getSession();

        if (isDisabled(session)) {
            log.trace("DH: DISABLED - session={}", session);
            return;
        }

        log.trace("DH: RECEIVED DH public key READY - session={}", session);
        session.put(SESSION_SECURED_CONFIRMED, new Boolean(true));
        notifySessionSecured(session);
    }

    private void notifySessionSecured(Session session) {
        ISessionListener listener = session.getSessionListener();
        if (session.containsKey(SESSION_SECURED_CONFIRMED) && session.getSessionCipherPair() != null) {
            long duration = System.currentTimeMillis() - (Long) session.get(SESSION_TIMESTAMP);
            log.info("DH: Session secured in {} ms. {}", duration, session);
            listener.sessionReady(session);
        }
    }

    private void exchangeKeys(Session session, DHParameterSpec params) throws GeneralSecurityException, MessageException {
        long start = System.currentTimeMillis();
        session.put(SESSION_TIMESTAMP, start);
        // GENERATE our DH key pair (LOCAL) for this session
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("DH");
        keyPairGen.initialize(params);

        KeyPair keyPair = keyPairGen.generateKeyPair();

        KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
        keyAgree.init(keyPair.getPrivate());

        log.trace("DH: Done generating DH key pair - time(ms)={}", (System.currentTimeMillis() - start));

        session.put(SESSION_KEY_AGREE, keyAgree);

        PublicKey publicKey = keyPair.getPublic();

        log.trace("DH: SENDING DH public key message - session={}", session);

        session.sendMessage(new DHPublicKeyMessage(publicKey));
    }

    /**
     * Registers the receivers for the DH key exchange messages and starts up the public key provider, if any.
     */
    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        log.trace("DH: CREATED session={}", session);
        MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, DHPublicKeyMessage.class);
        session.setMessageReceiver(proxy, DHPublicKeyReadyMessage.class);

        if (pkSecurityProvider != null) {
            pkSecurityProvider.sessionStartUp(session);
        }
    }

    @Override
    public void startSecureSessionExchange(Session session) {
        log.trace("DH: STARTED session={}", session);
        if (session.isAcceptor()) {
            // The acceptor sends out its public key first; each session keeps its own keyAgree state.
            try {
                exchangeKeys(session, dhParams);
            } catch (GeneralSecurityException e) {
                log.warn("DH: Unable to generate Diffie Hellman key pair, SECURITY PROVIDER WILL NOT WORK!", e);
            } catch (MessagingClosed e) {
                log.info("DH: MessagingClosed while exchanging Diffie Hellman keys for session {}", session);
            } catch (MessageException e) {
                log.warn("DH: Unable to exchange Diffie Hellman keys for session {}, e={}", session, e);
            }
            log.trace("DH: LOCAL done sending key pair - session={}", session);
        }
    }

    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException {
    }
}
