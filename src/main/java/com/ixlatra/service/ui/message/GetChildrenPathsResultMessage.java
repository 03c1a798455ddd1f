/*
 * Answers a child path request with a parent path, one batch of remote child paths and a total
 * child count. The children collection is owned by the message and filled by the constructor or
 * fromObject. toString reports the number of children rather than the children themselves.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    static private final long serialVersionUID = -701624802868715828L;

    private Path parentPath;
    /**
     * Final and owned, so it is only ever added to, never replaced.
     */
    private final Collection<RemotePath> children = new ArrayList<RemotePath>();
    /**
     * Set independently of children, so it can be larger than children.size() when only one batch
     * is carried.
     */
    private int totalCount;

    public GetChildrenPathsResultMessage() {

    }

    public GetChildrenPathsResultMessage(Path parent, Collection<RemotePath> children, int totalCount) {
        this.parentPath = parent;
        // Copies the elements, so later changes to the caller's collection do not reach the
        // message.
        this.children.addAll(children);
        this.totalCount = totalCount;
    }

    public Path getParentPath() {
        return parentPath;
    }

    public Collection<RemotePath> getChildren() {
        return children;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void fromObject(Object object) {
        super.fromObject(object);
        GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) object;
        this.parentPath = msg.parentPath;
        // Appends to the existing list instead of replacing it; on a fresh instance this gives the
        // sender's children, but calling it twice would hold both sets.
        this.children.addAll(msg.getChildren());
        this.totalCount = msg.totalCount;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", parent=");
        buffer.append(parentPath);
        buffer.append(", children=");
        // Only the count is logged; for example, a batch of 3 out of 10 prints "children=3,
        // totalCount=10".
        buffer.append(children.size());
        buffer.append(", totalCount=");
        buffer.append(totalCount);
        buffer.append(" ]");
        return buffer.toString();
    }

}
