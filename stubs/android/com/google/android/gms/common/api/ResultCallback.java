// Stand-in for Google Play services (common), not served by Maven Central: only the members this app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
