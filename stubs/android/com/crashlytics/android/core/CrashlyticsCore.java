// Stand-in for Crashlytics, not served by Maven Central: only the members this app calls.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {
        /** Nothing is sent anywhere in any case. */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
