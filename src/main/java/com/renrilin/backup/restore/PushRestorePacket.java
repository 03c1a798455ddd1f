/*
 * Serializable packet carrying a guid, a hash and a signature, stamped with the clock time when it
 * is constructed. The hash strategy version defaults to 1 and is the only field that can change
 * after creation.
 */
package com.renrilin.backup.restore;

import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.util.Date;

public class PushRestorePacket implements Serializable {

	private static final long serialVersionUID = -6721933120739891470L;

	private final long acceptingGuid;
	private final ByteArray hash;
	private final ByteArray signature;
	private final Date creationDate;
	private int hashStrategyVersion = 1;


	public PushRestorePacket(long acceptingGuid, ByteArray hash, ByteArray signature) {
		this.acceptingGuid = acceptingGuid;
		this.hash = hash;
		this.signature = signature;
		// The creation date comes from the clock at construction and cannot be supplied by the
		// caller.
		this.creationDate = new Date();
	}


	public long getAcceptingGuid() {
		return this.acceptingGuid;
	}


	public ByteArray getHash() {
		return this.hash;
	}


	public ByteArray getSignature() {
		return this.signature;
	}


	public Date getCreationDate() {
		return this.creationDate;
	}


	public int getHashStrategyVersion() {
		return this.hashStrategyVersion;
	}


	public void setHashStrategyVersion(int hashStrategyVersion) {
		this.hashStrategyVersion = hashStrategyVersion;
	}


	public String toString() {
		StringBuilder b = new StringBuilder();
		// The text form leaves out the hash, the signature and the strategy version, showing only
		// the guid and the creation date.
		b.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		b.append("acceptingGuid=").append(this.acceptingGuid);
		b.append(", creationDate=").append(this.creationDate).append("]");
		return b.toString();
	}
}
