/*
 * Carries a list of TargetComputerUsage entries in a service reply. The list only grows, through
 * setUsages or by copying another message in fromObject, and getUsages hands out the live list
 * rather than a copy.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

public class UserComputerUsagesResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5531371456041139664L;

    final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public UserComputerUsagesResponseMessage() {
    }

    public void setUsages(List<TargetComputerUsage> usages) {
        // Appends rather than replaces, so calling it twice keeps both batches.
        this.usages.addAll(usages);
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final UserComputerUsagesResponseMessage msg = (UserComputerUsagesResponseMessage) o;
        this.usages.addAll(msg.usages);
    }

    public List<TargetComputerUsage> getUsages() {
        return this.usages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
