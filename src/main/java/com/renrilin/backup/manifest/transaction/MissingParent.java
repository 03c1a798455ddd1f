/*
 * Header-only transaction of type 6 about the file named by its FileId. It extends Transaction
 * directly, yet writes twelve zero bytes as its subclass part and emits two empty text fields, the
 * same shape that DefaultTransaction subclasses produce.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class MissingParent extends Transaction {

    private static final long   serialVersionUID = 5225813608374050257L;
    public static final byte  TYPE             = 6;

    private static final int    FILLER_SIZE      = 12;
    private static final byte[] FILLER           = new byte[FILLER_SIZE];

    public MissingParent(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public MissingParent(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public MissingParent(final ByteBuffer buf) {
        super(buf);
        // skip filler
        int pos = buf.position();
        // Skips the twelve filler bytes that toByteBuffer wrote, leaving the position at the end
        // of this record.
        buf.position(pos + FILLER_SIZE);
    }

    @Override
    public byte getTxType() {
        return MissingParent.TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // Two empty fields and a bracket, matching the ",,]" ending of DefaultTransaction records.
        buffer.append(",");
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }
}
