/*
 * Header-only transaction of type 10 about the file named by its FileId. Encoding, the twelve-byte
 * filler and the text form all come from DefaultTransaction, and both byte constructors read the
 * header through it.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class FileRemoved extends DefaultTransaction {

    private static final long  serialVersionUID = 5694869317121205982L;
    public static final byte TYPE             = 10;

    public FileRemoved(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRemoved(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public FileRemoved(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return FileRemoved.TYPE;
    }

}
