/*
 * Response message carrying a list of remote root paths. The constructor and fromObject both
 * append into the same final list, and toString adds the roots after the base response summary.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CPSGetRootPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = -6889132342996509735L;

    private final List<RemotePath> roots = new ArrayList<RemotePath>();

    public CPSGetRootPathsResponseMessage() {
        // no op
    }

    public CPSGetRootPathsResponseMessage(Collection<RemotePath> rootPaths) {
        this.roots.addAll(rootPaths);
    }

    public Collection<RemotePath> getRoots() {
        return roots;
    }

    /**
     * Populate this message from the given message
     * 
     * @param o
     */
    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CPSGetRootPathsResponseMessage msg = (CPSGetRootPathsResponseMessage) o;
        // addAll appends rather than replaces, so a message that already holds roots keeps its old
        // entries next to the copied ones.
        this.roots.addAll(msg.roots);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // override the default toString to include the roots
        return super.toString() + LangUtils.toString(roots, " | ");
    }
}
