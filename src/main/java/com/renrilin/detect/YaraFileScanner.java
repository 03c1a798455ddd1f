/*
 * Singleton scanner that runs compiled YARA rules against files through a native library and posts
 * a RuleMatchDetectionEvent to an EventBus for each match reported. start() must run first: it
 * wires the callbacks and a throttler, brings the library up on a dedicated thread that lives
 * until stop(), then compiles every file in the rules directory. scanFile() runs the compiled
 * rules, with the native callback routing matches into ruleMatched() and the throttle callback
 * invoked during the scan. stop() destroys rules and compiler and wakes the dedicated thread so it
 * finalizes the library. The lifecycle and scan methods synchronize on the instance, so scans run
 * one at a time.
 */
package com.renrilin.detect;

import com.renrilin.io.ControlException;
import com.renrilin.jna.yara.YaraException;
import com.renrilin.jna.yara.YaraLibrary;
import com.renrilin.jna.yara.YaraLibrary.YR_CALLBACK_FUNC;
import com.renrilin.jna.yara.YaraLibrary.YR_COMPILER;
import com.renrilin.jna.yara.YaraLibrary.YR_RULE;
import com.renrilin.jna.yara.YaraLibrary.YR_RULES;
import com.renrilin.jna.yara.YaraLibrary.YR_THROTTLE_CALLBACK_FUNC;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.ThrottlerManager.ThrottlerInstance;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class YaraFileScanner implements IDetectionFileScanner {

	private static final Logger log = LoggerFactory.getLogger(YaraFileScanner.class);

	/**
	 * Cycle and run durations handed to the ThrottlerManager built in start().
	 */
	private static final long YARA_THROTTLE_CYCLE_DURATION_MS = 1000;
	private static final long YARA_THROTTLE_RUN_DURATION_MS = 200;

	/**
	 * The dedicated library thread waits on this monitor, and stop() notifies it so that thread
	 * can finalize the library.
	 */
	private final Object YARA_MONITOR = new Object();

	/**
	 * Volatile because the library thread also clears this flag on interrupt, outside the instance
	 * lock.
	 */
	private volatile boolean started;
	private AtomicLong numFilesScanned;
	private YR_COMPILER yaraCompiler;
	private YR_RULES yaraRules;
	private Thread yara_initializer;
	private CountDownLatch initializationLatch;
	private YR_CALLBACK_FUNC yaraCallback;
	private IDetectionContextProvider detectionContextProvider;
	private YR_THROTTLE_CALLBACK_FUNC throttleCallback;
	private Path rulesDirectory;
	private EventBus eventBus;

	private ThrottlerManager throttlerManager;
	private ThrottlerInstance throttlerInstance;

	private static final YaraFileScanner INSTANCE = new YaraFileScanner();

	public static YaraFileScanner getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void start(IDetectionContextProvider detectionContextProvider, Path rulesDirectory, EventBus eventBus) throws YaraException, InterruptedException {
		// A second start without stop is rejected, so the library thread and compiled rules are
		// never created twice.
		if (started) {
			throw new YaraException("YaraFileScanner is already started!");
		}
		Preconditions.checkArgument(detectionContextProvider != null, "detectionContextProvider is null");
		Preconditions.checkArgument(rulesDirectory != null, "rulesDirectory is null");
		Preconditions.checkArgument(eventBus != null, "eventBus is null");

		this.detectionContextProvider = detectionContextProvider;
		this.rulesDirectory = rulesDirectory;
		this.eventBus = eventBus;

		this.throttlerManager = new ThrottlerManager(YARA_THROTTLE_CYCLE_DURATION_MS);
		throttlerManager.setRunDuration(YARA_THROTTLE_RUN_DURATION_MS);
		this.throttlerInstance = throttlerManager.getInstance();
		this.numFilesScanned = new AtomicLong();

		// Held in a field, which keeps the JNA callback object reachable for as long as native
		// code may call it.
		yaraCallback = new YR_CALLBACK_FUNC() {
			@Override
			public int apply(int message, Pointer message_data, String filePath) {
				log.debug("Message: ({}) filePath: ({})", message, filePath);
				// message 1 signals a rule match
				if (message == 1) {
					ruleMatched(new YR_RULE(message_data), filePath);
				}
				/* must return 0 to continue processing. 1 is an abort code */
				return 0;
			}
		};

		throttleCallback = new YR_THROTTLE_CALLBACK_FUNC() {
			@Override
			public void apply() {
				try {
					// A ControlException from the throttler is caught and dropped here, so the
					// native scan carries on.
					throttlerInstance.check();
				} catch (ControlException e) {
					// TODO need to propagate this up
				}
			}
		};

		// Order matters: initializeYaraLibrary blocks until the library is initialized on its own
		// thread, and only then does loadRulesFromDisk create a compiler.
		initializeYaraLibrary();
		loadRulesFromDisk(this.rulesDirectory);

		// Set last, so an exception in any earlier step leaves started false.
		started = true;
	}

	@Override
	public synchronized void stop() throws InterruptedException {
		if (!started) {
			return;
		}

		// cleanup directory-related stuff
		if (yaraRules != null) {
			YaraLibrary.INSTANCE.c42_yr_rules_destroy(yaraRules);
			yaraRules = null;
		}
		if (yaraCompiler != null) {
			YaraLibrary.INSTANCE.c42_yr_compiler_destroy(yaraCompiler);
			yaraCompiler = null;
		}

		// trigger finalize of libyara and cleanup thread
		synchronized (YARA_MONITOR) {
			// This releases the wait in the library thread, which then calls c42_yr_finalize once
			// it leaves the monitor.
			YARA_MONITOR.notifyAll();
		}

		started = false;
	}

	@Override
	public synchronized void scanFile(File aFile) throws IOException, YaraException {
		if (!started) {
			throw new IllegalStateException("YaraFileScanner not started");
		}

		// yaraRules stays null when no file in the rules directory loaded without errors, so in
		// that state every scan returns early.
		if (yaraRules == null) {
			log.debug("yaraRules has not been initialized, unable to scan item: " + aFile);
			return;
		}

		if (aFile.isFile()) {
			log.debug("Scanning file: {}", aFile);
			String filePath = aFile.getCanonicalPath();
			try {
				// The canonical path is passed both as the file to scan and as the value the
				// callback receives as filePath, so events carry the canonical path.
				int result = YaraLibrary.INSTANCE.c42_yr_rules_scan_file_throttled(yaraRules, filePath, 0, yaraCallback, aFile.getCanonicalPath(), 0, throttleCallback);
				if(result != 0) {
					log.warn("Yara scan failed for file: {}", filePath);
				}
			} finally {
				// Runs after every scan attempt, whether it succeeds, returns non-zero or throws,
				// and the counter is bumped even when the scan failed.
				YaraLibrary.INSTANCE.c42_yr_finalize_thread();
				incrementNumFileScanned();
			}
		} else {
			log.debug("Ignoring non-file: {}", aFile);
		}
	}

	private synchronized void initializeYaraLibrary() throws InterruptedException {
		// A new latch is made on each call and counted down once, by the library thread, after
		// c42_yr_initialize returns.
		initializationLatch = new CountDownLatch(1);

		yara_initializer = new Thread("YaraFileScanner") {
			@Override
			public void run() {
				// initialize the yara library on a dedicated thread
				YaraLibrary.INSTANCE.c42_yr_initialize();
				// release latch after first call to yr_initialize()
				initializationLatch.countDown();
				// wait for monitor to cleanup library
				synchronized (YARA_MONITOR) {
					try {
						YARA_MONITOR.wait();
					} catch (InterruptedException e) {
						// Clears the interrupt flag, marks the scanner unstarted, then falls
						// through to finalize the library anyway.
						Thread.interrupted();
						started = false;
					}
				}
				// call library cleanup
				YaraLibrary.INSTANCE.c42_yr_finalize();
			}
		};

		yara_initializer.start();
		// wait until the library has been initialized
		initializationLatch.await();
	}

	// private start method to create compiler instance
	private synchronized void createCompiler() throws YaraException {
		// Any earlier compiler is destroyed first, so only one compiler handle is held at a time.
		deleteCompiler();
		IntBuffer resultBuffer = IntBuffer.allocate(1);
		yaraCompiler = YaraLibrary.INSTANCE.c42_yr_compiler_create(resultBuffer);
		// The native call reports its status through the one-slot buffer, and any non-zero value
		// counts as failure.
		if (resultBuffer.get(0) != 0) {
			throw new YaraException("Compiler failed to init");
		}
	}

	// private method to release compiler instance
	private synchronized void deleteCompiler() {
		if (yaraCompiler != null) {
			YaraLibrary.INSTANCE.c42_yr_compiler_destroy(yaraCompiler);
			yaraCompiler = null;
		}
	}

	// private method to create yara rules
	private synchronized void createRules() throws YaraException, IllegalStateException {
		Preconditions.checkState(yaraCompiler != null, "Internal yaraCompiler is null.  The compiler must be properly initialized before calling this method.");
		// Earlier rules are destroyed before new ones are fetched, so only one rules handle is
		// held at a time.
		if (yaraRules != null) {
			YaraLibrary.INSTANCE.c42_yr_rules_destroy(yaraRules);
			yaraRules = null;
		}
		IntBuffer resultBuffer = IntBuffer.allocate(1);
		yaraRules = YaraLibrary.INSTANCE.c42_yr_compiler_get_rules(yaraCompiler, resultBuffer);
		if (resultBuffer.get(0) != 0) {
			throw new YaraException("YARA - Failed to get rules");
		}
	}

	private synchronized void loadRulesFromDisk(Path rulesDirectory) throws YaraException {
		final String YARA_RULE_NAMESPACE = "com.renrilin.rules";
		// first, create a fresh compiler
		createCompiler();
		int numErrors;
		int numRulesLoaded = 0;
		// second, try to load new rules
		File rules = rulesDirectory.toFile();
		// A missing path or a path to a regular file leaves numRulesLoaded at 0.
		if (rules.exists() && rules.isDirectory()) {
			String[] directoryContents = rules.list();
			if (directoryContents != null) {
				for (String ruleFile : directoryContents) {
					// Every directory entry is added under one shared namespace, with no filter on
					// extension; numRulesLoaded counts files, not rules, so a clean file holding 3
					// rules adds 1 and a file with 2 errors adds 0.
					numErrors = YaraLibrary.INSTANCE.c42_yr_compiler_add_file(yaraCompiler, Paths.get(rulesDirectory.toString(), ruleFile).toString(), YARA_RULE_NAMESPACE);
					if (numErrors > 0) {
						log.warn("Encountered {} errors attempting to load Yara rules from file: ({})", numErrors, ruleFile);
					} else {
						numRulesLoaded++;
						log.info("Loaded rules from file: ({})", ruleFile);
					}
				}
			}
		}
		log.debug("Loaded {} yara rules", numRulesLoaded);
		// With zero files loaded the compiler is deleted and yaraRules stays null, which makes
		// scanFile return early.
		if (numRulesLoaded > 0) {
			// finalize compiler and load new rules
			createRules();
		} else {
			// no rules loaded, so file scanning is skipped
			log.info("Yara scanning inactive, no rules found at path: {}", rulesDirectory);
			deleteCompiler();
		}
	}

	/**
	 * Create a {@link RuleMatchDetectionEvent} containing the supplied filePath and matching rule name and post it to the event bus.
	 *
	 * @param matchingRule
	 * @param filePath
	 *            path to the file that generated the match
	 */
	private void ruleMatched(YR_RULE matchingRule, String filePath) {
		String ruleName = YaraLibrary.INSTANCE.c42_yr_get_fully_qualified_rule_name(matchingRule);
		log.info("rule: ({}) matched for path: ({})", ruleName, filePath);
		// A null name is logged and dropped, since RuleMatchDetectionEvent rejects a null
		// ruleName.
		if (ruleName == null) {
			log.warn("Unable to create event, ruleName is null");
			return;
		}

		// The event holds a single RULE_MATCH file along with the device, user and address details
		// from the context provider, and build() validates it before it is posted.
		DetectionFile fileEvent = DetectionFileFactory.createFile(filePath, FileEventType.RULE_MATCH);
    	RuleMatchDetectionEvent.Builder builder = new RuleMatchDetectionEvent.Builder()
    		.timestamp(Time.getNowInMillis())
    	    .deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive())
    	    .userUid(detectionContextProvider.getMyUserUid())
    	    .address(detectionContextProvider.getMyAddress())
    		.remoteAddress(detectionContextProvider.getMyRemoteAddress())
    		.addFile(fileEvent);

    	builder.matchingRuleName(ruleName);

		/**
		 * post to event bus
		 */
		eventBus.post(builder.build());
	}

	/**
	 * Increment integer value to track the number of files scanned since initialization
	 */
	private void incrementNumFileScanned(){
		long currentCount = numFilesScanned.incrementAndGet();
		// Logs only on every thousandth scan, for example at counts 1000 and 2000.
		if(currentCount % 1000 == 0){
			log.debug("Scanned {} files", currentCount);
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

}
