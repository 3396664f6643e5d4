// Stand-in for the host server: the send side of an agent's web socket; messages go to the sink the connection was opened with, never off this machine.
package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;
import java.util.function.Consumer;

public class AsyncSocket {

    private final Consumer<Object> sink;

    /** The sink receives each message sent: a String for text, a byte[] for binary data. */
    public AsyncSocket(Consumer<Object> sink) {
        this.sink = sink;
    }

    public void sendString(String message, boolean isLast) throws IOException {
        deliver(message);
    }

    public void sendBytes(byte[] data, boolean isLast) throws IOException {
        deliver(data == null ? null : data.clone());
    }

    private void deliver(Object message) throws IOException {
        if (sink == null) {
            throw new IOException("Socket has no connection");
        }
        sink.accept(message);
    }
}
