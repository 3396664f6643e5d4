/*
 * Holds the shared settings for the multicast code. These are the path of the settings file, the
 * key names read from it, default sizes, intervals, retries and port, and the short codes used in
 * protocol messages. Request codes run from 1 to 9 and response codes from 10 to 17. Status codes
 * reuse the values 1 to 5, so a code is only meaningful alongside the field it was read from.
 */
package com.me.osd.server.multicast;

import java.io.File;

/**
 * The path below is built from the server.home system property when the class loads, so that
 * property must be set before first use.
 */
public class MulticastConstants {
    //OSD Settings Conf
    public static final String OSD_SETTINGS_CONF_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osdSettings.conf";
    /**
     * Fully qualified name of JZMQPacketTransfer, so it must change if that class is renamed or
     * moved.
     */
    public static final String DEFAULT_MULTICAST_CLASS_NAME = "com.me.osd.server.multicast.JZMQPacketTransfer";
    // Osd settings conf keys
    public static final String MULTICAST_CLASS = "MULTICAST_CLASS";
    public static final String MULTICAST_IP_LIST = "MULTICAST_IP_LIST";
    /**
     * The key text is "MULTICAST_IP" even though the constant name ends in CUSTOM. The string must
     * match the settings file.
     */
    public static final String MULTICAST_IP_CUSTOM = "MULTICAST_IP";
    public static final String MULTICAST_SERVER_IP_CUSTOM = "MULTICAST_SERVER_IP";
    public static final String MULTICAST_PACKET_INTERVAL_TIME = "MULTICAST_PACKET_INTERVAL_TIME";
    public static final String MULTICAST_RETRY_COUNT = "MULTICAST_RETRY_COUNT";
    public static final String MULTICAST_NACK_SLEEP_FACTOR = "MULTICAST_NACK_SLEEP_FACTOR";
    public static final String MULTICAST_NACK_RETRY_TIME_INTERVAL = "MULTICAST_NACK_RETRY_TIME_INTERVAL";
    public static final String MULTICAST_PORT_CUSTOM = "MULTICAST_PORT";
    public static final String MULTICAST_PACKET_SIZE_CUSTOM = "MULTICAST_PACKET_SIZE";
    //MulticastProtocol constants
    public static final String RESPONSE_TYPE = "RESPONSE_TYPE";
    public static final String SEQUENCE_NO = "SEQUENCE_NO";
    public static final String DATA_RATE = "DATA_RATE";
    public static final String MULTICAST_SUCCESS = "MULTICAST_SUCCESS";
    public static final String MULTICAST_REMARKS = "MULTICAST_REMARKS";
    /**
     * 1024 * 1000 is 1,024,000 bytes. This is the default packetSize in MulticastPacketTransfer
     * and the receive buffer size in JavaMulticastPacketTransfer.
     */
    public static final int MULTICAST_PACKET_SIZE = 1024 * 1000;
   public static final long MULTICAST_PACKET_INTERVAL = 5L;//in ms
    public static final int MULTICAST_BYTES_READ_SIZE = 5242810;//in bytes
   public static final int MULTICAST_TRANSFER_RATE = 200000;
    public static final int MIN_PACKET_READ_LIMIT = 2;
    public static final int DATA_ACK_SEQUENCE_NO = 100;
    public static final int MAX_RETRY_COUNT = 60;
   public static final int MAX_MULTICAST_RETRY_COUNT = 5;
    public static final int MULTICAST_NACK_SLEEP_FACTOR_DEFAULT = 1;
    /**
     * 5 * 1000 is 5,000 milliseconds.
     */
    public static final long RETRY_SLEEP_TIME = 5 * 1000;//5 seconds
    /**
     * Default port used when no MULTICAST_PORT setting is given.
     */
    public static final int MULTICAST_PORT = 20001;
    //Request types
    public static final short MULTICAST_REQUEST = 1;
    /**
     * Request codes continue from MULTICAST_REQUEST at 1. Response codes start at 10, so the two
     * sets do not overlap.
     */
    public static final short DATA_START_REQUEST = 2;
    public static final short DATA_STOP_REQUEST = 3;
    public static final short DATA_COMPLETE_REQUEST = 4;
    public static final short DATA_REQUEST = 5;//for data transfer
    public static final short R_DATA_REQUEST = 6;
    public static final short TRANSFER_RATE_REQUEST = 7;
    public static final short LOSS_ERROR_ACK = 8;
    public static final short CLIENT_ERROR_ACK = 9;
    //Response types
    public static final short GROUP_JOIN_RESPONSE = 10;
    public static final short GROUP_LEAVE_RESPONSE = 11;
    public static final short KEEP_ALIVE_RESPONSE = 12;
    public static final short PACKET_LOSS_RESPONSE = 13;
    public static final short CLIENT_ERROR_RESPONSE = 14;
    public static final short DATA_ACK_RESPONSE = 15;
    public static final short GROUP_LEAVE_REQUEST_TO_AGENT = 16;
    public static final short MULTICAST_COMPLETE_CODE = 17;
    //Status codes
    public static final short NAK_REACHED_SUCCESSFULLY = 1;
    public static final short AGENTS_LIST_EMPTY = 2;
    public static final short PACKET_REACHED_CORRECTLY = 3;
    public static final short PACKET_LOST = 4;
    public static final short MULTICAST_COMPLETED = 5;
}
