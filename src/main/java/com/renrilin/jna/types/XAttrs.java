package com.renrilin.jna.types;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Encapsulates a list of XAttr. Contains code to convert from a byte array to a list of XAttr, as well as to convert
 * back into a byte array.
 */
public class XAttrs {
    private final static Logger log = LoggerFactory.getLogger(XAttrs.class);

    /**
     * The list is handed out live by getAttrs, so callers can change it.
     */
    private final ArrayList<XAttr> attrs = new ArrayList<XAttr>();

    public XAttrs() {
    }

    public XAttrs(byte[] bytes) {
        // A malformed tail is logged and dropped; the pairs parsed before it are kept.
        fromBytes(bytes);
    }

    public void add(XAttr x) {
        attrs.add(x);
    }

    public ArrayList<XAttr> getAttrs() {
        return attrs;
    }

    public int size() {
        return attrs.size();
    }

    /**
     * Builds a byte array of length-prefixed name/value pairs.
     * 
     * @return a byte array holding the extended attributes
     */
    public byte[] toBytes() {
        // The size is computed first so the buffer is allocated exactly. Each entry takes 8 bytes
        // of length fields plus its data, so a 3-byte name with a 5-byte value needs 16 bytes.
        int len = 0;
        for (XAttr x : attrs) {
            len += 4 + x.getName().length + 4 + x.getValue().length;
        }

        ByteBuffer buf = ByteBuffer.allocate(len);
        for (XAttr x : attrs) {
            byte[] name = x.getName();
            byte[] value = x.getValue();

            // The lengths are written as big-endian 4-byte ints, ByteBuffer's default, and
            // fromBytes reads them back in the same order.
            buf.putInt(name.length);
            buf.put(name);
            buf.putInt(value.length);
            buf.put(value);
        }

        // The array is returned directly because an exactly sized heap buffer is fully used.
        return buf.array();
    }

    /**
     * Builds an xattr list from the buffer.
     */
    private void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Parsing runs until the buffer is exhausted, so empty input gives an empty list.
        while (buf.hasRemaining()) {
            try {
                // A negative or oversized length throws here or in get and ends parsing with a
                // warning.
                int nameLen = buf.getInt();
                if (nameLen > buf.remaining()) {
                    throw new BufferUnderflowException();
                }
                byte[] name = new byte[nameLen];
                buf.get(name);

                int valueLen = buf.getInt();
                if (valueLen > buf.remaining()) {
                    throw new BufferUnderflowException();
                }
                byte[] value = new byte[valueLen];
                buf.get(value);

                attrs.add(new XAttr(name, value));
            } catch (Exception e) {
                DebugException d = new DebugException("Exception build XAttrs " + e, e);
                log.warn(d.getMessage(), d);
                // Parsing stops at the first bad entry instead of trying to resynchronize.
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "XAttrs [" + attrs + "]";
    }
}
