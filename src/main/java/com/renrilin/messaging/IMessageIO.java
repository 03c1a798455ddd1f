/*
 * Exposes read and write timestamps, an I/O counter, current and average byte rates per second, an
 * activity flag and a pending message count for a messaging endpoint.
 */
package com.renrilin.messaging;

import com.renrilin.net.IOCounter;

public interface IMessageIO {

    public long getLastReadTime();

    public void setLastReadTime(long lastReadTime);

    public long getLastWriteTime();

    public void setLastWriteTime(long lastWriteTime);

    public IOCounter getIoCounter();

    public double getReadRateInBytesPerSec();

    public double getAverageReadRateInBytesPerSec();

    public double getWriteRateInBytesPerSec();

    public double getAverageWriteRateInBytesPerSec();

    public boolean isActive();

    public int getNumberPendingMessages();

}
