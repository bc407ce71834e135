package com.ixlalor.mobile.android.sharebox.service;

import de.greenrobot.event.EventBus;

/**
 * EventBus is use to send data between classes into the app. Events type are defined into a enum EventType.
 * If you want using another event, you can edit this file.
 */
public class EventBusService {

    private final EventBus eventBus = new EventBus();

    public EventBusService() {
    }

    /**
     * For simple events
     *
     * @param eventType the event type
     */
    public void post(final EventType eventType) {
        post(new Event(eventType));
    }

    /**
     * For unusual events
     *
     * @param event the event
     */
    public void post(final Event event) {
        eventBus.post(event);
    }

    public void register(final EventBusListener listener) {
        eventBus.register(listener);
    }

    public void unregister(final EventBusListener listener) {
        eventBus.unregister(listener);
    }

    /* Listener interface */
    public interface EventBusListener {
        void onEvent(Event event);
    }

    public static class Event {
        public EventType mEventType;

        public Event(final EventType eventType) {
            mEventType = eventType;
        }
    }

    public enum EventType {
        PREF_HIDE_SMALL_ALBUMS,
        PREF_HIDE_SMALL_PICS,
        PREF_HIDE_BYTYPE_PICS,
        REFRESH,
        NOTIFICATION_SYNC_SUCCESS,
        NOTIFICATION_GALLERY_SYNC_FINISHED,
        REFRESH_SHARE,
        SYNC_ITEMS_ANALYZE_RESULT,
        NOTIFICATION_FAVORITES_NEED_SYNC,
        NOTIFICATION_NOTE_SYNC_FINISHED
    }
}
