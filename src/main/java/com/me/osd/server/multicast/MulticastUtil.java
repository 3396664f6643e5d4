/*
 * Streams a file from a network share to multicast clients as numbered data packets, and runs the
 * negative-acknowledgement (NAK) exchange that decides which packets are sent again. Packets are
 * fixed binary layouts built and read through UDPData: a 2-byte type code, then an optional 8-byte
 * sequence number and, for data, a timestamp, a payload length and the payload. The transport is
 * created by reflection from a configured class name, with JZMQPacketTransfer as the fallback. The
 * partial sender reads chosen byte ranges, slices them into packet payloads and, every 100
 * sequence numbers or at end of data, calls sendThresholdPacket to ask each client for its loss
 * state, then checkRetryOfPacketNaInformation to turn the replies into an outcome code and, on
 * loss, a NakInfo that the send loop reads on its next pass. All state shared between rounds and
 * with other components lives in the cache service, keyed by the task status id.
 */
package com.me.osd.server.multicast;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.multicast.exceptions.MulticastNetworkIssueException;
import com.me.osd.server.multicast.models.NakInfo;
import com.me.osd.server.multicast.models.PacketTimeTracker;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDConfSanitizer;
import com.me.osd.server.util.OSDShareHandler;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.websocket.OSDMulticastClientManager;
import com.me.osd.server.websocket.model.PacketNakInformation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

/**
 * Holds no per-transfer state in fields, only the logger, so calls on the shared instance keep
 * their transfer state in locals and in the cache service.
 */
public class MulticastUtil {

    /**
     * Single shared instance, created lazily by getInstance; the implicit constructor is still
     * public, so other instances can exist.
     */
    private static MulticastUtil multicastUtil = null;
    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");

    /**
     * Synchronized so that two threads making the first call cannot both see null and build
     * separate instances.
     */
    public static synchronized MulticastUtil getInstance() {
        if (multicastUtil == null) {
            multicastUtil = new MulticastUtil();
        }
        return multicastUtil;
    }

    /**
     * Instantiates the class named by getMulticastClassName through its public no-argument
     * constructor; the getConstructor call only checks that such a constructor exists, throwing
     * NoSuchMethodException otherwise. A missing class, a linkage error, a failing settings read,
     * or a class that is not a MulticastPacketTransfer (ClassCastException) is logged and ends in
     * the JZMQPacketTransfer fallback, so these failures do not reach the caller. Each call
     * returns a new transport object.
     */
    public MulticastPacketTransfer getMulticastInstance() throws ClassNotFoundException, Exception {
        MulticastPacketTransfer multicastPacketTransfer = null;

        try {
            Class multicastClass = Class.forName(getMulticastClassName());
            multicastClass.getConstructor();
            Object multicastInstance = multicastClass.newInstance();
            multicastPacketTransfer = (MulticastPacketTransfer) multicastInstance;

            osdMulticastLogger.log(Level.INFO, "MulticastPacketTransfer instance created");
        } catch (ClassNotFoundException ex) {
            osdMulticastLogger.log(Level.SEVERE, "ClassNotFoundException while creating the MulticastPacketTransfer instance", ex);
        } catch (NoClassDefFoundError ex) {
            osdMulticastLogger.log(Level.SEVERE, "NoClassDefFoundError while creating the MulticastPacketTransfer instance", ex);
        } catch (Exception ex) {
            osdMulticastLogger.log(Level.SEVERE, "Exception while creating the MulticastPacketTransfer instance", ex);
        }

        if (multicastPacketTransfer == null) {
            // Use JZMQ as default transport
            multicastPacketTransfer = new JZMQPacketTransfer();
        }
        return multicastPacketTransfer;
    }

    /**
     * Reads MULTICAST_CLASS from the OSD settings file. A missing key yields the JZMQ class name
     * through the default argument, and a value that is blank after trimming is replaced by the
     * same name. Any failure, such as an unreadable settings file, is logged and rethrown, which
     * getMulticastInstance turns into the fallback.
     */
    public String getMulticastClassName() throws Exception {
        try {
            OSDConfSanitizer confValues = new OSDConfSanitizer(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH);
            String multicastClassName = confValues.getValue("MULTICAST_CLASS", "com.me.osd.server.multicast.JZMQPacketTransfer").trim();

            if (multicastClassName.equals("")) {
                multicastClassName = "com.me.osd.server.multicast.JZMQPacketTransfer";
            }

            return multicastClassName;
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Exception while fetching Multicast Class Name : ", e);
            throw e;
        }
    }

    /**
     * Control packets carry only a type code: 1 for the multicast request, 2 for data start, 3 for
     * data stop and 4 for data complete. Data packets use 5 (data) and 6 (repair data), and error
     * acknowledgements use 8 and 9; parseResponsePacket reads the same leading field.
     */
    public byte[] constructMulticastRequestPacket() {
        return constructRequestPacket((short) 1);
    }

    public byte[] constructDataStartPacket() {
        return constructRequestPacket((short) 2);
    }

    public byte[] constructDataCompletePacket() {
        return constructRequestPacket((short) 4);
    }

    public byte[] constructDataStopPacket() {
        return constructRequestPacket((short) 3);
    }

    public byte[] constructMulticastDataPacket(final int packetSize, final long sequenceNo, final byte[] data) {
        return constructDataPacket((short) 5, packetSize, sequenceNo, data);
    }

    public byte[] constructMulticastRDataPacket(final int packetSize, final long sequenceNo, final byte[] data) {
        return constructDataPacket((short) 6, packetSize, sequenceNo, data);
    }

    public byte[] constructMulticastLossErrorAckPacket(final long sequenceNo) {
        return constructErrorAckPacket((short) 8, sequenceNo);
    }

    public byte[] constructMulticastClientErrorAckPacket(final long sequenceNo) {
        return constructErrorAckPacket((short) 9, sequenceNo);
    }

    /**
     * Builds a 2-byte packet: the type code as a short at offset 0, and nothing else.
     */
    private byte[] constructRequestPacket(final short requestType) {
        UDPData requestData = new UDPData(2);
        requestData.put(0, requestType);
        return requestData.bytes;
    }

    /**
     * Builds a 10-byte packet: the type short at offset 0 and the sequence number as a long
     * filling offsets 2 to 9.
     */
    private byte[] constructErrorAckPacket(final short requestType, final long sequenceNo) {
        UDPData requestData = new UDPData(10);
        requestData.put(0, requestType);
        requestData.put(2, sequenceNo);
        return requestData.bytes;
    }

    /**
     * Layout: type at 0 (2 bytes), sequence at 2 (8), send time in milliseconds at 10 (8), payload
     * length as an int at 18 (4), payload from 22. The buffer is packetSize + 10 bytes, so a
     * payload may be at most packetSize - 12 bytes; callers pass at most packetSize - 14. For
     * example, with 1024000, a full 1023986-byte payload ends at byte 1024008 of a 1024010-byte
     * buffer. The buffer size does not depend on data.length, so receivers need the length field
     * to find the real payload end.
     */
    private byte[] constructDataPacket(final short requestType, final int packetSize, final long sequenceNo, byte[] data) {
        UDPData requestData = new UDPData(packetSize + 10);
        requestData.put(0, requestType);
        requestData.put(2, sequenceNo);
        requestData.put(10, System.currentTimeMillis());
        requestData.put(18, data.length);
        requestData.put(22, data);
        return requestData.bytes;
    }

    /**
     * Reads the leading short as RESPONSE_TYPE and adds fields by type: 10, 11 and 12 carry
     * nothing more, 13 and 14 add SEQUENCE_NO from offset 2, and 15 adds SEQUENCE_NO plus
     * DATA_RATE from offset 10. An unknown type is only logged, so the caller still gets a table
     * holding RESPONSE_TYPE alone. Any exception while reading the buffer is logged and rethrown.
     */
    public Hashtable parseResponsePacket(byte[] data) {
        try {
            UDPData responseData = new UDPData(data);
            short responseType = responseData.getShort(0);
            Hashtable<String, Object> responseHash = new Hashtable<>();
            responseHash.put("RESPONSE_TYPE", responseType);

            switch (responseType) {
                case 10, 11, 12 -> {
                    // Don't do anything
                }
                case 13 -> {
                    responseHash.put("SEQUENCE_NO", responseData.getLong(2));
                }
                case 14 -> {
                    responseHash.put("SEQUENCE_NO", responseData.getLong(2));
                }
                case 15 -> {
                    responseHash.put("SEQUENCE_NO", responseData.getLong(2));
                    responseHash.put("DATA_RATE", responseData.getLong(10));
                }
                default ->
                    osdMulticastLogger.log(Level.WARNING, "Invalid binary data passed");
            }
            return responseHash;
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Exception while parsing Response Packet : ", e);
            throw e;
        }
    }

