/*
 * Writes diagnostic sections to the log, chosen by the first argument, which defaults to 'all'.
 * Each section is an independent if block compared case-insensitively. 'all' therefore runs
 * threads, disk, ifconfig, memory, peer and backup in that order, while manifest and netstat run
 * only when named. An unmatched word produces no output. Nothing is stored in the CommandResult;
 * all output goes to the logger.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.BackupEntity;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;

import org.apache.logging.log4j.Level;

public class DumpCommand extends ClientBackupCommand {
    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class);

    /**
     * These are the words accepted as the first argument; execute compares against these
     * constants.
     */
    public interface DumpParams {
        final String ALL = "all";

        final String APP = "app";

        final String ENV = "env";

        final String BACKUP = "backup";

        final String MANIFEST = "manifest";

        final String MEMORY = "memory";

        final String NETSTAT = "netstat";

        final String IFCONFIG = "ifconfig";

        final String PEER = "peer";

        final String THREADS = "threads";

        final String VSS = "vss";

        final String DISK = "disk";

        final String FILES = "files";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        String param = args.length > 0 ? args[0] : DumpParams.ALL;
        boolean all = DumpParams.ALL.equalsIgnoreCase(param);

        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            log.info("-------------- THREADS --------------");
            ThreadUtils.logThreadsAndStackTraces();
            log.info("-------------- END THREADS --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
            StringBuilder sb = new StringBuilder();
            Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
            for (Volume v : fixedRootFiles) {
                DiskSpace ds = DiskSpace.getDiskSpace(v.getRootDir());
                // Each fixed volume gets one indented line showing its root directory, then free
                // and total size formatted by CPFormatter.
                sb.append("   " + v.getRootDir()).append(" ").append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free, ")
                                .append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total").append("\n");
            }
            log.info("== DISKS ==\n" + sb);
        }
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            String ifconfig = Network.ifconfig();
            log.info("== IFCONFIG ==\n" + ifconfig);
        }
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
        // The null check means the peer and backup sections are skipped rather than failing when
        // no app is set. The other sections do not use app.
        if ((param.equalsIgnoreCase(DumpParams.PEER) || all) && app != null) {
            log.info("-------------- PEER --------------");
            app.getPeer().log();
            log.info("-------------- END PEER --------------");
        }
        if ((param.equalsIgnoreCase(DumpParams.BACKUP) || all) && app != null) {
            log.info("-------------- BACKUP --------------");
            app.getBackup().log();
            log.info("-------------- END BACKUP --------------");
        }
        // Manifest needs at least four arguments. For example, 'dump manifest true 12 34' gives
        // target=true, sourceGuid=12 and targetGuid=34; a fifth and sixth argument switch on file
        // histories and decryption. With fewer than four arguments this branch does nothing
        // silently, and a non-numeric guid makes Long.parseLong throw out of execute.
        if (param.equalsIgnoreCase(DumpParams.MANIFEST) && (args.length >= 4)) {
            // Boolean.parseBoolean yields true only for 'true', ignoring case; any other text
            // yields false.
            boolean target = Boolean.parseBoolean(args[1]);
            long sourceGuid = Long.parseLong(args[2]);
            long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            if (args.length > 4) {
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            boolean decryptFiles = false;
            if (args.length > 5) {
                decryptFiles = Boolean.parseBoolean(args[5]);
            }

            // If no entity matches the flag and both guids, the lookup result is null and only a
            // log line is written.
            BackupEntity<?, ?, ?> be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
            } else {
                log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target + ", sourceGuid=" + sourceGuid
                                + ", targetGuid=" + targetGuid);
            }
        }
        // netstat is left out of 'all'. The process id is added to the header only on Windows.
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            String netstat = Network.netstat();
            long pid = ProcessUtil.getProcessID();
            boolean win = SystemProperties.isOs(Os.Windows);

            log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat);
        }
    }

}
