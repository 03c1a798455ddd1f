/*
 * Priority message that pairs a numeric type id with a Class and sends them as the text
 * "id|className". fromBytes splits that text on the delimiter, parses the id and loads the class
 * by name, so the receiver gets both the id and the matching Class.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IPriorityMessage;

import java.util.StringTokenizer;

public class ClassMessage extends Message implements IPriorityMessage {
    private static final long serialVersionUID = -6887889616457138077L;
    public static final short REMOTE_ID = -32669;
    private static final String DELIM = "|"; //$NON-NLS-1$
    private long typeId;

    private Class<?> type;

    public ClassMessage() {}

    public ClassMessage(long remoteId, Class<?> type) {
        this.typeId = remoteId;
        this.type = type;
    }

    @Override
    public byte[] toBytes() {
        // The id is cast to short before printing, so a value outside the short range wraps: 40000
        // is sent as -25536. The platform default charset encodes the text.
        return new StringBuffer().append((short) typeId).append(DELIM).append(type.getName()).toString().getBytes();
    }

    public Class<?> getType() {
        return this.type;
    }

    public long getTypeId() {
        return this.typeId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        String all = new String(bytes);
        StringTokenizer tok = new StringTokenizer(all, DELIM);
        // At least two tokens are required; a missing token makes nextToken throw, and a
        // non-numeric id makes parseLong throw, both reaching the caller.
        typeId = Long.parseLong(tok.nextToken());
        String className = tok.nextToken();
        try {
            type = Class.forName(className);
        } catch (Exception e) {
            // A class that cannot be loaded here leaves type null instead of failing the whole
            // message.
            type = null;
        }
    }

    @Override
    public long getRemoteId() {
        // Every instance reports this fixed id, whatever typeId holds.
        return REMOTE_ID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ "); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("typeId = ").append(this.typeId); //$NON-NLS-1$

        buffer.append(", type = ").append(type); //$NON-NLS-1$

        buffer.append("]"); //$NON-NLS-1$
        return buffer.toString();
    }

}
