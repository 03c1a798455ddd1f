/*
 * Negotiates which message API version two peers use, then restarts the proto handshake.
 * sessionStartUp routes four message types to this agent through one MessageReceiverProxy, and the
 * receiveMessage overloads form the exchange. A request for supported versions is answered with
 * the local range. A received range is intersected with the local one, and the highest shared
 * version is sent back. A selected version, or an accepted serialization scheme, turns on proto
 * mover headers and restarts the handshake; failures and mismatches close the session.
 */
package com.renrilin.messaging.api;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.Context;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.connect.ApiVersionMessages.MessageApiVersion;
import com.renrilin.protos.shared.connect.ApiVersionMessages.MessageSerializationScheme;
import com.renrilin.protos.shared.connect.ApiVersionMessages.RequestSupportedApiVersions;
import com.renrilin.protos.shared.connect.ApiVersionMessages.SerializationScheme;
import com.renrilin.protos.shared.connect.ApiVersionMessages.SupportedApiVersions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Range;

/**
 * This agent handles API Version messages. It sets up a hierarchy of messages ApiVersions following this hierarchy. -
 * RequestSupportedApiVersions - SupportedApiVersions - MessageApiVersion - RestartProtoHandshake (when version selected)
 */
public class ApiVersionAgent implements IPeerAgent {

	private static final Logger log = LoggerFactory.getLogger(ApiVersionAgent.class);

	@Deprecated
	private static final int MIN_SUPPORTED_API = 0;

	@Deprecated
	private static final int MAX_SUPPORTED_API = 2;

	@Override
	public void sessionStartUp(Session session) {
		// One proxy instance serves every registration below, so all four message types reach this
		// agent's receiveMessage overloads.
		MessageReceiverProxy protoProxy = new MessageReceiverProxy(this);
		session.setMessageReceiver(protoProxy, RequestSupportedApiVersions.class);
		session.setMessageReceiver(protoProxy, SupportedApiVersions.class);
		session.setMessageReceiver(protoProxy, MessageApiVersion.class);
		session.setMessageReceiver(protoProxy, MessageSerializationScheme.class);
	}

	/**
	 * Nothing to release here, because the agent keeps no per-session state.
	 */
	@Override
	public void sessionTearDown(Session session) throws AgentTearDownException {
	}

	public void receiveMessage(ProtoWrapper protoMessage, RequestSupportedApiVersions apiVersionRequest) {
		Session session = protoMessage.getSession();

		try {
			session.setUsingProtoMoverHeaders(true);
			SupportedApiVersions.Builder builder = SupportedApiVersions.newBuilder();

			// Replies with the fixed local range, 0 to 2. Any exception from building or sending
			// goes to handleException, which closes the session.
			builder.setMinSupportedVersion(MIN_SUPPORTED_API);
			builder.setMaxSupportedVersion(MAX_SUPPORTED_API);

			session.sendMessage(ProtoFactory.wrapMessage(builder.build()));

		} catch (Exception e) {
			handleException(session, e, "supported_api");
		}
	}

	/**
	 * These getters expose the fixed local range, and the SupportedApiVersions handler reads it
	 * through them rather than through the constants.
	 */
	@VisibleForTesting
	public int getMinSupportedVersion() {
		return MIN_SUPPORTED_API;
	}

	@VisibleForTesting
	public int getMaxSupportedVersion() {
		return MAX_SUPPORTED_API;
	}

