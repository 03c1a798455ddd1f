package com.renrilin.os.file;

import java.io.File;

/**
 * The Mac root folder "/", shown under the name of its volume.
 */
public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = -8093127736459322467L;

    private final String rootName;

    public MacRootRemotePath(String rootName, File file) {
        super(file);
        this.rootName = rootName;
    }

    @Override
    public String getName() {
        return rootName;
    }
}
