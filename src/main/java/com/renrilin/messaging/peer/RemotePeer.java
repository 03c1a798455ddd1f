package com.renrilin.messaging.peer;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.VersioningMessageException;
import com.renrilin.messaging.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.exception.VersioningPeerException;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemotePeer implements IRemotePeerAdapter {

	private static final Logger log = LoggerFactory.getLogger(RemotePeer.class);

	// default port
	static final int DEFAULT_PORT = 4242;

	/*
	 * Connect delays
	 */
	private static final long MIN_RETRY = 25000L;
	private static final long MIN_RETRY_RANGE = 10000L;
	private static final long MAX_RETRY = 600000L;

	private static final long RANDOM_MIN_RETRY = 60000L;
	private static final long RANDOM_MAX_RETRY = 600000L;

	private static final long SAFEGUARD_RETRY = 600000L;
	private static final long SAFEGUARD_MAX_ATTEMPTS_RETRY = 3600000L;

	private static final long DUPLICATE_RETRY = 300000L;

	/*
	 * Amount of time to wait before determining CONNECTING state failed
	 */
	private static final long CONNECTING_DELAY = 300000L;
	/*
	 * Time between sending keep alive messages
	 */
	private static final long KEEP_ALIVE_SEND_DELAY = 300000L;

	private static final long MISSED_KEEP_ALIVE_DELAY = 1500000L;

	/* TCP connect timeout */
	public static final long CONNECT_TIMEOUT = 5000L;
	private static final long MAX_CONNECT_TIMEOUT = 30000L;

	enum Mode {
		PRIVATE, PUBLIC, TRAVERSE
	};

	enum State {
		NEW, DISCONNECTED, CONNECTED, CONNECTING, TRAVERSING
	}

	private Mode connectMode = Mode.PRIVATE;
	private State connectState = State.NEW;
	private final PeerLayer parent;
	private SecurePeerLocation location;
	private List<SecurePeerLocation> addresses;
	private int currentAddressIndex;
	private boolean firstConnect = true;
	private boolean reconnectable = true;
	private boolean direct = false;
	private Session session;
	private long connectingTime;
	private long connectedTime;
	private int connectAttempts;
	private long disconnectedTime;
	private ILocation reflectorLocation;

	private long retryDelay;
	private long minRetry;
	private long duplicateRetry;
	private long connectActivityTime = System.currentTimeMillis();

	// time the last keep alive message was sent
	private long keepAliveSentTime;

	// cached public address
	private ILocation publicLocation;

	// nat traversal workflow for dual nats
	private NATConnector natConnector;

	public RemotePeer(PeerLayer parent, PeerLocation location) {
		this.parent = parent;
		setLocation(location);
		this.natConnector = new NATConnector(this);
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	/*
	 * Determine time to wait before retrying to connection attempt to this remote peer.
	 */
	private final long getDelay() {
		long delay = -1;// number of millis to delay

		int attempts = getConnectAttempts();

		/*
		 * Peers might be using the same ranges for delay intervals. Catch peers when they exit start procedure and start
		 * generating their new bases.
		 */
		if (minRetry < MIN_RETRY) {
			// Always generate a random amount of delay
			minRetry = generateRandomDelay(MIN_RETRY, MIN_RETRY + MIN_RETRY_RANGE);
			log.debug("RP:: New minRetry={}, {}", minRetry, this);
		}

		if (firstConnect) {
			// since we have never been connected
			// delax x number of attempts up to max delay
			delay = Math.min((minRetry * attempts), MAX_RETRY);
			log.trace("RP:: RemotePeer has never been connected. delay={}, {}", delay, this);
		} else {

			// A duplicate peer was detected. Use simple retry strategy
			if (duplicateRetry > 0) {
				log.trace("RP:: duplicateRetry={}, {}", duplicateRetry, this);
				return duplicateRetry;
			}

			// has this peer been previously connected?
			if (isClaimedServer() && parent.getPeerGroup().isRandomRetryDelay()) {

				// Use always random delay for servers
				if (retryDelay < RANDOM_MIN_RETRY) {
					retryDelay = generateRandomDelay(RANDOM_MIN_RETRY, RANDOM_MAX_RETRY);
					log.debug("RP:: New retryDelay={}, {}", retryDelay, this);
				}
				delay = Math.min(retryDelay, RANDOM_MAX_RETRY);
				log.trace("RP:: RemotePeer(HOSTED) was previously connected. delay={}, {}", delay, this);
			} else {

				// delay x number of attempts up to max delay
				delay = Math.min((minRetry * (attempts + 1)), MAX_RETRY);
				log.trace("RP:: RemotePeer was previously connected. delay={}, {}", delay, this);
			}
		}
		return delay;
	}

	private static long generateRandomDelay(long min, long max) {
		// The result lies in [min, max), because nextInt excludes its bound. For example, (25000,
		// 35000) gives 25000 to 34999 ms. The int cast means max - min must fit in an int, and it
		// must be positive for nextInt to accept it.
		int randomDelay = SecureRandomUtil.getNewInstance().nextInt((int) (max - min));
		return (min + (long) randomDelay);
	}

	private static String fullAddress(ILocation l) {
		return l != null ? l.getFullAddress() : "na";
	}

	@Override
	@Deprecated
	public boolean isClaimedServer() {
		return location.isServer();
	}

	public void setReconnectable(boolean b) {
		reconnectable = b;
	}

	public boolean isReconnectable() {
		return reconnectable;
	}

	void setConnectActivityTime() {
		connectActivityTime = System.currentTimeMillis();
	}

	long getLastActivityTime() {
		return Math.max(connectActivityTime, session != null ? session.getLastActivityTime() : 0L);
	}

	void setKeepAliveSentTime() {
		keepAliveSentTime = System.currentTimeMillis();
	}

	// return false if session is NOT valid or assignable
	final boolean setSession(Session session) {
		// A new session is refused only while a different, still-open session is held. A null
		// argument always clears the field. The same id, or a closed old session, lets the
		// replacement through.
		if (this.session != null && session != null && !this.session.isClosed()
				&& (this.session.getSessionId() != session.getSessionId())) {
			return false;
		}
		this.session = session;
		if (session != null) {
			// This back-link lets the session route its callbacks, such as disconnect, to this
			// peer.
			session.setRemotePeer(this);
		}
		return true;
	}

	final boolean isTraversing() {
		return connectState == State.TRAVERSING;
	}

	public boolean isConnecting() {
		return connectState == State.CONNECTING;
	}

	// timeout to use for TCP connection attempt
	long getConnectTimeout() {
		long timeout;
		if (isClaimedServer()) {
			timeout = MAX_CONNECT_TIMEOUT;
		} else {
			// gradually increase connect timeouts
			timeout = Math.min(CONNECT_TIMEOUT * (1 + getConnectAttempts()), MAX_CONNECT_TIMEOUT);
		}
		return timeout;
	}

	boolean shouldSendKeepAlive() {
		if (isConnected()) {
			long duration = System.currentTimeMillis() - keepAliveSentTime;
			if (duration > KEEP_ALIVE_SEND_DELAY) {
				return true;
			}
		}
		return false;
	}

	boolean shouldDisconnectSilent() {
		// never disconnect direct peers
		if (direct) {
			return false;
		}
		Session s = session;
		if (s != null && isConnected()) {
			long missedKeepAliveDelay = MISSED_KEEP_ALIVE_DELAY;
			long now = System.currentTimeMillis();
			// have we gone past the missed keep alive delay without
			// receiving anything?
			if (connectedTime > 0 && (now - connectedTime) > missedKeepAliveDelay) {
				boolean active = s.isActive();
				if (!active) {
					boolean noData = (now - s.getLastReadTime()) > missedKeepAliveDelay;
					if (noData) {
						return true;
					}
				} else {
					log.trace("RP:: Message(s) active. {}", this);
				}
			}
		}
		return false;
	}

	boolean shouldDisconnectStalled() {
		// kill current connection if it's taking too long to connect
		return ((isConnecting() || isTraversing()) && getInactivity() > CONNECTING_DELAY);
	}

	/**
	 * 
	 * @param maxAttempts
	 * @return True if the connector thread should connect
	 */
	synchronized boolean shouldConnect(int maxAttempts) {
		// If we've never tried to connect or we're not already connected and supposed to reconnect
		if (connectState == State.NEW || (reconnectable && isDisconnected())) {
			log.trace("RP:RemotePeer shouldConnect() mode={}, reconnectable={}, maxAttempts={}, {}", connectMode,
					reconnectable, maxAttempts, this);

			switch (connectMode) {
			case PUBLIC:
			case TRAVERSE:
				return true;
			case PRIVATE:
				// if max attempts is reached we delay
				// peer will be retried only if user/server manual re-connectForced()
				// unless it's a 'hosted' remote peer.
				if (!isClaimedServer() && maxAttempts > 0 && connectAttempts >= maxAttempts) {
					if (getLastConnectingDuration() > SAFEGUARD_MAX_ATTEMPTS_RETRY) {
						// remote peer last connect attempt was old enough, so allow this one

						log.debug(
								"RP:: Max attempts safeguard time reached. maxAttempts={}, lastConnectingDuration={}",
								maxAttempts, getLastConnectingDuration(), this);
						return true;
					} else {
						log.trace("RP:RemotePeer shouldConnect() max attempts reached, skip. maxAttempts={}, {}",
								maxAttempts, this);
						return false;
					}
				}

				long inactivity = getInactivity();
				long delay = getDelay();
				/*
				 * If delay is 0 or the inactivity has exceeded it, we want to retry NOW. A negative delay can't be
				 * compared with the inactivity, so only the safe guard applies.
				 */
				if (delay != 0 && (delay <= -1 || inactivity <= delay)) {
					// A duplicate peer is forced to retry after 300000 ms, while others wait
					// 600000 ms. Triggering the safeguard also clears duplicateRetry, so later
					// delays fall back to the normal strategy.
					long safeGuardRetry = duplicateRetry > 0 ? DUPLICATE_RETRY : SAFEGUARD_RETRY;
					// retry if inactivity is greater than the safe guard value OR if the the amount of time waiting in
					// the CONNECTING stage is greater than the safe guard value
					if (inactivity > safeGuardRetry || getLastConnectingDuration() > safeGuardRetry) {
						log.debug(
								"RP:: RemotePeer connect has not been attempted for the maximum retry delay so try now. maxAttempts={}, safeGuardRetry={}, {}",
								maxAttempts, safeGuardRetry, this);
						duplicateRetry = 0;
						return true;
					}
					return false;
				}
				log.trace("RP:: RemotePeer delay reached so trying now. maxAttempts={}, {}", maxAttempts, this);
				return true;
			}
		}
		return false;
	}

	final NATConnector getNATConnector() {
		return natConnector;
	}

	final State getState() {
		return connectState;
	}

	/*
	 * Attempts to change the state of this remote peer.
	 * 
	 * @param connectState - the new state
	 * 
	 * @throws InvalidConnectStateException if illegal transition between states
	 */
	final synchronized void setState(State connectState) throws InvalidConnectStateException {
		if (this.connectState != connectState) {
			long now = System.currentTimeMillis();
			// connectAttempts counts only PRIVATE-mode attempts. PUBLIC and TRAVERSE attempts do
			// not raise the delay or trigger the max-attempts cap.
			if (connectState == State.CONNECTING) {
				// only allow change to CONNECTING if disconnected
				if (!isDisconnected()) {
					throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
				}
				this.connectingTime = now;
				if (connectMode == Mode.PRIVATE) {
					this.connectAttempts++;
				}
			} else if (connectState == State.TRAVERSING) {
				if (isConnected()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal TRAVERSING state attempt, already connected " + this);
				}
				// Entering TRAVERSING forces TRAVERSE mode, so connectionFailed afterwards takes
				// the TRAVERSE branch back to PRIVATE.
				setMode(Mode.TRAVERSE);
			} else if (connectState == State.CONNECTED) {
				if (session != null && session.isClosed()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal CONNECTED state attempt, session is closed " + this);
				}
				// A successful connect wipes all back-off state: attempts, retryDelay, minRetry
				// and duplicateRetry. Later failures therefore start the delay ladder again with a
				// new random base.
				this.connectedTime = now;
				resetConnectAttempts();
				setMode(Mode.PRIVATE);
				retryDelay = 0;
				minRetry = 0;
				// once connected, we remove duplicate retry state
				duplicateRetry = 0;
				firstConnect = false;
				disconnectedTime = 0;
			} else if (connectState == State.DISCONNECTED) {
				// DISCONNECTED requires the session to be closed first. disconnect() relies on
				// this by closing the session and letting the callback set the state, and by
				// forcing the state only when no open session exists.
				if (session != null && !session.isClosed()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal DISCONNECTED state attempt, session is open " + this);
				}
				this.session = null;
				this.disconnectedTime = now;
			}
			// Every real transition refreshes connectActivityTime, which restarts the inactivity
			// measured by shouldConnect and shouldDisconnectStalled.
			connectActivityTime = now;
			State oldState = this.connectState;
			this.connectState = connectState;
			// since we need to log everytime we make a connect attempt we
			// use a trace level there, but debug all other state transitions
			if (!isConnected() && oldState != State.CONNECTED)
				log.trace("RP:: STATE CHANGE {}", this);
			else
				log.debug("RP:: STATE CHANGE {}", this);
		} else {
			log.trace("RP:: Connect state already set - connectState={}, {}", connectState, this);
		}

	}

	synchronized Mode getMode() {
		return connectMode;
	}

	synchronized void setMode(Mode connectMode) {

		// reset address index after address group was exhausted
		if (this.connectMode != Mode.PRIVATE && connectMode == Mode.PRIVATE) // reached the end and
		{ // now we restart the list
			currentAddressIndex = 0;
		}

		this.connectMode = connectMode;
	}

	synchronized void connectionFailed() {

		log.debug("RP:: connectionFailed. mode={}, addrIndex={}, addresses={}", connectMode, currentAddressIndex,
				addresses);

		if (isDisconnected()) {

			boolean cycleFailed = false;
			boolean wakeupRemotePeerList = false;

			// If we have tried to connect to a private address for this remote peer and we failed, try to connect to
			// this peer with its public address if it is known.
			// Otherwise, we try the TRAVERSE mode.
			switch (connectMode) {
			case PUBLIC:
				if (!isClaimedServer()) {
					log.trace("RP:: connectionFailed()PUBLIC: setting to TRAVERSE - " + this);
					setMode(Mode.TRAVERSE);
					wakeupRemotePeerList = true;
				} else {
					log.trace(
							"RP:: connectionFailed()PUBLIC: 'hosted' peer, go back to PRIVATE connect mode - " + this);
					setMode(Mode.PRIVATE);
					cycleFailed = true;
				}
				break;
			case TRAVERSE:
				log.trace("RP:: connectionFailed()TRAVERSE: setting to PRIVATE - " + this);
				setMode(Mode.PRIVATE);
				cycleFailed = true;
				break;
			case PRIVATE:
				ILocation lPrivateLocation = getLocation();
				ILocation pubLoc = getPublicLocation();

				if (hasNextAddress()) {
					// Attempts are reset for each new address, so the next address gets short
					// delays and timeouts again.
					resetConnectAttempts();
					currentAddressIndex++;
					log.trace("RP:: connectionFailed()PRIVATE: trying next PRIVATE address - {}", this);
				} else if (pubLoc != null
						&& !pubLoc.getFullAddress().equalsIgnoreCase(
								lPrivateLocation != null ? lPrivateLocation.getFullAddress() : null)
						&& pubLoc.getPort() > 0) {
					log.trace("RP:: connectionFailed()PRIVATE: setting to PUBLIC - {}", this);
					setMode(Mode.PUBLIC);
				} else if (!isClaimedServer()) {
					log.trace("RP:: connectionFailed()PRIVATE: setting to TRAVERSE - {}", this);
					setMode(Mode.TRAVERSE);
				} else {
					// it's a hosted server, go back to PRIVATE addresses and keep trying for connections
					log.trace("RP:: connectionFailed()PRIVATE: keep as PRIVATE connect mode - {}", this);
					cycleFailed = true;
				}

				wakeupRemotePeerList = true;

				break;
			}

			if (cycleFailed) {
				parent.publish(new ConnectAttemptCycleFailedEvent(parent, this));
			}

			// if we got to this code we can't still have this remote peer in a connected or in a connecting state
			// so we swap its connect mode and retry!
			if (wakeupRemotePeerList) {
				// we might have moved from PRIVATE to TRAVERSE mode
				// so wake up the connector thread
				parent.getPeerGroup().wakeup();
			}
		} else {
			log.trace("RP:: connectionFailed(): RemotePeer is not disconnected or we haven't tried connect mode! "
					+ this);
		}
	}

	// the peer id is the GUID
	@Override
	public long getGuid() {
		return location.getPeerId();
	}

	public SecurePeerLocation getLocation() {
		return location;
	}

	private boolean hasNextAddress() {
		// The index may equal size, for example after the last address fails and is incremented.
		// In that case there is no "next" address and getAddressLocation falls back to the
		// configured location.
		return addresses != null && currentAddressIndex < addresses.size();
	}

	SecurePeerLocation getAddressLocation() {
		ensureHostnameLookup();
		if (!hasNextAddress()) {
			return location;
		}
		return addresses.get(currentAddressIndex);
	}

	private void ensureHostnameLookup() {
		// Resolution runs once per location, because setLocation nulls addresses to force a new
		// lookup. An unknown host leaves addresses null, so connects keep using the hostname and a
		// lookup is retried on each call.
		if (addresses != null) { return; }
		/*
		 * Try to resolve the hostname of the remote peer. If resolution fails, we should continue trying to connect to
		 * the hostname.
		 */
		InetAddress[] ips;
		try {
			ips = InetAddress.getAllByName(location.getAddress());
		}
		catch (UnknownHostException e) {
			return;
		}

		final String preferIPv6String = System.getProperty("java.net.preferIPv6Addresses");
		final boolean preferIPv6 = preferIPv6String == null ? false : Boolean.valueOf(preferIPv6String);

		final List<InetAddress> ipAddresses = Arrays.asList(ips);
		Collections.sort(ipAddresses, new Comparator<InetAddress>() {

			@Override
			public int compare(InetAddress addr1, InetAddress addr2) {
				final Class<? extends InetAddress> preferedType = preferIPv6 ? Inet6Address.class : Inet4Address.class;
				// This moves addresses of the preferred family (IPv6 if
				// java.net.preferIPv6Addresses is true, otherwise IPv4) ahead of the others. It
				// never returns 0, even for two addresses of the same family.
				return preferedType.isAssignableFrom(addr1.getClass()) ? -1 : 1;
			}

		});

		ImmutableList.Builder<SecurePeerLocation> listBuilder = ImmutableList.builder();
		for (InetAddress address : ipAddresses) {
			// Each copy keeps the peer id and other fields of the configured location and replaces
			// only the address with a literal IP.
			SecurePeerLocation loc = new SecurePeerLocation(location);
			loc.setAddress(address.getHostAddress());
			listBuilder.add(loc);
		}
		addresses = listBuilder.build();
	}

	public boolean isAddressDifferent(PeerLocation anotherLocation) {
		String address = anotherLocation.getAddress();
		boolean different = false;
		// if wildcard address, don't have advance knowledge or a match and update the peer location
		if (LangUtils.hasValue(address) && !InetAddressUtil.isWildcardAddress(address)) {
			PeerLocation thisLocation = location;
			different = !anotherLocation.equals(thisLocation); // check full address and port
			if (!different) {
				// mixed mode, act as if different
				boolean thisIsSecure = thisLocation instanceof SecurePeerLocation;
				boolean otherIsSecure = anotherLocation instanceof SecurePeerLocation;
				// A plain location compared with a secure one counts as different so the
				// key-bearing location gets adopted. A secure location compared with a plain one
				// stays equal.
				if (!thisIsSecure && otherIsSecure) {
					different = true;
				} else if (thisIsSecure && otherIsSecure) {
					SecurePeerLocation thisSPL = (SecurePeerLocation) thisLocation;
					SecurePeerLocation otherSPL = (SecurePeerLocation) anotherLocation;
					different = !LangUtils.equals(thisSPL.getTransportPublicKey(), otherSPL.getTransportPublicKey());
					// A key mismatch is forgiven when this side's key is requestable and the open
					// session already holds the same key under "SESSION_PUBLIC_KEY", compared by
					// encoded bytes.
					if (different && thisSPL.isTransportPublicKeyRequestable()
							&& otherSPL.getTransportPublicKey() != null) {
						// check for key match in session sent just before disconnect
						Session s = getSession();
						if (s != null && !s.isClosed()) {
							PublicKey pbK = (PublicKey) s.get("SESSION_PUBLIC_KEY");
							if (pbK != null && ByteArray.equals(pbK.getEncoded(), otherSPL.getTransportPublicKey()
									.array())) {
								different = false;
							}
						}
					}
				}
			}
		}

		return different;
	}

	/*
	 * Compares the cached peer's public address with the public address specified by the peerLocation object. Returns
	 * true if they are different or if the cached public address is null and the peerLocation's public address is not.
	 * False otherwise.
	 */
	public boolean isPublicAddressDifferent(ILocation anotherPublicLocation) {
		boolean publicDifferent = false;
		if (anotherPublicLocation != null) {
			ILocation existingPubLoc = getPublicLocation();
			if (existingPubLoc == null || !anotherPublicLocation.equals(existingPubLoc)) {
				publicDifferent = true;
			}
		} else if (getPublicLocation() != null) {
			publicDifferent = true;
		}
		return publicDifferent;
	}

	/*
	 * Compares the cached peer's addresses (both private and public) with the addresses specified by the peerLocation
	 * objects. Returns true if either private or public addresses are different. False otherwise.
	 */
	public boolean isEitherAddressDifferent(PeerLocation anotherLocation, ILocation anotherPublicLocation) {
		boolean different = isAddressDifferent(anotherLocation);
		boolean publicDifferent = isPublicAddressDifferent(anotherPublicLocation);
		return different || publicDifferent;
	}

	public void setLocation(PeerLocation location) {
		// preserve existing transport key
		X509PublicKey pubKey = this.location == null ? null : this.location.getTransportPublicKey();
		if (location instanceof SecurePeerLocation) {
			this.location = (SecurePeerLocation) location;
			pubKey = LangUtils.coalesce(this.location.getTransportPublicKey(), pubKey);// could still be null
		} else {
			this.location = new SecurePeerLocation(location.getPeerId(), location);
		}
		this.location.setTransportPublicKey(pubKey);
		addresses = null;
	}

	public void connectForced() throws InvalidConnectStateException {
		// reset state optimistically
		natConnector.stopAllContinuations();
		if (connectMode == Mode.TRAVERSE) {
			setMode(Mode.PRIVATE);
		}
		resetConnectAttempts();
		firstConnect = true;
		// setState(NEW) skips the CONNECTING checks. With firstConnect and attempts reset,
		// getDelay returns 0 and shouldConnect allows an immediate attempt.
		setState(State.NEW);
		parent.getPeerGroup().wakeup();
	}

	public void disconnect() {
		// cancel connect request
		parent.getConnector().cancelConnect(this);
		synchronized (this) {
			// if there's a session close it
			if (session != null && !session.isClosed()) {
				// will end up in a disconnect call backs
				session.close();
			} else // otherwise force the disconnected state
			{
				try {
					setState(State.DISCONNECTED);
				}
				catch (InvalidConnectStateException e) {
					log.warn("RP:: disconnect()- Invalid connect state {}", e);
				}
			}
		}
	}

	/*
	 * Disconnect this remote peer and make sure to wait for the disconnection callback in the session before exiting
	 * this method, or until the waiting period has exceeded the specified parameters.
	 */
	public void disconnectAndWait(long maxWaitMs) {
		disconnect();
		if (maxWaitMs <= 0) {
			return;
		}
		final long ABSOLUTE_MAX_WAIT_FOR_DISCONNECT = 60000;
		long start = Time.getNowInMillis();
		while (!isDisconnected()) {
			ThreadUtils.sleep(100);
			// Wait only if the time elapsed is less than the maximum wait period.
			long elapsed = Time.getNowInMillis() - start;
			// Waiting is capped at 60000 ms whatever maxWaitMs asks for, and the disconnected
			// state is polled every 100 ms.
			if (elapsed > maxWaitMs || elapsed > ABSOLUTE_MAX_WAIT_FOR_DISCONNECT) { // absolute failsafe
				break;
			}
		}
	}

	public Session getSession() {
		return session;
	}

	public PeerLayer getParent() {
		return parent;
	}

	public long getNextRetryTime() {
		// This is the earliest time getDelay allows. It does not include the max-attempts or
		// safeguard rules in shouldConnect.
		return getLastActivityTime() + getDelay();
	}

	public void sendMessage(IMessage message) throws PeerException {
		if (session != null && !session.isClosed()) {
			try {
				session.sendMessage(message);
			}
			catch (MessagingClosed e) {
				log.debug("RP:: Peer messaging is closed. Closing remote peer. {}", this);
				disconnect();
				throw new PeerUnavailableException();
			}
			catch (VersioningMessageException mve) {
				throw new VersioningPeerException(mve);
			}
			catch (MessageException e) {
				throw new PeerException(
						String.format("RP:: MessageException sending message=%s, %s %s", message, e, this), e);
			}
		} else {
			throw new PeerUnavailableException("Can't send, bad session " + session);
		}
	}

	public void sendRequest(IRequestMessage message) throws PeerException {
		sendRequest(message, null);
	}

	public void sendRequest(IRequestMessage message, Object context) throws PeerException {
		if (context instanceof IMessageReceiverProxyTarget) {
			sendRequest(message, (IMessageReceiverProxyTarget) context, context);
		} else {
			sendRequest(message, null, context);
		}
	}

	public void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context)
			throws PeerException {
		if (session != null && !session.isClosed()) {
			try {
				session.sendRequest(message, receiver, context);
			}
			catch (MessagingClosed e) {
				log.debug("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			}
			catch (MessageException e) {
				throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
			}
		} else {
			throw new PeerUnavailableException();
		}
	}

	public int getConnectAttempts() {
		return connectAttempts;
	}

	public void resetConnectAttempts() {
		connectAttempts = 0;
		keepAliveSentTime = 0;
		retryDelay = 0;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public boolean isConnected() {
		return connectState == State.CONNECTED;
	}

	public boolean isDisconnected() {
		return connectState == State.NEW || connectState == State.DISCONNECTED;
	}

	public ILocation getPublicLocation() {
		return publicLocation;
	}

	public void setPublicLocation(ILocation publicLocation) {
		this.publicLocation = publicLocation;
	}

	public ILocation getReflectorLocation() {
		return reflectorLocation;
	}

	public void setReflectorLocation(ILocation reflectorLocation) {
		this.reflectorLocation = reflectorLocation;
	}

	public long getInactivity() {
		return System.currentTimeMillis() - getLastActivityTime();
	}

	public long getLastConnectingDuration() {
		return System.currentTimeMillis() - this.connectingTime;
	}

	public long getDisconnectedTime() {
		return disconnectedTime;
	}

	public void setDuplicateRetry() {
		duplicateRetry = DUPLICATE_RETRY;
	}

	@VisibleForTesting
	public boolean isDuplicateRetry() {
		// Only the exact DUPLICATE_RETRY value counts. CONNECTED or the safeguard in shouldConnect
		// clears it to 0.
		return duplicateRetry == DUPLICATE_RETRY;
	}

	public void setRemoteIdentity(PeerEntity identity) {
		if (session == null) {
			log.warn("RemotePeer: No session to set remote identity on. Message auth will be affected.");
		} else {
			session.setRemoteIdentity(identity);
		}
	}

	public PeerEntity getRemoteIdentity() {
		return session == null ? null : session.getRemoteIdentity();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RemotePeer-[");
		sb.append("guid=").append(getGuid());
		if (isClaimedServer()) {
			sb.append(", server=").append(true);
		}
		if (direct) {
			sb.append(", direct=").append(true);
		}
		sb.append(", state=").append(this.connectState);
		sb.append(", mode=").append(this.connectMode);
		sb.append(", location=").append(fullAddress(location));
		sb.append(", public=").append(fullAddress(publicLocation));
		sb.append(", transportPbK=").append(location.getTransportPublicKey());
		sb.append(", transportPbKRequestable=").append(location.isTransportPublicKeyRequestable());
		sb.append(", connecting=").append(Time.getTimeString(connectingTime));
		sb.append(", connected=").append(Time.getTimeString(connectedTime));
		if (disconnectedTime > 0) {
			sb.append(", disconnected=").append(Time.getTimeString(disconnectedTime));
		}
		sb.append(", attempts=").append(this.connectAttempts);
		sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
		sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
		sb.append(", minRetry=").append(this.minRetry);
		sb.append(", retryDelay=").append(this.retryDelay);
		if (duplicateRetry > 0) {
			sb.append(", duplicateRetry=").append(this.duplicateRetry);
		}

		sb.append(", reflector=").append(fullAddress(reflectorLocation));
		sb.append(", #nat=").append(natConnector.size());
		sb.append(", session=").append(this.session);
		sb.append("]");
		return sb.toString();
	}
}
