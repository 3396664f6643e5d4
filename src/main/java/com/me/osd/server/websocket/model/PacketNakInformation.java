/*
 * Decodes a client's binary response packet into an op code, a start and end range and a required
 * size, and keeps a retry count for that client. The constructor decodes the bytes once through
 * parseResponse, which reads fixed little-endian fields through getDataFromByte. Callers then
 * increment, reset or set the retry count. They ask isToRemoveAgent whether that count has passed
 * the maximum supplied at construction.
 */
package com.me.osd.server.websocket.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PacketNakInformation {
    private final Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");

    /**
     * Each of these is -1 after construction when the packet is too short to hold its field. The 0
     * initializer on sizeOfPacketRequired is always overwritten by the constructor.
     */
    long startRange, endRange, sizeOfPacketRequired = 0;

    int retryCount;

    short opCode;

    private final Long clientId;
    /**
     * This is the bound compared against retryCount; the count must exceed it, not just reach it,
     * before the agent counts for removal.
     */
    private final Long maxMulticastRetry;

    public void resetRetry() {
        this.retryCount = 0;
    }

    public long getStartRange() {
        return this.startRange;
    }

    public long getEndRange() {
        return this.endRange;
    }

    public long getSizeOfPacketRequired() {
        return this.sizeOfPacketRequired;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public short getOpCode() {
        return this.opCode;
    }

    public Long getClientId() {
        return this.clientId;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * clientId and maxMulticastRetry are assigned before parsing. Parsing happens only here, so a
     * new packet needs a new object.
     */
    public PacketNakInformation(byte[] response, Long clientId, Long maxMulticastRetry) {
        this.maxMulticastRetry = maxMulticastRetry;
        this.retryCount = 0;
        this.clientId = clientId;
        this.parseResponse(response);
    }

    public void incrementRetry() {
        this.osdMulticastLogger.log(Level.INFO, "Incrementing packet retry count for this client:{0}, with count of: {1}", new Object[] { this.clientId, this.retryCount });
        this.retryCount++;
    }

    /**
     * With a maximum of 3, counts 0 through 3 return false, and the fourth incrementRetry makes
     * this true because the comparison is strictly greater.
     */
    public boolean isToRemoveAgent() {
        this.osdMulticastLogger.log(Level.INFO, "Check for the retry count that is {0} > {1} = {2}",
                new Object[] { this.retryCount, this.maxMulticastRetry, this.retryCount > this.maxMulticastRetry });
        return this.retryCount > this.maxMulticastRetry;
    }

    private void parseResponse(byte[] ackResponse) {
        this.osdMulticastLogger.log(Level.INFO, "Going to parse the binary data {0}", ackResponse);
        // The layout is a 2-byte op code at offset 0, then three 8-byte longs at offsets 2, 10 and
        // 18, which is 26 bytes in all. A 20-byte packet yields the op code, start and end, while
        // the size becomes -1.
        final Short opCode = this.getDataFromByte(ackResponse, 0, 2, Short.class);
        final Long startRange = this.getDataFromByte(ackResponse, 2, 8, Long.class);
        final Long endRange = this.getDataFromByte(ackResponse, 10, 8, Long.class);
        final Long sizeOfContent = this.getDataFromByte(ackResponse, 18, 8, Long.class);

        this.startRange = (startRange != null) ? (long) startRange : -1;
        this.endRange = (endRange != null) ? (long) endRange : -1;
        this.sizeOfPacketRequired = (sizeOfContent != null) ? (long) sizeOfContent : -1;
        this.opCode = (opCode != null) ? (short) opCode : -1;
        this.osdMulticastLogger.log(Level.INFO, "Parsed values are start range: {0} end range: {1} sizeOfContent: {2} and OP-CODE: {3}",
                new Object[] { startRange, endRange, sizeOfContent, opCode });
    }

    // Reads a little-endian value from the given slice; returns null if the slice is out of range
    private <T> T getDataFromByte(final byte[] data, final int start, final int length, final Class<T> type) {
        final byte[] currentByte = new byte[length];
        try {
            // A slice past the end of data makes arraycopy throw; that is caught below and turned
            // into null. The copy also lets the buffer read from position 0.
            System.arraycopy(data, start, currentByte, 0, length);
        }
        catch (final ArrayIndexOutOfBoundsException e) {
            this.osdMulticastLogger.log(Level.INFO, "Response is short try to access invalid index data: {0} - {1} and total size of the response is: {2}",
                    new Object[] { start, length, data.length });
            return null;
        }
        final ByteBuffer currentByteBuffer = ByteBuffer.wrap(currentByte);
        currentByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Only Short, Integer and Long are decoded; any other type reaches the final return null
        // even when the bytes were present.
        if (type == Short.class) {

            return (T) ((Short) currentByteBuffer.getShort());
        }
        else if (type == Integer.class) {

            return (T) ((Integer) currentByteBuffer.getInt());
        }
        else if (type == Long.class) {

            return (T) ((Long) currentByteBuffer.getLong());
        }
        return null;
    }
}
