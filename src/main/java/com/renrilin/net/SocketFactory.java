/*
 * Applies a configurable set of socket options to new client and server sockets. Settings live in
 * fields changed through the setters. socket() and serverSocket() create an unbound socket and
 * pass it to the matching init overload, which copies the current settings onto it; init can also
 * be called directly on a socket made elsewhere. For client sockets, the remote address given to
 * init picks between the LAN and default DSCP value, which is written into the upper six bits of
 * the IP traffic class. A static helper renders a socket's current options as a multi-line report,
 * and main prints that report for ten fresh sockets.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketFactory
{
    private static final Logger log = LoggerFactory.getLogger(SocketFactory.class);
    
    /**
     * -1 means not set, so init leaves the operating system's buffer size alone; a set value is
     * applied to client sockets only when not on Linux.
     */
    private int socketSendBufferSize = -1;
    private int socketReceiveBufferSize = -1;
    private boolean reuseAddress = true;
    private boolean keepAlive = true;
    private boolean OOBInline = false;
    /**
     * Linger time in seconds: any negative value turns linger off in init, while 0 or more enables
     * it with that timeout.
     */
    private int soLinger = -1;
    /**
     * Read or accept timeout in milliseconds, copied to every socket; 0 means block indefinitely,
     * as in java.net.
     */
    private int soTimeout = 0;
    private boolean tcpNoDelay = false;
    /**
     * DSCP code (0-63) used when the remote address is null or not site-local; 0 leaves the
     * socket's traffic class untouched.
     */
    private int trafficClass = 0;
    /**
     * DSCP code used instead of trafficClass when the remote address is site-local.
     */
    private int lanTrafficClass = 0;

    public SocketFactory()
    {
    }

    public Socket socket() throws IOException {
        Socket s = new Socket();
        // A null address means this socket always gets trafficClass and never lanTrafficClass,
        // even if it later connects within a LAN.
        init(s, null);
        return s;
    }

    public ServerSocket serverSocket() throws IOException {
        ServerSocket s = new ServerSocket();
        init(s);
        return s;
    }

    /**
     * IOExceptions from the option setters propagate to the caller, but a failure to set the
     * traffic class is only logged. address is the remote peer and is used only to choose the DSCP
     * value; null counts as not site-local.
     */
    public void init(Socket socket, InetAddress address) throws IOException
    {
        socket.setKeepAlive(keepAlive);
        socket.setOOBInline(OOBInline);
        // It seems Linux will tune the socket on the fly but if we try to set it ourselves it doesn't use our value.
        if (socketReceiveBufferSize != -1 && !SystemProperties.isOs(Os.Linux))
            socket.setReceiveBufferSize(socketReceiveBufferSize);
        socket.setReuseAddress(reuseAddress);
        if (socketSendBufferSize != -1 && !SystemProperties.isOs(Os.Linux))
            socket.setSendBufferSize(socketSendBufferSize);
        if (soLinger > -1)
            socket.setSoLinger(true, soLinger);
        else
            socket.setSoLinger(false, 0); // This is the default for sockets
        socket.setSoTimeout(soTimeout);
        socket.setTcpNoDelay(tcpNoDelay);
        
        // Determine the DSCP code based on whether it's a LAN or WAN address
        boolean siteLocal = false;
        if (address != null)
        {
            siteLocal = InetAddressUtil.isSiteLocal(address);
        }
        int dscp = siteLocal ? lanTrafficClass : trafficClass;

        // DSCP code is 0-63 and is used in the first six bits of the 8-bit traffic class.  The remaining two bits (ECN) are
        // left as they are.
        if (dscp > 0)
        {
            // Example: dscp 46 with a current traffic class of 1 gives (46 << 2) | 1 = 185. A dscp
            // of 64 or more shifts past the 8-bit range, so setTrafficClass throws
            // IllegalArgumentException, which the catch below logs.
            try
            {
                // Grab the Explicit Congestion Notification bits
                int ecnBits = (socket.getTrafficClass() & 0x3);
                // Bit-shift the DSCP by two places and or it with the original bits.
                int adjustedTrafficClass = (dscp << 2) | ecnBits;
    
                // Set the new traffic class
                socket.setTrafficClass(adjustedTrafficClass);
            }
            catch (Exception e)
            {
                // Ignore invalid CoS values
                log.warn("Unable to set socket traffic class with DSCP {}.", dscp, e);
            }
        }
    }

    /**
     * Server sockets get only the receive buffer, reuse address and accept timeout. Unlike the
     * client path, the receive buffer is applied on every OS, Linux included.
     */
    public void init(ServerSocket serverSocket) throws IOException {
        if (socketReceiveBufferSize != -1)
            serverSocket.setReceiveBufferSize(socketReceiveBufferSize);
        serverSocket.setReuseAddress(reuseAddress);
        serverSocket.setSoTimeout(soTimeout);
    }

    public synchronized boolean getKeepAlive() {
        return keepAlive;
    }

    public synchronized void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public synchronized boolean getOOBInline() {
        return OOBInline;
    }

    public synchronized void setOOBInline(boolean inline) {
        OOBInline = inline;
    }

    public synchronized boolean getReuseAddress() {
        return reuseAddress;
    }

    public synchronized void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public synchronized int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public synchronized void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
    }

    public synchronized int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public synchronized void setSocketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public synchronized int getSoLinger() {
        return soLinger;
    }

    public synchronized void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public synchronized int getSoTimeout() {
        return soTimeout;
    }

    public synchronized void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public synchronized boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public synchronized void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public synchronized int getTrafficClass()
    {
        return trafficClass;
    }

    public synchronized void setTrafficClass(int trafficClass)
    {
        this.trafficClass = trafficClass;
    }

    /**
     * The LAN traffic class is used if the factory detects that it's making a
     * connection within a LAN.
     */
    public int getLanTrafficClass()
    {
        return lanTrafficClass;
    }

    /**
     * This traffic class will be used by the socket factory if the connection is
     * detected to be within a LAN (remote address site local).
     */
    public void setLanTrafficClass(int lanTrafficClass)
    {
        this.lanTrafficClass = lanTrafficClass;
    }

    /**
     * Each getter sits in its own try, so an option that fails to read writes the exception text
     * in place of its value and the remaining lines still print.
     */
    public static String getSocketDetail(Socket s){
        StringBuffer details = new StringBuffer();

        details.append("\n-------------------------------------------------------");
        details.append("\nSocket Details    : " + s);
        details.append("\n-------------------------------------------------------");

        details.append("\nlocalPort         : " + s.getLocalPort());
        details.append("\nport              : " + s.getPort());

        try{
            details.append("\nreceiveBufferSize : " + s.getReceiveBufferSize());
        }catch(Exception e){
            details.append("\nreceiveBufferSize : " + e);
        }

        try{
            details.append("\nsendBufferSize    : " + s.getSendBufferSize());
        }catch(Exception e){
            details.append("\nsendBufferSize    : " + e);
        }

        try{
            details.append("\nsoLinger          : " + s.getSoLinger());
        }catch(Exception e){
            details.append("\nsoLinger          : " + e);
        }

        try{
            details.append("\nsoTimout          : " + s.getSoTimeout());
        }catch(Exception e){
            details.append("\nsoTimout          : " + e);
        }

        try{
            details.append("\ntrafficClass      : " + s.getTrafficClass());
        }catch(Exception e){
            details.append("\ntrafficClass      : " + e);
        }

        try{
            details.append("\ninetAddress       : " + s.getInetAddress());
        }catch(Exception e){
            details.append("\ninetAddress       : " + e);
        }

        try{
            details.append("\nkeepAlive         : " + s.getKeepAlive());
        }catch(Exception e){
            details.append("\nkeepAlive         : " + e);
        }

        try{
            details.append("\nlocalAddress      : " + s.getLocalAddress());
        }catch(Exception e){
            details.append("\nlocalAddress      : " + e);
        }

        try{
            details.append("\nlocalSocketAddress: " + s.getLocalSocketAddress());
        }catch(Exception e){
            details.append("\nlocalSocketAddress: " + e);
        }

        try{
            details.append("\nOOBInline         : " + s.getOOBInline());
        }catch(Exception e){
            details.append("\nOOBInline         : " + e);
        }

        try{
            details.append("\nremotSocketAddress: " + s.getRemoteSocketAddress());
        }catch(Exception e){
            details.append("\nremotSocketAddress:  " + e);
        }

        try{
            details.append("\nreuseAddress      : " + s.getReuseAddress());
        }catch(Exception e){
            details.append("\nreuseAddress      :  " + e);
        }

        try{
            details.append("\nTcpNoDelay        : " + s.getTcpNoDelay());
        }catch(Exception e){
            details.append("\nTcpNoDelay        :  " + e);
        }
        return  details.toString();
    }

    /**
     * Prints the report for ten newly created, unconnected sockets, showing the platform defaults
     * before any init is applied.
     */
    public static void main(String[] args)
    {
        for(int i = 0; i < 10 ; i++){
            try {
                Socket s = new Socket();

                System.out.println("+++" + getSocketDetail(s));

                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
