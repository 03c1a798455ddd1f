/*
 * Asks the Services singleton to reset the backup code, passing the requestor through.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class ResetBackupCodeAction extends AbstractAction {

    /**
     * Passed unchanged to sendResetBackupCode.
     */
    private final Object requestor;

    public ResetBackupCodeAction(Object requestor) {
        super();
        this.requestor = requestor;
    }

    @Override
    public void run() {
        Services cps = Services.getInstance();
        cps.sendResetBackupCode(requestor);
    }

}
