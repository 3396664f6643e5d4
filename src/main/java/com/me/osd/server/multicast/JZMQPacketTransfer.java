/*
 * Sends and receives messages over a ZeroMQ socket, as a publisher on the sending side and a
 * subscriber on the receiving side. createConnection must run first: it stores the addresses and
 * protocol, creates the socket, sets rate, buffer and TTL options, then calls bindOrConnectSocket,
 * which builds the endpoint URL and binds or connects. The send, receive and setter methods all
 * use that one socket. Each of them logs any exception and rethrows it unchanged. closeConnection
 * closes the socket and terminates the shared context.
 */
package com.me.osd.server.multicast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.zeromq.ZMQ;

/**
 * Implementation using Java ZMQ
 */
public class JZMQPacketTransfer extends MulticastPacketTransfer {

    static {
        // Loads the native library when the class is initialised, before any ZMQ.context call
        // below. If it is missing, the class fails to initialise and cannot be used.
        System.loadLibrary("libzmq");
    }

    /**
     * Uses a single I/O thread and is created with the instance. closeConnection terminates it and
     * nothing recreates it.
     */
    private ZMQ.Context context = ZMQ.context(1);
    private ZMQ.Socket socket;
    /**
     * Chooses the URL scheme in bindOrConnectSocket: 1 EPGM, 2 PGM, 3 UDP, 4 TCP. Any other value
     * leaves the connection string empty.
     */
    private int protocolType = 1;

    /**
     * Stays empty unless a non-null localIP is passed. An EPGM or PGM URL then has nothing before
     * the semicolon.
     */
    private String localIP = "";
    private String targetIP;
    private int targetPort;
    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");

    @Override
    public void createConnection(String localIP, String targetIP, int targetPort, int protocolType, boolean isSender, long dataRateInBytes, int packetSize) throws Exception {
        // Must be stored before bindOrConnectSocket runs, because that method reads the field
        // rather than a parameter.
        this.protocolType = protocolType;
        if (localIP != null) {
            this.localIP = localIP;
        }
        if (targetIP != null) {
            this.targetIP = targetIP;
            this.targetPort = targetPort;

            if (isSender) {
                // use publisher mode, ZMQ.PUB is for server
                socket = context.socket(ZMQ.PUB);
            } else {
                // use subscriber mode, ZMQ.SUB is for client
                socket = context.socket(ZMQ.SUB);
                // A SUB socket delivers nothing until it subscribes. The empty prefix matches
                // every message, so the receiver gets all that is published.
                socket.subscribe(new byte[0]);
            }
            // These options are set before bindOrConnectSocket, so they are in place when the
            // endpoint is bound or connected. The rate is given in bytes and converted for the
            // socket.
            socket.setRate(MulticastUtil.getInstance().convertBytesToKiloBits(dataRateInBytes)); //transfer rate as kbps
            socket.setRecoveryInterval(3600); // recovery interval
            // A value of -1 makes send block until the message can be queued instead of timing
            // out.
            socket.setSendTimeOut(-1); // send timeout as milliseconds
            socket.setSndHWM(1000); // High Water Mark. After this limit is reached , messages will be discarded
            // 200 * 1024 * 1024 is 209,715,200 bytes.
            socket.setSendBufferSize(200 * 1024 * 1024); // Size of send buffer
            socket.setMulticastHops(100); // TTL value
            // Stored in the inherited field so callers can size their reads from it.
            this.packetSize = packetSize;
            bindOrConnectSocket(isSender);
        } else {
            throw new Exception("Target IP cannot be null");
        }
    }

