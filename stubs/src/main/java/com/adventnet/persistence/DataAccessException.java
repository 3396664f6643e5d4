// Stand-in for the host server's persistence layer: the error the in-memory store raises when a read or write fails.
package com.adventnet.persistence;

/** A failed read or write of the store. */
public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
