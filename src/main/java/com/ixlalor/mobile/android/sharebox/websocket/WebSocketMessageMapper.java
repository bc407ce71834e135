package com.ixlalor.mobile.android.sharebox.websocket;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Allow to map Java objects to and from WebSocket messages
 */
class WebSocketMessageMapper {

    /**
     * A blank line separates the header block from the body; the body is everything after the
     * first occurrence.
     */
    private static final String HEADERS_PART_DELIMITER = "\n\n";

    private static final String HEADER_LINE_DELIMITER = "\n";

    private static final String HEADER_KEY_VALUE_SEPARATOR = ":";

    private static final int PROTOCOL_VERSION = 1;

    private enum HeaderField {
        VERSION, TYPE, SUBJECT;
    }

    private JsonTransformer jsonTransformer = new JsonTransformer();

    /**
     * Parse a WebSocket message and build a matching WebSocketMessageObject
     *
     * @param message The raw WebSocket message
     * @return A new WebSocketMessageObject matching the WS message
     */
    public WebSocketMessage webSocketMessageForMessage(String message) {
        // With no blank line, the whole message is treated as headers and the body stays null.
        int headersPartLength = message.indexOf(HEADERS_PART_DELIMITER);
        if (-1 == headersPartLength) {
            headersPartLength = message.length();
        }
        String headerPart = message.substring(0, headersPartLength);

        WebSocketMessage webSocketMessage = new WebSocketMessage();

        Map<String, String> headers = parseHeadersPart(headerPart);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            try {
                // Unknown header names throw IllegalArgumentException from valueOf, which the
                // catch below logs and skips, so one bad header never aborts parsing.
                HeaderField header = HeaderField.valueOf(entry.getKey());
                switch (header) {
                    case VERSION:
                        webSocketMessage.version = Integer.parseInt(entry.getValue());
                        break;
                    case TYPE:
                        webSocketMessage.type = WebSocketMessage.WebSocketMessageType.valueOf(entry.getValue());
                        break;
                    case SUBJECT:
                        webSocketMessage.subject = entry.getValue();
                        break;
                    default:
                        // TODO : Should we throw exception for this ?
                        break;
                }
            } catch (Exception e) {
                ShareBoxLogger.e(this, "Error while parsing header " + entry.getKey() + ":" + entry.getValue());
            }

        }

        // Only true when the delimiter was found, so the substring start never exceeds the length;
        // a trailing "\n\n" yields an empty body rather than null.
        if (headersPartLength < message.length()) {
            webSocketMessage.message = message.substring(headersPartLength + HEADERS_PART_DELIMITER.length());
        }

        return webSocketMessage;

    }

    /**
     * Build a WebSocket message matching an event type and a DTX object
     *
     * @param eventType Type of event this message must represent
     * @param dtoObject PoJo describing the event
     * @return A WebSocket message matching this event
     */
    public String messageForEvent(String eventType, Object dtoObject) {
        try {
            // A null payload produces a headers-only message with no blank-line delimiter.
            String dtoMessage = null;
            if (null != dtoObject) {
                dtoMessage = jsonTransformer.transform(dtoObject);
            }

            return buildMessage(WebSocketMessage.WebSocketMessageType.EVENT, eventType, dtoMessage);
        } catch (JsonTransformerException e) {
            // Reached only when dtoObject was non-null, since transform is not called otherwise.
            ShareBoxLogger.e(this,
                "Error while building WS message for event " + eventType + " and DTX " + dtoObject.getClass());
            // Callers receive null on serialization failure; sendEvent passes this straight to
            // send.
            return null;
        }
    }

    /**
     * Build a WebSocket message matching a control type and a command object
     *
     * @param type    Type of command this message must represent
     * @param command PoJo describing the command
     * @return A WebSocket message matching this command
     */
    public String messageControl(WebSocketMessage.WebSocketControlMessageType type, Object command) {
        try {
            String dtoMessage = null;
            if (null != command) {
                dtoMessage = jsonTransformer.transform(command);
            }

            return buildMessage(WebSocketMessage.WebSocketMessageType.CONTROL, type.toString(), dtoMessage);
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this,
                "Error while building WS message for control " + type + " and object " + (null != command ? command
                    .getClass() : "null"));
            return null;
        }
    }

    /**
     * Build a WebSocket matching these parameters
     *
     * @param type       Type of message
     * @param subject    The message subject
     * @param dtoMessage the JSON message string
     * @return A matching WebSocket message
     */
    private String buildMessage(WebSocketMessage.WebSocketMessageType type, String subject, String dtoMessage) {
        StringBuilder messageBuilder = new StringBuilder();
        // Produces, for example, "VERSION:1\nTYPE:EVENT\nSUBJECT:foo", with no trailing newline
        // after the subject.
        messageBuilder.append(HeaderField.VERSION.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(PROTOCOL_VERSION)
            .append(HEADER_LINE_DELIMITER);
        messageBuilder.append(HeaderField.TYPE.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(
            type.toString()).append(HEADER_LINE_DELIMITER);
        // A subject containing "\n" would not survive parseHeadersPart on the other side.
        messageBuilder.append(HeaderField.SUBJECT.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(subject);
        if (null != dtoMessage) {
            messageBuilder.append(HEADERS_PART_DELIMITER).append(dtoMessage);
        }

        return messageBuilder.toString();
    }

    /**
     * Parse a WebSocket header part
     *
     * @param headers The header part of a raw WebSocket message
     * @return Parsed headers
     */
    private Map<String, String> parseHeadersPart(String headers) {
        // A trailing newline leaves no empty entry because split drops trailing empty strings.
        String[] headerLines = headers.split(HEADER_LINE_DELIMITER);
        Map<String, String> headerMap = new HashMap<String, String>(headerLines.length);
        for (String headerLine : headerLines) {
            // Lines without a ":" are dropped; the value is everything after the first colon
            // (e.g. "SUBJECT:a:b" gives "a:b"), and "SUBJECT:" gives an empty value.
            String[] headerKV = headerLine.split(HEADER_KEY_VALUE_SEPARATOR, 2);
            if (headerKV.length == 2) {
                headerMap.put(headerKV[0], headerKV[1]);
            }
        }

        return headerMap;
    }
}
