/*
 * Keeps a local PAC file refreshed from a remote URL. One shared instance, created by start and
 * held in a static field under the lock, backs every static entry point. URLs come from config
 * first, then a native call on Mac; on Windows the UI is asked and answers later through
 * setProxyURLs, which does the download. Refreshes come from an hourly daemon timer, network
 * address changes and proxy config events. Each download tries the URLs in order and keeps the
 * first that succeeds.
 */
package com.ixlatra.service.proxy;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.ui.UIController;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.net.WGet;
import com.renrilin.os.CPNative;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class ProxyAutoConfigService implements NetworkInterfaceWatcher.INetworkInterfaceHandler {

	private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigService.class);

	/**
	 * One hour in milliseconds (1*60*60*1000 = 3,600,000); used as the timer period and as the
	 * first delay after a successful initial fetch.
	 */
	private static final long FETCH_INTERVAL = 1 * 60 * 60 * 1000L;
	/**
	 * Compared against the Stopwatch's elapsed seconds to suppress repeat requests to the Windows
	 * UI while one is pending.
	 */
	private static final long WIN_TRAY_WAIT_TIME_IN_SEC = 15;

	private static ProxyAutoConfigService instance;
	/**
	 * Monitor for all static entry points and for the Windows pending-request check, so instance
	 * and requestUrlFromWinTrayTime are read and written under it.
	 */
	private static Character lock = 'a';

	private File localPacFile;
	/**
	 * URL of the latest successful download; restored to its previous value when every URL in a
	 * download attempt fails.
	 */
	private String lastDownloadedUrl = null;

	/**
	 * Non-null while an answer from the Windows UI is awaited; set when the request is sent and
	 * cleared by setProxyURLs.
	 */
	private Stopwatch requestUrlFromWinTrayTime;

	private final CPNative nativeHelper;
	private final ServicePeerConfig peerConfig;
	private final UIController ui;

	private Timer timer;
	/**
	 * Registered for ProxyModifiedEvent on both useProxy and remotePACFileUrl; handleEvent takes
	 * that event type.
	 */
	private final IListener listener = new Listener(this);

	private ProxyAutoConfigService(ServiceConfig sc, CPNative cpNative, UIController ui) {
		this.ui = ui;
		this.peerConfig = sc.servicePeer;
		this.nativeHelper = cpNative;
	}

	/**
	 * A second call reuses the existing instance and runs _start on it again.
	 */
	public static void start(ServiceConfig serviceConfig, CPNative nativeHelper, UIController ui) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ProxyAutoConfigService(serviceConfig, nativeHelper, ui);
			}
			instance._start();
		}
	}

	/**
	 * After this, the other static methods do nothing or return null until start is called again.
	 */
	public static void stop() {
		synchronized (lock) {
			if (instance != null) {
				instance._stop();
				instance = null;
			}
		}
	}

	/**
	 * Forced fetch that ignores the useProxy flag; the whole download runs while the lock is held.
	 */
	public static void fetchRemotePACFile() throws DebugException {
		synchronized (lock) {
			if (instance != null) {
				instance.fetchRemotePACFile(true);
			}
		}
	}

	public static String getLastDownloadedUrl() {
		synchronized (lock) {
			if (instance != null) {
				return instance.lastDownloadedUrl;
			}
		}
		return null;
	}

	/**
	 * Entry point for URLs sent back by the Windows UI; the finally clears the pending marker even
	 * when the download throws, so the next refresh may send a new request.
	 */
	public static void setProxyURLs(String[] urls) throws DebugException {
		synchronized (lock) {
			if (instance != null) {
				try {
					instance.downloadPAC(urls);
				} finally {
					instance.requestUrlFromWinTrayTime = null;
				}
			}
		}
	}

	/**
	 * On a successful first fetch the timer first fires after 3,600,000 ms; on failure it fires
	 * after 1000 ms and then hourly.
	 */
	void _start() {
		long delay = 0;
		// Target path must be set before any fetch, since downloadPAC writes to it.
		localPacFile = new File(CpsFolders.getPACFile());

		NetworkInterfaceWatcher.getInstance().addHandler(this);
		peerConfig.useProxy.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
		peerConfig.remotePACFileUrl.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);

		try {
			fetchRemotePACFile(false);
			delay = FETCH_INTERVAL;
		} catch (Exception ex) {
			delay = 1000;
			log.warn("PROXY:: Failed to fetch remote PAC file, job will reattempt in 1 second", ex);
		}
		startFetchJob(delay);
	}

	void _stop() {
		// A non-null timer marks a started service, so a second stop does nothing.
		if (timer != null) {
			// No need to check for changes any more
			NetworkInterfaceWatcher.getInstance().removeHandler(this);
			peerConfig.useProxy.removeListener(listener);
			peerConfig.remotePACFileUrl.removeListener(listener);

			timer.cancel();
			timer = null;
			log.info("PROXY:: STOPPED proxy PAC service.");
		}
	}

	private void startFetchJob(long delay) {
		// Every failure is caught here because an exception escaping a java.util.Timer task ends
		// the timer thread and stops all later runs.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					fetchRemotePACFile(false);
				} catch (DebugException e) {
					log.warn(e);
				} catch (Throwable e) {
					log.warn("PROXY:: Unable to fetch remote PAC file.", e);
				}
			}
		};

		// Daemon thread, so the timer does not keep the JVM alive.
		timer = new Timer("ProxyAutoConfigService", true);
		timer.scheduleAtFixedRate(task, delay, FETCH_INTERVAL);

		log.info("PROXY:: STARTED proxy PAC service; file={}, refreshInterval={}.", localPacFile, FETCH_INTERVAL);
	}

	/**
	 * URL source priority: the config URL, then the Mac native setting, then a request to the
	 * Windows UI; other systems get none. force only bypasses the useProxy check.
	 */
	protected void fetchRemotePACFile(boolean force) throws DebugException {
		if (!peerConfig.useProxy.getValue() && !force) {
			log.debug("PROXY:: SKIP refresh of proxy PAC file, proxy disabled.");
			return;
		}
		String[] proxyUrls = null;
		String urlFromConfig = peerConfig.remotePACFileUrl.getValue();
		if (LangUtils.hasValue(urlFromConfig)) {
			proxyUrls = new String[] { urlFromConfig };
			log.debug("PROXY:: Using config remote PAC file url: " + urlFromConfig);
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			log.debug("PROXY:: Request proxy urls on Mac.");
			proxyUrls = nativeHelper.proxyAutoConfigUrls();
			log.debug("PROXY:: Using OS setting: " + Arrays.toString(proxyUrls));
		} else if (SystemProperties.isOs(Os.Windows) && ui != null) {
			// This branch always returns without downloading; the download happens when the UI
			// calls setProxyURLs.
			synchronized (lock) {
				// If we have requested a url from win tray and it hasn't been more than WIN_TRAY_WAIT_TIME, don't request
				// it again.
				if (requestUrlFromWinTrayTime != null && requestUrlFromWinTrayTime.getElapsedInSeconds() < WIN_TRAY_WAIT_TIME_IN_SEC) {
					log.info("PROXY:: SKIP request for proxy urls on win, request already pending.");
					return;
				}
				// if we are on Windows and we are running a ui, let's send a request to the ui; the PAC is downloaded
				// once the ui hands the urls back through setProxyURLs.
				log.info("PROXY:: Request proxy urls on Win.");
				boolean sent = ui.sendProxyURLRequest();
				// When sending fails the marker is cleared, so the next trigger retries at once
				// instead of waiting 15 s.
				if (sent) {
					// Record that we are waiting for the url from win tray.
					requestUrlFromWinTrayTime = new Stopwatch();
				} else {
					// Unset it.
					requestUrlFromWinTrayTime = null;
				}
				return;
			}
		} else {
			log.debug("PROXY:: Unable to get proxy urls on " + SystemProperties.getOs() + " (not supported).");

		}

		// With no URL the existing local file is left as is and no exception is thrown.
		if (proxyUrls == null || proxyUrls.length == 0) {
			final boolean localPacCached = localPacFile != null && localPacFile.exists();
			if (localPacCached) {
				log.warn("PROXY:: url not found. Continuing to use local cached PAC file");
			} else {
				log.warn("PROXY:: url not found.");
			}
			return;
		}

		downloadPAC(proxyUrls);
	}

	private void downloadPAC(String[] proxyUrls) throws DebugException {
		// Repeats the empty check because setProxyURLs calls this directly with whatever the UI
		// sent.
		if (proxyUrls == null || proxyUrls.length == 0) {
			final boolean localPacCached = localPacFile != null && localPacFile.exists();
			if (localPacCached) {
				log.warn("PROXY:: url not found. Continuing to use local cached PAC file");
			} else {
				log.warn("PROXY:: url not found.");
			}
			return;
		}

		boolean pacFileFound = false;
		// Saved so it can be restored if every URL fails.
		String prevLastDownloadedUrl = lastDownloadedUrl;
		lastDownloadedUrl = null;

		int idx = 0;
		// Stops at the first success. Example: urls [a, b], a throws IOException, idx becomes 1, b
		// downloads, lastDownloadedUrl = b.
		while (!pacFileFound && idx < proxyUrls.length) {
			try {
				final URL remotePACFile = new URL(proxyUrls[idx]);
				// Any exception here moves on to the next URL; only IOException is logged at debug
				// level.
				WGet.download(remotePACFile, localPacFile);
				lastDownloadedUrl = proxyUrls[idx];
				pacFileFound = true;
				log.info("PROXY:: Updated PAC file from " + lastDownloadedUrl);
			} catch (IOException e) {
				log.debug("PROXY:: Failed to retrieve remote PAC file from {}, not found.", proxyUrls[idx]);
				idx++;
			} catch (Throwable e) {
				log.warn("PROXY:: Failed to retrieve remote PAC file from {}", proxyUrls[idx], e);
				idx++;
			}
		}

		// Throws a DebugException listing the tried URLs after all of them fail; the message says
		// whether a local file exists.
		if (!pacFileFound) {
			lastDownloadedUrl = prevLastDownloadedUrl;
			final boolean localPacCached = localPacFile != null && localPacFile.exists();
			if (localPacCached) {
				throw new DebugException("PROXY:: Unable to fetch remote PAC file; could not retrieve remote file. Continuing to use local cached PAC file.", Arrays.toString(proxyUrls));
			} else {
				throw new DebugException("PROXY:: Unable to fetch remote PAC file; Could not retrieve remote file.", Arrays.toString(proxyUrls));
			}
		}
	}

	@Override
	public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
		log.info("PROXY:: Interface change detected, updating proxy settings");
		try {
			fetchRemotePACFile(false);
		} catch (DebugException e) {
			log.warn(e);
		} catch (Throwable e) {
			log.warn("PROXY:: Unable to fetch remote PAC file.", e);
		}
	}

	/**
	 * Runs when useProxy or remotePACFileUrl changes; a non-forced fetch, so it does nothing while
	 * the proxy is disabled.
	 */
	public void handleEvent(ServicePeerConfig.Events.ProxyModifiedEvent event) {
		try {
			log.info("PROXY:: Proxy settings changed, updating proxy settings");
			fetchRemotePACFile(false);
		} catch (DebugException e) {
			log.warn(e);
		} catch (Throwable e) {
			log.warn("PROXY:: Unable to fetch remote PAC file.", e);
		}
	}
}
