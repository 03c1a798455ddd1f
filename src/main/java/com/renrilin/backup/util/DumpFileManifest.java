/*
 * Command-line tool that opens the file manifest pair (cpfmf and cphdf) in a computer directory
 * and either dumps it to standard output or repairs it. main sets the root log level from the
 * second argument. When a third argument is given as hex, only that file id's entry and file
 * history are dumped; otherwise the whole manifest is dumped without details. dump and repair both
 * return with a warning if the directory or either file is missing. Once constructed, the manifest
 * is closed in a finally block, and any failure is logged rather than rethrown.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;

import org.apache.logging.log4j.Level;

public class DumpFileManifest {
    private static final Logger log = LoggerFactory.getLogger(DumpFileManifest.class);

    /**
     * Set only by main from the optional third argument; when non-null, dump prints a single entry
     * instead of the whole manifest.
     */
    private FileId fileId;

    public void dump(File computerDir, boolean details) {
        if (!computerDir.isDirectory()) {
            log.warn("Not a directory! " + computerDir);
            return;
        }

        String fmfPath = computerDir + "/" + "cpfmf";
        String hdfPath = computerDir + "/" + "cphdf";

        // The manifest is built from both files, so either one being absent aborts before anything
        // is opened.
        if (!(new File(fmfPath).exists()) || !(new File(hdfPath).exists())) {
            log.warn("fmf or hdf missing!");
            return;
        }

        try {
            FileManifest fmf = new FileManifest(fmfPath, hdfPath);
            log.info("DUMPING fmf=" + fmf);
            try {
                fmf.open();

                if (fileId != null) {
                    FileManifest.FileManifestEntry entry = fmf.getEntry(fileId);
                    System.out.println(entry.toFMFRecordString(null));
                    // The entry's history pointer locates its file history record, which is then
                    // printed in full to standard output.
                    FileHistory fh = fmf.getFileHistory(entry.getFileHistoryPointer());
                    fh.dump(System.out);
                } else {
                    // dumpFMF receives the current time in milliseconds along with the details
                    // flag.
                    long now = System.currentTimeMillis();
                    fmf.dumpFMF(now, details, null);
                }
            } finally {
                fmf.close();
            }
            log.info("DONE");
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    public void repair(File computerDir) {
        if (!computerDir.isDirectory()) {
            log.warn("Not a directory! " + computerDir);
            return;
        }

        final String fmfPath = computerDir + "/" + "cpfmf";
        final String hdfPath = computerDir + "/" + "cphdf";

        if (!(new File(fmfPath).exists()) || !(new File(hdfPath).exists())) {
            log.warn("fmf or hdf missing!");
            return;
        }

        try {
            final FileManifest fmf = new FileManifest(fmfPath, hdfPath);
            try {
                fmf.open();
                fmf.repair(null);
            } finally {
                fmf.close();
            }
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
            log.warn(d.getMessage(), d);
        }

    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + DumpFileManifest.class.getName() + " <computerDir> <logLevel>");
            // A usage error still exits with status 0.
            System.exit(0);
        }

        // log4j's toLevel falls back to DEBUG for an unrecognized name, so a mistyped level still
        // runs with debug logging.
        Level lvl = Level.toLevel(args[1]);
        C42LoggerConfig.setRootLevel(lvl);

        File computerDir = new File(args[0]);
        DumpFileManifest d = new DumpFileManifest();

        if (args.length > 2) {
            // The hex text is converted to bytes and wrapped as the file id to look up.
            FileId fileId = new FileId(ByteArray.fromHex(args[2]));
            d.fileId = fileId;
        }

        d.dump(computerDir, false);
    }

}
