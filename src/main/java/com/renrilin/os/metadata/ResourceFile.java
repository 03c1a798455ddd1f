package com.renrilin.os.metadata;

import java.io.File;
import java.net.URI;

/**
 * A stream of a file that is stored beside its data, such as a named stream or a resource fork.
 */
public abstract class ResourceFile extends File {

    private static final long serialVersionUID = 2981474917362937618L;

    public ResourceFile(String pathname) {
        super(pathname);
    }

    public ResourceFile(File parent, String child) {
        super(parent, child);
    }

    public ResourceFile(String parent, String child) {
        super(parent, child);
    }

    public ResourceFile(URI uri) {
        super(uri);
    }

    /**
     * @return the file this stream belongs to
     */
    public abstract File getActualFile();
}
