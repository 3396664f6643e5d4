package com.me.osd.server.multicast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A multicast protocol packet: a fixed-size byte buffer with values written and read at byte
 * offsets. Numbers are little-endian, the byte order the agents use (see PacketNakInformation).
 * For example put(0, (short) 5) stores the bytes 05 00 at offsets 0 and 1.
 */
public class UDPData {

    /**
     * The packet bytes, sent as they are.
     */
    public byte[] bytes;

    /**
     * A packet of the given size, all bytes zero.
     */
    public UDPData(int size) {
        this.bytes = new byte[size];
    }

    /**
     * A received packet; the array is used as it is, not copied.
     */
    public UDPData(byte[] data) {
        this.bytes = data;
    }

    public void put(int offset, short value) {
        // Absolute write through a fresh little-endian view; it throws IndexOutOfBoundsException
        // unless two bytes fit from the offset. The int and long forms need four and eight.
        buffer().putShort(offset, value);
    }

    public void put(int offset, int value) {
        buffer().putInt(offset, value);
    }

    public void put(int offset, long value) {
        buffer().putLong(offset, value);
    }

    /**
     * Copies the whole array in at the offset; throws when it does not fit.
     */
    public void put(int offset, byte[] data) {
        System.arraycopy(data, 0, this.bytes, offset, data.length);
    }

    public short getShort(int offset) {
        return buffer().getShort(offset);
    }

    public int getInt(int offset) {
        return buffer().getInt(offset);
    }

    public long getLong(int offset) {
        return buffer().getLong(offset);
    }

    /**
     * A copy of the bytes from the offset to the end; offset 0 gives the whole packet.
     */
    public byte[] getDataInBytes(int offset) {
        // An offset equal to the length gives an empty array; a larger one throws
        // NegativeArraySizeException.
        byte[] data = new byte[this.bytes.length - offset];
        System.arraycopy(this.bytes, offset, data, 0, data.length);
        return data;
    }

    private ByteBuffer buffer() {
        // The wrapper shares the array, so writes land in bytes directly, and a new view per call
        // carries no position between calls.
        return ByteBuffer.wrap(this.bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
