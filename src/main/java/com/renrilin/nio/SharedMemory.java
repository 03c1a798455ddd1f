/*
 * Hands out slices of one fixed byte array as a ring. allocate carves the next slice at
 * allocIndex, and freeing a slice moves freeIndex up to that slice's end and wakes any blocked
 * allocators. All index changes happen under the monitor lock. allocate waits on that lock until
 * space appears or close is called; after close it throws SharedMemoryClosedException.
 */
package com.renrilin.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SharedMemory
{
	private static final Logger log = LoggerFactory.getLogger(SharedMemory.class);

	private final byte[] b;
	/**
	 * Start of the next slice, or -1 when nothing is outstanding; freeIndex is the end offset of
	 * the most recently freed slice.
	 */
	private int allocIndex = -1;
	private int freeIndex;
	private boolean closed;
	private final Object[] monitor = new Object[0];
	private int waitingAllocLength;

	public SharedMemory(int size)
	{
		this.b = new byte[size];
	}

	public final void close()
	{
		this.closed = true;
		
		synchronized (monitor)
		{
			monitor.notifyAll();
		}
	}

	public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException
	{
		assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;

		synchronized (monitor)
		{
			while (!closed)
			{
				// Example with 100 bytes: allocating 30 then 50 leaves allocIndex 80 and freeIndex
				// 0. A request for 30 fits neither the 20 bytes at the tail nor the 0 at the
				// front, so it waits. Freeing the first slice sets freeIndex to 30, and the retry
				// restarts at 0. allocIndex then equals freeIndex, which both branches treat as
				// full.
				if (freeIndex < allocIndex)
				{
					// case [buffer...freeIndex...allocIndex...]

					if (b.length - allocIndex >= length)
					{
						return wrap(length);
					}
					else if (freeIndex >= length)
					{
						allocIndex = 0;
						return wrap(length);
					}
				}
				else if (allocIndex < freeIndex)
				{
					// cases [ allocIndex...freeIndex ]
					// [ ][allocIndex........]

					if (allocIndex == -1)
					{
						// case [ initial condition ]
						// [ ] (allocIndex = -1)

						freeIndex = allocIndex = 0;

						return wrap(length);
					}
					else if (freeIndex - allocIndex >= length)
					{
						return wrap(length);
					}
				}

				try
				{
					long start = System.currentTimeMillis();
					
					waitingAllocLength = length;
					// Waits for free() or close(); free wakes every waiter, so the loop
					// rechecks space before returning.
					monitor.wait();
					if (log.isTraceEnabled())
                    {
                        log.trace("SHARED MEM After waiting to allocate. waited(ms)=" + (System.currentTimeMillis() - start) + ", "
                                + this);
                    }
				}
				catch (InterruptedException e)
				{
					// Clears the interrupt status and loops back, so an interrupt does not end the
					// wait; only free space or close does.
					Thread.interrupted();
				}
				finally
				{
					waitingAllocLength = 0;
				}
			}
		}

		throw new SharedMemoryClosedException(); 
	}

    private final SharedMemoryBuffer wrap(int length)
	{
		ByteBuffer b = ByteBuffer.wrap(this.b, allocIndex, length);

		allocIndex += length;
		// The slice's end offset becomes its free index, which is later passed back to free().
		return new SharedMemoryBuffer(this, b, allocIndex);
	}

	final void free(int freeIndex)
	{
		synchronized (monitor)
		{
			this.freeIndex = freeIndex;
			if (allocIndex == this.freeIndex)
			{
				// All handed-out space has been returned, so the next allocate starts again at
				// offset 0.
				allocIndex = -1;
			}
			monitor.notifyAll();
		}
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("SharedMemory[");
		b.append("b.length = ").append(this.b.length);
		b.append(", allocIndex = ").append(allocIndex);
		b.append(", freeIndex = ").append(freeIndex);
		b.append(", closed = ").append(closed);
		b.append(", waitingAllocLength = ").append(waitingAllocLength);
		b.append("]");
		return b.toString();
	}

    public static final class SharedMemoryClosedException extends IOException
    {
        private static final long serialVersionUID = -8381291340300874691L;

    }
}
