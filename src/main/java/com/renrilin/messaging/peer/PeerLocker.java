package com.renrilin.messaging.peer;

import java.util.HashMap;
import java.util.Map;

/**
 * Used internally by the {@link PeerLocator} and provides a way to manage any requests to interact with remoting peers.<br/>
 * This should be completely thread-safe.
 */
class PeerLocker {
	/**
	 * Map keyed by "LOCK-" + peer id. All access synchronizes on the map itself.
	 */
	private final Map<String, Lock> locker = new HashMap<String, Lock>();

	private static String key(long peerId) {
		return "LOCK-" + peerId;
	}

	/**
	 * Creates the lock on first use, so two callers asking for the same id always get the same
	 * monitor.
	 */
	Lock getLock(long peerId) {
		String key = key(peerId);
		Lock lock;
		synchronized (locker) {
			if (!locker.containsKey(key)) {
				locker.put(key, new Lock());
			}
			lock = locker.get(key);
		}
		return lock;
	}

	Lock removeLock(long peerId) {
		String key = key(peerId);
		Lock lock;
		synchronized (locker) {
			lock = locker.remove(key);
		}
		return lock;
	}

	/**
	 * Stores the result (if any) in the lock for the peer and wakes all threads waiting on it.
	 */
	void notifyLock(long peerId, Object result) {
		// getLock creates the lock when absent, so a reply that arrives with no search waiting
		// still leaves a lock holding its result.
		Lock lock = getLock(peerId);
		if (lock != null) {
			synchronized (lock) {
				if (result != null) {
					lock.setResult(result);
				}
				lock.notifyAll();
			}
		}
	}

	/**
	 * Monitor a thread waits on while locating a peer; another thread stores the result via
	 * {@link PeerLocker#notifyLock(long, Object)} and wakes it.
	 */
	static class Lock {
		/**
		 * Written and read only while holding this lock's monitor.
		 */
		private Object result;

		Object getResult() {
			return result;
		}

		void setResult(Object result) {
			this.result = result;
		}
	}
}
