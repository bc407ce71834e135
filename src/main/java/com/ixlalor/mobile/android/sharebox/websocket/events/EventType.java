/*
 * Event kinds; handleEvent matches incoming type strings to these exact constant names.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events;

public enum EventType {
    PING,
    PONG,
    SHARE_IMPORT_PROGRESS,
    ACCOUNT_MODIFICATION,
}
