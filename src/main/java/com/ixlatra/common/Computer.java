package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.common.net.HostAndPort;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONWriter;

public class Computer extends SecurePeerLocation implements Serializable, IComputer, JSONString, Cloneable,
		IProtobufSerializable {

	private static final long serialVersionUID = 2361822460649677264L;

	private static final Logger log = LoggerFactory.getLogger(Computer.class);

	public static final String PROPERTY_SEP = ",";

	private static final String NULL = "null";

	private Long parentGuid;
	private String name;
	private int userId;
	private boolean source;
	private boolean availableTarget;
	private boolean target;
	private transient long connectedTimeInMillis;
	private long offeredBytesOnTarget;
	private boolean deleted = false;
	private boolean blocked = false;
	private String backupCode;
	private MD5Value dataKeyChecksum;
	private Properties properties = new Properties();

	public Computer() {
		// Default constructor
	}

	public Computer(long guid) {
		setPeerId(guid);
	}

	public Computer(long guid, String name, int userId, boolean self, boolean cpc, boolean own, boolean source,
			boolean target, boolean connected) {
		setPeerId(guid);
		setName(name);
		setUserId(userId);
		// Order matters: setCpc runs after setSelf and setOwn, so a true cpc removes OWN and ME
		// set just before.
		setSelf(self);
		setCpc(cpc);
		setOwn(own);
		setSource(source);
		// The same flag sets both availableTarget and target, which keeps setTarget's assertion
		// true.
		setAvailableTarget(target);
		setTarget(target);
		// A connected computer gets the current time as its connect time, otherwise 0. Because
		// setSelf ran earlier, a self computer keeps 0.
		setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
	}

	public Computer(long uid, ILocation location) {
		super(uid, location);
	}

	// TODO find and use getPeerId directly
	public long getGuid() {
		return getPeerId();
	}

	public void setGuid(long uid) {
		setPeerId(uid);
	}

	public Long getParentGuid() {
		return parentGuid;
	}

	public void setParentGuid(Long parentGuid) {
		this.parentGuid = parentGuid;
	}

	public boolean isChild() {
		// host&cpc have null parentGuid
		return parentGuid != null;
	}

	@Override
	public boolean isServer() {
		// CPC acts as a host
		return super.isServer() || isCpc();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns null for a missing or empty property. A non-numeric value prints a stack trace and
	 * also returns null.
	 */
	private Long getLong(String key) {
		Long result = null;
		String ng = getProperty(key);
		if (LangUtils.hasValue(ng)) {
			try {
				result = new Long(ng);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * A null value removes the key, because Properties cannot hold nulls.
	 */
	public void setProperty(String name, String value) {
		if (value != null) {
			properties.setProperty(name, value);
		} else {
			properties.remove(name);
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean isPropertyTrue(String lName) {
		return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(lName));
	}

	/**
	 * Copies the entries into the existing map, so the caller's Properties object is not shared
	 * with this computer.
	 */
	public void setProperties(Properties properties) {
		this.properties.clear();
		this.properties.putAll(properties);
	}

	/**
	 * Returns an empty string when there is no address, so callers never receive null.
	 */
	public String getFullAddress() {
		if (getAddress() == null) {
			return "";
		} else {
			return HostAndPortUtil.from(getAddress(), getPort());
		}
	}

	/**
	 * @return Application private SecurePeerLocation object for this computer.
	 */
	public SecurePeerLocation getLocation() {
		// Builds a new SecurePeerLocation on each call. For a CPC, transport public key requests
		// are enabled on it.
		SecurePeerLocation spl = new SecurePeerLocation(this);
		if (isCpc()) {
			spl.setTransportPublicKeyRequestable(true);
		}
		return spl;
	}

	/**
	 * @return True if I currently hosting this computer.
	 */
	public boolean isSource() {
		return source;
	}

	public void setSource(boolean source) {
		this.source = source;
	}

	/**
	 * @return True if this computer is currently a target for me's data.
	 */
	public boolean isAvailableTarget() {
		return availableTarget;
	}

	public void setAvailableTarget(boolean availableTarget) {
		this.availableTarget = availableTarget;
	}

	public boolean isTarget() {
		return target;
	}

	public void setTarget(boolean target) {
		// target implies availableTarget. This is checked only when assertions are enabled.
		assert !target || availableTarget;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		if (!LangUtils.hasValue(name)) {
			return getAddress();
		} else {
			return name;
		}
	}

	public boolean hasName() {
		return LangUtils.hasValue(name);
	}

	/**
	 * Names longer than 30 characters are cut to the first 30.
	 */
	public void setName(String name) {
		if (LangUtils.hasValue(name) && name.length() > 30) {
			name = name.substring(0, 30);
		}
		this.name = name;
	}

	/**
	 * Self and child computers always count as connected; other computers count only once a
	 * connect time above zero has been set.
	 */
	public boolean isConnected() {
		return isSelf() || isChild() || connectedTimeInMillis > 0;
	}

	/**
	 * Ignored for self, so the connected time of this machine is never stored.
	 */
	public void setConnectedTimeInMillis(long connectedTimeInMillis) {
		if (!isSelf()) {
			this.connectedTimeInMillis = connectedTimeInMillis;
		}
	}

	/**
	 * For self with no stored time, returns the current time, so the value changes on every call.
	 */
	public long getConnectedTimeInMillis() {
		if (connectedTimeInMillis == 0 && isSelf()) {
			return Time.getNowInMillis();
		}
		return connectedTimeInMillis;
	}

	public long getOfferedBytesOnTarget() {
		return offeredBytesOnTarget;
	}

	public String getOs() {
		return getProperty("OS");
	}

	public void setOs(String os) {
		setProperty("OS", os);
	}

	public String getCreationDate() {
		return getProperty("CREATION_DATE");
	}

	public void setCreationDate(Date date) {
		String timeStr = null;
		if (date != null) {
			timeStr = String.valueOf(date.getTime());
		}
		setProperty("CREATION_DATE", timeStr);
	}

	public void setOfferedBytesOnTarget(long offeredBytesOnTarget) {
		this.offeredBytesOnTarget = offeredBytesOnTarget;
	}

	public void setPublicAddress(String publicAddress) {
		setProperty("PA", publicAddress);
	}

	public String getPublicAddress() {
		return getProperty("PA");
	}

	/**
	 * Uses the public address with its own port when it has one, otherwise with this computer's
	 * port. Returns null when no public address is set. A malformed address makes
	 * HostAndPort.fromString throw IllegalArgumentException.
	 */
	public ILocation getPublicLocation() {
		ILocation publicLocation = null;
		String publicAddress = getPublicAddress();
		if (LangUtils.hasValue(publicAddress)) {
			HostAndPort hostAndPort = HostAndPort.fromString(publicAddress);
			if (!hostAndPort.hasPort()) {
				publicLocation = new Location(publicAddress, getPort());
			} else {
				publicLocation = new Location(publicAddress);
			}
		}
		return publicLocation;
	}

	public boolean isCpc() {
		return isPropertyTrue("CPC");
	}

	public boolean isOwn() {
		return isPropertyTrue("OWN");
	}

	public boolean isSelf() {
		return isPropertyTrue("ME");
	}

	/**
	 * Keeps roles consistent. Becoming a CPC marks the computer as a server and clears OWN and ME.
	 * Leaving CPC drops AUTHGUID, which setAuthorityGuid only allows on a CPC, and turns off
	 * transport key requests.
	 */
	public void setCpc(boolean b) {
		if (b) {
			// CPC is a server
			setServer(true);
			properties.setProperty("CPC", Boolean.toString(b));
			properties.remove("OWN");
			properties.remove("ME");
		} else {
			properties.remove("CPC");
			properties.remove("AUTHGUID"); // authority guid is only set on a CPC
			setTransportPublicKeyRequestable(false);
		}
	}

	/**
	 * setOwn(true) clears CPC; setOwn(false) also clears ME, so ME never stays without OWN.
	 */
	public void setOwn(boolean b) {
		if (b) {
			properties.setProperty("OWN", Boolean.toString(b));
			setCpc(false);
		} else {
			properties.remove("OWN");
			properties.remove("ME");
		}
	}

	/**
	 * ME implies OWN, so setting self also sets own, which in turn clears CPC.
	 */
	public void setSelf(boolean b) {
		if (b) {
			properties.setProperty("ME", Boolean.toString(b));
			setOwn(true);
		} else {
			properties.remove("ME");
		}
	}

	public void setPlaceholder(boolean b) {
		if (b) {
			properties.setProperty("PLACEHOLDER", Boolean.toString(b));
		} else {
			properties.remove("PLACEHOLDER");
		}
	}

	public boolean isPlaceholder() {
		return isPropertyTrue("PLACEHOLDER");
	}

	public void setBlacklisted(boolean b) {
		if (b) {
			properties.setProperty("BLACKLISTED", Boolean.toString(b));
		} else {
			properties.remove("BLACKLISTED");
		}
	}

	public boolean isBlacklisted() {
		return isPropertyTrue("BLACKLISTED");
	}

	public boolean isRestoreServer() {
		return isPropertyTrue("RSERVER");
	}

	/**
	 * Marks the computer as a server and clears CPC. Clearing the flag leaves the server state as
	 * it is.
	 */
	public void setRestoreServer(boolean b) {
		if (b) {
			// a restore server is also a server
			setServer(true);
			properties.setProperty("RSERVER", Boolean.toString(b));
			// and isn't a CPC
			setCpc(false);
		} else {
			properties.remove("RSERVER");
		}
	}

	public boolean isStorageServer() {
		return isPropertyTrue("SSERVER");
	}

	/**
	 * Marks the computer as a server and clears CPC. Clearing the flag leaves the server state as
	 * it is.
	 */
	public void setStorageServer(boolean b) {
		if (b) {
			// a storage server is also a server
			setServer(true);
			properties.setProperty("SSERVER", Boolean.toString(b));
			// and isn't a CPC
			setCpc(false);
		} else {
			properties.remove("SSERVER");
		}
	}

	public boolean isProviderAuthority() {
		return isPropertyTrue("PROVAUTH");
	}

	/**
	 * Marks the computer as a server and clears CPC.
	 */
	public void setProviderAuthority(boolean b) {
		if (b) {
			setServer(true);
			properties.setProperty("PROVAUTH", Boolean.toString(b));
			// a provider authority isn't a CPC
			setCpc(false);
		} else {
			properties.remove("PROVAUTH");
		}
	}

	public boolean isProviderDestination() {
		return isPropertyTrue("PROVDEST");
	}

	/**
	 * Marks the computer as a server and clears CPC.
	 */
	public void setProviderDestination(boolean b) {
		if (b) {
			setServer(true);
			properties.setProperty("PROVDEST", Boolean.toString(b));
			// a provider destination isn't a CPC
			setCpc(false);
		} else {
			properties.remove("PROVDEST");
		}
	}

	public Long getProviderAuthorityGuid() {
		return getLong("PROVAUTHGUID");
	}

	/**
	 * Any other computer can only ever be associated with a single provider authority. This means that this remote computer will want
	 * its data backed up to the same service provider data center by using the same CPC peer id. This is WebCPC and the authenticated
	 * remote client computer who is performing this service will therefore register as the WebCPC peer id on behalf of all others.
	 */
	public void setProviderAuthorityGuid(long providerAuthorityGuid) {
		setProperty("PROVAUTHGUID", Long.toString(providerAuthorityGuid));
	}

	/**
	 * Any other computer can only ever have a single CPC peer id designated as their authority/owner. With the PeerSrv capabilities,
	 * many CPC peers can be used to manage a computer but only one is the owner/authority. Blocking of a computer can be done by any
	 * CPC peer but unblocking can only be done by the authority peer.
	 * <p>
	 * This is set by the PeerSrv and determines special aspects of the peer's business logic.
	 */
	public Long getAuthorityGuid() {
		return getLong("AUTHGUID");
	}
	
	/**
	 * True when this computer's own guid is its AUTHGUID. Without AUTHGUID, a provider authority
	 * is checked against PROVAUTHGUID instead. Otherwise false.
	 */
	public boolean isAuthorityGuid() {
		Long authorityGuid = getAuthorityGuid();
		if (authorityGuid != null) {
			return authorityGuid.longValue() == getGuid();
		} else if (isProviderAuthority()) {
			// WebCPC remote locations do not have an AUTHGUID set, only PROVAUTHGUID (the WebCPC)
			Long providerAuthorityGuid = getProviderAuthorityGuid();
			if (providerAuthorityGuid != null) {
				return providerAuthorityGuid.longValue() == getGuid();
			}
		}
		return false;
	}

	/**
	 * Any other computer can only ever be associated with a single CPC peer. This means that this remote
	 * computer will always have its data backed up/restored by using the same CPC peer id.
	 */
	public void setAuthorityGuid(long authGuid) {
		assert isCpc();
		setProperty("AUTHGUID", Long.toString(authGuid));
	}

	/**
	 * A given CPC peer is an authority over managing a given Node ID.  This signifies the Node ID for which this computer is the CPC.
	 */
	public Long getNodeGuid() {
		return getLong("NODEGUID");
	}

	/**
	 * Any other computer can own/authorize multiple NODEIDs over the life of the peer.  ie, all remote computers must sign on to this same
	 * NODEID (maybe a GUID for servers?) if the CPC is a host.
	 */
	public void setNodeGuid(long nodeGuid) {
		setProperty("NODEGUID", Long.toString(nodeGuid));
	}

	/**
	 * The destination guid stored for this computer, or null if none is set.
	 */
	public Long getDestinationGuid() {
		return getLong("DESTGUID");
	}

	/**
	 * Stores the destination guid for this computer.
	 */
	public void setDestinationGuid(long destinationGuid) {
		setProperty("DESTGUID", Long.toString(destinationGuid));
	}

	/**
	 * The PREVIOUS NODEGUID for this peer id (meaning, the current node id has replaced this id).  This allows CPC peers to communicate their
	 * current node guid to others when they have change (ie. atlas managed servers).  The one exception to this, is that this same information
	 * will be provided to the CPC peer from all stores, which prevents the need to send this information out to every client, but just the
	 * CPC peer associated with the server (which has already been share via other means).
	 */
	public Long getPreviousGuid() {
		return getLong("PREVGUID");
	}

	/**
	 * The PREVIOUS NODEGUID for this peer id (meaning, the current node id has replaced this id).  This allows CPC peers to communicate their
	 * current node guid to others when they have change (ie. atlas managed servers).  The one exception to this, is that this same information
	 * will be provided to the CPC peer from all stores, which prevents the need to send this information out to every client, but just the
	 * CPC peer associated with the server (which has already been share via other means).
	 */
	public void setPreviousGuid(long previousGuid) {
		setProperty("PREVGUID", Long.toString(previousGuid));
	}

	/**
	 * A given peer has a reason why they were disconnected. Set this value when you know a peer is going to disconnect.
	 */
	public DisconnectedCode getDisconnectedCode() {
		// Defaults to NONE when unset. A stored name that is not a DisconnectedCode constant makes
		// valueOf throw IllegalArgumentException.
		String value = getProperty("DCODE", DisconnectedCode.NONE.name());
		return DisconnectedCode.valueOf(value);
	}

	/**
	 * A given peer has a reason why they were disconnected. You should set this value when you know a peer is going to disconnect.
	 */
	public void setDisconnectedCode(DisconnectedCode code) {
		if (code == null) {
			code = DisconnectedCode.NONE;
		}
		setProperty("DCODE", code.name());
	}

	/**
	 * A given peer has a time specified for when they wish to reconnect. You can set this value when you know a peer is going to
	 * disconnect, though it is not necessary. This is used only for informational purposes the reconnect is not enforced.
	 */
	public long getReconnectTime() {
		// Defaults to 0 when unset. A non-numeric value throws NumberFormatException.
		String value = getProperty("RTIME", "0");
		return Long.parseLong(value);
	}

	/**
	 * A given peer has a time specified for when they wish to reconnect. You can set this value when you know a peer is going to
	 * disconnect, though it is not necessary. This is used only for informational purposes the reconnect is not enforced.
	 */
	public void setReconnectTime(long time) {
		setProperty("RTIME", "" + time);
	}

	public void setBackupCode(String lBackupCode) {
		this.backupCode = lBackupCode;
	}

	public String getBackupCode() {
		return this.backupCode;
	}

	public void setDataKeyChecksum(MD5Value dataKeyChecksum) {
		this.dataKeyChecksum = dataKeyChecksum;
	}

	public MD5Value getDataKeyChecksum() {
		return this.dataKeyChecksum;
	}

	private String getDataKeyChecksumHex() {
		if (this.dataKeyChecksum != null) {
			return this.dataKeyChecksum.asHex();
		} else {
			return null;
		}
	}

	/**
	 * Own computers, CPCs and non-consumer computers show the computer name. A friend's computer
	 * shows its alias when it has one, otherwise the user name, with the computer name added when
	 * the friend has more than one. For example, user "Ann" with computer "laptop" shows as "Ann's
	 * laptop".
	 */
	public static String getFriendComputerAlias(boolean own, boolean cpc, boolean consumer, boolean multipleFriendComputers,
			String friendComputerAlias, String computerName, String userName) {
		if (own) {
			// this computer
			return computerName;
		} else if (cpc) {
			// this cpc
			return computerName;
		} else if (!consumer) {
			// another computer for this friend
			return computerName;
		} else if (LangUtils.hasValue(friendComputerAlias)) {
			// friend computer has an alias
			return friendComputerAlias;
		} else {
			String displayName = userName;
			if (multipleFriendComputers) {
				// display friend computer name
				displayName = displayName + "'s " + computerName;
			}
			return displayName;
		}
	}

	/**
	 * Writes fields in a fixed positional order that fromProperty reads back by index, so fields
	 * may only be appended at the end, never reordered or removed. Null values become empty
	 * fields. Port, userId and the properties string are appended raw without writeNext escaping.
	 */
	public String toProperty() {
		StringBuffer flat = new StringBuffer();
		flat.append(getGuid());
		writeNext(flat, getName());
		writeNext(flat, getAddress());
		flat.append(PROPERTY_SEP).append(getPort());
		flat.append(PROPERTY_SEP).append(getUserId());
		writeNext(flat, String.valueOf(isSelf()));
		writeNext(flat, String.valueOf(isOwn()));
		writeNext(flat, String.valueOf(isCpc()));
		writeNext(flat, String.valueOf(isTarget()));
		writeNext(flat, String.valueOf(isSource()));
		writeNext(flat, String.valueOf(isAvailableTarget()));
		writeNext(flat, String.valueOf(connectedTimeInMillis));
		writeNext(flat, String.valueOf(isDeleted()));
		writeNext(flat, String.valueOf(getOfferedBytesOnTarget()));
		writeNext(flat, getBackupCode());
		writeNext(flat, getDataKeyChecksumHex());
		writeNext(flat, parentGuid != null ? String.valueOf(parentGuid) : null);
		writeNext(flat, String.valueOf(isBlocked()));
		// The properties string is written without escaping, so any separator inside it splits
		// into extra fields and shifts the position of the server flag read after it.
		flat.append(PROPERTY_SEP).append(AppUtil.toString(properties));
		writeNext(flat, String.valueOf(isServer()));
		return flat.toString();
	}

	/**
	 * Parses the comma-separated form written by toProperty, reading fields in the same order.
	 * Returns null for null or empty input. A record with fewer fields stops at the first missing
	 * one and keeps what was read, because readNext throws IndexOutOfBoundsException and the catch
	 * below swallows it. A bad guid or bad numeric field throws NumberFormatException to the
	 * caller.
	 */
	public static Computer fromProperty(String property) {
		if (!LangUtils.hasValue(property)) {
			return null;
		}
		int next = 0;
		String[] values = property.trim().split(PROPERTY_SEP);
		long uid = Long.parseLong(values[next++].trim());
		Computer c = new Computer(uid);
		try {
			c.setName(readNext(values, next++));
			c.setAddress(readNext(values, next++));
			String v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setPort(Integer.parseInt(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setUserId(Integer.parseInt(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				boolean b = Boolean.parseBoolean(v);
				if (b) {
					// Only true is applied. setSelf(true) also calls setOwn(true), which clears
					// CPC, so the order self, own, cpc matters: a later setCpc(true) would remove
					// OWN and ME again.
					c.setSelf(true);
				}
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				boolean b = Boolean.parseBoolean(v);
				if (b) {
					c.setOwn(true);
				}
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				boolean b = Boolean.parseBoolean(v);
				if (b) {
					c.setCpc(true);
				}
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				// Assigned directly instead of through setTarget, because setTarget asserts
				// availableTarget, and availableTarget is read two fields later.
				c.target = Boolean.parseBoolean(v);
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setSource(Boolean.parseBoolean(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.availableTarget = Boolean.parseBoolean(v);
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				// Accepts both a millisecond timestamp and a plain "true"/"false", so either form
				// parses. setConnectedTimeInMillis ignores the value when ME is set.
				try {
					// value was generated as timestamp
					c.setConnectedTimeInMillis(Long.parseLong(v));
				} catch (NumberFormatException e) {
					// value was boolean yes/no
					boolean connected = Boolean.parseBoolean(v);
					c.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
				}
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setDeleted(Boolean.parseBoolean(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setOfferedBytesOnTarget(Long.parseLong(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setBackupCode(v);
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				byte[] bytes = ByteArray.fromHex(v);
				c.setDataKeyChecksum(new MD5Value(bytes));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setParentGuid(new Long(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				c.setBlocked(Boolean.parseBoolean(v));
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				Properties props = AppUtil.fromString(v);
				// Replaces the whole property set, including CPC, OWN and ME already set from the
				// boolean fields above, so the properties string decides those flags when it is
				// present.
				c.setProperties(props);
			}
			v = readNext(values, next++);
			if (LangUtils.hasValue(v)) {
				boolean b = Boolean.parseBoolean(v);
				if (b) {
					c.setServer(true);
				}
			}
		} catch (IndexOutOfBoundsException e) {
		}
		// Role invariants: CPC and OWN are exclusive, ME implies OWN, target implies
		// availableTarget, and only own computers carry a backup code.
		assert !c.isCpc() || !c.isOwn(); // can't be both
		assert !c.isSelf() || c.isOwn(); // implies
		assert !c.isTarget() || c.isAvailableTarget(); // implies
		assert c.isOwn() || !LangUtils.hasValue(c.getBackupCode()); // only we will know our own backup codes
		return c;
	}

	/**
	 * Throws IndexOutOfBoundsException past the last field so fromProperty can end parsing on
	 * short records. Trims the value, turns "{!}" back into "|", and maps the literal "null" to
	 * null.
	 */
	private static String readNext(String values[], int next) throws IndexOutOfBoundsException {
		if (values.length <= next) {
			throw new IndexOutOfBoundsException();
		}
		String v = values[next];
		if (v != null) {
			v = v.trim();
		}
		if (LangUtils.hasValue(v)) {
			v = v.replaceAll("\\{\\!\\}", "\\|");
		}
		return NULL.equals(v) ? null : v;
	}

	/**
	 * Commas (including ", ") are replaced by a space so values cannot create extra fields; this
	 * is lossy, so "a,b" reads back as "a b". A pipe is written as "{!}" and readNext turns it
	 * back into "|".
	 */
	private static void writeNext(StringBuffer flat, String value) {
		flat.append(PROPERTY_SEP);
		if (LangUtils.hasValue(value)) {
			value = value.replaceAll(", ", " ");
			value = value.replaceAll(PROPERTY_SEP, " ");
			value = value.replaceAll("\\|", "\\{\\!\\}");
			flat.append(value);
		}
	}

	/*
	 * Overrides
	 */
	@Override
	public Object clone() {
		try {
			Computer clone = (Computer) super.clone();
			clone.properties = new Properties();
			clone.properties.putAll(properties);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public static long generateId() {
		return UniqueId.generateId();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// The line includes hashCode, which depends on every field, so it changes whenever the
		// computer changes.
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[");
		buffer.append("guid=").append(getGuid());
		if (isPlaceholder()) {
			buffer.append(", PLACEHOLDER");
		}
		buffer.append(", name=").append(getDisplayName());
		if (parentGuid != null) {
			buffer.append(", parentGuid=").append(parentGuid);
		}
		Long authGuid = getAuthorityGuid();
		if (authGuid != null) {
			buffer.append(", authorityGuid=").append(authGuid);
		}
		Long nodeGuid = getNodeGuid();
		if (nodeGuid != null) {
			buffer.append(", nodeGuid=").append(nodeGuid);
		}
		Long destinationGuid = getDestinationGuid();
		if (destinationGuid != null) {
			buffer.append(", destinationGuid=").append(destinationGuid);
		}
		Long previousGuid = getPreviousGuid();
		if (previousGuid != null) {
			buffer.append(", previousGuid=").append(previousGuid);
		}

		buffer.append(", fullAddress=").append(getFullAddress());
		buffer.append(", publicAddress=").append(getPublicAddress());
		buffer.append(", userId=").append(getUserId());
		if (isSelf()) {
			buffer.append(", self");
		}
		if (isOwn()) {
			buffer.append(", own");
		}
		if (isCpc()) {
			buffer.append(", cpc");
		}
		if (isServer()) {
			buffer.append(", host");
		}
		if (isRestoreServer()) {
			buffer.append(", restoreServer");
		}
		if (isStorageServer()) {
			buffer.append(", storageServer");
		}
		if (isProviderAuthority()) {
			buffer.append(", providerAuthority");
		}
		if (isProviderDestination()) {
			buffer.append(", providerDestination");
		}
		Long providerAuthorityGuid = getProviderAuthorityGuid();
		if (providerAuthorityGuid != null) {
			buffer.append(", providerAuthorityGuid=").append(providerAuthorityGuid);
		}
		if (isSource()) {
			buffer.append(", source");
		}
		if (isTarget()) {
			buffer.append(", target");
		}
		if (isAvailableTarget()) {
			buffer.append(", availableTarget");
		}
		if (isConnected()) {
			buffer.append(", connected");
		} else {
			buffer.append(", disconnected");
		}
		if (isDeleted()) {
			buffer.append(", deleted");
		}
		if (blocked) {
			buffer.append(", blocked");
		}
		if (isTransportPublicKeyRequestable()) {
			buffer.append(", transportPbKRequestable");
		}
		X509PublicKey tp = getTransportPublicKey();
		if (tp != null) {
			buffer.append(", transportPbK=").append(tp);
		}
		if (dataKeyChecksum != null) {
			buffer.append(", dataKeyChecksum=").append(dataKeyChecksum.asHex());
		}
		buffer.append(" ]");
		return buffer.toString();
	}

	@Override
	public String toJSONString() {
		final StringWriter w = new StringWriter();
		try {
			JSONWriter json = new JSONWriter(w);
			json.object();
			json.key("guid").value(getGuid());
			json.key("name").value(getDisplayName());
			json.key("address").value(getAddress());
			json.key("port").value(getPort());
			json.key("userId").value(getUserId());
			json.key("self").value(isSelf());
			json.key("own").value(isOwn());
			json.key("cpc").value(isCpc());
			json.key("target").value(isTarget());
			json.key("source").value(isSource());
			json.key("availableTarget").value(isAvailableTarget());
			// getConnectedTimeInMillis is used here, so a self computer with no stored time
			// reports the current time, unlike toProperty, which writes the stored field.
			json.key("connectedTimeInMillis").value(getConnectedTimeInMillis());
			json.key("offeredBytesOnTarget").value(getOfferedBytesOnTarget());
			json.key("backupCode").value(getBackupCode());
			json.key("dataKeyChecksumHex").value(getDataKeyChecksumHex());
			json.key("parentGuid").value(getParentGuid());
			json.key("blocked").value(isBlocked());
			json.key("properties").object();
			for (Object element : properties.keySet()) {
				String key = (String) element;
				String value = properties.getProperty(key);
				json.key(key).value(value);
			}
			json.endObject();
			json.endObject();
		} catch (JSONException e) {
			// On failure the warning is logged and any partial JSON already written is still
			// returned.
			log.warn("Unable to write Computer as JSON. " + e.getMessage(), e);
		} finally {
			IOUtil.close(w);
		}
		return w.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (availableTarget ? 1231 : 1237);
		result = prime * result + ((backupCode == null) ? 0 : backupCode.hashCode());
		result = prime * result + (blocked ? 1231 : 1237);
		result = prime * result + ((dataKeyChecksum == null) ? 0 : dataKeyChecksum.hashCode());
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (offeredBytesOnTarget ^ (offeredBytesOnTarget >>> 32));
		result = prime * result + ((parentGuid == null) ? 0 : parentGuid.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + (source ? 1231 : 1237);
		result = prime * result + (target ? 1231 : 1237);
		result = prime * result + userId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Computer other = (Computer) obj;
		if (availableTarget != other.availableTarget) {
			return false;
		}
		if (backupCode == null) {
			if (other.backupCode != null) {
				return false;
			}
		} else if (!backupCode.equals(other.backupCode)) {
			return false;
		}
		if (blocked != other.blocked) {
			return false;
		}
		if (dataKeyChecksum == null) {
			if (other.dataKeyChecksum != null) {
				return false;
			}
		} else if (!dataKeyChecksum.equals(other.dataKeyChecksum)) {
			return false;
		}
		if (deleted != other.deleted) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (offeredBytesOnTarget != other.offeredBytesOnTarget) {
			return false;
		}
		if (parentGuid == null) {
			if (other.parentGuid != null) {
				return false;
			}
		} else if (!parentGuid.equals(other.parentGuid)) {
			return false;
		}
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		if (source != other.source) {
			return false;
		}
		if (target != other.target) {
			return false;
		}
		if (userId != other.userId) {
			return false;
		}
		return true;
	}

	/*
	 * IPB serialization
	 */

	@Override
	public Message toProtobuf() {
		// The transient connect time and the Properties object are sent field by field; each
		// property becomes a key-value pair with a UTF-8 value.
		LegacyStructure.Computer.Builder builder = LegacyStructure.Computer.newBuilder();
		builder.setSecurePeerLocation((CoreStructure.PeerLocation) super.toProtobuf());
		if (parentGuid != null) {
			builder.setParentGuid(parentGuid);
		}
		if (name != null) {
			builder.setName(name);
		}
		builder.setUserId(userId);
		builder.setSource(source);
		builder.setAvailableTarget(availableTarget);
		builder.setTarget(target);
		builder.setOfferedBytesOnTarget(offeredBytesOnTarget);
		builder.setDeleted(deleted);
		builder.setBlocked(blocked);
		if (backupCode != null) {
			builder.setBackupCode(backupCode);
		}
		if (dataKeyChecksum != null) {
			builder.setDataKeyChecksum(ByteString.copyFrom(dataKeyChecksum.array()));
		}
		if (properties != null) {
			for (Object key : Collections.list(properties.propertyNames())) {
				CoreStructure.KeyValuePair.Builder kvPair = CoreStructure.KeyValuePair.newBuilder();
				kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
				builder.addProperties(kvPair);
			}
		}
		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Rejects null or any other message type instead of partly filling this object.
		if (message == null || !(message instanceof LegacyStructure.Computer)) {
			throw new ProtoException("Could not deserialize " + getClass().getName()
					+ ". The incoming protobuf message is invalid.");
		}
		LegacyStructure.Computer incomingComputer = (LegacyStructure.Computer) message;
		// Only fields present in the message overwrite current values; absent ones keep what this
		// object already holds.
		if (incomingComputer.hasSecurePeerLocation()) {
			super.fromProtobuf(incomingComputer.getSecurePeerLocation());
		}
		if (incomingComputer.hasParentGuid()) {
			parentGuid = incomingComputer.getParentGuid();
		}
		if (incomingComputer.hasName()) {
			name = incomingComputer.getName();
		}
		if (incomingComputer.hasUserId()) {
			userId = incomingComputer.getUserId();
		}
		if (incomingComputer.hasSource()) {
			source = incomingComputer.getSource();
		}
		if (incomingComputer.hasAvailableTarget()) {
			availableTarget = incomingComputer.getAvailableTarget();
		}
		if (incomingComputer.hasTarget()) {
			target = incomingComputer.getTarget();
		}
		if (incomingComputer.hasOfferedBytesOnTarget()) {
			offeredBytesOnTarget = incomingComputer.getOfferedBytesOnTarget();
		}
		if (incomingComputer.hasDeleted()) {
			deleted = incomingComputer.getDeleted();
		}
		if (incomingComputer.hasBlocked()) {
			blocked = incomingComputer.getBlocked();
		}
		if (incomingComputer.hasBackupCode()) {
			backupCode = incomingComputer.getBackupCode();
		}
		if (incomingComputer.hasDataKeyChecksum()) {
			dataKeyChecksum = new MD5Value(incomingComputer.getDataKeyChecksum().toByteArray());
		}
		// With no properties in the message, the current properties are kept. Otherwise they are
		// replaced entirely, not merged.
		if (incomingComputer.getPropertiesCount() > 0) {
			properties = new Properties();
			for (CoreStructure.KeyValuePair kvPair : incomingComputer.getPropertiesList()) {
				properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
			}
		}
	}
}
