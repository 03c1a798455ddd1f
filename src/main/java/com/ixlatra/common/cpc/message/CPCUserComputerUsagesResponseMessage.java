/*
 * Response holding a growing list of TargetComputerUsage entries, added one at a time by addUsage
 * and returned as the live list by getUsages.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

public class CPCUserComputerUsagesResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 1874299383232595750L;
    final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public void addUsage(TargetComputerUsage usage) {
        usages.add(usage);
    }

    public List<TargetComputerUsage> getUsages() {
        return this.usages;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCUserComputerUsagesResponseMessage msg = (CPCUserComputerUsagesResponseMessage) o;
        // Appends rather than replaces, so entries already in this list stay and a repeated call
        // adds the source's entries again.
        this.usages.addAll(msg.usages);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
