package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.proxy.ProxyConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

/**
 * Connection through an HTTP proxy: reads the CONNECT response header before handing the stream to
 * normal message reading.
 */
public class HttpProxyConnection extends MessageConnection {
	private static Logger log = LoggerFactory.getLogger(HttpProxyConnection.class);
	private static final int SUCCESS_CONNECT_STATUS = 200;
	private HttpProxyResponseBuffer responseBuffer;
	private boolean tunnelEstablished = false;
	
	public HttpProxyConnection(){
		super();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renrilin.messaging.nio.MessageConnection#read()
	 */
	public int read() throws IOException {
		synchronized (readMonitor) {
			// The header is only parsed while the tunnel is not up and nothing is buffered yet;
			// otherwise normal reading applies.
			if(!tunnelEstablished && readBuffer.isEmpty()){ //tunnel is not completed on proxy servers
				ReadableByteChannel in = getContext().getChannel();
				if (in == null) {
					throw new IOException(getContext() 
							+ " read() Channel is NULL, closed");
				}
				
				if (responseBuffer == null){
					responseBuffer = new HttpProxyResponseBuffer();
				}
				if (responseBuffer.read(in) < 0) { //read from the proxy
					throw new IOException(getContext() 
							+ " read() end of stream, closed");
				}
				if(responseBuffer.isComplete()){
					try{
						if (!responseBuffer.isHttpData()){ // If not an HTTP response, pass to the MessageReadBuffer and delegate processing
							// The peer answered without "HTTP", so those first bytes are message
							// data and are fed to the message read buffer.
							return passBuffer(responseBuffer.getBuffer());
						}else{
							int statusCode = responseBuffer.getStatusCode();
							if(SUCCESS_CONNECT_STATUS != statusCode){ //fail if the proxy did not establish a connection 
																	  //to the specified host
								log.warn("Proxy CONNECT failed[" + statusCode + "]");
								// Any status other than 200 fails the read, so the tunnel is never
								// marked established.
								throw new IOException("Proxy CONNECT failed[" + statusCode + "]");
							}
							
							((ProxyConnectionHandler)getContext().getHandler()).proxyReady(this);
							tunnelEstablished = true;
							
						}
					}finally{
						// Cleared even on failure so a later read starts with a fresh parser.
						responseBuffer = null;
					}
				}
				// Header bytes are consumed here and are not reported as message bytes.
				return 0; //0 bytes processed
			}
			
			return super.read(); //delegate to MessageConnection

		}
	}
	
	private int passBuffer(ByteBuffer buffer) throws IOException{
		// Only the array contents up to the buffer limit are wrapped, so just the bytes read are
		// passed on.
		ReadableByteChannel proxyChannel = Channels.newChannel(new ByteArrayInputStream(buffer.array(), 0, buffer.limit()));
		return readBuffer.read(proxyChannel, super.getSession());
	}
	
	/*
	 * This class buffers the socket to read into an HTTP header. Does not allocate resources from the pool
	 */
	class HttpProxyResponseBuffer {

		private ByteBuffer buffer = ByteBuffer.allocate(8);
		private byte [] protocol;
		private String statusCode = null;
		private byte [] lastBytesRead;
		private static final byte CR = '\r';
		private static final byte LF = '\n';
		private final byte[] FINAL_BYTES = new byte[] {CR, LF, CR, LF};
		private boolean isComplete = false;

		public HttpProxyResponseBuffer(){
		}
		
		public int read(ReadableByteChannel in) throws IOException {
			int bytesRead = 0;
			buffer.limit(getNextReadLimit());
			bytesRead = in.read(buffer);
			// A partial read leaves the buffer unprocessed; the next call resumes filling it up to
			// the same limit.
			if(!buffer.hasRemaining()){ //buffer is full, process it
				buffer.flip();
				processBuffer();
			}
			return bytesRead;
		}
		
		public boolean isComplete(){
			return isComplete;
		}
		
		private void processBuffer() throws IOException{
			if(protocol == null){
				protocol = new byte[4];
				buffer.get(protocol);
				if(!isHttpData()){
					isComplete = true;
				}else{
					buffer.clear();
					// clear then flip leaves position and limit at 0, an empty buffer ready for
					// the next limit.
					buffer.flip();
				}
			}else if (statusCode == null){
				byte [] code = new byte[8];
				buffer.get(code);
				// Bytes 5 to 7 of this chunk are taken as the status, e.g. " 200 OK" yields "200".
				statusCode = new String(Arrays.copyOfRange(code, 5, 8), "UTF-8");
				buffer.clear();
				buffer.flip();
			}else{
				if( lastBytesRead == null){
					lastBytesRead = new byte[4];
					buffer.get(lastBytesRead);
				}else{
					// Slides a 4-byte window one byte forward so the end of the header can be
					// matched without building a string.
					System.arraycopy(lastBytesRead, 1, lastBytesRead, 0, 3);
					lastBytesRead[3] = buffer.get();
				}
				
				if(Arrays.equals(FINAL_BYTES, lastBytesRead)){ //the header has been fully read of the socket
					isComplete = true;
				}
				buffer.clear();
				buffer.flip();
			}
		}
		
		public boolean isHttpData(){
			return protocol[0] == 'H' && protocol[1] == 'T' && protocol[2] == 'T' && protocol[3] == 'P'; 
		}
		
		public int getStatusCode(){
			// Throws NumberFormatException if the three bytes are not digits.
			return Integer.parseInt(statusCode);
		}
		
		public ByteBuffer getBuffer(){
			return buffer;
		}

		private int getNextReadLimit(){
			int limit = 1;
			if(protocol == null){ 
				limit = 4; //first four bytes of an HTTP response are "HTTP"
			}else if(statusCode == null){
				limit = 8; //"HTTP/1.x sc " where x is whatever http protocol the proxy supports and sc is the status code
			}else if(lastBytesRead == null){
				limit = 4; //fill the byte array with the last four bytes so we don't have to use a string reader
			}	
			
			return limit;
		}
	}	
}
