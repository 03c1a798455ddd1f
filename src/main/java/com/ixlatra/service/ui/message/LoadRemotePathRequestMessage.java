/*
 * Request to list a remote path, optionally with its parent paths, under a FileFilter, answered
 * with LoadRemotePathResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.client.BackupDirectoryFilter;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.message.RequestMessage;

import java.io.FileFilter;

@ResponseType(LoadRemotePathResponseMessage.class)
public class LoadRemotePathRequestMessage extends RequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 3466948857787755844L;

    private String path;
    private boolean parentPaths;
    /**
     * The no-arg constructor keeps this BackupDirectoryFilter default, while the three-argument
     * constructor replaces it with newFilter, which may be null.
     */
    private FileFilter filter = new BackupDirectoryFilter();

    public LoadRemotePathRequestMessage() {
    }

    public LoadRemotePathRequestMessage(final String newPath, final boolean parents, final FileFilter newFilter) {
        this.path = newPath;
        this.parentPaths = parents;
        this.filter = newFilter;
    }

    public String getPath() {
        return path;
    }

    public boolean isParentPaths() {
        return parentPaths;
    }

    public FileFilter getFilter() {
        return filter;
    }

    @Override
    public void fromObject(final Object o) {
        // Copies all three fields from o, including the filter reference, and this cast throws
        // ClassCastException for any other type.
        LoadRemotePathRequestMessage msg = (LoadRemotePathRequestMessage) o;
        this.path = msg.path;
        this.parentPaths = msg.parentPaths;
        this.filter = msg.filter;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // The filter is left out, so the JSON carries the path and the parentPaths flag but no
        // filter.
        return new RestJsonBuilder().excludeFields("filter").create().toJson(this);
    }
}
