/*
 * Sends and receives datagrams with a standard java.net.MulticastSocket. createConnection must run
 * first: it resolves the target address, opens the socket on the target port and, on the receiving
 * side, joins the group. The send and receive methods then reuse that socket and address. They
 * report failure by returning false or null instead of throwing. localIP, protocolType and
 * dataRateInBytes are not used here.
 */
package com.me.osd.server.multicast;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multicast Packet Transfer using Java Multicast socket
 * 
 */
public class JavaMulticastPacketTransfer extends MulticastPacketTransfer {

    private java.net.MulticastSocket multicastSocket;
    private java.net.InetAddress inetAddress;
    private String targetIP;
    private int targetPort;
    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");
            
    @Override
    public void createConnection(String localIP, String targetIP, int targetPort, int protocolType, boolean isSender,long dataRateInBytes, int packetSize) throws Exception {
        try
        {
        if (targetIP != null) {
            this.targetIP = targetIP;
            this.targetPort = targetPort;
            // getByName resolves the address now, so an unknown host fails here, is logged and is
            // rethrown.
            inetAddress = java.net.InetAddress.getByName(targetIP);
            this.packetSize = packetSize;
            // The socket binds to targetPort on all interfaces. The group address is the send
            // destination, and a receiver joins it.
            multicastSocket = new java.net.MulticastSocket(targetPort);
            // Only a receiver joins, and only for a multicast address. With a unicast target the
            // socket just receives plain datagrams on the port.
            if (!isSender && inetAddress.isMulticastAddress()) {
                multicastSocket.joinGroup(inetAddress);
            }
        } else {
            throw new Exception("Target IP cannot be null");
        }
        }
        catch(Exception e)
        {
        	osdMulticastLogger.log(Level.WARNING, "Caught Exception while creating Connection : "+e);
        	throw e;
        }
    }

    @Override
    public void closeConnection() throws Exception {
        // The null check lets closeConnection be called before createConnection or called twice.
        if (multicastSocket != null && !multicastSocket.isClosed()) {
            multicastSocket.close();
        }
    }

    @Override
    public boolean sendBytes(byte[] msg) throws Exception {
        try {
            // Any send failure is swallowed and reported as false, so callers must check the
            // return value.
            java.net.DatagramPacket dp = new java.net.DatagramPacket(msg, msg.length, inetAddress, targetPort);
            multicastSocket.send(dp);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public boolean sendString(String msg) throws Exception {
        try {
            java.net.DatagramPacket dp = new java.net.DatagramPacket(msg.getBytes(), msg.getBytes().length, inetAddress, targetPort);
            multicastSocket.send(dp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] receiveBytes() throws Exception {
        try {
            // Returns only the bytes of the received datagram, as receiveString does.
            java.net.DatagramPacket dp = new java.net.DatagramPacket(new byte[packetSize], packetSize);
            multicastSocket.receive(dp);
            // For example, with packetSize 1,024,000 and a 1,500-byte datagram, the result is
            // 1,500 bytes long. A datagram longer than packetSize is cut to packetSize.
            return java.util.Arrays.copyOf(dp.getData(), dp.getLength());
        } catch (Exception e) {
            // Returns null on any failure, so callers must check for null before using the result.
            return null;
        }
    }

    @Override
    public String receiveString() throws Exception {
        try {
            java.net.DatagramPacket dp = new java.net.DatagramPacket(new byte[packetSize], packetSize);
            multicastSocket.receive(dp);
            // Decodes with the platform default charset, the same one sendString uses through
            // getBytes.
            return new String(dp.getData(), 0, dp.getLength());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setLoopBack(boolean loopback) throws Exception {
        // Not required for Java MulticastSocket
    }

    @Override
    public void setTTL(Object ttl) throws Exception {
        // Unlike the other methods, this has no try block, so a non-numeric ttl or a null socket
        // reaches the caller directly.
        multicastSocket.setTimeToLive(Integer.valueOf(ttl.toString()));
    }


}
