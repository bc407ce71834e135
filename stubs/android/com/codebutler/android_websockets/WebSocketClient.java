// Stand-in for android-websockets (com.codebutler.android_websockets), not served by Maven Central: only the members this app calls.
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * A WebSocket client on Java-WebSocket. The listener is called on the socket's thread; after
 * onError no onDisconnect follows.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient client;

    /** extraHeaders go with the opening handshake request. */
    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            // Java-WebSocket may also call onClose after onError. This flag keeps the listener
            // from getting onDisconnect once it has had onError.
            private boolean failed;

            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!failed) {
                    listener.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception error) {
                failed = true;
                listener.onError(error);
            }
        };
    }

    /** Connects on a thread of its own. */
    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.close();
    }

    public void send(String message) {
        client.send(message);
    }

    public boolean isConnected() {
        return client.isOpen();
    }
}
