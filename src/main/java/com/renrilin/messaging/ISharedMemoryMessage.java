package com.renrilin.messaging;

import com.renrilin.nio.SharedMemoryBuffer;

/**
 * A message whose bytes are sent straight from a shared memory buffer.
 */
public interface ISharedMemoryMessage extends IMessage {

    /**
     * Readies the buffer for sending.
     */
    void prepare();

    SharedMemoryBuffer getSharedMemoryBuffer();
}
