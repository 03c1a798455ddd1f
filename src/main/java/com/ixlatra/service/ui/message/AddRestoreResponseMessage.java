/*
 * Response to an add-restore request that carries the restore id set by the sender; fromObject
 * copies the errors first and then the id.
 */
package com.ixlatra.service.ui.message;

public class AddRestoreResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = -7881876205747982246L;

    private long restoreId;

    public long getRestoreId() {
        return restoreId;
    }

    public void setRestoreId(long restoreId) {
        this.restoreId = restoreId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        AddRestoreResponseMessage msg = (AddRestoreResponseMessage) o;
        this.restoreId = msg.restoreId;
    }

    @Override
    public long getRemoteId() {
        return -7881876205747982246L;
    }

}
