/*
 * Reply holding the list of RemotePath entries for a LoadRemotePathRequestMessage, filled by
 * appending in the constructor and in fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.List;

public class LoadRemotePathResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = -254789904783483783L;

    private final List<RemotePath> paths = new ArrayList<RemotePath>();

    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(final List<RemotePath> lPaths) {
        paths.addAll(lPaths);
    }

    public List<RemotePath> getPaths() {
        return paths;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        LoadRemotePathResponseMessage msg = (LoadRemotePathResponseMessage) o;
        // Appends the paths of o to any paths already held instead of replacing them.
        paths.addAll(msg.getPaths());
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Adds only the count, so three paths give the superclass text followed by 3 paths.
        return super.toString() + paths.size() + " paths";
    }
}
