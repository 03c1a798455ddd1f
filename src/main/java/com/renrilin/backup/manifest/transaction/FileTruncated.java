/*
 * Header-only transaction of type 1 about the file named by its FileId. Encoding, the twelve-byte
 * filler and the text form all come from DefaultTransaction, and both byte constructors read the
 * header through it.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class FileTruncated extends DefaultTransaction {

    private static final long  serialVersionUID = 5694869317121205982L;
    public static final byte TYPE             = 1;

    public FileTruncated(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public FileTruncated(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public FileTruncated(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return FileTruncated.TYPE;
    }

}
