/*
 * A slice of SharedMemory that keeps its start offset, so reset can rewind position and mark to
 * it. Its end offset is handed back to SharedMemory when it is freed.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

public final class SharedMemoryBuffer extends DataBuffer
{
	private final SharedMemory sharedMemory;
    private final int originalPosition;
	private int freeIndex;

	public SharedMemoryBuffer(SharedMemory sharedMemory, ByteBuffer buffer, int freeIndex)
	{
	    super(buffer);
		this.sharedMemory = sharedMemory;
		this.originalPosition = buffer.position();
		this.freeIndex = freeIndex;
		
		buffer.mark();
	}

	public final int getOriginalPosition()
    {
        return originalPosition;
    }
	
	public final void reset()
	{
		this.buffer.position(originalPosition);
		this.buffer.mark();
	}

	@Override
	public final synchronized void free()
	{
		// freeIndex becomes -1 after the first call, so repeated free calls release the slice only
		// once.
		if (freeIndex > -1)
		{
			sharedMemory.free(freeIndex);
			freeIndex = -1;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
        b.append(", originalPosition = ").append(originalPosition);
        b.append(", freeIndex = ").append(freeIndex);
		b.append(", sharedMemory = ").append(sharedMemory);
		b.append("]");
		return b.toString();
	}
}
