// Stand-in for the host server: the agents' web socket end point on Jetty (/dcWebSocket/<socket name>?ClientId=<id>); each connection goes to ClientManagerRegistry.connect, its messages to the handler, and what the handler sends back down the socket.
package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The socket name is the path below the servlet's mapping; the query parameter ClientId (a number)
 * is the client id, and every query parameter (first value) is a request parameter of the handler.
 */
public class AgentWebSocketServlet extends WebSocketServlet {

    private static final Logger LOGGER = Logger.getLogger(AgentWebSocketServlet.class.getName());

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator((request, response) -> {
            String path = request.getHttpServletRequest().getPathInfo();
            List<String> clientId = request.getParameterMap().get("ClientId");
            try {
                if (path == null || path.lastIndexOf('/') != 0) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No socket name");
                    return null;
                }
                if (clientId == null || !clientId.get(0).matches("\\d{1,18}")) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ClientId must be a number");
                    return null;
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Refusing the web socket failed", e);
                return null;
            }
            Map<String, String> parameters = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values.get(0)));
            return new AgentSocket(path.substring(1), Long.valueOf(clientId.get(0)), parameters);
        });
    }

    /** One agent connection: the handler made by ClientManagerRegistry.connect when it opens. */
    static final class AgentSocket implements WebSocketListener, WriteCallback {

        private final String socketName;
        private final Long clientId;
        private final Map<String, String> parameters;
        private volatile Session session;
        private volatile ClientManager manager;

        AgentSocket(String socketName, Long clientId, Map<String, String> parameters) {
            this.socketName = socketName;
            this.clientId = clientId;
            this.parameters = parameters;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            this.session = session;
            session.getPolicy().setMaxTextMessageSize(SocketAdapterConfManager.getInstance().getMaxTextMessageBufferSize(socketName));
            try {
                manager = ClientManagerRegistry.connect(socketName, clientId, UUID.randomUUID().toString(), parameters, this::send);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Web socket " + socketName + " of client " + clientId + " refused", e);
                session.close(StatusCode.POLICY_VIOLATION, String.valueOf(e.getMessage()));
            }
        }

        /** Sends asynchronously, in the order sent; a failed send is logged. */
        private void send(Object message) {
            if (message instanceof String) {
                session.getRemote().sendString((String) message, this);
            } else {
                session.getRemote().sendBytes(ByteBuffer.wrap((byte[]) message), this);
            }
        }

        @Override
        public void onWebSocketText(String message) {
            if (manager != null) {
                manager.onTextMessage(message);
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            if (manager != null) {
                manager.onBinaryMessage(Arrays.copyOfRange(payload, offset, offset + len));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            if (manager != null) {
                manager.onSocketClose(statusCode + " " + reason);
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            if (manager != null) {
                manager.onSocketError(cause);
            }
        }

        @Override
        public void writeFailed(Throwable cause) {
            LOGGER.log(Level.WARNING, "Sending to client " + clientId + " on " + socketName + " failed", cause);
        }

        @Override
        public void writeSuccess() {
        }
    }
}