    private void bindOrConnectSocket(boolean isSender) throws Exception {
        try {
            String connectionStr = "";
            switch (protocolType) {
                case 1: { // EPGM
                    connectionStr = "epgm://" + localIP + ";" + targetIP + ":" + targetPort;
                    break;
                }
                case 2: { // PGM
                    connectionStr = "pgm://" + localIP + ";" + targetIP + ":" + targetPort;
                    break;
                }
                case 3: { // UDP
                    connectionStr = "udp://" + targetIP + ":" + targetPort;
                    break;
                }
                case 4: { // TCP
                    connectionStr = "tcp://" + targetIP + ":" + targetPort;
                    break;
                }
                default:
                    break;
            }
            osdMulticastLogger.log(Level.INFO, "Connection url for binding: {0}", connectionStr);

            // The sender binds the endpoint and the receiver connects to it, matching the PUB and
            // SUB roles chosen in createConnection.
            if (isSender) // for server mode
            {
                socket.bind(connectionStr);
            } else // for client mode
            {
                socket.connect(connectionStr);
            }

            osdMulticastLogger.log(Level.INFO, "Transfer Rate : " + socket.getRate());
            osdMulticastLogger.log(Level.INFO, "Recovery Interval : " + socket.getRecoveryInterval());
            osdMulticastLogger.log(Level.INFO, "Time Out : " + socket.getSendTimeOut());
            osdMulticastLogger.log(Level.INFO, "HWM : " + socket.getSndHWM());
            osdMulticastLogger.log(Level.INFO, "Send Buffer Size : " + socket.getSendBufferSize());
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while creating Connection : " + e);
            throw e;
        }
    }

    @Override
    public void closeConnection() throws Exception {
        try {
            // The socket is closed before term(), because terminating a ZeroMQ context waits for
            // its open sockets. If createConnection never ran, socket is null and the resulting
            // exception is logged and rethrown.
            socket.close();
            context.term();
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while closing Connection : " + e);
            throw e;
        }
    }

    @Override
    public boolean sendString(String msg) throws Exception {
        try {
            return socket.send(msg);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while sending Message : " + e);
            throw e;
        }
    }

    @Override
    public boolean sendBytes(byte[] msg) throws Exception {
        try {
            return socket.send(msg, 0);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while sending Message : " + e);
            throw e;
        }
    }

    /**
     * Sends a frame marked as part of a multipart message; the next sendString or sendBytes call
     * completes it. It is not on the base class, so callers need this concrete type.
     */
    public boolean sendMore(String msg) throws Exception {
        try {
            return socket.sendMore(msg);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while sending Message : " + e);
            throw e;
        }
    }

    @Override
    public byte[] receiveBytes() throws Exception {
        try {
            // Blocks until a message arrives on the subscribed socket.
            return socket.recv();
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while receiving Message : " + e);
            throw e;
        }
    }

    @Override
    public String receiveString() throws Exception {
        try {
            return socket.recvStr();
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while receiving Message : " + e);
            throw e;
        }
    }

    /**
     * Passes the rate straight to the socket, unlike createConnection, which converts a byte rate
     * first.
     */
    public void setTransferRate(long rate) throws Exception {
        try {
            socket.setRate(rate);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting TransferRate : " + e);
            throw e;
        }
    }

    @Override
    public void setLoopBack(boolean multicastLoopback) throws Exception {
        try {
            socket.setMulticastLoop(multicastLoopback);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting Loopback : " + e);
            throw e;
        }
    }

    @Override
    public void setTTL(Object ttl) throws Exception {
        try {
            // Parses the text form of ttl, so a non-numeric value throws NumberFormatException,
            // which is logged and rethrown.
            socket.setMulticastHops(Long.valueOf(ttl.toString()));
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting TTL value : " + e);
            throw e;
        }
    }

    public void setRecoveryInterval(long recoveryInterval) throws Exception {
        try {
            socket.setRecoveryInterval(recoveryInterval);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting Recovery Interval value : " + e);
            throw e;
        }
    }

    public void setHighWaterMark(long hwm) throws Exception {
        try {
            socket.setHWM(hwm);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting HighWaterMark value : " + e);
            throw e;
        }
    }

    public void setSwap(long swap) throws Exception {
        try {
            socket.setSwap(swap);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Caught Exception while setting Swap value : " + e);
            throw e;
        }
    }
}
