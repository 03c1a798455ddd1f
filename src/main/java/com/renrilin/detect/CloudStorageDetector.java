package com.renrilin.detect;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;
import com.renrilin.os.win.detect.WinCloudStorageLocationProvider;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks for the cloud sync clients of one user's home when started and then every few minutes,
 * and tells subscribers of each client location that appears or goes away. Systems without a
 * location provider report none.
 */
public class CloudStorageDetector {

	private static final Logger log = LoggerFactory.getLogger(CloudStorageDetector.class);

	private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;

	private final String userHome;
	private final ICloudStorageLocationProvider locationProvider;
	private final List<ICloudStorageDetectedCallback> callbacks = new CopyOnWriteArrayList<ICloudStorageDetectedCallback>();
	private final Set<CloudStorageProvider> providers = new LinkedHashSet<CloudStorageProvider>();
	private volatile CheckWorker worker;

	public CloudStorageDetector(String userHome) {
		this.userHome = userHome;
		Os os = SystemProperties.getOs();
		if (os == Os.Windows) {
			locationProvider = new WinCloudStorageLocationProvider(userHome);
		} else if (os == Os.Macintosh) {
			locationProvider = new MacCloudStorageLocationProvider(userHome);
		} else {
			locationProvider = null;
		}
	}

	public String getUserHome() {
		return userHome;
	}

	public void subscribe(ICloudStorageDetectedCallback callback) {
		callbacks.add(callback);
	}

	public void unsubscribe(ICloudStorageDetectedCallback callback) {
		callbacks.remove(callback);
	}

	public synchronized void start() {
		if (worker == null && locationProvider != null) {
			worker = new CheckWorker();
			worker.start(true);
		}
	}

	public synchronized void stop() {
		if (worker != null) {
			worker.stop();
			synchronized (worker) {
				worker.notifyAll();
			}
			worker = null;
		}
		synchronized (providers) {
			providers.clear();
		}
	}

	/**
	 * Compares the locations found now with those found before and notifies the differences,
	 * outside the lock so a subscriber may call back into this detector.
	 */
	void check() {
		Set<CloudStorageProvider> found = new LinkedHashSet<CloudStorageProvider>();
		found.addAll(locationProvider.getGoogleDriveLocations());
		found.addAll(locationProvider.getDropBoxLocations());
		found.addAll(locationProvider.getBoxLocations());
		found.addAll(locationProvider.getOneDriveLocations());
		found.addAll(locationProvider.getiCloudLocations());
		found.addAll(locationProvider.getPlatformSpecificLocations());

		List<CloudStorageProvider> removed = new ArrayList<CloudStorageProvider>();
		List<CloudStorageProvider> added = new ArrayList<CloudStorageProvider>();
		synchronized (providers) {
			for (CloudStorageProvider provider : new ArrayList<CloudStorageProvider>(providers)) {
				if (!found.contains(provider)) {
					providers.remove(provider);
					removed.add(provider);
				}
			}
			for (CloudStorageProvider provider : found) {
				if (providers.add(provider)) {
					added.add(provider);
				}
			}
		}
		for (CloudStorageProvider provider : removed) {
			log.info("Cloud storage provider removed: {}", provider);
			for (ICloudStorageDetectedCallback callback : callbacks) {
				callback.handleCloudStorageProviderRemoved(provider);
			}
		}
		for (CloudStorageProvider provider : added) {
			log.info("Cloud storage provider added: {}", provider);
			for (ICloudStorageDetectedCallback callback : callbacks) {
				callback.handleCloudStorageProviderAdded(provider);
			}
		}
	}

	private class CheckWorker extends AWorker {

		CheckWorker() {
			super("CloudStorageDetector");
		}

		@Override
		protected void doWork() throws Throwable {
			if (worker == this) {
				check();
			}
			ThreadUtils.wait(this, CHECK_INTERVAL_MS);
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.warn("Exception detecting cloud storage", e);
			return true;
		}
	}
}