	public void receiveMessage(ProtoWrapper protoMessage, SupportedApiVersions supportedVersions) {
		Session session = protoMessage.getSession();
		long remoteGuid = session.getRemotePeer().getGuid();
		int remoteMinSupportedVersion = supportedVersions.getMinSupportedVersion();
		int remoteMaxSupportedVersion = supportedVersions.getMaxSupportedVersion();
		int localMinSupportedVersion = getMinSupportedVersion();
		int localMaxSupportedVersion = getMaxSupportedVersion();

		try {
			// Range.closed throws IllegalArgumentException when min is greater than max.
			// Range.intersection throws the same when the ranges are not connected, for example
			// local [0,2] with remote [3,5]. Both cases end in the IllegalArgumentException
			// handler, which logs and closes the session.
			Range<Integer> theirVersions = Range.closed(remoteMinSupportedVersion, remoteMaxSupportedVersion);
			Range<Integer> ourVersions = Range.closed(localMinSupportedVersion, localMaxSupportedVersion);

			Range<Integer> overlap = ourVersions.intersection(theirVersions);
			if (!overlap.isEmpty()) {
				// The highest version both sides support wins. Remote [1,5] and local [0,2]
				// overlap in [1,2], so 2 is selected.
				int negotiatedVersion = overlap.upperEndpoint();

				log.debug("Proto negotiation. remoteGuid={} remoteMin={} remoteMax={} localMin={} localMax={} negotiated={}",
						remoteGuid, remoteMinSupportedVersion, remoteMaxSupportedVersion, localMinSupportedVersion,
						localMaxSupportedVersion, negotiatedVersion);

				//set to use proto mover now that we've negotiated
				session.setUsingProtoMoverHeaders(true);

				// The chosen version is only sent to the peer; this side does not restart its own
				// handshake in this method.
				MessageApiVersion.Builder builder = MessageApiVersion.newBuilder();
				builder.setSelectedVersion(negotiatedVersion);

				session.sendMessage(ProtoFactory.wrapMessage(builder.build()));

			} else {
				log.warn("Proto negotiation failed. Server and client support a disjoint set of protos. Closing the session. "
						+ "remoteGuid={} remoteMin={} remoteMax={} localMin={} localMax={} ",
						remoteGuid, remoteMinSupportedVersion, remoteMaxSupportedVersion, localMinSupportedVersion,
						localMaxSupportedVersion);
				session.close();
			}

		} catch (IllegalArgumentException e) {
			log.warn("Proto negotiation failed. Server or client had malformed proto values. Closing the session. "
					+ "remoteGuid={} remoteMin={} remoteMax={} localMin={} localMax={} ",
					remoteGuid, remoteMinSupportedVersion, remoteMaxSupportedVersion, localMinSupportedVersion,
					localMaxSupportedVersion);

			handleException(session, e, "api_version");

		} catch (Exception e) {
			handleException(session, e, "api_version");
		}
	}

	public void receiveMessage(ProtoWrapper protoMessage, MessageApiVersion selectedApiMsg) {
		// The selected version is only logged; nothing here stores it on the session.
		int negotiatedProtoVersion = selectedApiMsg.getSelectedVersion();
		Session session = protoMessage.getSession();

		//set system to use proto headers, since the version has been negotiated
		session.setUsingProtoMoverHeaders(true);

		log.debug("Proto version selected by remote client. negotiatedProtoVersion={}", negotiatedProtoVersion);

		// tell the connection to restart the proto handshake
		restartHandshake(session);
	}

	public void receiveMessage(ProtoWrapper protoMessage, MessageSerializationScheme requestedScheme) {
		Session session = protoMessage.getSession();

		// Only PROTO_1_0 is accepted. Any other scheme closes the session without restarting the
		// handshake.
		if (requestedScheme.getScheme() != SerializationScheme.PROTO_1_0) {
			session.close();
			return;
		}

		//set system to use proto headers, since the version has been negotiated
		session.setUsingProtoMoverHeaders(true);

		// tell the connection to restart the proto handshake
		restartHandshake(session);
	}

	/**
	 * Every path logs and then closes the session. A MessageException is logged as a one-line
	 * warning, while any other exception is wrapped in a DebugException so the warning carries its
	 * stack trace; msg tags which handler failed.
	 */
	private static void handleException(Session session, Exception e, String msg) {
		if (e instanceof MessageException) {
			log.warn("AVN:: MessageException: " + msg + ", closing session=" + session + ", " + e);
		} else {
			DebugException d = new DebugException("AVN:: Exception: " + msg + ", closing session=" + session + ", " + e, e);
			log.warn(d.getMessage(), d);
		}
		session.close();
	}

	/**
	 * Takes the session's sender as a MessageConnection and gets its nio Context. It then tells
	 * the context's handler that the connection is ready, which starts the handshake again.
	 */
	private static void restartHandshake(Session session) {
		MessageConnection connection = (MessageConnection) session.getMessageSender();
		Context context = connection.getContext();
		context.getHandler().ready(context.getConnection());
	}
}
