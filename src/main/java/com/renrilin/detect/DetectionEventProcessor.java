package com.renrilin.detect;

import com.renrilin.detect.batching.PlanDetectionEventBatcher;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps each detection event as a raw JSON file until it has been handed to the plan event
 * manager, so none is lost across restarts. Every processing interval the raw files are read back
 * in the order written, batched into plan events, and deleted once sent.
 */
public class DetectionEventProcessor {

	private static final Logger log = LoggerFactory.getLogger(DetectionEventProcessor.class);

	public static final String RAW_EVENT_FILE_EXTENSION = ".re";

	private final File rawEventsDirectory;
	private final File processedEventsDirectory;
	private final long processingIntervalInMS;
	private final PlanDetectionEventBatcher batcher;
	private volatile ProcessingWorker worker;

	public DetectionEventProcessor(IDetectionContextProvider contextProvider, IPlanEventManager planEventManager,
			String rawEventsPath, String processedEventsPath, long processingIntervalInMS) {
		this.rawEventsDirectory = new File(rawEventsPath);
		this.processedEventsDirectory = new File(processedEventsPath);
		this.processingIntervalInMS = processingIntervalInMS;
		this.batcher = new PlanDetectionEventBatcher(planEventManager,
				new PlanDetectionEventFactory(contextProvider, new PlanDetectionEventFileWriter(processedEventsPath)));
	}

	public long getProcessingIntervalInMS() {
		return processingIntervalInMS;
	}

	/**
	 * Stores the event as a raw file, to be sent by the next processing run.
	 *
	 * @throws IllegalArgumentException when the event cannot be stored
	 */
	public void addEvent(DetectionEvent event) throws IllegalArgumentException {
		String json = DetectionEventJSONAdapter.toJson(event);
		try {
			rawEventsDirectory.mkdirs();
			File tmpFile = File.createTempFile("c42_", RAW_EVENT_FILE_EXTENSION + ".tmp", rawEventsDirectory);
			Files.write(tmpFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
			File rawFile = new File(rawEventsDirectory, tmpFile.getName().substring(0, tmpFile.getName().length() - ".tmp".length()));
			Files.move(tmpFile.toPath(), rawFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			log.trace("Stored raw detection event file={}", rawFile);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to store detection event " + event, e);
		}
	}

	/**
	 * Sends every stored raw event. A raw file that cannot be read as an event is deleted; the
	 * others stay until their batch has been sent.
	 */
	public synchronized void processRawFiles() {
		File[] rawFiles = rawEventsDirectory.listFiles((dir, name) -> name.endsWith(RAW_EVENT_FILE_EXTENSION));
		if (rawFiles == null || rawFiles.length == 0) {
			return;
		}
		processedEventsDirectory.mkdirs();
		Arrays.sort(rawFiles, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));

		DetectionEventProcessingStats stats = new DetectionEventProcessingStats();
		for (File rawFile : rawFiles) {
			DetectionEvent event;
			try {
				event = DetectionEventJSONAdapter.fromJson(new String(Files.readAllBytes(rawFile.toPath()), StandardCharsets.UTF_8));
			} catch (IOException | IllegalArgumentException e) {
				log.warn("Deleting unreadable raw detection event file={}", rawFile, e);
				rawFile.delete();
				continue;
			}
			try {
				batcher.add(event, rawFile, stats);
			} catch (RuntimeException e) {
				log.warn("Failed to process detection event={}", event, e);
			}
		}
		batcher.flushBatches(stats);
		log.info("Processed {} raw detection events, {}", rawFiles.length, stats);
	}

	public synchronized void startProcessing() {
		if (worker == null) {
			worker = new ProcessingWorker();
			worker.start(true);
		}
	}

	public synchronized void stopProcessing() {
		if (worker != null) {
			worker.stop();
			synchronized (worker) {
				worker.notifyAll();
			}
			worker = null;
		}
	}

	/**
	 * Runs processRawFiles once every interval.
	 */
	private class ProcessingWorker extends AWorker {

		ProcessingWorker() {
			super("DetectionEventProcessor");
		}

		@Override
		protected void doWork() throws Throwable {
			ThreadUtils.wait(this, processingIntervalInMS);
			if (worker == this) {
				processRawFiles();
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.warn("Exception processing detection events", e);
			return true;
		}
	}
}
