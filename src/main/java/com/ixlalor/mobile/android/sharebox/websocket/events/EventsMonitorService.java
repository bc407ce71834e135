/*
 * Subscribes a web socket to share-import and account-modification events, turns each incoming
 * message into a typed bean and hands it to the listeners registered for that type.
 * startMonitoring gives the socket a callback, and each message goes through handleEvent. That
 * method resolves the type name, parses the JSON payload into the matching bean, then calls
 * notifyForEvent. Listeners are kept per type in a map of copy-on-write lists, managed through the
 * typed add and remove methods. An event that arrives before a listener is added is not delivered
 * to that listener.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.websocket.WebSocketService;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.ShareImportStateEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;

public class EventsMonitorService {

    /**
     * Receives the parsed bean for one event type, on the thread that runs the web socket
     * callback.
     */
    public interface EventListener<T> {
        void onEventReceived(T event);
    }

    private final WebSocketService webSocketService;
    /**
     * A type has an entry only while it has at least one listener: addEventListener creates the
     * list when first needed and removeEventListener drops it once it is empty.
     */
    private final HashMap<EventType, List<EventListener>> eventListeners;
    private final JsonTransformer jsonTransformer;

    public EventsMonitorService(WebSocketService webSocketService) {
        this.webSocketService = webSocketService;
        this.eventListeners = new HashMap<>();
        this.jsonTransformer = new JsonTransformer();
    }

    public void startMonitoring() {
        // PING and PONG are not requested here; if such a type still arrives, handleEvent logs it
        // as unsupported and drops it.
        final EventType[] eventTypes = new EventType[]{
                EventType.SHARE_IMPORT_PROGRESS,
                EventType.ACCOUNT_MODIFICATION
        };
        webSocketService.connect(eventTypes, new WebSocketService.WebSocketCallback() {
            @Override
            public void onEventMessageReceived(String eventTypeString, String payload) {
                handleEvent(eventTypeString, payload);
            }
        });
    }

    public void stopMonitoring() {
        webSocketService.disconnect();
    }

    public void addAccountModificationListener(EventListener<AccountModificationEvent> listener) {
        addEventListener(EventType.ACCOUNT_MODIFICATION, listener);
    }

    public void removeAccountModificationListener(EventListener<AccountModificationEvent> listener) {
        removeEventListener(EventType.ACCOUNT_MODIFICATION, listener);
    }

    public void addShareImportProgressListener(EventListener<ShareImportStateEvent> listener) {
        addEventListener(EventType.SHARE_IMPORT_PROGRESS, listener);
    }

    public void removeShareImportProgressListener(EventListener<ShareImportStateEvent> listener) {
        removeEventListener(EventType.SHARE_IMPORT_PROGRESS, listener);
    }

    /**
     * Each failure path logs and returns without notifying anyone. This happens for a name that is
     * not an exact constant name (valueOf rejects "share_import_progress" in lower case), for a
     * known but unhandled type such as PING, and for a payload the transformer cannot parse.
     */
    private void handleEvent(String eventTypeString, String payload) {
        EventType eventType = null;
        try {
            eventType = EventType.valueOf(eventTypeString);
        } catch (IllegalArgumentException exception) {
            ShareBoxLogger.e(this, "Unknown event with type " + eventTypeString);
            return;
        }

        Object payloadObject = null;
        try {
            switch (eventType) {
                case SHARE_IMPORT_PROGRESS:
                    // The anonymous TypeToken subclass keeps the generic type at runtime, so the
                    // transformer knows which bean to build.
                    payloadObject = jsonTransformer.transform(payload, new TypeToken<ShareImportStateEvent>() {
                    });
                    break;
                case ACCOUNT_MODIFICATION:
                    payloadObject = jsonTransformer.transform(payload, new TypeToken<AccountModificationEvent>() {
                    });
                    break;
                default:
                    ShareBoxLogger.w(this, "Unsupported event with type " + eventType);
                    return;
            }
        } catch (JsonTransformerException exception) {
            ShareBoxLogger.e(this, "Error while parsing event payload for type " + eventType, exception);
            return;
        }

        ShareBoxLogger.d(this, "Event received with type " + eventType);
        notifyForEvent(eventType, payloadObject);
    }

    /**
     * Listeners get a plain Object through an unchecked call; it matches their declared type only
     * because each add method pairs an event type with its own bean class.
     */
    private void notifyForEvent(EventType type, Object event) {
        final List<EventListener> listeners = this.eventListeners.get(type);
        if (null == listeners) {
            return;
        }

        // Iterating a copy-on-write list walks a snapshot, so a listener may remove itself during
        // the loop without a ConcurrentModificationException.
        for (final EventListener listener : listeners) {
            listener.onEventReceived(event);
        }
    }

    private void addEventListener(EventType eventType, EventListener eventListener) {
        List<EventListener> eventListeners = this.eventListeners.get(eventType);

        if (null == eventListeners) {
            eventListeners = new CopyOnWriteArrayList<>();
            this.eventListeners.put(eventType, eventListeners);
        }

        // Duplicates are kept, so a listener added twice is called twice for each event.
        eventListeners.add(eventListener);
    }

    private void removeEventListener(EventType eventType, EventListener eventListener) {
        final List<EventListener> eventListeners = this.eventListeners.get(eventType);
        if (null == eventListeners) {
            return;
        }

        // Only the first equal entry is removed, so a listener added twice needs two removals.
        eventListeners.remove(eventListener);
        if (eventListeners.isEmpty()) {
            this.eventListeners.remove(eventType);
        }
    }
}
