/*
 * Groups several DataBuffers into one unit carrying priority and discardable flags, and records at
 * construction how many bytes all of them had remaining in total. remaining recomputes that sum
 * from the buffers' current positions, so the bytes consumed so far are originalTotalBytes minus
 * remaining().
 */
package com.renrilin.nio;

import java.util.Arrays;

/**
 * Represents a list of {@link DataBuffer}.
 */
public class DataBufferList
{
    private final DataBuffer[] buffers;
    private final int originalTotalBytes;
    private final boolean priority;
    private final boolean discardable;

    public DataBufferList(DataBuffer[] buffers, boolean priority, boolean discardable)
    {
        // The array must be non-null and non-empty, because hasRemaining indexes its last element.
        // This check runs only with assertions enabled.
        assert buffers != null && buffers.length > 0;

        this.buffers = buffers;
        this.priority = priority;
        this.discardable = discardable;

        int total = 0;
        int len = this.buffers.length;
        for (int i = 0; i < len; i++)
        {
            total += this.buffers[i].getBuffer().remaining();
        }
        this.originalTotalBytes = total;
    }

    public final boolean isPriority()
    {
        return priority;
    }

    public boolean isDiscardable()
    {
        return discardable;
    }

    public final int getOriginalTotalBytes()
    {
        return originalTotalBytes;
    }

    /**
     * @return {@link #buffers}
     */
    public final DataBuffer[] array()
    {
        // Returns the internal array itself, so changes made through it affect this list.
        return buffers;
    }

    public final int remaining()
    {
        int remaining = 0;
        int len = buffers.length;
        for (int i = 0; i < len; i++)
            remaining += buffers[i].getBuffer().remaining();
        return remaining;
    }

    public final boolean hasRemaining()
    {
        // Looks only at the last buffer, so it agrees with remaining() > 0 only when the buffers
        // are drained front to back.
        return buffers[buffers.length - 1].getBuffer().hasRemaining();
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("priority = ").append(priority);
        if (discardable)
        {
            buffer.append(", discardable = ").append(discardable);
        }
        buffer.append(", originalTotalBytes = ").append(originalTotalBytes);
        buffer.append(", buffers = ").append(Arrays.asList(buffers).toString());
        buffer.append("]");
        return buffer.toString();
    }
}