    /**
     * Sends a whole share file in order on port 20001 with a fixed packet size of 1024000, opening
     * with a multicast request packet and ending with a data complete packet. Between packets it
     * polls a Long in the negativeAckCacheName cache. When that Long holds a sequence number other
     * than -1, the stream is reopened and repositioned so that packet is sent again as repair
     * data, and sending continues from there. Failures are caught and reported through
     * MULTICAST_SUCCESS false and MULTICAST_REMARKS instead of being thrown.
     */
    public Hashtable<String, Object> multicastSharedFileCompletely(String serverIP, String multicastIP, String remoteFilePath, String domain, String userName, String password, String negativeAckCacheName, long dataRate) throws Exception {
        Hashtable<String, Object> multicastResultHash = new Hashtable<>();
        MulticastPacketTransfer multicast = null;

        try {
            multicast = getMulticastInstance();

            multicast.createConnection(serverIP, multicastIP, 20001, 2, true, dataRate, 1024000);
            multicast.sendBytes(constructMulticastRequestPacket());

            FileObject fileObject = getSharedFileObject(remoteFilePath, domain, userName, password);

            if (fileObject.exists()) {
                InputStream inputStream = fileObject.getContent().getInputStream();
                // Marks the start of the stream. A NAK reopens the stream and skips forward from
                // its start.
                inputStream.mark(0);

                Queue<byte[]> fileBufferQueue = new LinkedList<>();

                // Each packet reserves 14 bytes, so with the 1024000 packet size a payload slice
                // is 1023986 bytes. The same value turns a sequence number into a byte offset when
                // a NAK is served.
                int packetDataSize = (multicast.packetSize - 14);
                int bytesRead = 0;
                byte[] bytes = new byte[5242810];
                byte[] tmpBytes = null;
                byte[] bytesToSend = null;

                // Numbering starts at 1, so the NAK branch treats packet n's payload as starting
                // at byte (n - 1) * packetDataSize of the file.
                multicast.sequenceNumber = 1L;

                while (true) {
                    Long negAckSequenceNo = getSequenceNoFromCache(negativeAckCacheName);

                    // A null entry (nothing cached) and -1 (the reset value) both mean no NAK.
                    // Example: a NAK for sequence 3 with 1023986-byte slices skips 2 * 1023986 =
                    // 2047972 bytes on a fresh stream. Queued slices are discarded because they
                    // follow the old position, and the cache is reset to -1 so the same NAK is not
                    // acted on twice.
                    if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
                        osdMulticastLogger.log(Level.INFO, "Negative Acknowledgement found for Sequence No : {0}", negAckSequenceNo);

                        inputStream.close();
                        inputStream = fileObject.getContent().getInputStream();
                        inputStream.skip(getNoOfBytesToSkip(negAckSequenceNo - 1, packetDataSize));
                        fileBufferQueue = new LinkedList();
                        resetSequenceNoInCache(negativeAckCacheName);
                    }

                    // Reads only when fewer than two slices wait, so reading stays just ahead of
                    // sending; because of short-circuit evaluation, no read happens otherwise. A
                    // read is cut into packetDataSize slices with a shorter last one: 5242810
                    // bytes become five 1023986-byte slices and one of 122880 bytes.
                    if ((fileBufferQueue.size() < 2) && (bytesRead = inputStream.read(bytes)) != -1) {
                        for (int i = 0; i < bytesRead; i += packetDataSize) {
                            int dataSize = 0;

                            if (bytesRead > i + packetDataSize) {
                                dataSize = packetDataSize;
                            } else {
                                dataSize = bytesRead - i;
                            }

                            tmpBytes = new byte[dataSize];
                            System.arraycopy(bytes, i, tmpBytes, 0, dataSize);
                            fileBufferQueue.add(tmpBytes);
                        }

                        bytes = new byte[5242810];
                    }

                    // An empty queue here means the stream returned -1 with nothing left buffered.
                    // The data complete packet then ends the transfer, and the method returns
                    // success.
                    tmpBytes = fileBufferQueue.poll();

                    if (tmpBytes == null) {
                        bytesToSend = constructDataCompletePacket();

                        multicast.sendBytes(bytesToSend);

                        multicastResultHash.put("MULTICAST_SUCCESS", true);
                        multicastResultHash.put("MULTICAST_REMARKS", "Multicast Completed Successfully");

                        return multicastResultHash;
                    }

                    // negAckSequenceNo still holds this pass's cache value, so only the first
                    // slice after a rewind goes out as repair data (type 6) under the NAK's
                    // number. Numbering then resumes at that number + 1; for example, NAK 3 makes
                    // the following packets 4, 5 and so on.
                    if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
                        bytesToSend = constructMulticastRDataPacket(multicast.packetSize, negAckSequenceNo, tmpBytes);

                        multicast.sequenceNumber = negAckSequenceNo + 1;
                    } else {
                        bytesToSend = constructMulticastDataPacket(multicast.packetSize, multicast.sequenceNumber, tmpBytes);

                        multicast.sequenceNumber++;
                    }

                    multicast.sendBytes(bytesToSend);
                }
            } else {
                osdMulticastLogger.log(Level.WARNING, "Share file not available");

                multicastResultHash.put("MULTICAST_SUCCESS", false);
                multicastResultHash.put("MULTICAST_REMARKS", "Share file not available");
            }
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Exception occurred during Multicasting..." + e);

