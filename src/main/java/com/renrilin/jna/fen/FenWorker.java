/*
 * Registers FEN watches on a shared FenContext for a set of root directories, run as a Runnable.
 * For each root, run either watches just that directory or, with subdirectory watching on, walks
 * the tree depth-first, watching directories the rules select and unwatching the rest. An atomic
 * flag lets stop cancel the run between roots and between recursive steps.
 */
package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.jna.OpenSolarisPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class FenWorker implements Runnable {

    //---------------------//
    // Fields
    //---------------------//

    private static final Logger log = LoggerFactory.getLogger(FenWorker.class);

    private Collection<File> paths;
    private boolean watchSubDirs;
    private final IBackupPathsRules rules;
    private final FenContext context;
    private final OpenSolarisPlatform platform = PlatformFactory.getOpenSolarisPlatform();
    /**
     * Starts true; stop clears it, and the next root or directory visited sees the change, so a
     * watch call already in progress still completes.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    //---------------------//
    // Constructors
    //---------------------//

    public FenWorker(Collection<File> paths, boolean watchSubDirs, IBackupPathsRules rules, FenContext context) {
        this.paths = paths;
        this.watchSubDirs = watchSubDirs;
        this.rules = rules;
        this.context = context;
    }

    //---------------------//
    // Methods
    //---------------------//
    
    @Override
    public void run() {
        for (File path : paths) {
            if (!running.get()) {
                log.info("This run has been cancelled, stopping");
                return;
            }
            // Plain files and paths that do not exist are both skipped, since isDirectory is false
            // for each.
            if (!path.isDirectory()) {
                log.info("Path " + path.getAbsolutePath() + " is not a directory, ignoring");
                continue;
            }
            if (watchSubDirs) {
                depthFirstTraversal(path, true);
            } else {
                try {
                    // Just watch this directory for events
                    context.watch(path);
                } catch (FenException fe) {
                    log.info("FEN exception trying to setup watch for " + path.getAbsolutePath(), fe);
                }
            }
        }
    }

    /**
     * Cancels the current run
     */
    public void stop() {
        running.set(false);
    }
    
    /**
     * Post-order walk: child directories are handled before root itself. The watch flag is passed
     * unchanged to every level, and run always passes true, so only the rules decide between watch
     * and unwatch.
     */
    private void depthFirstTraversal(File root, boolean watch) {
        if (!running.get()) {
            log.info("This run has been cancelled, stopping");
            return;
        }
        if (root == null) {
            log.info("Attempt to traverse over null File object, ignoring");
            return;
        }
        // Symlinked directories are neither followed nor watched.
        if (platform.isSymlink(root)) {
            log.info("File " + root.getAbsolutePath() + " is symlink, ignoring");
            return;
        }
        if (!root.canRead()) {
            log.info("Do not have read permissions for file " + root.getAbsolutePath() + ", ignoring");
            return;
        }
        File[] files = root.listFiles();
        // listFiles gives null on an I/O error, so that directory and its subtree are skipped.
        if (files == null) {
            log.info("Attempt to get children for file " + root.getAbsolutePath() + " failed, ignoring");
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                depthFirstTraversal(f, watch);
            }
        }
        try {
            if (watch && rules.isSelected(root)) {
                context.watch(root);
            } else {
                // An unselected directory loses any earlier watch; unwatch only logs when there is
                // none.
                context.unwatch(root);
            }
        } catch (FenException fe) {
            // A failure on one directory is logged and the walk goes on with its siblings.
            log.info("FEN exception trying to setup watch for " + root.getAbsolutePath(), fe);
        }
    }
}
