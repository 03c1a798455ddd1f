/*
 * Holds the settings that MessageProvider reads in its constructor and getters. Callers set the
 * public fields directly before passing the object in. toString logs every field except keyPair
 * and forceNonSecureSessionListener, and it prints securityProviderDHOnly only when it is true.
 */
package com.renrilin.messaging.nio;

import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;

import java.security.KeyPair;

public class MessageProviderOptions {

    /**
     * 30 × 1024 × 1024 = 31,457,280, used as the default for maxMessageSize.
     */
    public static final int DEFAULT_MAX_MESSAGE_SIZE = 30 * 1024 * 1024;

    public String name;

    public int numWorkers = 1;

    /**
     * The -1 defaults are handed to the channel factory setters as they are.
     */
    public int socketSendBufferSize = -1;

    public int socketReceiveBufferSize = -1;

    /**
     * When false, none of the security fields below affect the provider.
     */
    public boolean securityEnabled = false;

    public int numSecurityProviderWorkers = 1;

    /**
     * Takes precedence over securityProviderPK. When true, no SecurityProvider is built, so
     * keyPair, symmetricAlgorithm and numSecurityProviderWorkers go unused.
     */
    public boolean securityProviderDHOnly = false;

    /**
     * Consulted only when security is enabled and not DH only: true makes the public-key provider
     * primary, false makes DH primary.
     */
    public boolean securityProviderPK = true;

    /**
     * Passed to the SecurityProvider constructor; MessageProvider.setKeyPair can replace it later.
     */
    public KeyPair keyPair;

	public SymmetricAlgorithm symmetricAlgorithm = SymmetricAlgorithm.AES;

	public boolean encryptHeaders = false;

	public IPeerIdentityHandshakeProvider identityHandshakeProvider;

	/**
	 * When true, disables the identity handshake even if a handshake provider is set.
	 */
	public boolean forceNonSecureSessionListener;

	/**
	 * Goes to setLanTrafficClass, while trafficClass goes to setTrafficClass.
	 */
	public int siteLocalTrafficClass = 0;

	public int trafficClass = 0;

	public boolean tcpNoDelay = false;

    public boolean discardMessages = false;

	/**
	 * The buffer sizes and the priority overflow default to 0 and are returned unchanged by
	 * MessageProvider's getters.
	 */
	public int inboundMessageBufferSize;

	public int outboundMessageBufferSize;

	public int siteLocalInboundMessageBufferSize;

	public int siteLocalOutboundMessageBufferSize;

	public int outboundMessageBufferPriorityOverflow;

	public int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;

    public boolean useProxy = false;

    public String localPACFile;

    /**
     * Returned by getOutboundEnqueueTimeoutMillis, so callers read it as milliseconds.
     */
    public long outboundEnqueueTimeout;

    /**
     * Passed to the SessionManager constructor.
     */
    public boolean watchNetworkInterfaces = false;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MessageProviderOptions[");
        b.append("name = ").append(name);
        b.append(", numWorkers = ").append(numWorkers);
        b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
        b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
        b.append(", securityEnabled = ").append(securityEnabled);
        b.append(", securityProviderPK = ").append(securityProviderPK);
        if (securityProviderDHOnly) {
            b.append(", securityProviderDHOnly = ").append(securityProviderDHOnly);
        }
        b.append(", numSecurityProviderWorkers = ").append(numSecurityProviderWorkers);
        b.append(", symmetricAlgorithm = ").append(symmetricAlgorithm);
        b.append(", encryptHeaders = ").append(encryptHeaders);
        // Under the identityHandshakeEnabled label, this prints the handshake provider object
        // itself, or null when none is set.
        b.append(", identityHandshakeEnabled = ").append(identityHandshakeProvider);
        b.append(", siteLocalTrafficClass = ").append(siteLocalTrafficClass);
        b.append(", trafficClass = ").append(trafficClass);
        b.append(", tcpNoDelay = ").append(tcpNoDelay);
        b.append(", discardMessages = ").append(discardMessages);
        b.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
        b.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
        b.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
        b.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
        b.append(", outboundMessageBufferPriorityOverflow = ").append(outboundMessageBufferPriorityOverflow);
        b.append(", outboundEnqueueTimeout = ").append(outboundEnqueueTimeout);
        b.append(", maxMessageSize = ").append(maxMessageSize);
        b.append(", useProxy = ").append(useProxy);
        b.append(", localPACFile = ").append(localPACFile);
        b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
        b.append("]");
        return b.toString();
    }
}
