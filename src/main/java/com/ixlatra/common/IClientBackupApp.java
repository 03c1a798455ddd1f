package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.peer.PeerLocation;

/**
 * An application that backs up: it has the backup manager, the peer controller and a listen
 * location for backup connections.
 */
public interface IClientBackupApp extends IBackupApp {

    public long getMyGuid();

    public TargetBackupManager getBackup();

    public PeerAgentController getPeer();

    public IMigrationService getMigrationService();

    public boolean isListenForBackup();

    public PeerLocation getListenLocation();
}
