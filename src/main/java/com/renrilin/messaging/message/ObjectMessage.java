package com.renrilin.messaging.message;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.utils.ByteArray;

/**
 * Base class for any Message that will simply contain an object. If the contained object does not contain raw bytes such
 * as in a byte[] or ArrayList<Byte>, compression should be performed. Extending classes should create getters/setters and
 * constructors appropriate to the type of object being contained.
 */
public abstract class ObjectMessage extends Message {
    private static final long serialVersionUID = -7878053748869278142L;

    private Object object;

    public ObjectMessage() {
    }

    public ObjectMessage(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    protected void setObject(Object object) {
        this.object = object;
    }

    @Override
    public byte[] toBytes() {
        try {
            // A null object is sent as an empty array, which fromBytes then leaves unset.
            return this.object != null ? CompressUtility.compressObject(object) : ByteArray.EMPTY_ARRAY;
        } catch (Exception e) {
            throw new RuntimeException("Exception compressing payload object - this.object=" + object, e); //$NON-NLS-1$
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Null or empty bytes leave the current object as it is, so a null payload round-trips to
        // null.
        if ((bytes != null) && (bytes.length > 0)) {
            try {
                // Only whitelisted classes are accepted by the decompressor; anything else raises
                // a RuntimeException.
                this.object = CompressUtilityWhitelist.uncompressObject(bytes);
            } catch (Exception e) {
                throw new RuntimeException("Exception uncompressing payload object!", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Use with caution, this will toString the contained object.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ "); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append(object);
        buffer.append(" ]"); //$NON-NLS-1$
        return buffer.toString();
    }
}
