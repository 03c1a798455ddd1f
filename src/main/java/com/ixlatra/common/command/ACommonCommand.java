/*
 * Base command that stores the application passed to init so subclasses can use it.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

public abstract class ACommonCommand implements ICommand {

    protected IBackupApp app;

    @Override
    public void init(final IBackupApp app) {
        this.app = app;
    }

}