            multicastResultHash.put("MULTICAST_SUCCESS", false);
            multicastResultHash.put("MULTICAST_REMARKS", e.getMessage());
        } finally {
            // Runs for the success return inside the loop as well as for the failure and
            // missing-file paths, so the transport is closed on all of them.
            if (multicast != null) {
                multicast.closeConnection();
            }
        }

        return multicastResultHash;
    }

    /**
     * Sends only the byte ranges in bytesToRead, read as pairs of inclusive start and end offsets.
     * For example, {0, 999, 5000, 5999} sends bytes 0-999 then 5000-5999 as one continuous payload
     * stream. Settings can override the transport and timing defaults. After each window of 100
     * sequence numbers, or when data runs out, it asks the clients of taskStatusId for their loss
     * state, then resumes, rewinds for a NAK, ends or aborts. An abort or other failure is
     * reported through MULTICAST_SUCCESS false in the returned table.
     */
    public Hashtable<String, Object> multicastSharedFilePartially(Long taskID, Long taskStatusId, ArrayList<Long> deploymentIds, String serverIP, String multicastIP, String remoteFilePath, String domain, String userName, String password, String negativeAckCacheName, Long[] bytesToRead, String dataCompletionCacheName, String dataAckCacheName, String dataRateCacheName, long dataRate) throws Exception {
        Hashtable<String, Object> multicastResultHash = new Hashtable<String, Object>();
        MulticastPacketTransfer multicast = null;
        OSDShareHandler osdShareHandler = null;
        
        // Runs before the try block, so a null bytesToRead throws to the caller before any
        // connection is made.
        for(long offset : bytesToRead){
        	osdMulticastLogger.log(Level.INFO, "Image Offset : {0}", offset);
        }

        // count and bytesSent tally successful sends for the closing log. seqNoSent is the last
        // sequence number handed to the transport, and lastSeqNo is the end of the last completed
        // window of 100, which the NAK rewind returns to.
        long count = 0;
        long seqNoSent = 0;
        // Defaults, used unless a settings key below overrides them; the sleep values are
        // milliseconds, as passed to Thread.sleep.
        long maxMulticastRetry = 5L;
        long nakRetrySleepTime = 5000L;
        long multicastNakSleepFactor = 1L;
        long lastSeqNo = 0;
        long sleepTime = 5L;
        int multicastPort = 20001;
        int packetSize = 1024000;

        try {
            multicast = getMulticastInstance();

            OSDConfSanitizer confValues = new OSDConfSanitizer(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH);

            // MULTICAST_IP replaces the given address only when it is not listed in
            // MULTICAST_IP_LIST. The list is split on commas and its entries are compared exactly
            // as split, with no trimming of individual entries.
            if (confValues.containsKey("MULTICAST_IP")) {
                String customMulticastIP = confValues.getValue("MULTICAST_IP", multicastIP);

                // Get the Multicast IP List.
                String multicastIPListStr = confValues.getValue("MULTICAST_IP_LIST", "").trim();
                List multicastIPList = Arrays.asList(multicastIPListStr.split(","));
                if (!multicastIPList.contains(customMulticastIP)) {
                    multicastIP = customMulticastIP;
                }
            }

            // Each override falls back to its default when the configured value is out of range.
            // Packet size, retry count and sleep factor must be positive, while the packet
            // interval and the NAK retry interval may be zero but not negative. The server IP
            // override is used only when OSDUtil.validateIP accepts it.
            if (confValues.containsKey("MULTICAST_PORT")) {
                multicastPort = confValues.getValue("MULTICAST_PORT", multicastPort);
            }
            if (confValues.containsKey("MULTICAST_PACKET_SIZE")) {
                packetSize = confValues.getValue("MULTICAST_PACKET_SIZE", packetSize);
                packetSize = (packetSize <= 0) ? 1024000 : packetSize;
            }
            if (confValues.containsKey("MULTICAST_SERVER_IP")) {
                String customServerIP = confValues.getValue("MULTICAST_SERVER_IP", serverIP);
                serverIP = (OSDUtil.getInstance().validateIP(customServerIP)) ? customServerIP : serverIP;
            }
            if (confValues.containsKey("MULTICAST_PACKET_INTERVAL_TIME")) {
                sleepTime = confValues.getValue("MULTICAST_PACKET_INTERVAL_TIME", sleepTime);
                sleepTime = (sleepTime < 0) ? 5L : sleepTime;
            }
            if (confValues.containsKey("MULTICAST_RETRY_COUNT")) {
                maxMulticastRetry = confValues.getValue("MULTICAST_RETRY_COUNT", maxMulticastRetry);
                maxMulticastRetry = (maxMulticastRetry <= 0) ? 5L : maxMulticastRetry;
            }
            if (confValues.containsKey("MULTICAST_NACK_RETRY_TIME_INTERVAL")) {
                nakRetrySleepTime = confValues.getValue("MULTICAST_NACK_RETRY_TIME_INTERVAL", nakRetrySleepTime);
                nakRetrySleepTime = (nakRetrySleepTime < 0) ? 5000L : nakRetrySleepTime;
            }
            if (confValues.containsKey("MULTICAST_NACK_SLEEP_FACTOR")) {
                multicastNakSleepFactor = confValues.getValue("MULTICAST_NACK_SLEEP_FACTOR", multicastNakSleepFactor);
                multicastNakSleepFactor = (multicastNakSleepFactor <= 0) ? 1L : multicastNakSleepFactor;
            }

            multicast.createConnection(serverIP, multicastIP, multicastPort, 1, true, dataRate, packetSize);

            osdMulticastLogger.log(Level.INFO, "Server IP : {0}, Multicast IP : {1}, Multicast Port : {2}", new Object[]{serverIP, multicastIP, multicastPort});

            osdMulticastLogger.log(Level.INFO, "Share : {0} : {1} : {2}", new Object[]{remoteFilePath, domain, userName});
            // A multicast request packet (type 1) opens the session before the file is even
            // checked.
            multicast.sendBytes(constructMulticastRequestPacket());

            osdMulticastLogger.log(Level.INFO, "Data Start Packet Sent");

            // The share handler is opened here and closed in the finally block after the
            // transport.
            osdShareHandler = new OSDShareHandler(remoteFilePath, domain, userName, password);
            if (osdShareHandler.isFileExists()) {
                osdMulticastLogger.log(Level.INFO, "File size : {0}", osdShareHandler.getFileSize());

                osdShareHandler.mark(-1);

                Queue<byte[]> fileBufferQueue = new LinkedList<byte[]>();

                // As in the full-file sender, each payload slice is packetSize - 14 bytes, and NAK
                // sequence numbers map to offsets in multiples of it.
                int packetDataSize = (multicast.packetSize - 14);
                int bytesRead = 0;
                byte[] bytes = new byte[5242810];
                byte[] tmpBytes = null;
                byte[] bytesToSend = null;
                // oldData holds a tail shorter than one slice, so it can be joined with the next
                // read instead of becoming a short packet straight away.
                byte[] oldData = null;

                multicast.sequenceNumber = 1L;
                // totalBytesRead tracks the absolute file position, not a count of payload bytes,
                // and each skip is added to it.
                long totalBytesRead = 0;
                // Index of the start element of the current pair in bytesToRead; it is only ever
                // set to even values.
                int byteArrayPosition = 0;
                // End sequence of the NAK being served, -1 when there is none; sending that
                // sequence triggers the rewind in the threshold block.
                long NAK_ACK_END = -1L;

                long bytesSent = 0;
                long bytesAddedToQ = 0;

                // Positions the stream at the first range start, and totalBytesRead starts there
                // too, which the range checks below rely on.
                if (bytesToRead != null && bytesToRead.length != 0 && bytesToRead[0] != 0) {
                    osdShareHandler.skip(bytesToRead[0]);
                    totalBytesRead = bytesToRead[0];
                }

                NakInfo nakInfo = null;
                boolean isFileContentEnd = false;

                while (true) {
                    // Reallocated on each pass because the range logic below may replace it with a
                    // shorter array.
                    bytes = new byte[5242810];
                    isFileContentEnd = false;

                    // The threshold check writes a NakInfo into the cache. It is read once per
                    // pass and reset after use, so each NakInfo is applied once.
                    nakInfo = getNakInfoFromCache(negativeAckCacheName);

                    if (nakInfo != null) {
                        osdMulticastLogger.log(Level.INFO, "Negative Acknowledgement found for sequence number");

                        NAK_ACK_END = nakInfo.getEndRange();

                        osdShareHandler = osdShareHandler.getNewInputStream();

                        // startRange - 1 payload slices come before the first missed packet. For
                        // example, startRange 151 with 1023986-byte slices gives 150 * 1023986 =
                        // 153597900 bytes of payload.
                        long bytesToSkip = getNoOfBytesToSkip(nakInfo.getStartRange() - 1, packetDataSize);

                        // Maps an offset within the concatenated ranges to a file offset: a pair
                        // either contains it, giving start + remainder, or its length end - start
                        // + 1 is subtracted and the next pair is tried. Example with {0, 999,
                        // 5000, 5999} and 1500: 1500 exceeds the first range, leaving 1500 - 1000
                        // = 500, and 5000 + 500 = 5500 lies in the second range. The stream
                        // therefore skips to 5500, and byteArrayPosition becomes 2.
                        for (int i = 1; i < bytesToRead.length; i = i + 2) {
                            long bytesSkipped = bytesToRead[i - 1];

                            if ((bytesSkipped + bytesToSkip) < bytesToRead[i]) {
                                bytesToSkip = (bytesSkipped + bytesToSkip);
                                byteArrayPosition = i - 1;
                                break;
                            } else {
                                bytesToSkip = (bytesToSkip - (bytesToRead[i] - bytesToRead[i - 1] + 1));
                            }
                        }

                        osdMulticastLogger.log(Level.INFO, "Bytes skipped for Negative ACK: {0}", bytesToSkip);

                        osdShareHandler.skip(bytesToSkip);

                        totalBytesRead = bytesToSkip;

                        // Slices and carry-over from the old position are dropped, so the next
                        // read starts at the NAK's first packet.
                        fileBufferQueue = new LinkedList();
                        resetNakInfoFromCache(negativeAckCacheName);
                        oldData = null;
                    }

                    osdMulticastLogger.log(Level.INFO, "Current ByteArrayPosition: {0}", byteArrayPosition);

                    // On reaching one past the current end, and only when another pair follows,
                    // the code moves to the next pair by skipping the gap start - previousEnd - 1.
                    // With {0, 999, 5000, 5999}, at position 1000 the stream skips 4000 bytes to
                    // reach 5000.
                    if ((bytesToRead != null) && (bytesToRead.length != 0)) {
                        if (totalBytesRead == (bytesToRead[byteArrayPosition + 1] + 1)&& (byteArrayPosition + 2) < bytesToRead.length) {
                            byteArrayPosition = byteArrayPosition + 2;
                            osdShareHandler.skip((bytesToRead[byteArrayPosition] - bytesToRead[byteArrayPosition - 1] - 1));

                            osdMulticastLogger.log(Level.INFO, "Bytes Skipped : {0}", bytesToRead[byteArrayPosition] - bytesToRead[byteArrayPosition - 1] - 1);

                            totalBytesRead = totalBytesRead + (bytesToRead[byteArrayPosition] - bytesToRead[byteArrayPosition - 1] - 1);
                        }
                        // Shrinks the buffer so a read never crosses the current range end; for
                        // example, at 5000 with end 5999 the buffer is 1000 bytes. Past the end of
                        // the last pair the size works out to 0, which gives an empty buffer, so
                        // reads of 0 bytes are handled below.
                        if ((bytesToRead[byteArrayPosition + 1] - totalBytesRead) < 5242810L) {
                            int byteValue = (int) (bytesToRead[byteArrayPosition + 1] + 1 - totalBytesRead);
                            byteValue = Math.min(byteValue, 5242810);
                            bytes = new byte[byteValue];
                        }
                    }

                    osdMulticastLogger.log(Level.INFO, "Calculate reading buffer size is: {0} with fileBufferQueueSize: {1}", new Object[]{bytes.length,fileBufferQueue.size()});

                    // Reads only while fewer than two slices are queued. When no read happens,
                    // bytesRead keeps the previous pass's value, and the end-of-content test below
                    // also sees it.
                    if ((fileBufferQueue.size() < 2) && (bytesRead = osdShareHandler.read(bytes)) != -1) {
                        osdMulticastLogger.log(Level.FINE, "Bytes read from the file is: {0}", bytesRead);
                        totalBytesRead += bytesRead;
                        int i = 0;

                        // A carry-over longer than one slice first gives up a full slice and keeps
                        // the rest.
                        if (oldData != null && oldData.length > packetDataSize) {
                            tmpBytes = new byte[packetDataSize];
                            System.arraycopy(oldData, 0, tmpBytes, 0, packetDataSize);

                            fileBufferQueue.add(tmpBytes);
                            bytesAddedToQ = bytesAddedToQ + tmpBytes.length;
                            tmpBytes = new byte[oldData.length - packetDataSize];
                            System.arraycopy(oldData, packetDataSize, tmpBytes, 0, oldData.length - packetDataSize);
                            oldData = new byte[tmpBytes.length];
                            System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
                        }

                        // If the new read can fill the carry-over to a full slice, its first
                        // packetDataSize - oldData.length bytes complete that slice, and slicing
                        // of this read starts after them. Example: a 300000-byte carry-over with
                        // 1023986-byte slices takes 723986 bytes from the read.
                        if ((oldData != null) && (bytesRead >= (packetDataSize - oldData.length))&& (bytesRead != 0)) {
                            tmpBytes = new byte[packetDataSize];
                            System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
                            System.arraycopy(bytes, 0, tmpBytes, oldData.length, (packetDataSize - oldData.length));
                            fileBufferQueue.add(tmpBytes);
                            bytesAddedToQ = bytesAddedToQ + tmpBytes.length;
                            i = packetDataSize - oldData.length;
                            oldData = null;
                        }

                        // Full slices are queued. A short tail becomes the carry-over or is
                        // combined with an existing one, either splitting into a full slice plus a
                        // remainder or, when the total stays under one slice, simply growing the
                        // carry-over.
                        for (; i < bytesRead; i += packetDataSize) {
                            int dataSize = 0;

                            if (bytesRead > i + packetDataSize) {
                                dataSize = packetDataSize;
                            } else {
                                dataSize = bytesRead - i;
                            }

                            if (dataSize == packetDataSize) {
                                tmpBytes = new byte[dataSize];
                                System.arraycopy(bytes, i, tmpBytes, 0, dataSize);
                                fileBufferQueue.add(tmpBytes);
                                bytesAddedToQ = bytesAddedToQ + tmpBytes.length;
                            } else {
                                if (oldData == null) {
                                    oldData = new byte[dataSize];
                                    System.arraycopy(bytes, i, oldData, 0, dataSize);
                                } else if (dataSize + oldData.length > packetDataSize) {
                                    tmpBytes = new byte[packetDataSize];

                                    System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
                                    System.arraycopy(bytes, 0, tmpBytes, oldData.length, (packetDataSize - oldData.length));

                                    fileBufferQueue.add(tmpBytes);
                                    bytesAddedToQ = bytesAddedToQ + tmpBytes.length;
                                    tmpBytes = new byte[(dataSize + oldData.length) - packetDataSize];

                                    System.arraycopy(bytes, (packetDataSize - oldData.length), tmpBytes, 0, (dataSize + oldData.length) - packetDataSize);

                                    oldData = new byte[tmpBytes.length];

                                    System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
                                } else {
                                    tmpBytes = new byte[dataSize + oldData.length];
                                    System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
                                    System.arraycopy(bytes, 0, tmpBytes, oldData.length, dataSize);
                                    oldData = new byte[tmpBytes.length];
                                    System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
                                }
                            }

                        }
                        // A zero-byte read comes from the empty end-of-ranges buffer, and logging
                        // is skipped for it.
                        if(bytesRead != 0){
                        osdMulticastLogger.log(Level.INFO, "Bytes read : {0}", bytesRead);
                        osdMulticastLogger.log(Level.INFO, "Total Bytes read : {0}", totalBytesRead);
                        osdMulticastLogger.log(Level.INFO, "Bytes added to Q : {0}", bytesAddedToQ);
                        osdMulticastLogger.log(Level.INFO, "Old data : {0}", oldData == null ? 0 : oldData.length);
                        }
                    }

                    tmpBytes = fileBufferQueue.poll();

                    if (tmpBytes != null) {
                        // Retransmissions here use the ordinary data packet type (5), numbered
                        // with the NAK's start. Later packets continue from start + 1, because
                        // nakInfo is null on the following passes once the cache is reset.
                        if (nakInfo != null) {
                            osdMulticastLogger.log(Level.FINE, "Going to send RData packet for Sequence No : {0}", nakInfo.getStartRange());
                            bytesToSend = constructMulticastDataPacket(multicast.packetSize, nakInfo.getStartRange(), tmpBytes);
                            seqNoSent = nakInfo.getStartRange();
                            multicast.sequenceNumber = nakInfo.getStartRange() + 1;
                        } else {
                            osdMulticastLogger.log(Level.FINE, "Going to send Data packet for Sequence No : {0}", multicast.sequenceNumber);
                            bytesToSend = constructMulticastDataPacket(multicast.packetSize, multicast.sequenceNumber, tmpBytes);
                            // seqNoSent goes up with each normal packet before the send, so it
                            // also counts packets whose send reports failure.
                            seqNoSent += 1;
                            multicast.sequenceNumber++;
                        }

                        // Re-parsed only to log the sequence number and to add the payload length
                        // field at offset 18 to bytesSent.
                        UDPData data = new UDPData(bytesToSend);

                        boolean isSent = multicast.sendBytes(bytesToSend);

                        if (isSent) {
                            osdMulticastLogger.log(Level.FINE, "Success Sequence Number Sent : {0}", data.getLong(2));
                            osdMulticastLogger.log(Level.FINE, "Bytes Sent : {0}", data.getInt(18));
                            bytesSent = bytesSent + data.getInt(18);
                            count++;
                        } else {
                            osdMulticastLogger.log(Level.INFO, "Failure Sequence Number Sent : {0}", data.getLong(2));
                        }

                        // Pauses sleepTime milliseconds after every send attempt to pace the
                        // stream.
                        Thread.sleep(sleepTime);
                    } else if (oldData != null) {
                        fileBufferQueue.add(oldData);
                        bytesAddedToQ = bytesAddedToQ + oldData.length;
                        oldData = null;
                    } else {
                        if (getDataCompletionFromCache(dataCompletionCacheName)) {
                            break;
                        }
                    }
                    // Data is exhausted when nothing is queued, nothing is carried over and the
                    // latest read returned 0 or -1.
                    isFileContentEnd = ((fileBufferQueue.size() == 0)&&(oldData == null)&&(bytesRead <= 0));
                    // Records the window boundary in lastSeqNo at every multiple of 100 and at end
                    // of data; it is the rewind target after a NAK.
                    if ((seqNoSent % 100 == 0 )||isFileContentEnd ) {
                    	osdMulticastLogger.log(Level.INFO, "Entering window threshold with taskId as: {0}", taskID);
                        lastSeqNo = seqNoSent;
                    }

                    // Negative Ack check and Group Leave Request.
                    if (seqNoSent != 0 && (seqNoSent == NAK_ACK_END || (seqNoSent % 100 == 0) || isFileContentEnd)) {
                        osdMulticastLogger.log(Level.FINE, "Going to check for packet loss, with taskId: {0}", taskID);
                        osdMulticastLogger.log(Level.INFO, "Current NAK end range: {0}", NAK_ACK_END);
                        // Once the NAK's end range has been resent, the stream is moved back to
                        // the end of the current window. Example: after packet 200, a NAK for
                        // 151-170 resends 151 to 170. At 170 the stream skips 200 slices' worth of
                        // range data, and a following outcome 3 sets numbering back to 201.
                        if (seqNoSent == NAK_ACK_END) {
                            osdMulticastLogger.log(Level.FINE, "Clear the queue after sending negative ack");
                            osdShareHandler = osdShareHandler.getNewInputStream();
                            long bytesToSkip = getNoOfBytesToSkip(lastSeqNo, packetDataSize);
                            for (int i = 1; i < bytesToRead.length; i = i + 2) {
                                long bytesSkipped = bytesToRead[i - 1];
                                if ((bytesSkipped + bytesToSkip) < bytesToRead[i]) {
                                    bytesToSkip = (bytesSkipped + bytesToSkip);
                                    byteArrayPosition = i - 1;
                                    break;
                                } else {
                                    bytesToSkip = (bytesToSkip - (bytesToRead[i] - bytesToRead[i - 1] + 1));
                                }
                            }
                            osdMulticastLogger.log(Level.INFO, "Bytes skipped after Negative ACK: {0}", bytesToSkip);
                            osdShareHandler.skip(bytesToSkip);
                            totalBytesRead = bytesToSkip;
                            fileBufferQueue = new LinkedList();
                            oldData = null;
                        }
                        try {
                            // Works on a copy of the cached client list, which sendThresholdPacket
                            // shortens as clients answer.
                            List<Long> clientIds = getClientIdsFromCache(taskStatusId);
                            osdMulticastLogger.log(Level.FINE, "Clients are there in current multicast seession: {0}" + " and the clients are: {1} and the hashCode is: {2}", new Object[]{taskID, Arrays.toString(clientIds.toArray()), clientIds.hashCode()});
                            // stopDeploymentTask is called with false and its result inverted. A
                            // true result ends the loop, after which the data complete packet is
                            // sent.
                            boolean isTaskDeploymentsRunning = !OSDTaskProcessUtil.getInstance().stopDeploymentTask(taskID, deploymentIds, false);
                            if (isTaskDeploymentsRunning) {
                                // seqNoSent is passed as both the current and the last sequence
                                // number. The first is rounded up to a window number, and the
                                // second goes into the data complete request at end of data.
                                short status = sendThresholdPacket(clientIds, seqNoSent, taskStatusId, isFileContentEnd, seqNoSent, maxMulticastRetry, nakRetrySleepTime, multicastNakSleepFactor);
                                // Status 2 means no client is left, so the transfer aborts with
                                // MulticastNetworkIssueException. It is rethrown past the generic
                                // catch below and reported by the outer catch.
                                if (status == 2) {
                                    osdMulticastLogger.log(Level.INFO, "All agent having network issue going to exit from multicast");
                                    throw new MulticastNetworkIssueException("MULTICAST-NETWORK-ERROR-01");
                                } else if (status == 1) {
                                    HashMap<String, PacketNakInformation> mapOfPacketNakInformation = OSDAgentUtil.getInstance().getPacketNakInformationFromCache(taskStatusId);
                                    short result = checkRetryOfPacketNaInformation(mapOfPacketNakInformation, lastSeqNo, taskStatusId);
                                    if (result == 3) {
                                        osdMulticastLogger.log(Level.INFO, "Agents revised the current window packets correctly window number: {0}", lastSeqNo);
                                        seqNoSent = lastSeqNo;
                                        multicast.sequenceNumber = seqNoSent + 1;
                                        removeAllCacheInstanceForCurrentSession(taskStatusId);
                                    } else if (result == 4) {
                                        osdMulticastLogger.log(Level.INFO, "Some packet had lost in agent. Going to get increase retry count for those who missed the packet");
                                        updateRetryCountOfPacketNakInformation(taskStatusId);
                                    } else if (result == 2) {
                                        osdMulticastLogger.log(Level.INFO, "All agent having network issue going to exit from multicast");
                                        throw new MulticastNetworkIssueException("MULTICAST-NETWORK-ERROR-02");
                                    } else if (result == 5) {
                                        osdMulticastLogger.log(Level.INFO, "Multicast completed with sequence number of: {0}", seqNoSent);
                                        break;
                                    }
                                }
                            } else {
                                osdMulticastLogger.log(Level.INFO, "Acknowledgement failed for Sequence number : {0}" + " or None of the deployment is running", seqNoSent);
                                break;
                            }

                        } catch (MulticastNetworkIssueException multicastNetworkIssueException) {
                            throw multicastNetworkIssueException;
                        } catch (Exception e) {
                            osdMulticastLogger.log(Level.WARNING, "Caught exception in windowThresholdCheck: {0}", e);
                        }
                    }
                }

                osdMulticastLogger.log(Level.INFO, "Count : {0}", count);
                osdMulticastLogger.log(Level.INFO, "Bytes Sent : {0}", bytesSent);

                bytesToSend = constructDataCompletePacket();

                osdMulticastLogger.log(Level.INFO, "Data Complete Packet Sent");

                multicastResultHash.put("MULTICAST_SUCCESS", true);
                multicastResultHash.put("MULTICAST_REMARKS", "Multicast Completed Successfully");
                multicast.sendBytes(bytesToSend);
            } else {
                osdMulticastLogger.log(Level.WARNING, "Share file not available");

                // A missing file still ends the session for clients, with a data stop packet.
                byte[] bytesToSend = constructDataStopPacket();

                multicast.sendBytes(bytesToSend);

                multicastResultHash.put("MULTICAST_SUCCESS", false);
                multicastResultHash.put("MULTICAST_REMARKS", "Share file not available");
            }
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Exception occurred during Multicasting...:{0}", e);

            multicastResultHash.put("MULTICAST_SUCCESS", false);
            // Prefers the cause's message when the exception wraps another.
            multicastResultHash.put("MULTICAST_REMARKS", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } finally {
            if (multicast != null) {
                multicast.closeConnection();
            }
            if (osdShareHandler != null) {
                osdShareHandler.close();
            }
        }

        return multicastResultHash;
    }

    /**
     * Resolves the path through Commons VFS with a static authenticator holding the domain, user
     * and password. Resolving does not require the file to exist; callers check that themselves.
     */
    public FileObject getSharedFileObject(String remoteFilePath, String domain, String userName, String password) throws Exception {
        try {
            // Creating UserAuthenticator object with user details.
            UserAuthenticator auth = new StaticUserAuthenticator(domain, userName, password);
            FileSystemOptions opts = new FileSystemOptions();
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);

            // Getting Shared Path object for copying files.
            return VFS.getManager().resolveFile(remoteFilePath, opts);
        } catch (FileSystemException e) {
            osdMulticastLogger.log(Level.WARNING, "Exception while getting Shared file Object : ", e);
            throw e;
        }
    }

    /**
     * Returns the cached NAK sequence number as a Long; resetSequenceNoInCache writes -1 to mark
     * it handled.
     */
    public Long getSequenceNoFromCache(String cacheName) throws Exception {
        return ((Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2));
    }

    public void resetSequenceNoInCache(String cacheName) throws Exception {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, -1L, 2);
    }

    /**
     * Multiplies a count of slices by the slice size, e.g. 2 * 1023986 = 2047972; a null
     * sequenceNo fails on unboxing.
     */
    public long getNoOfBytesToSkip(Long sequenceNo, int packetSize) throws Exception {
        return sequenceNo * packetSize;
    }

    /**
     * Unboxes the cached Boolean, so an empty entry throws NullPointerException rather than
     * reading as false.
     */
    public boolean getDataCompletionFromCache(String cacheName) throws Exception {
        return ((Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2));
    }

    public Long getDataAckFromCache(String cacheName) throws Exception {
        return ((Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2));
    }

    /**
     * Stores 0 under cacheName as the reset data acknowledgement value.
     */
    public void resetDataAckCache(String cacheName) throws Exception {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, 0L, 2);
    }

    /**
     * Turns a data rate into a sleep time by integer division of 1024000: a rate of 512000 gives
     * 2, any rate above 1024000 gives 0, and a rate of 0 keeps the default of 1. The cached value
     * is unboxed for the comparison, so a missing entry throws.
     */
    public long getSleepTimeFromDataRate(String cacheName) throws Exception {
        Long dataRate = ((Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2));

        long sleepTime = 1;

        if (dataRate != 0) {
            sleepTime = 1024000L / dataRate;

            osdMulticastLogger.log(Level.INFO, "Data Rate Received : {0}", dataRate);

            osdMulticastLogger.log(Level.INFO, "Sleep Time Changed to : {0}", sleepTime);
        }

        return sleepTime;
    }

    /**
     * Integer arithmetic truncates: 1024000 bytes give 8192 kilobits, and 100 bytes give 0.
     */
    public long convertBytesToKiloBits(long bytes) {
        return (bytes * 8) / 1000;
    }

    /**
     * Folds the clients' PacketNakInformation into one outcome code. Clients flagged for removal
     * get a group leave request and are dropped from the map, which is saved back to the cache;
     * opcode 17 marks a client that has finished. Example: start ranges -1, 120 and 140 with end
     * ranges -1, 130 and 160 put a NakInfo of 120 to 160 in the cache and return 4.
     */
    public short checkRetryOfPacketNaInformation(HashMap<String, PacketNakInformation> packetNakInformationHashMap, long lastSeq, long taskStatusId) throws Exception {
        long leastStart = Long.MIN_VALUE;
        long mostEnd = -1L;
        long totalAgentSize = packetNakInformationHashMap.size();
        long completedAgentSize = 0;
        osdMulticastLogger.log(Level.FINE, "Checking PacketNakInformation retry count for all client");
        List<Long> clientsToRemove;
        List<String> agentRemoveList;
        if (packetNakInformationHashMap.size() > 0) {
            clientsToRemove = new ArrayList<Long>();
            agentRemoveList = new ArrayList<String>();
            for (Map.Entry<String, PacketNakInformation> entry : packetNakInformationHashMap.entrySet()) {
                if (entry.getValue().isToRemoveAgent()) {
                    clientsToRemove.add(entry.getValue().getClientId());
                    agentRemoveList.add(entry.getKey());
                }
                if (entry.getValue().getOpCode() == 17){
                	completedAgentSize +=1;
                }
            }

            if (clientsToRemove.size() > 0) {
                osdMulticastLogger.log(Level.INFO, "For these clients: {0}, going to send group leave request because they had reached max retry", clientsToRemove.toArray());
                thresholdNotRespondedAgentRemover(clientsToRemove, taskStatusId, I18N.getMsg("osd.task.common.MULTICAST_RETRY_EXCEED_REASON"));
            }
            if (agentRemoveList.size() > 0) {
                for (String key : agentRemoveList) {
                    packetNakInformationHashMap.remove(key);
                }
                OSDAgentUtil.getInstance().setPacketNakInformationInCache(taskStatusId, packetNakInformationHashMap);
            }
            if (packetNakInformationHashMap.isEmpty()) {
                osdMulticastLogger.log(Level.WARNING, "PacketNakInformation map is empty, Responses are not received from agent");
                return 2;
            }

            leastStart = getLeastStartRange(new ArrayList<PacketNakInformation>(packetNakInformationHashMap.values()));
            mostEnd = getMostEndRange(new ArrayList<PacketNakInformation>(packetNakInformationHashMap.values()));
        }
        // Completion (5) compares against the agent count taken before removals, so every original
        // agent must have reported opcode 17. Otherwise, -1 (no remaining client reports a missing
        // packet) gives 3, and an empty map on entry leaves leastStart at Long.MIN_VALUE and gives
        // 2.
        if (leastStart == -1L && totalAgentSize == completedAgentSize){
        	osdMulticastLogger.log(Level.FINE, "Found less value as -1 and completedAgentSize is gets matched with totalAgentSize {0}", totalAgentSize);
        	return 5;
        }else if (leastStart == -1L) {
            return 3;
        } else if (leastStart == Long.MIN_VALUE) {
            osdMulticastLogger.log(Level.WARNING, "PacketNakInformation map is empty, Responses are not received from agent");
            return 2;
        } else {
            constructNakResponseAndWriteIntoCache(leastStart, mostEnd, lastSeq, taskStatusId);
            return 4;
        }
    }

    /**
     * Updates the retry information of PacketNakInformation
     * @param taskStatusId
     */
    private void updateRetryCountOfPacketNakInformation(final long taskStatusId) {
        // Only clients reporting a missing range (start range 0 or more) have their retry count
        // raised, and the map is written back so the cache holds the new counts.
        HashMap<String, PacketNakInformation> nakInformationHashMap = OSDAgentUtil.getInstance().getPacketNakInformationFromCache(taskStatusId);
        if (nakInformationHashMap != null) {
            for (Map.Entry<String, PacketNakInformation> entry : nakInformationHashMap.entrySet()) {
                if (entry.getValue().getStartRange() >= 0) {
                    entry.getValue().incrementRetry();
                }
            }
            OSDAgentUtil.getInstance().setPacketNakInformationInCache(taskStatusId, nakInformationHashMap);
        }
    }

    /**
     * Drops the per-task NAK response map, so the next window starts without the previous window's
     * client reports.
     */
    private void removeAllCacheInstanceForCurrentSession(final long taskStatusId) {
        osdMulticastLogger.log(Level.INFO, "Going to remove Nak response from cache and the current clientIds are: {0}", Arrays.toString(getClientIdsFromCache(taskStatusId).toArray()));
        String cacheKey = taskStatusId + "_" + "MULTICAST_AGENT_NAK_RESPONSE";
        ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheKey, 2);
    }

    /**
     * Writes the NakInfo under the sequence number cache name that OSDAgentUtil derives for the
     * task status id; the send loop reads NakInfo from the cache name it was given, on its next
     * pass.
     */
    private void constructNakResponseAndWriteIntoCache(final long startRange, final long endRange, final long lastSeqNo, final long currentTaskStatusId) throws Exception {
        NakInfo nakInfo = new NakInfo(startRange, endRange, lastSeqNo);
        osdMulticastLogger.log(Level.INFO, "Packets missed in client and the clients send those range the start and end range are {0} - {1}", new Object[]{startRange, endRange});
        ApiFactoryProvider.getCacheAccessAPI().putCache(OSDAgentUtil.getInstance().getMulticastSequenceNoCacheName(currentTaskStatusId), nakInfo, 2);
    }

    /**
     * Sorts by start range and returns the first non-negative one, so -1 reports (no loss) are
     * passed over. It returns -1 when no client reports a loss and Long.MIN_VALUE for an empty
     * list; for example, starts -1, 250 and 180 give 180. The sort reorders the passed list, and
     * Math.toIntExact throws if two starts differ by more than an int can hold.
     */
    private long getLeastStartRange(List<PacketNakInformation> packetLossInformation) {
        if (packetLossInformation.isEmpty()) {
            return Long.MIN_VALUE;
        }
        packetLossInformation.sort((o1, o2) -> Math.toIntExact(o1.getStartRange() - o2.getStartRange()));
        long leastPositive = Long.MAX_VALUE;
        int leastNegative = -1;
        for (PacketNakInformation information : packetLossInformation) {
            if (information.getStartRange() >= 0) {
                leastPositive = information.getStartRange();
                break;
            }
        }
        return leastPositive != Long.MAX_VALUE ? leastPositive : leastNegative;
    }

    /**
     * Largest end range over all clients, including clients reporting no loss; Long.MIN_VALUE for
     * an empty list.
     */
    private long getMostEndRange(List<PacketNakInformation> packetLossInformation) {
        if (packetLossInformation.isEmpty()) {
            return Long.MIN_VALUE;
        }
        PacketNakInformation mostEndRange = Collections.max(packetLossInformation, (information, other) -> Long.compare(information.getEndRange(), other.getEndRange()));
        return mostEndRange.getEndRange();
    }

    /**
     * Asks every client for its packet loss state and waits for their responses.
     * Returns 1 once the responses are collected, 2 when no client is left.
     */
    public short sendThresholdPacket(final List<Long> clientIds, final long currentSeqNumber, final Long taskStatusId, final boolean isEOF, long lastSequenceNumber, Long maxMulticastRetry, long nakSleepTime, long nakSleepFactor) throws Exception {
        // Clears earlier replies so only answers to this round's request are counted.
        OSDAgentUtil.getInstance().removeMulticastCache(taskStatusId + "_" + "MULTICAST_AGENT_NAK_TEMP_RESPONSE");

        // The number of clients at entry is the target reply count, while clientIds itself shrinks
        // as clients answer or are removed.
        int totalClientCount = clientIds.size();
        HashMap<Long, PacketTimeTracker> timeTrackerHashMap = new HashMap<>();
        // Counts request rounds; after round 60 the clients that have not answered are removed.
        int nakRetryCount = 0;
        while (true) {
            osdMulticastLogger.log(Level.INFO, "Entering NAK retry count:{0}", nakRetryCount);
            HashMap<String, byte[]> agentResponse = OSDAgentUtil.getInstance().getTempAgentResponseFromCache(taskStatusId);
            // Ends with 2 when every client has been removed and no reply is waiting.
            if (clientIds.size() == 0 && agentResponse.size() == 0) {
                osdMulticastLogger.log(Level.FINE, "All agents are removed due to network error, going to exit multicast");
                return 2;
            }
            // since the first retry needs to be immediate and retry interval keeps increasing the subsequent retries times.
            long timeToSleep = (nakSleepTime * (getMaxMulticastRetry(taskStatusId, nakSleepFactor)) - nakSleepTime);
            // Example: with nakSleepTime 5000, a sleep factor of 3 and a retry count of 2, the
            // factor is (2 + 1) * 3 = 9 and the wait is 5000 * 9 - 5000 = 40000 ms.
            if (timeToSleep > 0) {
                Thread.sleep(timeToSleep);
            }
            UDPData packet = null;
            // At end of data, clients get a 10-byte data complete request carrying the last
            // sequence number. Otherwise they get a data stop carrying the window number, which is
            // the sequence rounded up to a multiple of 100 and divided by 100; for example, 250
            // becomes 3 and 200 stays 2.
            if (isEOF) {
                packet = new UDPData(10);
                packet.put(0, (short) 4);
                packet.put(2, lastSequenceNumber);
                osdMulticastLogger.log(Level.INFO, "Going to send data complete request with seq no of: {0}", lastSequenceNumber);
            } else {
                packet = new UDPData(10);
                packet.put(0, (short) 3);

                long remainingOfSeqNumber = currentSeqNumber % 100;
                long maxOfCurrentSequence = currentSeqNumber;
                if (remainingOfSeqNumber > 0) {
                    maxOfCurrentSequence = (currentSeqNumber + (100 - remainingOfSeqNumber));
                }
                packet.put(2, maxOfCurrentSequence / 100);
                osdMulticastLogger.log(Level.INFO, "Going to send data stop for the client");
            }

            // Each client gets a PacketTimeTracker the first time it is seen, and the tracker
            // decides whether that client is due another request. A failed send is only logged, so
            // that client simply stays unanswered.
            for (Long clientId : clientIds) {
                if (!timeTrackerHashMap.containsKey(clientId)) {
                    timeTrackerHashMap.put(clientId, new PacketTimeTracker());
                }
                PacketTimeTracker tracker = timeTrackerHashMap.get(clientId);
                if (tracker.isToSendRequestToAgent()) {
                    osdMulticastLogger.log(Level.INFO, "Nack request sent for the client: {0}", clientId);
                    tracker.setLastRetryTime(System.currentTimeMillis());
                    try {
                        OSDMulticastClientManager.sendBinaryMessageToClient(clientId, packet.getDataInBytes(0));
                    } catch (Exception e) {
                        osdMulticastLogger.log(Level.INFO, "Unable to send data for this client: {0} through and the data is :{1}", new Object[]{clientId, packet.getShort(0)});
                    }
                }
            }

            // Replies arrive during this wait in the temporary response cache, keyed as
            // taskStatusId_clientId.
            Thread.sleep(nakSleepTime);
            agentResponse = OSDAgentUtil.getInstance().getTempAgentResponseFromCache(taskStatusId);
            osdMulticastLogger.log(Level.FINE, "Responded agents fetched from cache with size of {0} clients and their ids are {1}", new Object[]{agentResponse.size(), Arrays.toString(new Set[]{agentResponse.keySet()})});
            // Clients given a group leave request elsewhere are dropped from this round's list and
            // sent the request again.
            Set<Long> removedClientList = getRemovedClientList(taskStatusId);
            if (removedClientList != null && removedClientList.size() > 0) {
                checkClientInRemovedClientList(removedClientList, clientIds, taskStatusId);
            }
            // Done once the reply count equals the client count at entry; the replies become
            // PacketNakInformation carrying the retry limit.
            if (agentResponse.size() == totalClientCount) {
                osdMulticastLogger.log(Level.FINE, "Response received from all agent going to convert them into PacketNakInformation and find the min and max.");
                convertTempPacketNak(agentResponse, taskStatusId, maxMulticastRetry);
                return 1;
            } else {
                // Clients that replied are taken off the list so later rounds only ask the rest;
                // collecting them first avoids changing the list while iterating it.
                List<Long> toRemove = new ArrayList<>();
                for (Long clientId : clientIds) {
                    String agentResponseKey = taskStatusId + "_" + clientId;
                    if (agentResponse.containsKey(agentResponseKey)) {
                        osdMulticastLogger.log(Level.FINE, "Going to remove responded agent from the client list: {0} this is the responded agent", clientId);
                        toRemove.add(clientId);
                    }
                }
                if (toRemove.size() > 0) {
                    clientIds.removeAll(toRemove);
                }

                osdMulticastLogger.log(Level.INFO, "Not responded agents:{0}", clientIds.toArray());
                // On the 61st round without all replies, the silent clients are removed with a
                // retry-exceeded reason. The partial replies are still converted, and the caller
                // continues with 1.
                if (nakRetryCount == 60) {
                    osdMulticastLogger.log(Level.FINE, "Reached threshold these are the clients: {0} are not responded going to send group leave request", clientIds.toArray());
                    thresholdNotRespondedAgentRemover(clientIds, taskStatusId, I18N.getMsg("osd.task.common.MULTICAST_NACK_RETRY_EXCEED_REASON"));
                    convertTempPacketNak(agentResponse, taskStatusId, maxMulticastRetry);
                    return 1;
                }
            }
            nakRetryCount++;
            osdMulticastLogger.log(Level.FINE, "Continuing the NAK retry of count: {0}", nakRetryCount);
        }
    }

    /**
     * Converts Temp NAk response into PacketNakInformation.
     * @param tempAgentResponse
     * @param currentTaskStatusId
     * @throws Exception
     */
    private void convertTempPacketNak(final Map<String, byte[]> tempAgentResponse, final Long currentTaskStatusId, Long maxMulticastRetry) throws Exception {
        HashMap<String, PacketNakInformation> agentResponseMap = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : tempAgentResponse.entrySet()) {
            // Keys look like taskStatusId_clientId, so dropping the task id and the underscore
            // leaves the client id; for example, task 42 and key 42_1007 give 1007. A key in any
            // other form makes Long.valueOf throw.
            String clientId = entry.getKey().substring(currentTaskStatusId.toString().length() + 1);
            PacketNakInformation nakInformation = new PacketNakInformation(entry.getValue(), Long.valueOf(clientId), maxMulticastRetry);
            osdMulticastLogger.log(Level.INFO, "Converting client id : {0} to PacketNakInformation with the opcode of: {1}", new Object[]{clientId, nakInformation.getOpCode()});
            agentResponseMap.put(entry.getKey(), nakInformation);
        }
        // The converted map replaces the stored one, and the temporary replies are deleted.
        OSDAgentUtil.getInstance().setPacketNakInformationInCache(currentTaskStatusId, agentResponseMap);
        OSDAgentUtil.getInstance().removeMulticastCache(currentTaskStatusId + "_" + "MULTICAST_AGENT_NAK_TEMP_RESPONSE");
    }

    /**
     * Sends a group leave request to each listed client and records it as removed; the passed list
     * itself is not changed.
     */
    public void thresholdNotRespondedAgentRemover(final List<Long> clientList, final Long taskStatusId, final String reason) {
        for (Long clientId : clientList) {
            osdMulticastLogger.log(Level.INFO, "Client not responding for too long going to send Group leave request for client: {0}", clientId);
            removeClientFromGroup(clientId, taskStatusId, reason);
        }
    }

    /**
     * Sends another group leave to clients that are in the removed set but still on this round's
     * list, then takes them off it. Removal happens after the loop to avoid modifying the list
     * while iterating it.
     */
    private void checkClientInRemovedClientList(Set<Long> removedClientList, List<Long> clientIds, final Long taskStatusId) throws Exception {
        List<Long> toRemove = new ArrayList<Long>();
        for (Long clientId : clientIds) {
            if (removedClientList.contains(clientId)) {
                osdMulticastLogger.log(Level.FINE, "Response received (late response, response received after sending group leave request) from removed client: {0} going to send group leave request", clientId);
                removeClientFromGroup(clientId, taskStatusId, I18N.getMsg("osd.task.common.MULTICAST_NACK_RETRY_EXCEED_REASON"));
                toRemove.add(clientId);
            }
        }
        clientIds.removeAll(toRemove);
    }

    /**
     * Group leave is a 2-byte packet of type 16. The client id is also used to look up the
     * deployment record, and unless DEPLOYMENT_STATUS is 0, 1 or 5 it is set to 0 with
     * leaveReason. A send failure or a DataAccessException is only logged, and the remaining steps
     * still run; the removed-list update is skipped when taskStatusId is null or 0.
     */
    private void removeClientFromGroup(final Long clientID, final Long taskStatusId, final String leaveReason) {
        long currentClientId = clientID;
        UDPData data = new UDPData(2);
        data.put(0, (short) 16);
        try {
            OSDMulticastClientManager.sendBinaryMessageToClient(currentClientId, data.getDataInBytes(0));
            osdMulticastLogger.log(Level.INFO, "Group leave request for client: {0} is sent successfully", currentClientId);
        } catch (Exception e) {
            osdMulticastLogger.log(Level.WARNING, "Exception occurred while removing the client: {0}", currentClientId);
        }
        try {
            int deploymentStatus = Integer.parseInt(DeploymentUtil.getInstance().getDeploymentDetailsDO(currentClientId).getFirstRow("DeploymentDetails").get("DEPLOYMENT_STATUS").toString());
            osdMulticastLogger.log(Level.FINE, "Current deployment: {0} status: {1}", new Object[]{currentClientId, deploymentStatus});
            if (deploymentStatus != 0 && deploymentStatus != 5 && deploymentStatus != 1) {
                OSDTaskProcessUtil.getInstance().updateDeploymentStatusAndRemarks(currentClientId, 0, leaveReason);
            }
        } catch (DataAccessException e) {
            osdMulticastLogger.log(Level.WARNING, "Exception occurred while reading status for the deploymentId: {0}", currentClientId);
        }
        if (taskStatusId != null && taskStatusId != 0) {
            setClientToRemovedList(taskStatusId, currentClientId);
        }
    }

    /**
     * Read-modify-write of the removed-client set, created on the first removal for the task. The
     * set is stored back, so the change holds whether or not the cache returned a live object.
     */
    private void setClientToRemovedList(Long taskStatusId, Long clientId) {
        Set<Long> removedClientList;
        Object removedListFromCache = ApiFactoryProvider.getCacheAccessAPI().getCache(taskStatusId + "_" + "MULTICAST_REMOVED_CLIENT_IDS_CACHE", 2);
        if (removedListFromCache != null) {
            removedClientList = (Set<Long>) removedListFromCache;
            removedClientList.add(clientId);
        } else {
            removedClientList = new HashSet<>();
            removedClientList.add(clientId);
        }
        ApiFactoryProvider.getCacheAccessAPI().putCache(taskStatusId + "_" + "MULTICAST_REMOVED_CLIENT_IDS_CACHE", removedClientList, 2);
        osdMulticastLogger.log(Level.FINE, "Client {0} was removed successfully and added to removed list", clientId);
        // this is done to remove client for getting NAK request from client 
        removeClientFromCache(taskStatusId, clientId);
    }

    /**
     * <p>
     * This method denotes that this particular client shouldn't get future NAK request after it left group.
     * </p>
     * <pre>
     * 1. Remove client from client IDs cache so that the next NAK request doesn't get send to the client.
     * 2. Remoove client response from the cache too.
     * </pre>
     */
    private void removeClientFromCache(Long taskStatusId, Long clientId) {
        osdMulticastLogger.log(Level.FINE, "Removing the this client {0} details from cache where the all client's IDs get stored", clientId);
        // clientId is a Long, so List.remove(Object) removes that value rather than an index. The
        // list is stored back, and the client's reply is dropped from the NAK response map.
        List<Long> listOfClients = (List<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache(taskStatusId + "_" + "MULTICAST_CLIENT_IDS_CACHE", 2);
        listOfClients.remove(clientId);
        ApiFactoryProvider.getCacheAccessAPI().putCache(taskStatusId + "_" + "MULTICAST_CLIENT_IDS_CACHE", listOfClients, 2);
        ApiFactoryProvider.getCacheAccessAPI().removeMapKeyFromHashMap(taskStatusId + "_" + "MULTICAST_AGENT_NAK_RESPONSE", taskStatusId + "_" + clientId, 2);
    }

    /**
     * Returns the set written by setClientToRemovedList; callers treat null as no removals.
     */
    private Set<Long> getRemovedClientList(Long taskStatusId) {
        return (Set<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache(taskStatusId + "_" + "MULTICAST_REMOVED_CLIENT_IDS_CACHE", 2);
    }

    public NakInfo getNakInfoFromCache(String cacheName) {
        return (NakInfo) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
    }

    /**
     * Stores null so that the send loop's null check treats the NAK as handled.
     */
    public void resetNakInfoFromCache(String cacheName) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, null, 2);
    }

    /**
     * Returns a new list, empty when the cache has no entry, so callers can remove clients without
     * altering the list object that came from the cache.
     */
    public List<Long> getClientIdsFromCache(Long currentTaskStatusId) {
        List<Long> clientList = new ArrayList<>();
        Object clientObjects = ApiFactoryProvider.getCacheAccessAPI().getCache(currentTaskStatusId + "_" + "MULTICAST_CLIENT_IDS_CACHE", 2);
        if (clientObjects != null) {
            clientList = (List<Long>) clientObjects;
        }
        return new ArrayList<>(clientList);
    }

    /**
     * Takes the backoff factor from the client with the lowest non-negative start range, or from
     * the first entry after sorting when no client has one. A retry count of 0 gives 1; otherwise
     * the factor is (retry + 1) * timeFactor, so retry 2 with factor 3 gives 9. An empty map gives
     * 1.
     */
    private long getMaxMulticastRetry(long taskStatusId, long timeFactor) {
        long leastPositive = 1;
        HashMap<String, PacketNakInformation> nakInformationHashMap = OSDAgentUtil.getInstance().getPacketNakInformationFromCache(taskStatusId);
        if (nakInformationHashMap.size() > 0) {
            List<PacketNakInformation> listOfResponse = new ArrayList<>(nakInformationHashMap.values());
            listOfResponse.sort((o1, o2) -> Math.toIntExact(o1.getStartRange() - o2.getStartRange()));
            for (PacketNakInformation packetNakInformation : listOfResponse) {
                if (packetNakInformation.getStartRange() >= 0) {
                    return (packetNakInformation.getRetryCount() + 1) * (packetNakInformation.getRetryCount() == 0 ? 1 : timeFactor);
                }
            }
            return (listOfResponse.get(0).getRetryCount() + 1) * (listOfResponse.get(0).getRetryCount() == 0 ? 1 : timeFactor);
        }
        return leastPositive;
    }
}
