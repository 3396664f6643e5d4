package com.me.osd.server.multicast;

/**
 * Base for transport implementations. createConnection must succeed before any send, receive or
 * option call.
 */
public abstract class MulticastPacketTransfer {
    /**
     * Public and mutable. createConnection overwrites it with the caller's size, and receive
     * buffers use it.
     */
    public int packetSize=MulticastConstants.MULTICAST_PACKET_SIZE;
    /**
     * Sequence numbering starts at 1 for each instance.
     */
    public long sequenceNumber = 1;
    /**
     *
     * @param localIP
     * @param targetIP
     * @param targetPort
     * @param protocolType (EPGM / PGM / UDP / TCP)
     * @param isSender (Server / Client)
     * @param dataRateInBytes (data rate in bytes)
     * @param packetSize
     * @throws Exception
     */
    public abstract void createConnection(String localIP, String targetIP, int targetPort, int protocolType, boolean isSender, long dataRateInBytes, int packetSize) throws Exception;

    public abstract void closeConnection() throws Exception;

    public abstract boolean sendBytes(byte[] msg) throws Exception;

    public abstract boolean sendString(String msg) throws Exception;

    public abstract byte[] receiveBytes() throws Exception;

    public abstract String receiveString() throws Exception;

    public abstract void setLoopBack(boolean multicastLoopback) throws Exception;

    public abstract void setTTL(Object ttl) throws Exception;
}
