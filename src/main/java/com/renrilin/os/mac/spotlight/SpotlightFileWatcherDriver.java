package com.renrilin.os.mac.spotlight;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemCommandResult;
import com.renrilin.utils.SystemCommandRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Mac driver for FileWatcher: every check interval asks Spotlight which watched files changed
 * since the last check and reports them as modified.
 */
public class SpotlightFileWatcherDriver implements IFileWatcherDriver, Runnable {

    private static final Logger log = LoggerFactory.getLogger(SpotlightFileWatcherDriver.class);

    private final Set<File> paths = new LinkedHashSet<File>();
    private FileWatcher fileWatcher;
    private long checkInterval = 60 * 1000L;
    private Thread thread;

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    @Override
    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        this.paths.addAll(paths);
        if (thread == null) {
            thread = new Thread(this, "SpotlightFileWatcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        this.paths.removeAll(paths);
    }

    @Override
    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            paths.clear();
            notifyAll();
        }
        if (t != null) {
            t.interrupt();
        }
        fileWatcher.finished();
    }

    @Override
    public synchronized void wakeup() {
        notifyAll();
    }

    @Override
    public void run() {
        long lastCheck = System.currentTimeMillis();
        while (true) {
            List<File> watched;
            synchronized (this) {
                try {
                    wait(checkInterval);
                } catch (InterruptedException e) {
                    return;
                }
                if (thread != Thread.currentThread()) {
                    return;
                }
                watched = new ArrayList<File>(paths);
            }
            long now = System.currentTimeMillis();
            // Queried back to a second before the last check, so no change falls between checks.
            long seconds = (now - lastCheck) / 1000 + 1;
            lastCheck = now;
            boolean changed = false;
            for (File path : watched) {
                for (String file : findChanged(path.getAbsolutePath(), seconds)) {
                    fileWatcher.fileModified(file, null);
                    changed = true;
                }
            }
            if (changed) {
                log.trace("Spotlight reported changes under {}", watched);
                fileWatcher.finished();
            }
        }
    }

    /**
     * Paths under the folder whose content changed in the last given seconds, from the Spotlight
     * index.
     */
    private static List<String> findChanged(String folder, long seconds) {
        SystemCommandResult result = SystemCommandRunner.runForResult(new String[] { "mdfind", "-onlyin", folder,
                "kMDItemFSContentChangeDate >= $time.now(-" + seconds + ")" });
        List<String> paths = new ArrayList<String>();
        if (!result.isSuccess()) {
            log.info("Spotlight query failed for folder={}, exitCode={}", folder, result.getExitCode());
            return paths;
        }
        for (String path : result.getStdOut().split("\n")) {
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        return paths;
    }
}
