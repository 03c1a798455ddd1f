package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CPSGetChildrenPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = 3511254450098189427L;

    private final List<RemotePath> childPaths = new ArrayList<RemotePath>();

    private Path root;

    public CPSGetChildrenPathsResponseMessage() {
        // no op
    }

    /**
     * Create a response holding the children of the given folder.
     * 
     * @param root
     *            the folder who's children are being returned
     * @param childPaths
     *            the paths which are children of {@code root}
     */
    public CPSGetChildrenPathsResponseMessage(Path root, Collection<RemotePath> childPaths) {
        // Copies the entries into the message's own list. A null collection throws here, before
        // root is set.
        this.childPaths.addAll(childPaths);
        this.root = root;
    }

    public Collection<RemotePath> getChildren() {
        return childPaths;
    }

    public Path getRoot() {
        return root;
    }

    /**
     * Populate this message from the given message
     * 
     * @param o
     */
    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CPSGetChildrenPathsResponseMessage msg = (CPSGetChildrenPathsResponseMessage) o;
        // Appends rather than replaces, so calling this on a message that already holds children
        // yields the union, including duplicates.
        this.childPaths.addAll(msg.childPaths);
        this.root = msg.getRoot();
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID is reused as the remote message id, so the two must stay in step
        // with the peer.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The children are joined with " | " after the base description, which already ends with a
        // trailing space.
        return super.toString() + LangUtils.toString(childPaths, " | ");
    }
}
