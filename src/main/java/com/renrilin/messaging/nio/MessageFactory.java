/*
 * Maps message uids to new IMessage instances. Every uid is cut to a short first. Types known
 * through the proto options in BaseMessageIdMap are built by ProtoFactory. Other uids fall back to
 * classes registered in the concurrent legacy map through addType.
 */
package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.api.BaseMessageIdMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageFactory implements IMessageFactory {
	private static final Logger log = LoggerFactory.getLogger(MessageFactory.class);
	
	// the legacy type map for manually registered message types, this map is only consulted
	// if a message type doesn't exist in the proto options
	private final Map<Short, Class<?>> legacyTypeMap = new ConcurrentHashMap<Short, Class<?>>();

	/*((non-Javadoc)
	 * @see com.renrilin.messaging.IMessageFactory#addType(long, java.lang.Class)
	 */
	@Override
	public void addType(long msgUid, Class<?> type) {
		// The cast keeps the low 16 bits, so 65537 becomes 1 and shares an entry with uid 1.
		final short shortUid = (short) msgUid;
		// This check runs outside the lock, so the mismatch exception below fires only if another
		// thread registered a different class for the same uid in between.
		if (hasType(shortUid)) {
			log.debug("Skipping type - already exists : {}", shortUid);
			return;
		}
		log.debug("Adding type: {} with class {}", shortUid, type);
		
		synchronized (legacyTypeMap) {
			Class<?> currentType = legacyTypeMap.get(shortUid);
			if (currentType != null && !currentType.equals(type)) {
				throw new RuntimeException(String.format(
					"Unable to add, type mismatch  - msgUid=%d, message=%s, existingMessage=%s", msgUid, type,
					currentType));
			}
	
			legacyTypeMap.put(shortUid, type);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.renrilin.messaging.IMessageFactory#newInstance(long)
	 */
	@Override
	public IMessage newInstance(long msgUid) {
		// Returns null when a legacy uid has no registered class or its class cannot be
		// instantiated.
		final short shortUid = (short) msgUid;
		IMessage message = null;
		if (BaseMessageIdMap.hasOptionsForUid(shortUid)) {
			return ProtoFactory.wrapMessage(ProtoFactory.getDefaultInstanceForUid(shortUid));
		} else {
			Class<?> type = legacyTypeMap.get(shortUid);
			if (type != null) {
				try {
					// Needs an accessible no-argument constructor; a failure is logged and null is
					// returned.
					message = (IMessage)type.newInstance();
				} catch (Exception e) {
					log.error(
						"Unable to instantiate new instance! Missing default constructor? - msgUid={}, type={}",
						shortUid, type);
				}
			}
			return message;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.messaging.IMessageFactory#hasType(short)
	 */
	@Override
	public boolean hasType(short msgUid) {
		if (BaseMessageIdMap.hasOptionsForUid(msgUid)) {
			return true;
		}
		return legacyTypeMap.containsKey(msgUid);
	}

	/**
	 * removes all registered legacy message types
	 */
	void clear() {
		// Only legacy types are removed; uids with proto options still resolve.
		legacyTypeMap.clear();
	}
}
