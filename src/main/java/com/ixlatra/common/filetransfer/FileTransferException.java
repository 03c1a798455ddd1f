/*
 * IOException that carries the source path of a failed transfer and the set of
 * FileTransferErrorCode values behind it.
 */
package com.ixlatra.common.filetransfer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FileTransferException extends IOException {

    private static final long serialVersionUID = 4819970567978643137L;

    private final String srcPath;
    private final Set<FileTransferErrorCode> errors;

    public FileTransferException(String srcPath, FileTransferErrorCode errorCode) {
        this.srcPath = srcPath;
        this.errors = new HashSet<FileTransferErrorCode>();
        errors.add(errorCode);
    }

    public FileTransferException(String srcPath, Set<FileTransferErrorCode> errors) {
        this.srcPath = srcPath;
        // Keeps the caller's set itself, so later changes to that set show through getErrors.
        this.errors = errors;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public Set<FileTransferErrorCode> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "FileTransferException [srcPath=" + srcPath + ", errors=" + errors + "]";
    }
}
