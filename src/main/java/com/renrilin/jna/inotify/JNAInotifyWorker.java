/*
 * Registers inotify watches for a set of root paths on a thread of its own. Paths that are not
 * directories are skipped. In recursive mode, each directory tree is walked depth-first and every
 * directory is either watched or unwatched according to the backup rules. A cancellation flag is
 * checked before each root and before each directory visit, so stop takes effect between steps
 * rather than inside a manager call.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class JNAInotifyWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyWorker.class);
    private Collection<File> paths;
    private boolean watchSubDirs;
    private final IBackupPathsRules rules;
    private final InotifyManager manager;
    private final LinuxPlatform platform = PlatformFactory.getLinuxPlatform();
    /**
     * Starts true and is only ever cleared by stop. It is atomic because stop is called from the
     * driver's thread while run reads the flag on the worker thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    public JNAInotifyWorker(Collection<File> paths, boolean watchSubDirs, IBackupPathsRules rules,
            InotifyManager manager) {
        this.paths = paths;
        this.watchSubDirs = watchSubDirs;
        this.rules = rules;
        this.manager = manager;
    }

    /**
     * In non-recursive mode, each directory root is watched by itself, and neither its
     * subdirectories nor the rules are consulted.
     */
    public void run() {
        for (File path : this.paths) {
            if (!this.running.get()) {
                log.info("This run has been cancelled, stopping");
                return;
            }
            if (!path.isDirectory()) {
                log.info("Path " + path.getAbsolutePath() + " is not a directory, ignoring");
            } else if (this.watchSubDirs) {
                this.depthFirstTraversal(path, true);
            } else {
                this.manager.watch(path);
            }
        }
    }

    public void stop() {
        this.running.set(false);
    }

    /**
     * Visits children before their parent, so the deepest directories are decided first. For
     * example, with root /a containing /a/b, the call for /a/b finishes before /a is watched or
     * unwatched. run passes watch as true and the recursion passes it on unchanged, so within this
     * code the rules alone decide between watch and unwatch.
     */
    private void depthFirstTraversal(File root, boolean watch) {
        if (!this.running.get()) {
            log.info("This run has been cancelled, stopping");
            return;
        }
        if (root == null) {
            log.info("Attempt to traverse over null File object, ignoring");
            return;
        }
        // Symlinked directories are neither followed nor watched or unwatched, which keeps the
        // walk from re-entering a tree through a link.
        if (this.platform.isSymlink(root)) {
            log.info("File " + root.getAbsolutePath() + " is symlink, ignoring");
            return;
        }
        if (!root.canRead()) {
            log.info("Do not have read permissions for file " + root.getAbsolutePath() + ", ignoring");
            return;
        }
        File[] files = root.listFiles();
        // listFiles returns null when the directory cannot be listed; that directory is then
        // skipped without being watched or unwatched.
        if (files == null) {
            log.info("Attempt to get children for file " + root.getAbsolutePath() + " failed, ignoring");
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                this.depthFirstTraversal(f, watch);
            }
        }
        if (watch && this.rules.isSelected(root)) {
            this.manager.watch(root);
        } else {
            this.manager.unwatch(root);
        }
    }
}
