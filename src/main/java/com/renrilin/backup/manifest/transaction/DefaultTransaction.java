/*
 * Shared base for transactions whose only data is the common header. Its subclass part is twelve
 * zero bytes, which toByteBuffer writes and the buffer constructor skips. Its text record adds two
 * empty fields before the closing bracket, so it ends with ",,]". Subclasses only supply getTxType
 * and their constructors.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public abstract class DefaultTransaction extends Transaction {

    private static final long   serialVersionUID = 5694869317121205983L;

    private static final int    FILLER_SIZE      = 12;
    private static final byte[] FILLER           = new byte[FILLER_SIZE];

    public DefaultTransaction(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public DefaultTransaction(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public DefaultTransaction(final ByteBuffer buf) {
        super(buf);

        // skip filler
        int pos = buf.position();
        // Advances past the twelve filler bytes so the position ends just after this record.
        buf.position(pos + FILLER_SIZE);
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",");
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

}
