/*
 * Reply listing RemotePath roots in a final list, which the constructor and fromObject fill by
 * appending.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 8015011277207836404L;

    private final List<RemotePath> roots = new ArrayList<RemotePath>();

    public GetRootPathsResponseMessage() {
    }

    public GetRootPathsResponseMessage(final Collection<RemotePath> rootPaths) {
        // A null rootPaths makes ArrayList.addAll throw NullPointerException.
        roots.addAll(rootPaths);
    }

    /**
     * Returns the live list, so changes a caller makes show up in toString and in later copies.
     */
    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) o;
        // Appends the roots of o after any roots already held, so calling this on a filled
        // instance leaves both sets in the list.
        roots.addAll(msg.roots);
    }

    @Override
    public String toString() {
        return super.toString() + ", roots={" + LangUtils.toString(roots, " | ") + "} ]";
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
