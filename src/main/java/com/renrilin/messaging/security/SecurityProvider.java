/*
 * Runs a TLS-like key exchange over a messaging Session, then encrypts and decrypts that session's
 * traffic with the resulting symmetric cipher pair. The acceptor opens with a ready message
 * carrying a server random. The initiator gets the acceptor's RSA public key, either already in
 * the session or by asking for it, and sends an RSA-encrypted package holding its own random and a
 * premaster secret. Both sides then derive the same keys with HMAC-SHA384 and exchange encrypted
 * handshake hashes to prove it, after which the session listener is told the session is ready.
 * Per-session progress lives in a HandshakeState kept in the session map, each handler marks its
 * step so a repeated message fails, and failures go to handleException, which closes the session.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.connect.ApiVersionMessages;
import com.renrilin.protos.shared.connect.SecurityMessages;
import com.renrilin.protos.shared.connect.SecurityStructure;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider implements ISecurityProvider {

    /**
     * Selects both the key length and the slice layout of KeyMaterials; the initiator picks
     * _256Bit only when the local JCE policy allows AES keys of at least 256 bits.
     */
    private static enum KeyMaterialSize { _128Bit, _256Bit };

    private static final Logger log = LoggerFactory.getLogger(SecurityProvider.class);

    /**
     * Length in bytes of both the server random sent in the ready message and the client random
     * drawn in initializeExchange.
     */
    static final int RANDOM_LEN = 32;

    /**
     * Length in bytes of the premaster secret; with a 32-byte client random the RSA-encrypted
     * package is 1 + 4 + 32 + 4 + 48 = 89 bytes.
     */
    static final int PRESECRET_LEN = 48;

    /**
     * Session map key read by isPublicKeyRequestAllowed; only a stored Boolean true lets the
     * initiator ask the acceptor for its public key when none is stored.
     */
    public final static String SESSION_PUBLIC_KEY_REQUEST_ALLOWED = "SESSION_PUBLIC_KEY_REQUEST_ALLOWED";

    /**
     * Session map key holding the acceptor's PublicKey on the initiator; it is read when the ready
     * message arrives and written once a requested key has been parsed.
     */
    public final static String SESSION_PUBLIC_KEY = "SESSION_PUBLIC_KEY";

    /**
     * Session map key of the per-session HandshakeState, created lazily by getHandshakeState and
     * removed by notifySessionSecured.
     */
    private static final String SESSION_HANDSHAKE_STATE = "SESSION_HANDSHAKE_STATE";

    /**
     * One flag per handshake message type; validateStep sets the flag by ordinal, so each step can
     * run at most once per HandshakeState.
     */
    private static enum HandshakeStep {
        clientProviderReady,
        serverPublicKeyRequested,
        clientPublicKeyResponse,
        serverProviderInitialized256,
        serverProviderInitialized,
        clientProviderRequest128,
        clientProviderFinished
    }

    /**
     * Protocol version written into the ready and public key request messages.
     */
    private final byte protocolVersion = 1;
    /**
     * Algorithm announced in legacy ready messages and used by finalizeExchange when this side
     * acts as acceptor.
     */
    private final SymmetricAlgorithm symmetricAlgorithm;
    /**
     * RSA key pair of this side; volatile so worker threads see a pair installed by setKeyPair,
     * and its private half feeds the thread-local decrypt ciphers.
     */
    private volatile KeyPair keyPair = null;
    /**
     * Zero-length array used only as the lock for key pair replacement and the per-thread private
     * cipher refresh.
     */
    private final Object[] keyPairMonitor = new Object[0];
    /**
     * Runs the public key response and 128-bit finalization as queued session work instead of on
     * the thread that delivered the message.
     */
    private final BackgroundWorkQueue workQueue;
    /**
     * Holds a SecureRandom and a private key Cipher per thread, so worker threads do not share
     * these stateful objects.
     */
    private LocalSecurityObjects localSecure = new LocalSecurityObjects();
    /**
     * Optional second provider; it is started and stopped with this one and is disabled on a
     * session when the initiator handles a ready message.
     */
    private DHBlowfishProvider dhBlowfishProvider;

    /**
     * A null key pair is accepted here; setKeyPair must run before this side answers a public key
     * request or decrypts an initialization package, since both read keyPair.
     */
    public SecurityProvider(KeyPair keyPair, SymmetricAlgorithm symmetricAlgorithm, int numWorkers) {
        this.symmetricAlgorithm = symmetricAlgorithm;
        if(keyPair != null) {
            setKeyPair(keyPair);
        }
        workQueue = new BackgroundWorkQueue("Security", numWorkers);
        log.info("SP:: SecurityProvider initialized. protocolVersion={}, symmetricAlgorithm={}, numWorkers={}",
            protocolVersion, symmetricAlgorithm, numWorkers);
    }

    @Override
    public void stop() {
        // Closes the work queue first, then stops the optional provider if one was set.
        workQueue.close();
        if(dhBlowfishProvider != null) {
            dhBlowfishProvider.stop();
        }
    }

    @Override
    public void setKeyPair(KeyPair keyPair) {
        // Holding keyPairMonitor keeps LocalSecurityObjects.getCipher from pairing a new private
        // cipher with a different recorded key pair.
        synchronized(keyPairMonitor) {
            this.keyPair = keyPair;
            if(log.isDebugEnabled()) {
                log.debug("SP:: key pair - publicKeyChecksum={}", RSAKeyUtility.getChecksum(keyPair.getPublic()));
            }
        }
    }

    public void setDhBlowfishProvider(DHBlowfishProvider dhBlowfishProvider) {
        this.dhBlowfishProvider = dhBlowfishProvider;
    }

    /**
     * Symmetric cipher
     */
    @Override
    public byte[] encrypt(Session session, byte[] unencrypted) throws Exception {
        // The session cipher pair exists only after initSymmetricCipherPair has run on this side
        // of the handshake, so calls before that fail here.
        ICipherPair cipher = session.getSessionCipherPair();
        if(cipher == null) {
            throw new Exception("SP:: Unable to encrypt! Session is not secure - session=" + session);
        }
        try {
            return encrypt(cipher, unencrypted);
        } catch (Exception e) {
            throw new Exception("SP:: Exception encrypting message for session=" + session + ", " + e, e);
        }
    }

    /**
     * Symmetric cipher
     */

    @Override
    public byte[] encrypt(IMessage message) throws Exception {
        // Serializes the message with toBytes and encrypts it with its own session's cipher pair;
        // any failure is wrapped again with the message text.
        Session session = message.getSession();
        try {
            return encrypt(message.getSession(), message.toBytes());
        } catch (Exception e) {
            throw new Exception("SP:: Exception encrypting message for session=" + session + ", message=" + message + ", " + e, e);
        }
    }

    @Override
    public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception {
        // Encrypts the whole array starting at offset 0; the cipher pair does the symmetric work.
        return cipher.encrypt(unencryptedData, 0, unencryptedData.length);
    }

    /**
     * Symmetric cipher
     */
    @Override
    public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
        try {
            // The missing-cipher case is thrown inside the try, so it reaches the caller wrapped
            // in a second exception that names the session.
            ICipherPair cipher = session.getSessionCipherPair();
            if(cipher == null) {
                throw new Exception("SP:: Unable to decrypt! Session is not secure - session=" + session);
            }
            return decrypt(cipher, encryptedData);
        } catch (Exception e) {
            throw new Exception("SP:: Exception decrypting message for session=" + session + ", " + e, e);
        }
    }

    @Override
    public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception {
        return cipher.decrypt(encryptedData, 0, encryptedData.length);
    }

    private static Cipher initPrivateKeyCipher(PrivateKey privateKey) throws Exception {
        return initRSACipher(Cipher.DECRYPT_MODE, privateKey);
    }

    private static Cipher initPublicKeyCipher(PublicKey publicKey) throws Exception {
        return initRSACipher(Cipher.ENCRYPT_MODE, publicKey);
    }

    /**
     * Builds a fresh RSA/ECB/PKCS1Padding cipher; the public key form encrypts the key package on
     * the initiator and the private key form decrypts it on the acceptor.
     */
    public static Cipher initRSACipher(int opmode, Key key) throws GeneralSecurityException {
        Cipher encryptCipher = Cipher.getInstance(Algorithms.PUBLIC_KEY_CIPHER_ALGORITHM);
        encryptCipher.init(opmode, key);
        return encryptCipher;
    }

    private byte[] decryptWithPrivateKey(byte[] encrypted) throws Exception {
        // Uses this thread's cached private key cipher, which getCipher rebuilds only when keyPair
        // has changed since it was made.
        Cipher privateKeyCipher = localSecure.getCipher();
        return privateKeyCipher.doFinal(encrypted);
    }

    private boolean isPublicKeyRequestAllowed(Session session) throws Exception {
        // A missing entry counts as not allowed.
        Boolean allowed = (Boolean) session.get(SESSION_PUBLIC_KEY_REQUEST_ALLOWED);
        return allowed != null && allowed;
    }

    private PublicKey getPublicKey(Session session) throws Exception {
        return (PublicKey) session.get(SESSION_PUBLIC_KEY);
    }

    /**
     * Creates and stores an empty state on first use, so callers always get a state; its timestamp
     * marks the start of the duration logged when the session is secured.
     */
    private HandshakeState getHandshakeState(Session session) {
        HandshakeState state = (HandshakeState) session.get(SESSION_HANDSHAKE_STATE);
        if(state == null) {
            state = new HandshakeState();
            session.put(SESSION_HANDSHAKE_STATE, state);
        }
        return state;
    }

    private void clearHandshakeState(Session session) {
        session.remove(SESSION_HANDSHAKE_STATE);
    }

    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        // Both receiver sets cover the same seven handshake messages, one set for the legacy
        // message classes and one for the proto messages; each proxy wraps an agent built with
        // this provider.
        MessageReceiverProxy legacyProxy = new MessageReceiverProxy(new SecurityProviderLegacyAgent(this));
        session.setMessageReceiver(legacyProxy, SecurityProviderReadyMessage.class);
        session.setMessageReceiver(legacyProxy, PublicKeyRequestMessage.class);
        session.setMessageReceiver(legacyProxy, PublicKeyResponseMessage.class);
        session.setMessageReceiver(legacyProxy, SecurityProviderInitializedMessage.class);
        session.setMessageReceiver(legacyProxy, SecurityProviderInitialized256Message.class);
        session.setMessageReceiver(legacyProxy, SecurityProviderFinishedMessage.class);
        session.setMessageReceiver(legacyProxy, SecurityProviderRequest128Message.class);

        MessageReceiverProxy protoProxy = new MessageReceiverProxy(new SecurityProviderProtoAgent(this));
        session.setMessageReceiver(protoProxy, SecurityMessages.SecurityProviderReady.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.PublicKeyRequest.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.PublicKeyResponse.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.SecurityProviderInitialized.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.SecurityProviderInitialized256.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.SecurityProviderFinished.class);
        session.setMessageReceiver(protoProxy, SecurityMessages.SecurityProviderRequest128.class);

        // The optional provider registers its own handling on the same session.
        if(dhBlowfishProvider != null) {
            dhBlowfishProvider.sessionStartUp(session);
        }
    }

    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException {
    }

    @Override
    public void startSecureSessionExchange(Session session) {
        // Only the acceptor opens the handshake; the initiator waits for the ready message.
        if(session.isAcceptor()) {
            sendSecurityProviderReady(session);
        }
    }

    /** Tells the remote side that proto serialization is used. */
    public void sendMessageSerializationScheme(Session session) {
        try {
            ApiVersionMessages.MessageSerializationScheme.Builder schemeMsg = ApiVersionMessages.MessageSerializationScheme.newBuilder();
            schemeMsg.setScheme(ApiVersionMessages.SerializationScheme.PROTO_1_0);
            // Proto headers are switched on before sending, so this and later handshake messages
            // take the proto form.
            session.setUsingProtoMoverHeaders(true);
            session.sendMessage(ProtoFactory.wrapMessage(schemeMsg.build()));
        } catch (Exception e) {
            handleException(session, e, "serialization");
        }
    }

    /** Asks the remote side for its supported API versions. */
    public void negotiateApiVersion(Session session) {
        try {
            ApiVersionMessages.RequestSupportedApiVersions.Builder apiMsg = ApiVersionMessages.RequestSupportedApiVersions.newBuilder();
            session.setUsingProtoMoverHeaders(true);
            session.sendMessage(ProtoFactory.wrapMessage(apiMsg.build()));
        } catch (Exception e) {
            handleException(session, e, "request_api");
        }
    }

    /**
     * Stores a fresh 32-byte server random in the handshake state before sending it, because
     * finalizeExchange later reads it to derive the same keys as the initiator. The proto form
     * always names AES, while the legacy form carries the configured algorithm's id.
     */
    void sendSecurityProviderReady(Session session) {
        IMessage msg = null;
        try {
            byte[] serverRandom = getRandomBytes(RANDOM_LEN);
            getHandshakeState(session).serverRandom = serverRandom;

            log.debug("SP:: Sending ready message. {}", session);
            if (session.isUsingProtoMoverHeaders()) {
                SecurityMessages.SecurityProviderReady.Builder readyMsg = SecurityMessages.SecurityProviderReady.newBuilder();
                readyMsg.setProtocolVersion(protocolVersion);
                readyMsg.setAlgorithmId(SecurityStructure.SymmetricAlgorithmID.AES);
                readyMsg.setServerRandom(ByteString.copyFrom(serverRandom));
                msg = ProtoFactory.wrapMessage(readyMsg.build());
            } else {
                msg = new SecurityProviderReadyMessage(protocolVersion, symmetricAlgorithm.id(), serverRandom);
            }

            session.sendMessage(msg);

        } catch (Exception e) {
            handleException(session, e, "ready");
        }
    }

    void handleSecurityProviderReady(Session session, byte remoteProtocolVersion, byte symmetricAlgorithmId, byte[] serverRandom) {
        // Initiator side: records the acceptor's random and algorithm so that a later public key
        // response or 128-bit request can start the exchange with them.
        assert(session.isInitiator());
        try {
            if (dhBlowfishProvider != null) {
                // The RSA exchange takes over, so the optional provider is disabled for this
                // session.
                dhBlowfishProvider.disable(session);
            }
            validateStep(session, HandshakeStep.clientProviderReady);
            SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId(symmetricAlgorithmId);
            log.debug("SP:: Ready message received. {}, {}", algorithm, session);

            PublicKey publicKey = getPublicKey(session);
            HandshakeState handshakeState = getHandshakeState(session);
            handshakeState.serverRandom = serverRandom;
            handshakeState.algorithm = algorithm;

            // With a known public key the exchange starts at once, at 256 bits when the local AES
            // limit is at least 256 and at 128 otherwise; the acceptor may still ask to fall back
            // to 128.
            if(publicKey != null) {
                initializeExchange(Cipher.getMaxAllowedKeyLength("AES") >= 256
                    ? KeyMaterialSize._256Bit
                    : KeyMaterialSize._128Bit, session, serverRandom, publicKey, algorithm);
            }
            else {
                // Without a stored key the exchange waits for a public key response, and the
                // request is only sent if the session allows it.
                boolean requestAllowed = isPublicKeyRequestAllowed(session);
                if(!requestAllowed) {
                    throw new Exception("Missing public key");
                }
                log.debug("SP:: Requesting Public key {}", session);
                sendPublicKeyRequest(session, protocolVersion);
            }
        } catch(Exception e) {
            handleException(session, e, "initializingExchange");
        }
    }

    private void sendPublicKeyRequest(Session session, byte protocolVersion) throws Exception {
        IMessage msg = null;
        if (session.isUsingProtoMoverHeaders()) {
            SecurityMessages.PublicKeyRequest.Builder publicKeyRequestMessage = SecurityMessages.PublicKeyRequest.newBuilder();
            publicKeyRequestMessage.setProtocolVersion(protocolVersion);
            msg = ProtoFactory.wrapMessage(publicKeyRequestMessage.build());
        } else {
            msg = new PublicKeyRequestMessage(protocolVersion);
        }
        session.sendMessage(msg);
    }

    void handlePublicKeyRequest(final Session session) {
        // The step is checked on the calling thread so a duplicate request is refused before any
        // work is queued; the response itself is sent from the work queue.
        assert(session.isAcceptor());
        try {
            validateStep(session, HandshakeStep.serverPublicKeyRequested);
        } catch(Exception e) {
            handleException(session, e, "PbK request");
            return;
        }
        workQueue.enqueue(new ASessionWork("PublicKeyRequestMessage", session) {
            @Override
            public void performWork() {
                try {
                    log.debug("SP:: Public key requested by {}", session);
                    // keyPair is read when the work runs, so a pair installed meanwhile by
                    // setKeyPair is the one whose public half is sent.
                    PublicKey publicKey = keyPair.getPublic();
                    sendPublicKeyResponse(session, publicKey);
                } catch(Exception e) {
                    handleException(session, e, "PbK request");
                }
            }
        });
    }

    private void sendPublicKeyResponse(Session session, PublicKey publicKey) throws Exception {
        IMessage msg = null;
        if (session.isUsingProtoMoverHeaders()) {
            SecurityMessages.PublicKeyResponse.Builder pkResponse = SecurityMessages.PublicKeyResponse.newBuilder();
            // An RSA public key's standard encoding is X.509 SubjectPublicKeyInfo, which is what
            // handlePublicKeyResponse parses with X509EncodedKeySpec.
            pkResponse.setPublicKey(ByteString.copyFrom(publicKey.getEncoded()));
            msg = ProtoFactory.wrapMessage(pkResponse.build());
        } else {
            msg = new PublicKeyResponseMessage(publicKey.getEncoded());
        }
        session.sendMessage(msg);
    }

    void handlePublicKeyResponse(Session session, byte[] publicKeyBytes) {
        assert(session.isInitiator());
        try {
            validateStep(session, HandshakeStep.clientPublicKeyResponse);
            log.debug("SP:: Public key received for {}", session);

            // Rebuilds the RSA key from its X.509 bytes; malformed bytes raise a
            // GeneralSecurityException, which handleException logs as an invalid public key before
            // closing the session.
            KeyFactory keyFactory = KeyFactory.getInstance(Algorithms.PUBLIC_KEY_ALGORITHM);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            HandshakeState handshakeState = getHandshakeState(session);
            byte[] serverRandom = handshakeState.serverRandom;
            // Both values come from the earlier ready message; without them the derived keys could
            // not match the acceptor's.
            if(serverRandom == null) {
                throw new Exception("Missing server random");
            }
            SymmetricAlgorithm algorithm = handshakeState.algorithm;
            if(algorithm == null) {
                throw new Exception("Missing symmetric algorithm");
            }
            // Storing the key lets a later 128-bit request reuse it.
            session.put(SESSION_PUBLIC_KEY, publicKey);
            initializeExchange(Cipher.getMaxAllowedKeyLength("AES") >= 256
                ? KeyMaterialSize._256Bit
                : KeyMaterialSize._128Bit, session, serverRandom, publicKey, algorithm);
        } catch(Exception e) {
            handleException(session, e, "initializingExchange w/ PbK");
        }
    }

    /**
     * Handles a 256-bit initialization. If this machine cannot use 256-bit keys,
     * the remote side is asked to redo the exchange at 128 bits.
     */
    public void handleSecurityProviderInitialized256(Session session, byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
        // Acceptor side: when 256-bit keys are allowed here, finalization runs directly on the
        // calling thread, unlike the 128-bit path, which queues it.
        assert(session.isAcceptor());
        try {
            validateStep(session, HandshakeStep.serverProviderInitialized256);
        } catch(Exception e) {
            handleException(session, e, "receiving initialized 256");
            return;
        }

        try {
            // this machine supports 256-bit keys, finish the exchange
            if(Cipher.getMaxAllowedKeyLength("AES") >= 256) {
                finalizeExchange(KeyMaterialSize._256Bit, session, publicKeyEncryptedPackage, symetricEncryptedHandshakeHash);
                return;
            }

            // ask the remote side to retry at 128 bits
            try {
                // The 256 step stays marked; the initiator answers the 128 request with a new
                // initialization, handled by handleSecurityProviderInitialized128 under its own
                // step flag.
                if (session.isUsingProtoMoverHeaders()) {
                    session.sendMessage(ProtoFactory.wrapMessage(SecurityMessages.SecurityProviderRequest128.getDefaultInstance()));
                } else { 
                    session.sendMessage(new SecurityProviderRequest128Message()); 
                }
            } catch (MessagingClosed e) {
                handleException(session, e, "receiving initialized 256");
            } catch (MessageException e) {
                handleException(session, e, "receiving initialized 256");
            }
        } catch (NoSuchAlgorithmException e) {
            handleException(session, e, "receiving initialized 256");
        }
    }

    public void handleSecurityProviderInitialized128(final Session session, final byte[] publicKeyEncryptedPackage, final byte[] symetricEncryptedHandshakeHash) {
        assert(session.isAcceptor());
        // Step checked before queuing, as in handlePublicKeyRequest; the final parameters are
        // captured by the queued work.
        try {
            validateStep(session, HandshakeStep.serverProviderInitialized);
        } catch(Exception e) {
            handleException(session, e, "receiving initialized");
            return;
        }
        workQueue.enqueue(new ASessionWork("SecurityProviderInitializedMessage", session) {
            @Override
            public void performWork() {
                finalizeExchange(KeyMaterialSize._128Bit, session, publicKeyEncryptedPackage, symetricEncryptedHandshakeHash);
            }
        });
    }

    /**
     * The remote side has requested that the security exchange be redone at 128 bits.
     */
    void handleSecurityProvider128Request(final Session session) {
        // Repeats initializeExchange at 128 bits with the stored key, server random and algorithm,
        // drawing a new client random and premaster secret and replacing both cipher pairs and the
        // expected remote hash.
        try {
            validateStep(session, HandshakeStep.clientProviderRequest128);

            PublicKey key = getPublicKey(session);
            if (key == null) {
                handleException(session, new Exception("The public key is required."), "Invalid public key");
                return;
            }

            HandshakeState handshakeState = getHandshakeState(session);
            // The server random must already have been stored by the ready message.
            if (handshakeState == null || handshakeState.serverRandom == null) {
                throw new Exception("Invalid handshake state.");
            }

            initializeExchange(KeyMaterialSize._128Bit, session, handshakeState.serverRandom, key, handshakeState.algorithm);
        } catch(Exception e) {
            handleException(session, e, "Could not complete 128bit security provider request.");
        }
    }

    public void handleServerProviderFinished(final Session session, final byte[] symmetricEncryptedHandshakeHash) {
        assert(session.isInitiator());
        try {
            // The initiator's last step: the acceptor's encrypted hash is decrypted with the
            // session cipher pair and must equal the remote hash stored by initializeExchange,
            // which shows that the acceptor derived the same keys.
            validateStep(session, HandshakeStep.clientProviderFinished);
            byte[] handshakeHash = getHandshakeState(session).handshakeHash;
            if(handshakeHash == null) {
                throw new Exception("Missing handshakeHash");
            }
            if(!ByteArray.equals(handshakeHash, decrypt(session, symmetricEncryptedHandshakeHash))) {
                throw new Exception("Hmac hashes DO NOT match!");
            }
            notifySessionSecured(session);
        } catch(Exception e) {
            handleException(session, e, "completingExchange");
        }
    }

    private void initializeExchange(KeyMaterialSize keyMaterialSize, Session session, byte[] serverRandom, PublicKey publicKey, SymmetricAlgorithm algorithm) throws Exception {
        // Initiator side: draws a 32-byte client random and a 48-byte premaster secret, installs
        // the message and header cipher pairs, keeps the hash expected back from the acceptor,
        // then sends the random and secret under the acceptor's RSA key along with its own
        // encrypted hash.
        byte[] clientRandom = getRandomBytes(RANDOM_LEN);
        byte[] premasterSecret = getRandomBytes(PRESECRET_LEN);
        HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, algorithm, premasterSecret, serverRandom, clientRandom, true);
        // setup the symmetric cipher for the header encoding
        initHeaderSymmetricCipherPair(keyMaterialSize, session, premasterSecret, serverRandom, clientRandom, true);
        
        // Kept for handleServerProviderFinished, which compares it with the acceptor's decrypted
        // hash.
        getHandshakeState(session).handshakeHash = hash.remoteHandshakeHash;

        Cipher pkCipher = initPublicKeyCipher(publicKey);
        PublicKeyPackage pkPayload = new PublicKeyPackage(algorithm, clientRandom, premasterSecret);
        // PKCS#1 v1.5 padding allows up to the key's byte length minus 11 in one block, for
        // example 245 bytes for a 2048-bit key, well above the 89-byte package.
        byte[] encryptedPkPayload = pkCipher.doFinal(pkPayload.toBytes());

        sendSecurityProviderInitialized(keyMaterialSize, session, encryptedPkPayload, hash.encryptedLocalHandshakeHash);
    }

    void sendSecurityProviderInitialized(KeyMaterialSize keyMaterialSize, Session session, byte[] encryptedPk, byte[] encryptedHandshakeHash) throws Exception{
        IMessage msg = null;
        // The message type tells the acceptor which key size the initiator used to derive its
        // ciphers.
        if (keyMaterialSize == KeyMaterialSize._128Bit) {

            if (session.isUsingProtoMoverHeaders()) {
                SecurityMessages.SecurityProviderInitialized.Builder secInitMessage = SecurityMessages.SecurityProviderInitialized.newBuilder();
                secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
                secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
                msg = ProtoFactory.wrapMessage(secInitMessage.build());
            } else {
                msg = new SecurityProviderInitializedMessage(encryptedPk, encryptedHandshakeHash);
            }
        } else {

            if (session.isUsingProtoMoverHeaders()) {
                SecurityMessages.SecurityProviderInitialized256.Builder secInitMessage = SecurityMessages.SecurityProviderInitialized256.newBuilder();
                secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
                secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
                msg = ProtoFactory.wrapMessage(secInitMessage.build());
            } else {
                msg = new SecurityProviderInitialized256Message(encryptedPk, encryptedHandshakeHash);
            }
        }
        session.sendMessage(msg);
    }

    private static HandshakeHash initSymmetricCipherPair(KeyMaterialSize keyMaterialSize, Session session, SymmetricAlgorithm algorithm, byte[] premasterSecret, byte[] serverRandom, byte[] clientRandom, boolean client) throws Exception {
        // Derives a 48-byte master secret as HMAC-SHA384 of the premaster secret over the label
        // and both randoms, then expands it into key material. Directions follow the role: with
        // client true the initiator writes with the client key and IV and reads with the server
        // ones, and the acceptor does the reverse, so each side's encrypt cipher matches the
        // other's decrypt cipher.
        byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
        KeyMaterials keyMaterials = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);
        Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
        Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

        byte[] localMacSecret, remoteMacSecret;
        byte[] encKey, decKey;
        byte[] encIv, decIv;
        if(client) {
            localMacSecret = keyMaterials.getClientWriteMacSecret();
            remoteMacSecret = keyMaterials.getServerWriteMacSecret();
            encKey = keyMaterials.getClientWriteKey();
            encIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
            decKey = keyMaterials.getServerWriteKey();
            decIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
        }
        else {
            localMacSecret = keyMaterials.getServerWriteMacSecret();
            remoteMacSecret = keyMaterials.getClientWriteMacSecret();
            encKey = keyMaterials.getServerWriteKey();
            encIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
            decKey = keyMaterials.getClientWriteKey();
            decIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
        }
        try {
            // Refuses a key size above the local AES limit with a GeneralSecurityException, which
            // handleException logs as a security error.
            int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
            int requestedKeyLen = keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256;
            if(requestedKeyLen > maxKeyLen) {
                log.error("SP:: initSymmetricCipherPair: could not init ciphers. The requested key length ({}) is greater than the maximum key length this machine allows ({})", requestedKeyLen, maxKeyLen);
                throw new GeneralSecurityException("Invalid key length");
            }
            encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()), new IvParameterSpec(encIv));
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()), new IvParameterSpec(decIv));
            CipherPair symmetricCipherPair = new CipherPair(encryptCipher, decryptCipher, keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256);
            session.setSessionCipherPair(symmetricCipherPair);
            session.setClientWriteMacSecret(localMacSecret);
            session.setServerWriteMacSecret(remoteMacSecret);

            // calculate the handshake hash to verify it on the other side
            byte[] localHandshakeHash = prf(localMacSecret, serverRandom, clientRandom);
            byte[] encryptedHandshakeHash = symmetricCipherPair.encrypt(localHandshakeHash);
            // The hash expected from the peer uses the peer's MAC secret, so the initiator's local
            // hash equals the acceptor's remote hash and the reverse; each is 48 bytes before
            // encryption.
            byte[] remoteHandshakeHash = prf(remoteMacSecret, serverRandom, clientRandom);

            return new HandshakeHash(localHandshakeHash, encryptedHandshakeHash, remoteHandshakeHash);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    private static void initHeaderSymmetricCipherPair(KeyMaterialSize keyMaterialSize, Session session, byte[] premasterSecret, byte[] serverRandom, byte[] clientRandom, boolean client) throws Exception {
        // Uses the same derivation as initSymmetricCipherPair and the same key and IV slices, but
        // always with AES_NOPAD, and installs the result as the session's header cipher pair.
        SymmetricAlgorithm algorithm = SymmetricAlgorithm.AES_NOPAD;
        byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
        KeyMaterials keyMaterials = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);
        Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
        Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

        byte[] encKey, decKey;
        byte[] encIv, decIv;
        if(client) {
            encKey = keyMaterials.getClientWriteKey();
            encIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
            decKey = keyMaterials.getServerWriteKey();
            decIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
        }
        else {
            encKey = keyMaterials.getServerWriteKey();
            encIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
            decKey = keyMaterials.getClientWriteKey();
            decIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
        }
        encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()), new IvParameterSpec(encIv));
        decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()), new IvParameterSpec(decIv));
        CipherPair symmetricCipherPair = new CipherPair(encryptCipher, decryptCipher, keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256);
        session.setHeaderCipherPair(symmetricCipherPair);
    }

    private static byte[] getIv(byte[] ivBytes, SymmetricAlgorithm alg) {
        // Returns the slice unchanged when its length matches the algorithm's IV length; otherwise
        // Arrays.copyOf truncates or zero-pads it. Every KeyMaterials IV slice is 16 bytes, so an
        // algorithm asking for 8 would get the first 8 bytes.
        int ivParamLen = alg.ivParamLen();
        int bytesLen = ivBytes.length;
        if (bytesLen == ivParamLen) return ivBytes; // already the right length
        return Arrays.copyOf(ivBytes, ivParamLen);
    }

    private void finalizeExchange(KeyMaterialSize keyMaterialSize, Session session, byte[] publicKeyEncryptedPackage, byte[] clientEncHandshakeHash) {
        // Acceptor side: recovers the client random and premaster secret from the RSA package,
        // derives the same ciphers with client false, checks the initiator's hash, then replies
        // with its own hash before reporting the session secured. The symmetric algorithm comes
        // from this provider's configuration, not from the package.
        try {
            byte[] serverRandom = getHandshakeState(session).serverRandom;
            if(serverRandom == null) {
                throw new Exception("Missing server random");
            }
            // Decrypted with this thread's private key cipher; a package made for another key
            // usually fails padding checks with a GeneralSecurityException.
            byte[] plain = decryptWithPrivateKey(publicKeyEncryptedPackage);
            PublicKeyPackage pkPackage = new PublicKeyPackage(plain);

            if(log.isDebugEnabled()) {
                log.debug("SP:: KeyMaterialSize:{}", keyMaterialSize);
            }

            HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, symmetricAlgorithm, pkPackage.premasterSecret, serverRandom, pkPackage.clientRandom, false);
            initHeaderSymmetricCipherPair(keyMaterialSize, session, pkPackage.premasterSecret, serverRandom, pkPackage.clientRandom, false);

            // Decrypting with the newly installed session cipher pair yields the expected hash
            // only if both sides derived identical keys.
            byte[] remoteHandshakeHash = decrypt(session, clientEncHandshakeHash);
            if(!ByteArray.equals(remoteHandshakeHash, hash.remoteHandshakeHash)) {
                throw new Exception("Hmac hashes DO NOT match!");
            }

            // Sent before readiness is reported; the initiator checks this hash in
            // handleServerProviderFinished.
            sendSecurityProviderFinished(session, hash.encryptedLocalHandshakeHash);
            notifySessionSecured(session);
        } catch(Exception e) {
            handleException(session, e, "finalizeExchange");
        }
    }

    private void sendSecurityProviderFinished(Session session, byte[] encryptedLocalHandshakeHash) throws Exception {
        IMessage msg = null;
        if (session.isUsingProtoMoverHeaders()) {
            SecurityMessages.SecurityProviderFinished.Builder secFinished = SecurityMessages.SecurityProviderFinished.newBuilder();
            secFinished.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedLocalHandshakeHash));
            msg = ProtoFactory.wrapMessage(secFinished.build());
        } else {
            msg  = new SecurityProviderFinishedMessage(encryptedLocalHandshakeHash);
        }
        session.sendMessage(msg);
    }

    static void handleException(Session session, Exception e, String msg) {
        // Every path ends by closing the session; the exception type only chooses the log text.
        if(e instanceof MessageException) {
            if(log.isDebugEnabled()) {
                log.warn("SP:: MessageException: {}, closing session={}", msg, session, e);
            }
            else {
                log.warn("SP:: MessageException: {}, closing session={}, {}", msg, session, e.toString());
            }
        }
        else if(e instanceof GeneralSecurityException) {
            log.warn("SP:: GeneralSecurityException: {}, remote client likely has an invalid PbK. Closing session. {}, {}", msg, session, e.toString());
        }
        else {
            DebugException d = new DebugException("SP:: Exception: " + msg + ", closing session=" + session + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
        session.close();
    }

    private void notifySessionSecured(Session session) {
        // Does nothing unless a session cipher pair is installed; otherwise it logs the time since
        // the HandshakeState was created, removes that state and tells the session listener the
        // session is ready.
        if(session.getSessionCipherPair() != null) {
            HandshakeState handshakeState = getHandshakeState(session);
            long duration = System.currentTimeMillis() - handshakeState.timestamp;
            clearHandshakeState(session);
            log.info("SP:: Session secured in {} ms. {}", duration, session);
            session.getSessionListener().sessionReady(session);
        }
    }

    private byte[] getRandomBytes(int num) {
        // Draws the bytes from this thread's SecureRandom.
        SecureRandom secureRandom = localSecure.getSecureRandom();
        byte[] bytes = new byte[num];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    private static byte[] getLabelBytes(String label) {
        return label.getBytes(StandardCharsets.US_ASCII);
    }

    private static KeyMaterials getKeyMaterials(KeyMaterialSize keyMaterialSize, byte[] masterSecret, byte[] serverRandom, byte[] clientRandom) throws Exception {
        // Chains HMACs: the first block is HMAC(master, seed), and each later block is
        // HMAC(master, previous block followed by seed), where the seed is "key expansion" plus
        // both randoms. The first block is not used; blocks two to four give 3 × 48 = 144 bytes,
        // enough for the 128 bytes the 256-bit layout reads.
        ByteArray seed = new ByteArray(getLabelBytes("key expansion"), serverRandom, clientRandom);
        byte[] expansion1 = prf(masterSecret, new byte[][] { seed.array() });
        byte[] expansion2 = prf(masterSecret, expansion1, seed.array());
        byte[] expansion3 = prf(masterSecret, expansion2, seed.array());
        byte[] expansion4 = prf(masterSecret, expansion3, seed.array());
        return new KeyMaterials(keyMaterialSize, expansion2, expansion3, expansion4);
    }

    private static byte[] prf(byte[] secret, byte[] ...seed) throws Exception {
        // A single HMAC-SHA384 over the seed parts in order, so the result is always 48 bytes
        // long; with no seed parts it is the HMAC of empty input.
        Mac mac = Mac.getInstance(Algorithms.HMAC_ALGORITM);
        mac.init(new SecretKeySpec(secret, Algorithms.HMAC_ALGORITM));
        for(int i = 0; i < seed.length; i++) {
            byte[] seedPart = seed[i];
            mac.update(seedPart);
        }
        return mac.doFinal();
    }

    private void validateStep(Session session, HandshakeStep step) throws Exception {
        // Marks the step as done on the first call and throws on any later call for the same
        // state, so a duplicated handshake message ends in the caller's handleException, which
        // closes the session.
        HandshakeState handshakeState = getHandshakeState(session);
        boolean stepExecuted = handshakeState.step[step.ordinal()];
        if(stepExecuted) {
            throw new Exception("Step already executed! step=" + step);
        }
        handshakeState.step[step.ordinal()] = true;
    }

    /**
     * Shared algorithm names; HMAC_ALGORITM keys every derivation made in prf.
     */
    public static interface Algorithms {
        String PUBLIC_KEY_ALGORITHM = "RSA";
        int KEY_SIZE = 2048;
        String PUBLIC_KEY_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
        String HMAC_ALGORITM = "HmacSHA384";
    }

    /**
     * Concatenated expansion blocks sliced in 16-byte units. At 128 bits the slices are: client
     * MAC 0-15, server MAC 16-31, client key 32-47, server key 48-63, client IV 64-79 and server
     * IV 80-95. At 256 bits each key takes 32 bytes (client 32-63, server 64-95), which moves the
     * IVs to 96-111 and 112-127.
     */
    private static final class KeyMaterials extends ByteArray {
        private static final long serialVersionUID = 6412536658636435963L;
        private static final int MATLEN = 16;
        private KeyMaterialSize keyMaterialSize;

        public KeyMaterials(KeyMaterialSize keyMaterialSize, byte[] ... otherArrays) {
            super(otherArrays);
            this.keyMaterialSize = keyMaterialSize;
            // Both layouts read no further than byte 128.
            assert(length() >= 128);
        }

        public byte[] getClientWriteMacSecret() {
            return subArray(0, MATLEN);
        }

        public byte[] getServerWriteMacSecret() {
            return subArray(MATLEN, MATLEN);
        }

        public byte[] getClientWriteKey() {
            if(keyMaterialSize == KeyMaterialSize._128Bit) {
                return subArray(2*MATLEN, MATLEN);
            } else { 
                return subArray(2*MATLEN, MATLEN*2);
            }
        }
        
        public byte[] getServerWriteKey() {
            if(keyMaterialSize == KeyMaterialSize._128Bit) {
                return subArray(3*MATLEN, MATLEN);
            } else { 
                return subArray(4*MATLEN, MATLEN*2);  
            }
        }

        public byte[] getClientWriteIV() {
            if(keyMaterialSize == KeyMaterialSize._128Bit) {
                return subArray(4*MATLEN, MATLEN);
            } else {
                return subArray(6*MATLEN, MATLEN);
            }
        }
        
        public byte[] getServerWriteIV() {
            if(keyMaterialSize == KeyMaterialSize._128Bit) {
                return subArray(5*MATLEN, MATLEN);
            } else { 
                return subArray(7*MATLEN, MATLEN);
            }
        }
    }

    /**
     * Wire form: one algorithm id byte, then a 4-byte big-endian length and the client random,
     * then a 4-byte length and the premaster secret.
     */
    private static final class PublicKeyPackage {
        final SymmetricAlgorithm algorithm;
        final byte[] clientRandom;
        final byte[] premasterSecret;

        public PublicKeyPackage(SymmetricAlgorithm algorithm, byte[] clientRandom, byte[] premasterSecret) {
            this.algorithm = algorithm;
            this.clientRandom = clientRandom;
            this.premasterSecret = premasterSecret;
        }

        public PublicKeyPackage(byte[] bytes) {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            byte id = buf.get();
            this.algorithm = SymmetricAlgorithm.fromId(id);
            int srLen = buf.getInt();
            // Negative or oversized lengths are rejected before allocating, so a corrupt package
            // throws IllegalArgumentException instead of creating an array sized from bad data.
            if(srLen < 0 || srLen > buf.remaining()) {
                throw new IllegalArgumentException("Invalid client random length: " + srLen);
            }
            this.clientRandom = new byte[srLen];
            buf.get(this.clientRandom);
            int prLen = buf.getInt();
            if(prLen < 0 || prLen > buf.remaining()) {
                throw new IllegalArgumentException("Invalid premaster secret length: " + prLen);
            }
            this.premasterSecret = new byte[prLen];
            buf.get(this.premasterSecret);
        }

        public byte[] toBytes() {
            int srLen = clientRandom.length;
            int prLen = premasterSecret.length;
            int len = 1 + 4 + srLen + 4 + prLen;
            ByteBuffer buf = ByteBuffer.allocate(len);
            buf.put(this.algorithm.id());
            buf.putInt(srLen).put(this.clientRandom);
            buf.putInt(prLen).put(this.premasterSecret);
            return buf.array();
        }
    }

    /**
     * Result of initSymmetricCipherPair: the plain local hash, its encryption to send to the peer,
     * and the plain hash expected from the peer.
     */
    private static final class HandshakeHash {
        final byte[] localHandshakeHash;
        final byte[] encryptedLocalHandshakeHash;
        final byte[] remoteHandshakeHash;
        public HandshakeHash(byte[] handshakeHash, byte[] encryptedLocalHandshakeHash, byte[] remoteHandshakeHash) {
            this.localHandshakeHash = handshakeHash;
            this.encryptedLocalHandshakeHash = encryptedLocalHandshakeHash;
            this.remoteHandshakeHash = remoteHandshakeHash;
        }
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HandshakeHash [localHandshakeHash=");
            builder.append(ByteArray.asHex(localHandshakeHash));
            builder.append(", encryptedLocalHandshakeHash=");
            builder.append(ByteArray.asHex(encryptedLocalHandshakeHash));
            builder.append(", remoteHandshakeHash=");
            builder.append(ByteArray.asHex(remoteHandshakeHash));
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Per-session scratch data kept in the session map between handshake messages; the timestamp
     * is taken when the state is first created.
     */
    private static final class HandshakeState {
        final long timestamp = System.currentTimeMillis();
        byte[] serverRandom;
        byte[] handshakeHash;
        SymmetricAlgorithm algorithm;
        boolean[] step = new boolean[HandshakeStep.values().length];
    }

    /**
     * A non-static inner class so it can read keyPair and keyPairMonitor; each thread lazily gets
     * its own SecureRandom and private key Cipher, because Cipher objects hold state between
     * calls.
     */
    private final class LocalSecurityObjects {
        private ThreadLocal<SecureRandom> secureRandom = new ThreadLocal<SecureRandom>();
        private ThreadLocal<Cipher> privateKeyCipher = new ThreadLocal<Cipher>();
        private ThreadLocal<KeyPair> localKeyPair = new ThreadLocal<KeyPair>();

        private SecureRandom getSecureRandom() {
            SecureRandom random = secureRandom.get();
            if(random == null) {
                random = SecureRandomUtil.getNewInstance();
                secureRandom.set(random);
            }
            return random;
        }

        private Cipher getCipher() throws Exception {
            Cipher cipher = privateKeyCipher.get();
            // The cipher is rebuilt when this thread has none or when keyPair no longer equals the
            // pair recorded for this thread; building and recording happen under the lock so both
            // refer to the same pair.
            if(cipher == null || shouldUpdateCipher()) {
                synchronized(keyPairMonitor) {
                    cipher = initPrivateKeyCipher(keyPair.getPrivate()); //The same cipher can be used for multiple sessions.
                    localKeyPair.set(keyPair);
                }
                if(cipher == null) {
                    throw new RuntimeException("Failed to initialize the private key cipher");
                }
                privateKeyCipher.set(cipher);
            }
            return cipher;
        }

        private boolean shouldUpdateCipher() {
            // A thread with no recorded pair compares against null, so the result is true and the
            // cipher gets built.
            KeyPair kp = localKeyPair.get();
            return !keyPair.equals(kp);
        }
    }
}
