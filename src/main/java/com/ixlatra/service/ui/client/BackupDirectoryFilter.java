/*
 * Accepts only directories the process can read, for any code expecting a serializable FileFilter.
 */
package com.ixlatra.service.ui.client;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class BackupDirectoryFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = -6459014212673729472L;

    @Override
    public boolean accept(File f) {
        return f.isDirectory() && f.canRead();
    }
}
