/*
 * Header-only transaction of type 4 whose timestamp constructor always puts FileId.ROOT_ID in the
 * FileId slot. The layout, the twelve-byte filler and the text record all come from
 * DefaultTransaction.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class ManifestValidated extends DefaultTransaction {

    private static final long  serialVersionUID = 5943464145384565976L;
    public static final byte TYPE             = 4;

    public ManifestValidated(final long timestamp) {
        super(timestamp, FileId.ROOT_ID);
    }

    public ManifestValidated(final byte[] bytes) {
        super(bytes);
    }

    public ManifestValidated(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return ManifestValidated.TYPE;
    }

}
