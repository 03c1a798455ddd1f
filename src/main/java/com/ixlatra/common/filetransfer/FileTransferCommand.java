/*
 * Command that pulls a path from a known super peer into a local directory. execute checks the
 * argument count, looks up the peer by GUID and creates the target directories. It then runs
 * create and transfer on the FileTransferService singleton in a daemon thread, so it returns
 * before the transfer ends. init must run before execute.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ICommand;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;

import java.io.File;

import org.apache.logging.log4j.Level;

public class FileTransferCommand implements ICommand {

    private static Logger log = LoggerFactory.getLogger(FileTransferCommand.class);
    private IClientBackupApp app;

    public FileTransferCommand() {
    }

    @Override
    public void init(IBackupApp app) {
        // The cast throws ClassCastException unless the app is an IClientBackupApp.
        this.app = (IClientBackupApp) app;
    }

    /**
     * Arguments: &lt;remoteGuid&gt; &lt;module&gt; &lt;srcPath&gt; &lt;tgtPath&gt;
     * 
     * @param result
     * @throws Exception
     */
    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length != 4) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // A non-numeric GUID throws NumberFormatException out of execute instead of setting a
        // usage error.
        final long remoteGuid = Long.parseLong(args[0]);
        final String module = args[1];
        final String srcPath = args[2];
        final String tgtPath = args[3];

        final RemotePeer remotePeer = app.getPeer().getPeer().getSuperPeerGroup().getPeer(remoteGuid);
        if (remotePeer == null) {
            result.setError(CPErrors.Command.INVALID_COMPUTER);
            log.warn("Requested file transfer for unknown peer {}", remoteGuid);
            return;
        }

        final File destinationFile = new File(tgtPath);
        // The result of mkdirs is not relied on. The check below decides, so an existing plain
        // file at tgtPath also fails.
        FileUtility.mkdirs(destinationFile);
        if (!destinationFile.exists() || !destinationFile.isDirectory()) {
            throw new DebugRuntimeException("Failed to create destination directories", tgtPath);
        }

        Thread transferThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses a 600000 ms data wait. Any exception here, including validation errors
                    // from create, is only logged and never reaches result.
                    long transferId = FileTransferService.getInstance().create(remotePeer, module, srcPath, tgtPath, 600000L, Level.TRACE);
                    FileTransferService.getInstance().transfer(transferId);
                } catch (Exception e) {
                    log.warn("Exception doing file transfer", e);
                }
            }
        });
        // Daemon, so a running transfer does not keep the JVM alive.
        transferThread.setDaemon(true);
        transferThread.start();
    }
}
