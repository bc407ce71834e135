// Stand-in for Google Play services (common), not served by Maven Central: only the members this app calls.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    /** 0 or less is a success. */
    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public String getStatusMessage() {
        return null;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
