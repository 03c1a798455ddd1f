/*
 * Wraps a Computer so it can act as a backup identity, forwarding almost every identity and status
 * query to the wrapped instance. It adds its own mutable backup state: a manifest path, an
 * allotted amount with a flag saying whether it covers all related entities, and a separately set
 * guid that is returned as the source guid. Source status is derived rather than forwarded,
 * because a child computer counts as a source when it is a target. The class is Serializable, so
 * the wrapped Computer must also be serializable for serialization to succeed.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;

import java.io.Serializable;
import java.util.Properties;

public class BackupComputer implements IBackupIdentity, IComputer, Serializable {

	private static final long serialVersionUID = 7635643737652531579L;

	/**
	 * The only link to the wrapped computer; it is set once in the constructor and never replaced.
	 */
	private final Computer computer; // composition
	private String manifestPath;
	/**
	 * Stays zero until setAllotted is called.
	 */
	private long allotted = 0;
	private boolean allottedForAllRelated;
	/**
	 * Null until setActualGuid is called; getSourceGuid returns this value instead of anything
	 * from the wrapped computer.
	 */
	private Long actualGuid;

	public BackupComputer(final Computer computer) {
		this.computer = computer;
	}

	public Computer getComputer() {
	    return computer;
	}

	/*
	 * IBackupIdentity
	 */
	public String getKey() {
		// Concatenating with an empty string turns the primitive guid into its decimal text, so
		// guid 42 gives the key "42".
		return "" + getGuid();
	}

	@Override
	public boolean isSource() {
        // For a child computer the answer comes from isTarget, so a child with isTarget true and
        // isSource false reports true here. For any other computer, the wrapped isSource is used.
        boolean using;
        if ( computer.isChild() ) {
            using = computer.isTarget();
        } else {
            using = computer.isSource();
        }
        return using;
	}

	@Override
	public boolean isTarget() {
		return computer.isTarget();
	}

	@Override
	public long getAllotted() {
		return allotted;
	}

	@Override
	public String getManifestPath() {
		return manifestPath;
	}

	@Override
	public void setAllotted(final long allotted, final boolean allRelated) {
		// Both values are replaced together, so a later call with allRelated false clears a flag
		// that was set earlier.
		this.allotted = allotted;
		this.allottedForAllRelated = allRelated;
	}

	@Override
	public boolean isAllottedForAllRelated() {
		return allottedForAllRelated;
	}

	@Override
	public void setManifestPath(final String manifestPath) {
		this.manifestPath = manifestPath;
	}

	/*
	 * IComputer
	 */

	@Override
	public long getGuid() {
		return computer.getGuid();
	}

	@Override
	public Long getParentGuid() {
		return computer.getParentGuid();
	}

	@Override
	public boolean isChild() {
		return computer.isChild();
	}

	@Override
	public String getAddress() {
		return computer.getAddress();
	}

	@Override
	public String getFullAddress() {
		return computer.getFullAddress();
	}

	@Override
	public int getPort() {
		return computer.getPort();
	}

	@Override
	public String toString() {
		// Builds a one-line debug view. parentGuid is printed only when it is non-null, and source
		// shows the child rule above rather than the wrapped computer's raw value.
		final StringBuffer sb = new StringBuffer();
		sb.append(getClass().getSimpleName()).append("@").append(hashCode());
		sb.append("[ ");
		sb.append("guid=").append(getGuid());

		final Long parentGuid = getParentGuid();
		if ( parentGuid != null ) {
			sb.append(", parentGuid=").append(parentGuid);
		}
		sb.append(", name=").append(getName());
		sb.append(", userId=").append(getUserId());
		sb.append(", target=").append(isTarget());
		sb.append(", isAvailableTarget=").append(isAvailableTarget());
		sb.append(", source=").append(isSource());
		sb.append(", manifestPath=").append(getManifestPath());
		sb.append(", allotted=").append(getAllotted());
		sb.append(", allottedForAllRelated=").append(isAllottedForAllRelated());
		sb.append(" ]");
		return sb.toString();
	}

	@Override
	public String getName() {
		return computer.getName();
	}

	@Override
	public Properties getProperties() {
		return computer.getProperties();
	}

	@Override
	public int getUserId() {
		return computer.getUserId();
	}

	@Override
	public boolean isAvailableTarget() {
		return computer.isAvailableTarget();
	}

	public boolean isConnected() {
		return computer.isConnected();
	}

	@Override
	public boolean isServer() {
		return computer.isServer();
	}

	@Override
	public boolean isDeleted() {
		return computer.isDeleted();
	}

	@Override
	public boolean isCpc() {
		return computer.isCpc();
	}

	@Override
	public boolean isOwn() {
		return computer.isOwn();
	}

	@Override
	public boolean isSelf() {
		return computer.isSelf();
	}

	@Override
	public Long getSourceGuid() {
		// Read from this wrapper's own field, not from the wrapped computer.
		return actualGuid;
	}

	public void setActualGuid(final Long actualGuid) {
		this.actualGuid = actualGuid;
	}

}
