/*
 * Contract for a connection driven by a Context: a state byte, reads and writes of
 * DataBufferLists, and timestamps and rates for reads and writes.
 */
package com.renrilin.messaging.nio;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

public interface IConnection {
	public static final byte DISCONNECTED = 0;
	public static final byte CONNECTED_SERVER = 1;
	public static final byte CONNECTED_CLIENT = 2;

	/**
	 * Indexed by the state constants, so STATES[getState()] gives the name; for example,
	 * CONNECTED_CLIENT (2) maps to "CONNECTED_CLIENT".
	 */
	public static final String[] STATES = { "DISCONNECTED", "CONNECTED_SERVER", "CONNECTED_CLIENT" };

	public byte getState();
	public void setState(byte state);
	
	public void write(DataBufferList data) throws IOException;
	public int read() throws IOException;
	public DataBufferList getDataBufferList() throws IOException;
	public void clearCurrentDataBufferList();

	public Context getContext();
	public void setContext(Context ctxt);
	
	public void close();
	
	public long getLastReadTime();
	public void setLastReadTime(long millis);
	
	public long getLastWriteTime();
	public void setLastWriteTime(long millis);

	public double getReadRateInBytesPerSec();
	public double getAverageReadRateInBytesPerSec();
	
	public double getWriteRateInBytesPerSec();
	public double getAverageWriteRateInBytesPerSec();

}
