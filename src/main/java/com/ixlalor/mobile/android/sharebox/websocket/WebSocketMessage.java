/*
 * Plain holder for one parsed WebSocket message: protocol version, message kind, subject and
 * optional body text, each left unset when absent.
 */
package com.ixlalor.mobile.android.sharebox.websocket;

/**
 * Message received from a WebSocket.
 */
class WebSocketMessage {

    enum WebSocketMessageType {
        CONTROL, EVENT;
    }

    enum WebSocketControlMessageType {
        REFRESH_HTTP;
    }

    public int version;

    public WebSocketMessageType type;

    public String subject;

    public String message;
}
