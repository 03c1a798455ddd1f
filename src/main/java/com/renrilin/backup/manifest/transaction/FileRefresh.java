/*
 * Header-only transaction of type 11 about the file named by its FileId. Encoding, the twelve-byte
 * filler and the text form all come from DefaultTransaction, and both byte constructors read the
 * header through it.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class FileRefresh extends DefaultTransaction {

    private static final long  serialVersionUID = -1793122530175172283L;
    public static final byte TYPE             = 11;

    public FileRefresh(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRefresh(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public FileRefresh(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return FileRefresh.TYPE;
    }

}
