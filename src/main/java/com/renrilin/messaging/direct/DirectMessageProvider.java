/*
 * Provides in-process "direct" sessions whose messages are handed between threads in the same JVM.
 * One local listener is registered through listen, and openRemoteSession refuses to run without
 * it. openRemoteSession builds a DirectMessageSender and a Session marked direct, links them, and
 * tells the remote listener the session was created and is ready. Security, identity handshakes,
 * start and stop are no-ops or report disabled, and closeLocal clears the listener so listen can
 * be called again.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;
import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Map;

public class DirectMessageProvider implements IMessageProvider {

	/**
	 * Name of the property controlling whether protos are used for direct messaging.
	 */
	public static final String USE_PROTOS_FOR_DIRECT = "c42.useProtosForDirectMessaging";

	/**
	 * The single listener set by listen; it is null until then and null again after closeLocal.
	 */
	private ISessionListener localSessionListener;

	@Override
	public ISecurityProvider getSecurityProvider() {
		return null;
	}

	@Override
	public boolean isSecurityEnabled() {
		return false;
	}

	@Override
	public boolean isPublicKeySecurityRequired() {
		return false;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	public synchronized void listen(ISessionListener listener) throws IOException {
		listen(listener, null);
	}

	/**
	 * location is ignored. A second call without closeLocal in between throws IOException instead
	 * of replacing the listener.
	 */
	@Override
	public synchronized void listen(ISessionListener listener, ILocation location) throws IOException {
		if (localSessionListener == null) {
			localSessionListener = listener;
		} else {
			throw new IOException("Local ISessionListener already exists! localSessionListener=" + localSessionListener
					+ ", listener=" + listener);
		}
	}

	public Object openRemoteSession(ISessionListener listener) throws IOException {
		return openRemoteSession(listener, null);
	}

	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, null);
	}

	/**
	 * The shorter overloads all funnel into the four-argument form, passing null for the missing
	 * arguments.
	 */
	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
			throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	/**
	 * location, bindLocation and sessionData are not used; only remoteListener shapes the session.
	 */
	@Override
	public Object openRemoteSession(ISessionListener remoteListener, ILocation location, ILocation bindLocation,
			Map<Object, Object> sessionData) throws IOException {
		// Do line check to make sure someone opened a local session.
		if (localSessionListener == null) {
			throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! remoteListener="
					+ remoteListener);
		}

		DirectMessageSender sender = new DirectMessageSender();
		Session session = newSession(sender, remoteListener);
		// setSession runs once the session exists because it creates the sender's two queues and
		// starts their worker threads, named from the session id.
		sender.setSession(session);
		// created is signalled before ready, in that order.
		remoteListener.sessionCreated(session);
		remoteListener.sessionReady(session);
		return session;

	}

	private final Session newSession(DirectMessageSender sender, ISessionListener listener) {
		Session session = new Session(sender, listener);
		session.setDirect(true);
		session.setMessageProvider(this);
		return session;
	}

	@Override
	public void closeSession(Session session) {
		// Only sessionEnded is fired; the sender and its worker threads are not touched here.
		ISessionListener listener = session.getSessionListener();
		if (listener != null) {
			listener.sessionEnded(session);
		}
	}

	@Override
	public void removeSession(Session session) {

	}

	@Override
	public void closeLocal(ILocation location) {
		localSessionListener = null;
	}

	@Override
	public void setKeyPair(KeyPair keypair) {
	}

	@Override
	public boolean isIdentityHandshakeEnabled() {
		return false;
	}

	@Override
	public IPeerIdentityHandshakeProvider getIdentityHandshakeProvider() {
		return null;
	}

	@Override
	public ISessionListener getSessionListener(PeerLayer owner) {
		return null;
	}

	@Override
	public String getName() {
		return "DIRECT";
	}

}
