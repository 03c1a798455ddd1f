/*
 * Wraps a ByteBuffer and remembers the limit it had when wrapped, or at the last
 * updateOriginalLimit call, so a caller can narrow the limit temporarily and later restore it with
 * resetLimit. isEmpty measures progress against that remembered limit rather than the current one.
 * free does nothing here; subclasses override it to return storage.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

public class DataBuffer
{
    protected final ByteBuffer buffer;
    private int originalLimit;
    
    public DataBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
        this.originalLimit = buffer.limit();
    }

    public final ByteBuffer getBuffer()
    {
        return buffer;
    }

    public final int getOriginalLimit()
    {
        return originalLimit;
    }
    
    public final void updateOriginalLimit()
    {
        this.originalLimit = buffer.limit();
    }

    public final void resetLimit()
    {
        this.buffer.limit(originalLimit);
    }
    
    public final boolean isEmpty()
    {
        return buffer.position() == originalLimit; 
    }
    
    public void free()
    {
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("buffer = ").append(buffer);
        b.append(", originalLimit = ").append(originalLimit);
        b.append("]");
        return b.toString();
    }
}
