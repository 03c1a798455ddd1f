package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectivityTester {

	private static final Logger log = LoggerFactory.getLogger(ConnectivityTester.class);

	/**
	 * Tests connectivity
	 */
	public static ConnectivityTestResult isReachable(String address, int port, int connectTimeout, long retryDuration) {

		// The whole loop, including retries, is bounded by retryDuration; with retryDuration <= 0
		// only one attempt is made and any exception ends up in the result rather than being
		// thrown.
		log.info("Connectivity testing {}, port={}, connectionTimeout(ms)={}, retryDuration(ms)={}", address, port, connectTimeout, retryDuration);

		ConnectivityTestResult result = new ConnectivityTestResult();
		long start = System.currentTimeMillis();
		long duration = 0;

		try {

			do {
				Socket s = new Socket();
				try {

					// A null address means resolution timed out; the attempt then returns with
					// reachable false and no retry, since no exception was raised.
					result.socketAddress = getSocketAddress(address, port, connectTimeout);
					if (result.socketAddress != null) {
						s.connect(result.socketAddress, connectTimeout);
						boolean connected = s.isConnected();
						result.reachable = connected;
					}
					// Success and unresolved paths both return here, so duration is always
					// measured from the first attempt, not the last one.
					result.duration = System.currentTimeMillis() - start;

					log.info("Connectivity test done. {}, {}", address, result);
					return result;
				} catch (Exception e) {
					result.exception = e;
					// We wait a bit then retry, only retry for certain types of exceptions
					if (retryDuration > 0) {
						// After a bind exception we want to wait at least connection timeout before we try to create a
						// new socket
						if (e instanceof BindException) {
							// A BindException can come from the local side, so the loop pauses a
							// full connectTimeout before building the next socket.
							ThreadUtils.delay(connectTimeout);
						} else if (e instanceof SocketTimeoutException) {
							// continue
						} else if (e instanceof SocketException) {
							// We wait a bit before retrying on socket exceptions
							ThreadUtils.delay(connectTimeout);
						} else {
							// Exceptions other than socket errors end the loop at once; the outer
							// catch records them and the failure path returns.
							throw e;
						}
					} else {
						// No need to retry. Throw exception.
						throw e;
					}
				} finally {
					// Each attempt gets a fresh Socket and closes it, including on the success
					// path after the result is built.
					s.close();
				}
			} while (retryDuration > 0 && (duration = System.currentTimeMillis() - start) < retryDuration);
		} catch (Exception e) {
			result.exception = e;
		}

		// Reached only after an exception, so result.exception is set here; duration stays 0 when
		// the first attempt failed without retry.
		log.info("Failed to connect after duration={}, retryDuration={}, address={}, connectTimeout={}, e={}", duration, retryDuration, address, connectTimeout, result.exception.getMessage());
		result.duration = duration;
		return result;
	}

	/**
	 * Resolves the address on a daemon thread so a slow DNS lookup cannot block the caller longer than the timeout.
	 * Returns null if the lookup did not finish in time.
	 */
	private static InetSocketAddress getSocketAddress(final String addr, final int port, final int timeout) {

		// A one-element array lets the anonymous thread hand back its result and doubles as the
		// monitor for wait and notify.
		final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();

				socketAddress[0] = new InetSocketAddress(addr, port);
				synchronized (socketAddress) {
					socketAddress.notify();
				}
			}
		};
		// Daemon so a lookup still stuck after the timeout does not keep the JVM alive.
		t.setDaemon(true);
		t.start();

		synchronized (socketAddress) {
			// The null check under the lock covers a lookup that finished before this thread began
			// waiting, which would otherwise miss the notify and wait the full timeout.
			if (socketAddress[0] == null) {
				try {
					// Waits at most timeout ms; a late or spurious wakeup just returns whatever
					// the array holds, possibly null.
					socketAddress.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return socketAddress[0];
	}

	/**
	 * Fields are written directly by isReachable; duration and exception have getters but no
	 * setters.
	 */
	public static class ConnectivityTestResult {
		private InetSocketAddress socketAddress;
		private boolean reachable;
		private long duration;
		private Exception exception;

		public ConnectivityTestResult() {
		}

		public ConnectivityTestResult(boolean reachable) {
			this.reachable = reachable;
		}

		public InetSocketAddress getSocketAddress() {
			return socketAddress;
		}

		public void setSocketAddress(InetSocketAddress socketAddress) {
			this.socketAddress = socketAddress;
		}

		public boolean isReachable() {
			return reachable;
		}

		public long getDuration() {
			return duration;
		}

		public Exception getException() {
			return exception;
		}

		@Override
		public String toString() {
			return (this.socketAddress != null ? this.socketAddress : "") + " " + this.reachable + " in "
					+ this.duration + " ms"
					+ (this.exception != null ? ", ERROR: " + this.exception : "");
		}
	}
}
