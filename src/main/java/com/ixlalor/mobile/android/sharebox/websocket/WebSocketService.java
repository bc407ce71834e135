/*
 * Keeps one WebSocket connection to the configured server for a single callback and passes
 * received event messages to it. The public connect stores the event types and callback, then runs
 * a connection operation through OperationService whose start() calls performConnect, which builds
 * the URL and copies the HTTP requester's headers into the handshake. A non-null callback is the
 * shared flag that a session is active, and clearConnection resets it with all other connection
 * state. Abnormal disconnects go to retryConnection, and a connectivity receiver reconnects on an
 * offline-to-online change.
 */
package com.ixlalor.mobile.android.sharebox.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.codebutler.android_websockets.WebSocketClient;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventType;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Websocket service.
 */
public class WebSocketService implements WebSocketClient.Listener {

    public interface WebSocketCallback {

        /**
         * Called when an event message is received
         *
         * @param type    Type of event
         * @param message the JSON encoded event
         */
        void onEventMessageReceived(String type, String message);
    }

    /**
     * Upper bound in milliseconds for the retry delay, which grows 1000, 2000, 4000, 8000, 16000,
     * then stays at 30000.
     */
    private static final int MAX_BACKOFF = 30 * 1000;

    private static final long INITIAL_BACKOFF = 1000;

    /**
     * With 0, nbRetries >= MAX_RETRIES holds from the start, so retryConnection ends the session
     * instead of scheduling a timer.
     */
    private static final long MAX_RETRIES = 0;

    private final Context context;

    private final Configuration configuration;

    private final WebSocketMessageMapper messageMapper;

    private final AdvHttpRequester httpRequester;

    private final OperationService operationService;

    /**
     * Sent as the events query parameter by buildUrl; null while no session is active.
     */
    private Collection<EventType> eventTypes;

    private WebSocketClient webSocketClient;

    private WebSocketCallback callback;

    private long retryBackoff = INITIAL_BACKOFF;

    /**
     * Non-null while a retry is pending; retryConnection returns early then, so at most one retry
     * is scheduled.
     */
    private Timer backoffTimer;

    private BroadcastReceiver connectivityChangeBroadcastReceiver;

    /**
     * Starts false, so the first online broadcast counts as an offline-to-online change.
     */
    private boolean isOnline;

    private int nbRetries;

    /**
     * Non-null while a connection operation is in flight, so a second connect() cannot start a
     * parallel attempt.
     */
    private Operation connectOperation;

    public WebSocketService(Context context, Configuration configuration, AdvHttpRequester requester, OperationService operationService) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.httpRequester = requester;
        this.operationService = operationService;
        this.messageMapper = new WebSocketMessageMapper();

