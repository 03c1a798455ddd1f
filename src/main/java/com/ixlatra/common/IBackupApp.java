package com.ixlatra.common;

/**
 * The application that commands run in.
 */
public interface IBackupApp {

    public String getAppCode();

    public Computer getMyComputer();

    public User getMyUser();

    public Computer getComputer(long guid);

    public ILegacyPeerController getPeerController();
}
