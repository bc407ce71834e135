/*
 * Fields filled from an account-modification event's JSON payload.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events.bean;

public class AccountModificationEvent {
    public int id;
    public int userId;
    public int deviceId;
    public int changeId;
    public String path;
    public boolean recurse;
}
