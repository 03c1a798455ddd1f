/*
 * Session work item tied to one file transfer; getId returns the transfer id as a decimal string,
 * so id 42 gives "42".
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.Session;

public abstract class AFileTransferWork extends ASessionWork {
    private final long transferId;

    public AFileTransferWork(String workName, Session session, long transferId) {
        super(workName, session);
        this.transferId = transferId;
    }

    @Override
    public String getId() {
        return String.valueOf(transferId);
    }
}