        this.connectivityChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    handleConnectivityChange();
                }
            }
        };
        // Registered with the caller's context at construction; handleConnectivityChange still
        // does nothing until a callback is set.
        context.registerReceiver(connectivityChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Connect to the server WebSocket.
     */
    public void connect(EventType[] eventTypes, WebSocketCallback callback) {
        // The callback also marks an active session, so a second connect without disconnect()
        // first is refused.
        if (null != this.callback) {
            ShareBoxLogger.e(this, "A WebSocket callback is already register. Only one callback at time for now");
            return;
        }
        // Arrays.asList throws on a null array; an empty array gives a URL without the events
        // query.
        this.eventTypes = Arrays.asList(eventTypes);
        this.callback = callback;

        retryBackoff = INITIAL_BACKOFF;
        nbRetries = 0;
        connect();
    }

    /**
     * Disconnect from the server WebSocket.
     */
    public void disconnect() {
        clearConnection();
    }

    /**
     * Return true if the WebSocket service is connected or is waiting to be connected, false otherwise
     */
    public boolean isConnected() {
        // Also true while waiting for a retry or while offline; it does not reflect the socket
        // state.
        return null != callback;
    }

    /**
     * Send an event message. To be effectively sent, client must be connected and recipient must have registered to
     * listen to this event.
     *
     * @param eventType TYpe of the event to be send
     * @param dtoObject The DTX describing the event
     */
    public boolean sendEvent(String eventType, Object dtoObject) {
        // Messages are not queued: with no open socket the event is dropped and false is returned.
        if (null == webSocketClient || !webSocketClient.isConnected()) {
            ShareBoxLogger.w(this, "Can't send event message " + eventType + " : websocket client not connected");
            return false;
        }

        // Produces a header block such as "VERSION:1\nTYPE:EVENT\nSUBJECT:<eventType>", followed
        // by a blank line and the JSON body when dtoObject is non-null.
        String strMessage = messageMapper.messageForEvent(eventType, dtoObject);
        webSocketClient.send(strMessage);
        return true;
    }

    // Private methods

    private void connect() {
        if (null == callback) {
            ShareBoxLogger.w(this, "Abort WebSocket connection : no callback");
            return;
        }

        // No retry is scheduled here; the connectivity receiver calls connect again once the
        // device is back online.
        if (!ContextExtensionKt.isOnline(context)) {
            ShareBoxLogger.w(this, "Abort WebSocket connection : no internet access");
            return;
        }

        if (null != connectOperation) {
            return;
        }

        this.connectOperation = new WebSocketConnectionOperation();
        // Each of the three outcomes clears connectOperation, so a later connect() can start a new
        // attempt.
        operationService.executeRestOperation(connectOperation, new BaseOperationResultListener<Object>() {
            @Override
            public void operationCanceled(Operation operation) {
                super.operationCanceled(operation);

                connectOperation = null;
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);

                connectOperation = null;
            }

            @Override
            public void operationFinished(Operation operation, Object result) {
                super.operationFinished(operation, result);

                connectOperation = null;
            }
        });
    }

    private void performConnect() {
        // Checked again because disconnect() may have run between scheduling the operation and its
        // start.
        if (null == callback) {
            ShareBoxLogger.w(this, "Abort WebSocket connection : no callback");
            return;
        }

        Map<String, String> headers = httpRequester.computeHeaders();
        List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            extraHeaders.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        // URI.create throws IllegalArgumentException if the configured parts form an invalid URI.
        URI uri = URI.create(buildUrl());
        webSocketClient = new WebSocketClient(uri, this, extraHeaders);
        webSocketClient.connect();
    }

    private void clearConnection() {
        // Clearing the callback first makes the later onDisconnect, a pending performConnect or a
        // timer-driven connect stop early instead of retrying.
        this.callback = null;
        this.eventTypes = null;
        if (null != backoffTimer) {
            backoffTimer.cancel();
            backoffTimer = null;
        }

        if (null != webSocketClient) {
            // The resulting onDisconnect sees a null callback and returns, so no retry follows.
            webSocketClient.disconnect();
            webSocketClient = null;
        }

        retryBackoff = INITIAL_BACKOFF;
        nbRetries = 0;
    }

    private void retryConnection() {
        if (null != backoffTimer) {
            return;
        }

        // Going offline abandons the retry; reconnection then depends on the connectivity
        // receiver.
        if (!ContextExtensionKt.isOnline(context)) {
            ShareBoxLogger.w(this, "Abort WebSocket connection retry : no internet access");
            return;
        }

        if (nbRetries >= MAX_RETRIES) {
            ShareBoxLogger.w(this, "Abort WebSocket connection retry : max retries reached");
            clearConnection();
            return;
        }

        nbRetries++;

        backoffTimer = new Timer();
        backoffTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The field is cleared before connect() so a failure during this attempt can
                // schedule a new retry.
                backoffTimer = null;
                connect();
            }
        }, retryBackoff);

        // Doubles the delay for the next attempt with a cap: 16000 becomes 30000, not 32000.
        retryBackoff = Math.min(retryBackoff * 2, MAX_BACKOFF);
    }

    private void handleConnectivityChange() {
        boolean wasOnline = isOnline;
        isOnline = ContextExtensionKt.isOnline(context);

        // Only a transition from offline to online during an active session triggers a reconnect.
        if (!wasOnline && isOnline && null != callback) {
            if (null == webSocketClient || !webSocketClient.isConnected()) {

                // A pending retry is dropped and the backoff reset, so reconnection starts at once
                // rather than after the remaining delay.
                if (null != backoffTimer) {
                    backoffTimer.cancel();
                    backoffTimer = null;
                }
                retryBackoff = INITIAL_BACKOFF;
                nbRetries = 0;
                connect();
            }
        }
    }

    private String buildUrl() {
        String protocol = configuration.ssl?"wss://":"ws://";
        String url = protocol + configuration.url + ":" + configuration.port + configuration.baseContextURI + "ws/messages";
        if ((null != eventTypes) && !eventTypes.isEmpty()) {
            // Each EventType is joined by its toString(), e.g. "?events=A,B" for two types.
            return url + "?events=" + TextUtils.join(",", eventTypes);
        } else {
            return url;
        }
    }

    private void handleControlMessage(WebSocketMessage wsMessage) {
        // no control message for now
    }

    private void handleEventMessage(WebSocketMessage wsMessage) {
        ShareBoxLogger.d(this, "WebSocket event received : " + wsMessage.subject);

        if (null != callback) {
            callback.onEventMessageReceived(wsMessage.subject, wsMessage.message);
        }
    }

    // WebSocketClient.Listener

    @Override
    public void onConnect() {
        ShareBoxLogger.i(this, "WebSocket client connected");
        retryBackoff = INITIAL_BACKOFF;
        nbRetries = 0;
    }

    @Override
    public void onMessage(String message) {
        WebSocketMessage wsMessage = messageMapper.webSocketMessageForMessage(message);
        // The type is null when the TYPE header is missing or names neither CONTROL nor EVENT,
        // since the mapper logs that error and leaves the field unset.
        if (null == wsMessage.type) {
            ShareBoxLogger.w(this, "Unknown WebSocket message : " + wsMessage.type + "/" + wsMessage.subject);
            return;
        }
        switch (wsMessage.type) {
            case CONTROL:
                handleControlMessage(wsMessage);
                break;
            case EVENT:
                handleEventMessage(wsMessage);
                break;
            default:
                ShareBoxLogger.w(this, "Unknown WebSocket message : " + wsMessage.type + "/" + wsMessage.subject);
                break;
        }

    }

    @Override
    public void onMessage(byte[] binaryData) {
        ShareBoxLogger.w(this, "Binary WebSocket message not supported");
    }

    @Override
    public void onDisconnect(int code, String reason) {
        ShareBoxLogger.i(this, "WebSocket client disconnected : " + code + "/" + reason);
        // The closed client is dropped first so later isConnected checks and onError do not use
        // it.
        webSocketClient = null;

        if (null == callback) {
            return;
        }

        // 1000 is the WebSocket normal-closure code and ends the session through disconnect(); any
        // other code, including the -1 passed from onError, tries to reconnect.
        if (code != 1000) {
            retryConnection();
        } else {
            disconnect();
        }
    }

    @Override
    public void onError(Exception error) {
        ShareBoxLogger.e(this, "WebSocket client failed with error", error);

        if (null == callback) {
            return;
        }

        // Only an error that left an existing client unconnected is treated as a disconnect.
        if (null != webSocketClient && !webSocketClient.isConnected()) {
            onDisconnect(-1, "Disconnected after error");
        }
    }

    /**
     * Lets the socket connection run as an OperationService task; it has no result or progress and
     * cannot be aborted.
     */
    public class WebSocketConnectionOperation implements Operation {
        private int operationId;

        private String tag;

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public void setTag(String tag) {
            this.tag = tag;
        }

        @Override
        public void setOperationId(int operationId) {
            this.operationId = operationId;
        }

        @Override
        public int getOperationId() {
            return operationId;
        }

        @Override
        public Object start() {
            performConnect();
            return null;
        }

        @Override
        public void abort() {
        }

        @Override
        public boolean isAborted() {
            return false;
        }

        @Override
        public void setProgressOperationHandler(ProgressHandler progressHandler) {
        }

        @Override
        public String getResourceUrl() {
            return null;
        }
    }
}
