package com.renrilin.os.win.openfile;

import com.renrilin.detect.openfile.IOpenFileDetectedCallback;
import com.renrilin.detect.openfile.IOpenFileDetector;
import com.renrilin.detect.openfile.OpenFile;
import com.renrilin.detect.openfile.OpenFileDetectorException;
import com.renrilin.jna.platform.win32.OpenFileDetectionLibrary;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.WString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Windows open file detector over the native filter driver library.
 */
public class OpenFileDetector implements IOpenFileDetector {

    private static final Logger log = LoggerFactory.getLogger(OpenFileDetector.class);

    private static final int LOG_LEVEL_INFO = 2;

    private final List<IOpenFileDetectedCallback> callbacks = new CopyOnWriteArrayList<IOpenFileDetectedCallback>();

    private List<String> processNames;
    private List<String> paths;
    private List<String> exclusions;
    private boolean started;

    // Held in fields so the driver never calls a collected callback.
    private final OpenFileDetectionLibrary.file_opened_callback fileOpened = new OpenFileDetectionLibrary.file_opened_callback() {
        @Override
        public void apply(WString filePath, WString processName, WString userName, Long processId) {
            try {
                OpenFile openFile = new OpenFile.Builder().filePath(filePath.toString()).processName(processName.toString())
                        .username(userName.toString()).timestamp(System.currentTimeMillis()).build();
                for (IOpenFileDetectedCallback callback : callbacks) {
                    callback.handleOpenedFile(openFile);
                }
            } catch (IllegalArgumentException e) {
                log.warn("Invalid open file event for path={}", filePath, e);
            }
        }
    };

    private final OpenFileDetectionLibrary.log_line_callback logLine = new OpenFileDetectionLibrary.log_line_callback() {
        @Override
        public void apply(WString logMessage, int logLevel) {
            log.info("OpenFileDetectionLibrary: {}", logMessage);
        }
    };

    @Override
    public synchronized void start(List<String> monitoredProcessNames, List<String> monitoredPaths, List<String> positiveExclusions)
            throws OpenFileDetectorException, IllegalArgumentException {
        if (monitoredProcessNames == null || monitoredPaths == null || positiveExclusions == null) {
            throw new IllegalArgumentException("process names, paths and exclusions are required");
        }
        this.processNames = monitoredProcessNames;
        this.paths = monitoredPaths;
        this.exclusions = positiveExclusions;
        start();
    }

    @Override
    public synchronized void start() throws OpenFileDetectorException, IllegalArgumentException {
        if (paths == null) {
            throw new OpenFileDetectorException("Open file detector has no configuration");
        }
        stop();
        WString[] listenPaths = toWStrings(paths);
        WString[] includeFolderPaths = toWStrings(exclusions);
        WString[] codePaths = toWStrings(processNames);
        int rv;
        try {
            rv = OpenFileDetectionLibrary.INSTANCE.LoadDriver(fileOpened, logLine, LOG_LEVEL_INFO, listenPaths, listenPaths.length,
                    includeFolderPaths, includeFolderPaths.length, codePaths, codePaths.length);
        } catch (Throwable t) {
            throw new OpenFileDetectorException("Unable to load open file driver: " + t);
        }
        if (rv != 0) {
            throw new OpenFileDetectorException("Unable to load open file driver, rv=" + rv);
        }
        started = true;
    }

    @Override
    public synchronized void stop() {
        if (started) {
            OpenFileDetectionLibrary.INSTANCE.UnloadDriver();
            started = false;
        }
    }

    @Override
    public void subscribe(IOpenFileDetectedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unsubscribe(IOpenFileDetectedCallback callback) {
        callbacks.remove(callback);
    }

    private static WString[] toWStrings(List<String> values) {
        WString[] strings = new WString[values.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = new WString(values.get(i));
        }
        return strings;
    }
}
