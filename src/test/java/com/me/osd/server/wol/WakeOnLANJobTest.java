package com.me.osd.server.wol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.osd.test.OSDHost;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class WakeOnLANJobTest {

    /**
     * A wake-up as WOLTask runs it for a task's targets (their addresses as the task stores them;
     * adding targets to a task is behind the licence check, so they are given here directly):
     * the magic packet (6 x FF, then the MAC 16 times) for the target on the server's subnet goes,
     * twice, to the broadcast address of the settings (the loopback network's, 127.255.255.255,
     * port 9). A target on another subnet is left to the agents of that subnet (none here), and a
     * target without an IP address gets no packet.
     */
    @Test
    void magicPacketForTheTargetOnTheServersSubnetReachesLoopback() throws Exception {
        OSDHost.start();
        // A MAC of this run, so that runs beside it on this machine (port 9 is shared) are told apart.
        byte[] mac = new byte[6];
        new Random().nextBytes(mac);
        // 0x02 sets the locally administered bit and clears the multicast bit; the variants below
        // (06, 0A, 0E) keep both, so no target is a vendor's or a group address.
        mac[0] = 0x02;
        String macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        WakeOnLANDetails details = new WakeOnLANDetails();
        details.ipSubnetHash.put("127.0.0.5", "255.0.0.0");
        details.ipSubnetHash.put("10.20.30.40", "255.255.255.0");
        details.macIPHash.put(macAddress, "127.0.0.5");
        details.macIPHash.put(("06" + macAddress.substring(2)).replace(':', '-'), "10.20.30.40");
        // An empty address: this target must get no packet.
        details.macIPHash.put("0A" + macAddress.substring(2), "");
        // A stored address that is not IPv4 (with a mask) leaves the other targets' wake-up as it is.
        details.ipSubnetHash.put("fe80::1", "255.255.255.0");
        details.macIPHash.put("0E" + macAddress.substring(2), "fe80::1");
        details.socketCloseTimeInMilliSecs = 0;

        List<byte[]> packets = new ArrayList<>();
        // Created unbound so SO_REUSEADDR can be set before binding the shared port 9.
        try (DatagramSocket receiver = new DatagramSocket(null)) {
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress("127.255.255.255", 9));
            // The receive loop ends after 2 s without a packet.
            receiver.setSoTimeout(2000);
            // The constructor itself sends the packets; nothing else is called.
            new WakeOnLAN(details);
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    receiver.receive(packet);
                    // Copied because the buffer is reused for the next packet.
                    packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (SocketTimeoutException end) {
                // no more packets
            }
        }

        // Other programs on this machine may wake machines too: only packets for these MACs count.
        assertEquals(2, packets.stream().filter(packet -> Arrays.equals(packet, magicPacket(mac))).count());
        // The MAC bytes are changed in place to build the packets that must not appear.
        mac[0] = 0x06;
        byte[] otherSubnet = magicPacket(mac);
        mac[0] = 0x0A;
        byte[] noAddress = magicPacket(mac);
        assertEquals(0, packets.stream().filter(packet -> Arrays.equals(packet, otherSubnet) || Arrays.equals(packet, noAddress)).count());
    }

    /** 6 x FF, then the MAC 16 times. */
    private static byte[] magicPacket(byte[] mac) {
        // 102 = 6 bytes of FF + 16 x 6 MAC bytes.
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        for (int i = 6; i < 102; i += 6) {
            System.arraycopy(mac, 0, packet, i, 6);
        }
        return packet;
    }
}
