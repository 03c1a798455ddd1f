/*
 * Abstract base for peer messages sent as a compressed, serialized Java object. toBytes compresses
 * the whole message. fromBytes decompresses through the whitelist utility, copies the rebroadcast
 * flag, and hands the decoded object to the subclass's fromObject to copy its own fields.
 */
package com.renrilin.peer.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;

public abstract class PeerAsyncMessage extends PeerMessage {
	private static final long serialVersionUID = 543672853679737545L;

	protected boolean isRebroadcast;

	public PeerAsyncMessage() {
	}

	public abstract void fromObject(Object o);

	private void localFromObject(Object o) {
		// The cast fails for any decoded object that is not a PeerAsyncMessage, and fromBytes
		// wraps that failure.
		isRebroadcast = ((PeerAsyncMessage) o).isRebroadcast;
		fromObject(o);
	}

	public boolean isRebroadcast() {
		return isRebroadcast;
	}

	@Deprecated
	public void setRebroadcast(boolean isRebroadcast) {
		this.isRebroadcast = isRebroadcast;
	}

	@Override
	public final byte[] toBytes() {
		try {
			return CompressUtility.compressObject(this);
		}
		catch (Throwable e) {
			throw new DebugRuntimeException("Unable to serialize " + getClass().getSimpleName() + ", " + e.getMessage(),
					e, this);
		}
	}

	@Override
	public final void fromBytes(byte[] bytes) {
		try {
			Object o = CompressUtilityWhitelist.uncompressObject(bytes);
			localFromObject(o);
		}
		catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + getClass().getSimpleName() + ", " + e.getMessage(),
					e, this);
		}
	}
}
