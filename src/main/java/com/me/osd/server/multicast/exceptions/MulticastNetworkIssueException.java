package com.me.osd.server.multicast.exceptions;

/**
 * Thrown while multicasting when no client is left to receive the data because of network
 * trouble. The message is an error code such as "MULTICAST-NETWORK-ERROR-01", which ends up as the
 * multicast remarks.
 */
public class MulticastNetworkIssueException extends Exception {

    /**
     * The error code passed here is what getMessage() returns.
     */
    public MulticastNetworkIssueException(String message) {
        super(message);
    }
}
