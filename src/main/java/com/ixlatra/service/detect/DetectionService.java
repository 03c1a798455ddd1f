package com.ixlatra.service.detect;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.event.DetectionShouldScanServiceEvent;
import com.ixlatra.service.event.FileRestoreDoneServiceEvent;
import com.ixlatra.service.event.FileRestoreFailedServiceEvent;
import com.ixlatra.service.event.RestoreStartedServiceEvent;
import com.ixlatra.service.event.RestoreStoppedServiceEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.detect.CloudStorageDetector;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventJSONAdapter;
import com.renrilin.detect.DetectionEventProcessor;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.DetectionFileFactory;
import com.renrilin.detect.DetectionFileTodoSet;
import com.renrilin.detect.DetectionFileTodoWorker;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.DeviceDetectionEvent;
import com.renrilin.detect.DeviceScanResultDetectionEvent;
import com.renrilin.detect.DirectoryScanner;
import com.renrilin.detect.DirectoryScannerBatcher;
import com.renrilin.detect.FileEventType;
import com.renrilin.detect.ICloudStorageDetectedCallback;
import com.renrilin.detect.IDetectionContextProvider;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.detect.IDeviceDetector;
import com.renrilin.detect.IDirectoryScannerBatchHandler;
import com.renrilin.detect.PersonalCloudDetectionEvent;
import com.renrilin.detect.PersonalCloudScanResultDetectionEvent;
import com.renrilin.detect.RestoreFileDetectionEvent;
import com.renrilin.detect.RestoreJobDetectionEvent;
import com.renrilin.detect.RuleMatchDetectionEvent;
import com.renrilin.detect.YaraFileScanner;
import com.renrilin.detect.batching.DetectionEventBatchCalculator;
import com.renrilin.detect.openfile.IOpenFileDetectedCallback;
import com.renrilin.detect.openfile.IOpenFileDetector;
import com.renrilin.detect.openfile.IOpenFileDetectorConfiguration;
import com.renrilin.detect.openfile.OpenFile;
import com.renrilin.detect.openfile.OpenFileDetectionEvent;
import com.renrilin.detect.openfile.OpenFileDetectorException;
import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.fsevents.FSEventsWatcherDriver;
import com.renrilin.os.win.detect.DeviceDetector;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.os.win.openfile.DefaultOpenFileDetectorConfiguration;
import com.renrilin.os.win.openfile.OpenFileDetector;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.transport.FileType;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class DetectionService implements IDeviceDetectedCallback, ICloudStorageDetectedCallback, IOpenFileDetectedCallback,
                             IPlanArchiveSpecProvider {
	/**
	 * Holds the event processor, the device, cloud and open-file detectors and the file watcher.
	 * Each detector is switched on or off by its own general setting, and path lookups map file
	 * events to a volume device or a cloud provider.
	 */
	private static final Logger log = LoggerFactory.getLogger(DetectionService.class);
	public static final long DEFAULT_EVENT_PROCESSING_INTERVAL = 15 * 60 * 1000;
	// How often to recalculate avg batch size in scanners
	private static final int BATCH_SIZE_CALC_MODULO = 100;

	private DetectionEventProcessor processor;
	private final IPlanEventManager planEventManager;
	private IDeviceDetector deviceDetector;
	private FileChangePublisher fileWatcher;
	private IListener fileEventListener;
	private final String rawEventsPath;
	private final String processedEventsPath;
	private final String yaraRulesPath;
	private CloudStorageDetector cloudStorageDetector;
	private IOpenFileDetector openFileDetector;
	private final Os os;
	private final CPService app;
	private final IDetectionContextProvider detectionContextProvider;
	private final EventBus eventBus;
	private final IListener listener = new Listener(this);
	private final ConcurrentHashMap<String, ScanWorker> scannerMap;

	@VisibleForTesting
	boolean isStarted = false;

	@VisibleForTesting
	boolean isRestoreDetectionStarted = false;

	private final DetectionFileTodoSet fileTodoSet;
	private final DetectionFileTodoWorker fileTodoWorker;
	
	// Volume path list must be a reverse-sorted set because when files are being added
	// and a new volume is added we need to check for a longest match. As an example
	// if we get a FILE_CREATE event for X:\boo\hoo.txt and we have volumes on X:\boo and X:\
	// then we would have a match for both volumes. To determine which one would truly be the volume
	// that contains that event we would need to select the longest matching path.
	private final TreeSet<String> sortedVolumePaths;
	// matching volume path to device detection object
	private final HashMap<String, DetectionDevice> volumePathToDeviceMap;

	// Cloud storage provider root list must be a reverse-sorted set because when files are being added
	// and a new root is added we need to check for a longest match. As an example
	// if we get a FILE_CREATE event for X:\boo\hoo.txt and we have cloud storage roots on X:\boo and X:\
	// then we would have a match for both roots. To determine which one would truly be the cloud storage provider that contains that event we would need to select the longest matching path.
	private final TreeSet<String> sortedCloudStoragePaths;
	// matching cloud storage provider path to provider object
	private final HashMap<String, CloudStorageProvider> cloudStoragePathToProviderMap;

	public DetectionService(IDetectionContextProvider detectionContextProvider, IPlanEventManager planEventManager, String rawEventsPath, String yaraRulesPath, String processedEventsPath,
	                        String fileTodoSetPath, CPService app, EventBus eventBus) {
		Preconditions.checkNotNull(planEventManager);
		Preconditions.checkNotNull(rawEventsPath);
		Preconditions.checkNotNull(yaraRulesPath);
		Preconditions.checkNotNull(processedEventsPath);
		Preconditions.checkNotNull(app);
		Preconditions.checkNotNull(eventBus);

		this.os = SystemProperties.getOs();
		checkSupportedOs();

		this.detectionContextProvider = detectionContextProvider;
		this.planEventManager = planEventManager;

		this.rawEventsPath = rawEventsPath;
		this.processedEventsPath = processedEventsPath;
		this.yaraRulesPath = yaraRulesPath;

		this.app = app;
		this.eventBus = eventBus;

		// Reverse order makes a path sort before any longer path that starts with it, so the first
		// prefix hit in getContainingDevice is the longest, most specific volume. For example,
		// "X:\boo" is visited before "X:\".
		this.sortedVolumePaths = new TreeSet<>(Collections.reverseOrder());
		this.volumePathToDeviceMap = new HashMap<>();
		this.scannerMap = new ConcurrentHashMap<>();

		// Reverse order makes the first prefix hit in getContainingCloudStorageProvider the
		// deepest cloud root, matching the volume lookup.
		this.sortedCloudStoragePaths = new TreeSet<>(Collections.reverseOrder());
		this.cloudStoragePathToProviderMap = new HashMap<>();

		this.fileTodoSet = new DetectionFileTodoSet(fileTodoSetPath);
		this.fileTodoWorker = new DetectionFileTodoWorker("DetectionFileTodoWorker", fileTodoSet);
	}

	@VisibleForTesting
	void checkSupportedOs() {
		Preconditions.checkArgument(isOSSupported(os), String.format("OS (%s) is not supported", os));
	}

	public void tearDown() {
		stopService();
	}

	public static boolean isOSSupported(Os os) {
		switch (os) {
		case Macintosh:
		case Windows:
			return true;
		default:
			return false;
		}
	}

	public synchronized void startService() {
		try {
			log.info("Starting detection service");
			if (isStarted) {
				return;
			}
			// Set before the sub-components start because each startOrStop method checks
			// isStarted; setting it later would make them all take the stop branch.
			isStarted = true; // Do this before starting any sub-components

			fileTodoSet.open();

			startProcessor();
			startFileWatching();
			startOrStopDeviceDetection();
			startOrStopCloudDetection();
			startOrStopOpenFileDetection();
			startOrStopRestoreDetection();
			startOrStopYaraRulesScanner();

			fileTodoWorker.start(true);
			// watch for user home changes
			app.getConfig().userHome.addListener(listener, ServiceConfig.Events.UserHomeModifiedEvent.class);

			// Registered last, so settings and restore events are only delivered once the
			// sub-components exist.
			eventBus.register(this);
		} catch (Throwable e) {
			log.error("Failed to start DetectionService", e);
			stopService();
		}
	}

	public synchronized void stopService() {
		try {
			log.info("Stopping detection service");
			try {
				// The bus throws IllegalArgumentException when this object was never registered,
				// for example after a failed start, and that case is ignored.
				eventBus.unregister(this);
			} catch (IllegalArgumentException e) {
				log.debug("{} was not registered with the event bus, ignoring", getClass().getName(), e);
			}
			stopDeviceDetection();
			stopFileWatching();
			app.getConfig().userHome.removeListener(listener);
			stopCloudDetection();
			stopProcessor();
			stopOpenFileDetection();
			stopYaraRulesScanner();
			fileTodoWorker.stop();
			fileTodoSet.close();
		} catch (Throwable e) {
			log.warn("Error stopping DetectionService", e);
			// This return sits inside a try with a finally, so isStarted is still reset before the
			// method returns.
			return;
		} finally {
			// The flag is cleared even when a stop step throws, so a later startService runs the
			// full startup again and does not return early.
			isStarted = false;
		}
	}

	public void addDetectionEvent(DetectionEvent event) {
		if (processor != null) {
			processor.addEvent(event);
		}
	}

	public void processDetectionEvents() {
		if (processor != null) {
			processor.processRawFiles();
		}
	}

	private boolean isSettingEnabled(String key) {
		// Only a case-insensitive "true" enables a feature. A missing key or any other value
		// disables it.
		String enabled = app.getSettingsManager().getGeneralSetting(key, "false");
		return enabled.equalsIgnoreCase("true");
	}

	private void startFileWatching() {
		if (SystemProperties.isOs(Os.Windows)) {
			fileWatcher = new FileChangePublisher(new Win32FileWatcherDriver());
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			fileWatcher = new FileChangePublisher(new FSEventsWatcherDriver());
		}

		if (fileWatcher != null) {
			fileEventListener = new Listener(this);
			fileWatcher.addListener(fileEventListener, Event.class);
		}
	}

	private void stopFileWatching() {
		if (fileWatcher != null) {
			fileWatcher.removeListener(fileEventListener);
			fileWatcher.stop();
			fileWatcher = null;
		}
	}

	private void startOrStopDeviceDetection() {
		// Requiring isStarted means a settings change that arrives after stopService cannot
		// restart detection.
		if (isSettingEnabled("org-securityTools-device-detection-enable") && isStarted) {
			startDeviceDetection();
		} else {
			stopDeviceDetection();
		}
	}

	private void startDeviceDetection() {
		if (deviceDetector != null) {
			return;
		}
		if (SystemProperties.isOs(Os.Windows)) {
			deviceDetector = new DeviceDetector();
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			deviceDetector = new com.renrilin.os.mac.detect.DeviceDetector();
		}

		if (deviceDetector != null) {
			deviceDetector.subscribe(this);
			deviceDetector.start();
		}
	}

	private void stopDeviceDetection() {
		if (deviceDetector != null) {
			deviceDetector.stop();
			deviceDetector.unsubscribe(this);
			deviceDetector = null;
			removeAllVolumes();
		}
	}

	private void startOrStopCloudDetection() {
		if (isSettingEnabled("org-securityTools-cloud-detection-enable") && isStarted) {
			startCloudDetection();
		} else {
			stopCloudDetection();
		}
	}

	private void startCloudDetection() {
		String userHome = app.getConfig().userHome.getValue();

		if (cloudStorageDetector != null && userHome != null && userHome.equals(cloudStorageDetector.getUserHome())) {
			return;
		}

		try {
			if (userHome == null || userHome.isEmpty()) {
				log.info("User home directory is null or empty. Unable to start cloud storage detection.");
				stopCloudDetection();
				return;
			}

			// If we're changing user homes then re-create the detector
			if (cloudStorageDetector != null && !userHome.equals(cloudStorageDetector.getUserHome())) {
				stopCloudDetection();
			}

			log.debug("Starting cloud detection");
			cloudStorageDetector = new CloudStorageDetector(userHome);

			if (cloudStorageDetector != null) {
				cloudStorageDetector.subscribe(this);
				cloudStorageDetector.start();
			}
		} catch (Throwable e) {
			log.error("Failed to start CloudDetectionService", e);
		}
	}

	private void stopCloudDetection() {
		if (cloudStorageDetector != null) {
			cloudStorageDetector.stop();
			cloudStorageDetector.unsubscribe(this);
			cloudStorageDetector = null;
			removeAllCloudStorageProviders();
		}
	}

	private void startOrStopRestoreDetection() {
		if (isSettingEnabled("org-securityTools-restore-detection-enable") && isStarted) {
			startRestoreDetection();
		} else {
			stopRestoreDetection();
		}
	}

	private void startRestoreDetection() {
		isRestoreDetectionStarted = true;
	}

	private void stopRestoreDetection() {
		isRestoreDetectionStarted = false;
	}

	private void startOrStopOpenFileDetection() {
		if (isSettingEnabled("org-securityTools-open-file-detection-enable") && isStarted) {
			try {
				startOpenFileDetection();
			} catch (OpenFileDetectorException e) {
				log.warn("Failed to start open file detector. {}", e);
			}
		} else {
			stopOpenFileDetection();
		}
	}

	private void startOpenFileDetection() throws OpenFileDetectorException {
		if (openFileDetector != null) {
			return;
		}

		log.debug("Starting file open detection");
		// This has no effect here, because openFileDetector is already known to be null at this
		// point.
		stopOpenFileDetection();

		String homeDir = app.getConfig().userHome.getValue();
		IOpenFileDetectorConfiguration config = null;
		// Open file detection needs a root install and runs only on Windows. In every other case
		// config stays null and the method returns without error.
		if (!SystemProperties.isRootInstall()) {
			log.info("User is not root, cannot start open file detection.");
		} else if (SystemProperties.isOs(Os.Windows)) {
			config = new DefaultOpenFileDetectorConfiguration(homeDir);
			openFileDetector = new OpenFileDetector();
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			log.info("Open file detection is disabled for Macs.");
		}
		if (config == null) {
			return;
		}
		if (openFileDetector == null) {
			throw new OpenFileDetectorException("Could not create file open detector.");
		}
		openFileDetector.subscribe(this);
		openFileDetector.start(config.getProcessNames(), config.getIncludedPaths(), config.getExcludedPaths());
	}

	private void stopOpenFileDetection() {
		if (openFileDetector != null) {
			openFileDetector.stop();
			openFileDetector.unsubscribe(this);
			openFileDetector = null;
		}
	}
	
	private void startOrStopYaraRulesScanner() {
		if (isSettingEnabled("org-securityTools-yara-scanner-enable") && isStarted) {
			try {
				startYaraRulesScanner();
			} catch (Exception e) {
				log.warn("Could not start YARA rules scanner.", e);
			}
		} else {
			try {
				stopYaraRulesScanner();
			} catch (Exception e) {
				log.warn("Could not stop YARA rules scanner.", e);
			}
		}
	}

	private synchronized void startYaraRulesScanner() throws Exception {
		// YaraFileScanner is a shared singleton that may already be running. In that case it is
		// only attached to this worker, and only once.
		if (YaraFileScanner.getInstance().isStarted()) {
			if (!fileTodoWorker.containsFileScanner(YaraFileScanner.getInstance())) {
				fileTodoWorker.addFileScanner(YaraFileScanner.getInstance());
			}
			return;
		}
			
		YaraFileScanner.getInstance().start(detectionContextProvider, Paths.get(yaraRulesPath), app.getEventBus());
		
		// add yara scanner to worker
		fileTodoWorker.addFileScanner(YaraFileScanner.getInstance());
	}
	
	private synchronized void stopYaraRulesScanner() throws Exception {
		if (!YaraFileScanner.getInstance().isStarted()) {
			return;
		}
		
		// fileTodoWorker is final and set in the constructor, so this check always passes.
		if (fileTodoWorker != null) {
			fileTodoWorker.removeFileScanner(YaraFileScanner.getInstance());
		}
		YaraFileScanner.getInstance().stop();
	}

	private synchronized void startProcessor() {
		// The setting holds milliseconds and defaults to 15 * 60 * 1000 = 900000, which is 15
		// minutes. A value that is not numeric throws NumberFormatException out of this method.
		long processingIntervalMS = Long.parseLong(app.getSettingsManager().getGeneralSetting("org-securityTools-client-interval", Long.toString(DEFAULT_EVENT_PROCESSING_INTERVAL)));
		// A running processor cannot change its interval, so it is replaced whenever the
		// configured value differs.
		if (processor != null && processingIntervalMS != processor.getProcessingIntervalInMS()) {
			// shutdown the processor if the interval has changed
			stopProcessor();
		}

		if (processor == null) {
			// start up a new processor
			setProcessor(new DetectionEventProcessor(detectionContextProvider, planEventManager, rawEventsPath, processedEventsPath, processingIntervalMS));
			processor.startProcessing();
		}
	}

	@VisibleForTesting
	void setProcessor(DetectionEventProcessor processor) {
		this.processor = processor;
	}

	private synchronized void stopProcessor() {
		if (processor != null) {
			processor.stopProcessing();
			setProcessor(null);
		}
	}

	/** Update the monitoring if any File Event Monitor settings have been changed */
	@Subscribe
	public void handleSettingsEvent(SettingsUpdateNotification event) {
		try {
			checkIntervalSetting(event);
			checkDeviceDetectionEnableSetting(event);
			checkCloudDetectionEnableSetting(event);
			checkRestoreDetectionEnableSetting(event);
			checkOpenFileDetectionEnableSetting(event);
			checkYaraScannerEnableSetting(event);
		} catch (Exception e) {
			log.warn("Failed to handle settings event={}", event, e);
		}
	}

	private void checkIntervalSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-client-interval", event)) {
			startProcessor();
		}
	}

	private void checkDeviceDetectionEnableSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-device-detection-enable", event)) {
			startOrStopDeviceDetection();
		}
	}

	private void checkCloudDetectionEnableSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-cloud-detection-enable", event)) {
			startOrStopCloudDetection();
		}
	}

	private void checkRestoreDetectionEnableSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-restore-detection-enable", event)) {
			startOrStopRestoreDetection();
		}
	}

	private void checkOpenFileDetectionEnableSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-open-file-detection-enable", event)) {
			startOrStopOpenFileDetection();
		}
	}

	private void checkYaraScannerEnableSetting(SettingsUpdateNotification event) {
		if (hasSettingChanged("org-securityTools-yara-scanner-enable", event)) {
			startOrStopYaraRulesScanner();
		}
	}

	private boolean hasSettingChanged(String key, SettingsUpdateNotification event) {
		// A key counts as changed when it was either updated or removed. A removal makes
		// isSettingEnabled fall back to "false" and stop the feature.
		return (event.getUpdatedGeneralSettingForKey(key) != null) || (event.getRemovedGeneralSettingForKey(key) != null);
	}

	@Override
	public void handleVolumeAdded(final DetectionVolume volume) {
		log.info("Volume Added: {}", volume);

		addVolume(volume);

		// Only volumes that belong to a device are watched and scanned. A volume with a null
		// device is still registered for path lookup.
		if (volume.getDevice() != null) {
			
			try {
				log.debug("Starting file watcher for volume={}", volume.getVolumePath());
				// This call throws NullPointerException if file watching is not running; the
				// exception is logged and the scan still starts.
				fileWatcher.startWatching(new File(volume.getVolumePath()), true);
			} catch (Exception e) {
				log.error("Unable to watch volume at path={}", volume.getVolumePath(), e);
			}

			DirectoryScannerBatcher batcher = new DirectoryScannerBatcher(new IDirectoryScannerBatchHandler() {
				
				@Override
				public float getEstimatedSize(List<DetectionFile> batch) {
					return getEstimatedJsonSize(batch);
				}
				
				@Override
				public void processBatch(List<DetectionFile> batch) {
					createDeviceScanResultEvent(batch, volume.getDevice());
				}
			}, BATCH_SIZE_CALC_MODULO, 512000);

			// Start up the scanner
			DirectoryScanner scanner = new DirectoryScanner(batcher);
			ScanWorker worker = new ScanWorker(volume, scanner);
			// The map entry is keyed by volume path, so a second add of the same path replaces the
			// tracked worker. The worker removes its own entry when its walk ends.
			scannerMap.put(volume.getVolumePath(), worker);

			worker.start(true);
		}
	}

	private static float getEstimatedJsonSize(List<DetectionFile> batch) {
		// The JSON size of the batch is converted into an estimated compressed size, which the
		// batcher compares against its 512000 byte limit.
		int jsonSize = DetectionEventJSONAdapter.getJsonSize(batch, 1.0);
		return DetectionEventBatchCalculator.getEstimatedCompressedSize(jsonSize);
	}
	
	@Override
	public void handleVolumeRemoved(DetectionVolume volume) {
		log.info("Volume Removed: {}", volume);

		removeVolume(volume);

		stopVolume(volume);
	}

	@Override
	public void handleDeviceAdded(DetectionDevice device) {
		log.info("Device Added: {}", device);
		createDeviceEvent(device, true);
	}

	@Override
	public void handleDeviceRemoved(DetectionDevice device) {
		log.info("Device Removed: {}", device);
		createDeviceEvent(device, false);
	}

	@Override
	public void handleVolumeRemovalRequest(DetectionVolume volume) {
		log.debug("Device removal request: {}", volume);
		stopVolume(volume);
	}

	private void addRestoreDetectionEvent(DetectionEvent event) {
		if (isStarted && isRestoreDetectionStarted) {
			try {
				// A local copy is used because stopProcessor can set the field to null from
				// another thread at any moment.
				DetectionEventProcessor processor = this.processor;
				if (processor == null) {
					log.warn("processor is null, unable to log event: {}", event);
					return;
				}

				processor.addEvent(event);
			} catch (IllegalArgumentException e) {
				log.warn("Failed to log detection event={}", event, e);
			}
		}
	}

	public void handleFileCreatedEvent(FileCreatedEvent event) {
		log.debug("FileCreatedEvent={}", event);
		processFileEvent(event.getFilepath(), FileEventType.CREATE);
	}

	public void handleFileModifiedEvent(FileModifiedEvent event) {
		log.debug("FileModifiedEvent={}", event);
		processFileEvent(event.getFilepath(), FileEventType.MODIFY);
	}

	public void handleFileDeletedEvent(FileDeletedEvent event) {
		log.debug("FileDeletedEvent={}", event);
		processFileEvent(event.getFilepath(), FileEventType.DELETE);
	}

	public void handleFinishedEvent(FinishedEvent event) {
		log.trace("FinishedEvent={}", event);
	}

	@Override
	public void handleCloudStorageProviderAdded(final CloudStorageProvider storageProvider) {
		addCloudStorageProvider(storageProvider);

		if (fileWatcher != null) {
			try {
				fileWatcher.startWatching(storageProvider.getDataLocation());
			} catch (Exception e) {
				log.error("Unable to watch volume at path={}", storageProvider.getDataLocation(), e);
			}
		}

		DirectoryScannerBatcher batcher = new DirectoryScannerBatcher(new IDirectoryScannerBatchHandler() {
			
			@Override
			public float getEstimatedSize(List<DetectionFile> batch) {
				return getEstimatedJsonSize(batch);
			}
			
			@Override
			public void processBatch(List<DetectionFile> batch) {
				createPersonalCloudScanResultEvents(batch, storageProvider);
			}
		}, BATCH_SIZE_CALC_MODULO, 512000);

		// Unlike volumes, a cloud root is walked synchronously on the thread that delivers the
		// callback.
		try {
			Files.walkFileTree(Paths.get(storageProvider.getDataLocation().getAbsolutePath()),
					new DirectoryScanner(batcher));
		} catch (IOException e) {
			log.error("Unable to complete scan of volume at path={}", storageProvider.getDataLocation().getAbsolutePath(),
					e);
		} finally {
			// The last partial batch is sent even when the walk fails partway through.
			batcher.flushFinalBatch();
		}
	}

	@Override
	public void handleCloudStorageProviderRemoved(CloudStorageProvider storageProvider) {
		removeCloudStorageProvider(storageProvider);
	}
	
	@Subscribe
	public void handleRuleMatchDetectionEvent(RuleMatchDetectionEvent event) {
		try {
			DetectionEventProcessor processor = this.processor;
			// This tests the field, but the call uses the local copy, which can be null if
			// stopService runs between the read and the check.
			if (this.processor != null) {
				processor.addEvent(event);
			}
		} catch (Exception e) {
			log.warn("Failed to handle rule match detection event={}", event, e);
		}
	}

	@Subscribe
	public void handleDetectionShouldScanServiceEvent(DetectionShouldScanServiceEvent event) {
		try {
			scanFile(event.getBackupFile());
		} catch (Exception e) {
			log.warn("Failed to handle detection should scan service event={}", event, e);
		}
	}

	@Subscribe
	public void handleRestoreStartedServiceEvent(RestoreStartedServiceEvent event) {
		try {
			addRestoreDetectionEvent(createRestoreJobDetectionEvent(event.getRestoreJob(),
					RestoreJobDetectionEvent.Status.STARTED));
		} catch (Exception e) {
			log.warn("Failed to handle restore started service event={}", event, e);
		}
	}

	@Subscribe
	public void handleRestoreStoppedServiceEvent(RestoreStoppedServiceEvent event) {
		try {
			RestoreJobDetectionEvent.Status restoreJobStatus;
		    if (event.getRestoreJob().isCompleted()) {
		        restoreJobStatus = RestoreJobDetectionEvent.Status.COMPLETED;
		    } else {
		        restoreJobStatus = RestoreJobDetectionEvent.Status.CANCELED;
		    }

			addRestoreDetectionEvent(createRestoreJobDetectionEvent(event.getRestoreJob(), restoreJobStatus));
		} catch (Exception e) {
			log.warn("Failed to handle restore stopped service event={}", event, e);
		}
	}

	@Subscribe
	public void handleFileRestoreDoneServiceEvent(FileRestoreDoneServiceEvent event) {
		try {
			long restoreJobId = event.getRestoreJobId();
			String fullPath = event.getFileVersion().getBackupFile().getSourcePath();
			String md5 = event.getFileVersion().getVersion().getSourceChecksum().toString();
			long length = event.getFileVersion().getVersion().getSourceLength();

			DetectionFile.Builder builder = new DetectionFile.Builder();
			builder.fullPath(fullPath);
			builder.md5(md5);
			builder.length(length);
			builder.fileEventType(FileEventType.RESTORE);
			builder.fileType(FileType.fromByte(event.getFileVersion().getBackupFile().getFileType()));
			builder.detectionTimestamp(System.currentTimeMillis());
			builder.restoreSuccessful(true);
			DetectionFile file = builder.build();
			addRestoreDetectionEvent(createRestoreFileDetectionEvent(restoreJobId, file));
		} catch (Exception e) {
			log.warn("Failed to handle restore done service event={}", event, e);
		}
	}

	@Subscribe
	public void handleFileRestoreFailedServiceEvent(FileRestoreFailedServiceEvent event) {
		try {
			long restoreJobId = event.getRestoreJobId();
			String fullPath = event.getFileVersion().getBackupFile().getSourcePath();
			String md5 = event.getFileVersion().getVersion().getSourceChecksum().toString();
			long length = event.getFileVersion().getVersion().getSourceLength();

			DetectionFile.Builder builder = new DetectionFile.Builder();
			builder.fullPath(fullPath);
			builder.md5(md5);
			builder.length(length);
			builder.fileEventType(FileEventType.RESTORE);
			builder.fileType(FileType.fromByte(event.getFileVersion().getBackupFile().getFileType()));
			builder.detectionTimestamp(System.currentTimeMillis());
			builder.restoreSuccessful(false);
			DetectionFile file = builder.build();
			addRestoreDetectionEvent(createRestoreFileDetectionEvent(restoreJobId, file));
		} catch (Exception e) {
			log.warn("Failed to handle restore failed service event={}", event, e);
		}
	}

	private void scanFile(BackupFile backupFile) {
		if (isStarted && fileTodoWorker.willProcessTodos()) {
			try {
				log.debug("Got call to scan file: {}", backupFile);
				addScanFileTodo(backupFile);
			} catch (Exception e) {
				log.warn("unable to scan file at path: ({})", backupFile, e);
			}
		}
	}

	private void addScanFileTodo(BackupFile backupFile) {
		try {
			fileTodoSet.addFileTodo(backupFile);
		} catch (IOException e) {
			log.warn("Unable to add file: {}", backupFile, e);
		}
	}

	private void createDeviceEvent(DetectionDevice device, boolean isAdd) {
		DeviceDetectionEvent.Builder eventBuilder = new DeviceDetectionEvent.Builder();
		eventBuilder.detectionDevice(device);
		eventBuilder.eventType(isAdd ? DetectionEventType.DEVICE_APPEARED : DetectionEventType.DEVICE_DISAPPEARED);
		eventBuilder.timestamp(Time.getNowInMillis());
		eventBuilder.deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive());
		eventBuilder.userUid(detectionContextProvider.getMyUserUid());
		eventBuilder.address(detectionContextProvider.getMyAddress());
		eventBuilder.remoteAddress(detectionContextProvider.getMyRemoteAddress());

		try {
			// processor is used without a null check, so a callback that arrives after
			// stopProcessor throws NullPointerException here.
			processor.addEvent(eventBuilder.build());
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create device event", e);
		}
	}

	private void processFileEvent(String filePath, FileEventType eventType) {
		// fix a missing backslash after the drive letter (':' instead of ':\')
		if ((os == Os.Windows) && (filePath.length() > 2) && (filePath.charAt(1) == ':') && (filePath.charAt(2) != '\\')) {
			log.warn("Correcting invalid filePath: {}", filePath);
			filePath = filePath.substring(0, 2) + '\\' + filePath.substring(2);
		}

		// Cloud roots are checked before volumes, so a file inside a cloud folder on a removable
		// volume is reported as personal cloud activity, not device activity.
		CloudStorageProvider storageProvider = getContainingCloudStorageProvider(filePath);
		if (storageProvider != null) {
			createPersonalCloudFileEvent(filePath, eventType, storageProvider);
			return;
		}

		DetectionDevice device = getContainingDevice(filePath);
		if (device != null) {
			createDeviceFileEvent(filePath, eventType, device);
			return;
		}

		log.warn("Unknown type for event at path={}", filePath);
	}

	private void createDeviceFileEvent(String filePath, FileEventType eventType, DetectionDevice device) {
		DetectionFile fileEvent = DetectionFileFactory.createFile(filePath, eventType);
		if (device == null) {
			// not an event we care to forward on
			log.warn("Missing device for fileEvent={}", fileEvent);
			return;
		}

		DeviceDetectionEvent.Builder eventBuilder = new DeviceDetectionEvent.Builder();
		eventBuilder.addFile(fileEvent);
		eventBuilder.eventType(DetectionEventType.DEVICE_FILE_ACTIVITY);
		eventBuilder.timestamp(Time.getNowInMillis());
		eventBuilder.deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive());
		eventBuilder.userUid(detectionContextProvider.getMyUserUid());
		eventBuilder.address(detectionContextProvider.getMyAddress());
		eventBuilder.remoteAddress(detectionContextProvider.getMyRemoteAddress());
		eventBuilder.detectionDevice(device);

		try {
			processor.addEvent(eventBuilder.build());
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create device event", e);
		}
	}

	private void createDeviceScanResultEvent(List<DetectionFile> fileEvents, DetectionDevice device) {
		if (device == null) {
			// not an event we care to forward on
			log.warn("Missing device for fileEvents={}", fileEvents);
			return;
		}

		DeviceScanResultDetectionEvent.Builder eventBuilder = new DeviceScanResultDetectionEvent.Builder();
		eventBuilder.addFiles(fileEvents);
		eventBuilder.eventType(DetectionEventType.DEVICE_SCAN_RESULT);
		eventBuilder.timestamp(Time.getNowInMillis());
		eventBuilder.deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive());
		eventBuilder.userUid(detectionContextProvider.getMyUserUid());
		eventBuilder.address(detectionContextProvider.getMyAddress());
		eventBuilder.remoteAddress(detectionContextProvider.getMyRemoteAddress());
		eventBuilder.detectionDevice(device);

		try {
			processor.addEvent(eventBuilder.build());
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create device event", e);
		}
	}

	private RestoreFileDetectionEvent createRestoreFileDetectionEvent(long restoreID, DetectionFile file) {
		return new RestoreFileDetectionEvent.Builder().timestamp(Time.getNowInMillis()).deviceGuid(
				detectionContextProvider.getMyDeviceGuid().asPrimitive()).userUid(detectionContextProvider.getMyUserUid()).address(
				detectionContextProvider.getMyAddress()).remoteAddress(detectionContextProvider.getMyRemoteAddress()).restoreId(restoreID).addFile(
				file).build();
	}

	private RestoreJobDetectionEvent createRestoreJobDetectionEvent(RestoreJob job, RestoreJobDetectionEvent.Status status) {
		RestoreJobDetectionEvent.Builder builder = new RestoreJobDetectionEvent.Builder().timestamp(Time.getNowInMillis()).deviceGuid(
				detectionContextProvider.getMyDeviceGuid().asPrimitive()).userUid(detectionContextProvider.getMyUserUid()).restoreId(
				job.getRestoreId()).restoreType(job.getRestoreType().toString()).sourceGuid(job.getSourceId()).targetGuid(job.getTargetId()).nodeGuid(
				job.getNodeGuid()).address(detectionContextProvider.getMyAddress()).remoteAddress(detectionContextProvider.getMyRemoteAddress()).status(
				status).requestingUserId(job.getUserId()).startDate(job.getSessionTimestamp());

		// COMPLETED and CANCELED deliberately fall through: COMPLETED adds the completion date,
		// then both add the byte, file, problem and checksum totals, and STARTED carries only the
		// fields set above.
		switch (status) {
		case COMPLETED:
			builder.completedDate(job.getCompletedTimeInMillis());
		case CANCELED:
			builder.totalBytes(job.getNumBytesRestored());
			builder.totalFiles(job.getNumFilesRestored());
			builder.problemCount(job.getProblemCount());
			builder.failedChecksumCount(job.getFailedChecksumCount());
		case STARTED:
			break;
		default:
			log.warn("Unexpected status ({})", status);
		}

		return builder.build();
	}

	private void createPersonalCloudFileEvent(String filePath, FileEventType eventType, CloudStorageProvider storageProvider) {
		DetectionFile fileEvent = DetectionFileFactory.createFile(filePath, eventType);

		log.debug("Personal cloud event for file={} provider={}", fileEvent, storageProvider);

		PersonalCloudDetectionEvent.Builder eventBuilder = new PersonalCloudDetectionEvent.Builder();
		eventBuilder.addFile(fileEvent);
		eventBuilder.storageProvider(storageProvider);
		eventBuilder.timestamp(Time.getNowInMillis());
		eventBuilder.deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive());
		eventBuilder.userUid(detectionContextProvider.getMyUserUid());
		eventBuilder.address(detectionContextProvider.getMyAddress());
		eventBuilder.remoteAddress(detectionContextProvider.getMyRemoteAddress());

		try {
			processor.addEvent(eventBuilder.build());
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create personal cloud detection event", e);
		}
	}

	private void createPersonalCloudScanResultEvents(List<DetectionFile> fileEvents, CloudStorageProvider storageProvider) {
		log.debug("Personal cloud scan result event for files={} provider={}", fileEvents, storageProvider);

		PersonalCloudScanResultDetectionEvent.Builder eventBuilder = new PersonalCloudScanResultDetectionEvent.Builder();
		eventBuilder.addFiles(fileEvents);
		eventBuilder.storageProvider(storageProvider);
		eventBuilder.timestamp(Time.getNowInMillis());
		eventBuilder.deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive());
		eventBuilder.userUid(detectionContextProvider.getMyUserUid());
		eventBuilder.address(detectionContextProvider.getMyAddress());
		eventBuilder.remoteAddress(detectionContextProvider.getMyRemoteAddress());

		try {
			processor.addEvent(eventBuilder.build());
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create personal cloud detection event", e);
		}
	}

	private synchronized void addVolume(DetectionVolume volume) {
		sortedVolumePaths.add(volume.getVolumePath());
		volumePathToDeviceMap.put(volume.getVolumePath(), volume.getDevice());
	}

	private synchronized void removeVolume(DetectionVolume volume) {
		removeVolumePath(volume.getVolumePath());
	}

	/**
	 * The paths are cloned first because removeVolumePath changes sortedVolumePaths, which would
	 * break iteration over the set itself.
	 */
	private synchronized void removeAllVolumes() {
		@SuppressWarnings("unchecked")
		TreeSet<String> allVolumes = (TreeSet<String>) sortedVolumePaths.clone();
		for (String volumePath : allVolumes) {
			removeVolumePath(volumePath);
		}
	}

	private synchronized void removeVolumePath(String volumePath) {
		sortedVolumePaths.remove(volumePath);
		volumePathToDeviceMap.remove(volumePath);

		if (fileWatcher != null) {
			fileWatcher.stopWatching(new File(volumePath));
		}
	}

	private synchronized DetectionDevice getContainingDevice(String filePath) {
		DetectionDevice device = null;
		for (String volumePath : sortedVolumePaths) {
			// This is a plain string prefix test, so "X:\boo" also matches "X:\boot\a.txt". Only
			// the reverse ordering picks the longest prefix among the registered paths.
			if (filePath.startsWith(volumePath)) {
				device = volumePathToDeviceMap.get(volumePath);
				break;
			}
		}
		return device;
	}

	private synchronized void addCloudStorageProvider(CloudStorageProvider storageProvider) {
		log.debug("Adding cloud storage provider={}", storageProvider);

		sortedCloudStoragePaths.add(storageProvider.getDataLocation().getAbsolutePath());
		cloudStoragePathToProviderMap.put(storageProvider.getDataLocation().getAbsolutePath(), storageProvider);
	}

	private synchronized void removeCloudStorageProvider(CloudStorageProvider storageProvider) {
		sortedCloudStoragePaths.remove(storageProvider.getDataLocation().getAbsolutePath());
		cloudStoragePathToProviderMap.remove(storageProvider.getDataLocation().getAbsolutePath());

		if (fileWatcher != null) {
			fileWatcher.stopWatching(storageProvider.getDataLocation());
		}
	}

	private synchronized void removeAllCloudStorageProviders() {
		// The provider values are copied because removeCloudStorageProvider changes the map during
		// the loop.
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>(this.cloudStoragePathToProviderMap
				.values());
		for (CloudStorageProvider storageProvider : providers) {
			removeCloudStorageProvider(storageProvider);
		}
	}

	private synchronized CloudStorageProvider getContainingCloudStorageProvider(String filePath) {
		CloudStorageProvider storageProvider = null;
		for (String storageProviderPath : sortedCloudStoragePaths) {
			// This is a plain string prefix test, matched against absolute paths as stored by
			// addCloudStorageProvider.
			if (filePath.startsWith(storageProviderPath)) {
				storageProvider = cloudStoragePathToProviderMap.get(storageProviderPath);
				break;
			}
		}
		return storageProvider;
	}

	/**
	 * This stops watching and scanning but keeps the path registered. Only handleVolumeRemoved
	 * also unregisters it.
	 */
	private void stopVolume(DetectionVolume volume) {
		log.debug("Stopping volume: {}", volume);
		// fileWatcher is dereferenced without a check, so this throws NullPointerException when
		// file watching has been stopped.
		fileWatcher.stopWatching(new File(volume.getVolumePath()));
		ScanWorker scanThread = scannerMap.get(volume.getVolumePath());
		if (scanThread != null) {
			scanThread.stopScanning();
		}
	}

	public void handleEvent(ServiceConfig.Events.UserHomeModifiedEvent event) {
		// On a user home change, cloud detection is started or stopped according to its setting,
		// and a running detector is re-created for the new home.
		startOrStopCloudDetection();
	}

	@Override
	public void handleOpenedFile(OpenFile fileOpen) {
		log.debug("File Open detected: {}", fileOpen);
		OpenFileDetectionEvent event = new OpenFileDetectionEvent.Builder(fileOpen).addFile(DetectionFileFactory.createFile(fileOpen.getFilePath(), FileEventType.OPEN)).deviceGuid(
				detectionContextProvider.getMyDeviceGuid().asPrimitive()).userUid(detectionContextProvider.getMyUserUid()).address(
				detectionContextProvider.getMyAddress()).remoteAddress(detectionContextProvider.getMyRemoteAddress()).build();
		try {
			processor.addEvent(event);
		} catch (IllegalArgumentException e) {
			log.warn("Failed to create file open detection event", e);
		}
	}

	/**
	 * Walks a single volume once on its own worker thread, and lets callers wait until the walk
	 * has finished.
	 */
	private class ScanWorker extends AWorker {
		private final DetectionVolume volume;
		private final DirectoryScanner scanner;

		CountDownLatch doneSignal = new CountDownLatch(1);

		public ScanWorker(DetectionVolume volume, DirectoryScanner scanner) {
			super("DetectionScanWorker");

			this.volume = volume;
			this.scanner = scanner;
		}

		public void stopScanning() {
			scanner.stop();
			try {
				// Blocks until doWork ends. An interrupt is swallowed, so the caller may return
				// before the walk finishes, and the thread's interrupt flag is not restored.
				doneSignal.await();
			} catch (InterruptedException e) {
				// nop
			}
		}

		@Override
		protected void doWork() throws Throwable {
			try {
				Files.walkFileTree(Paths.get(volume.getVolumePath()), scanner);
			} catch (Exception e) {
				log.error("Unable to complete scan of volume at path={}", volume.getVolumePath(), e);
			} finally {
				// The finally block unregisters the worker and releases any stopScanning waiters,
				// even after a failed walk.
				stop();
				scannerMap.remove(volume.getVolumePath());
				doneSignal.countDown();
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			// Returning false means no exception is treated as recoverable.
			return false;
		}

		@Override
		protected void finish() throws Exception {
			// Sends the last partial batch when the worker finishes.
			this.scanner.getBatcher().flushFinalBatch();
		}

	}

	@Override
	public PlanArchiveSpec getPlanArchiveSpec(final PlanUid planUid) throws InvalidPlanArchiveSpecException {
		return app.getPlanArchiveSpec(planUid);
	}
}
