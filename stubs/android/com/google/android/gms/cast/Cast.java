// Stand-in for Google Play services cast, not served by Maven Central: only the members this app calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

/** The cast API, answered by the stand-in cast device (see CastDevice for what it records). */
public final class Cast {

    /**
     * In Play services, API is an Api object that is passed to GoogleApiClient.Builder.addApi.
     * Here it is only a string.
     */
    public static final String API = "Cast.API";
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    /** Events from the device; the stand-in device raises none of its own. */
    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder();
        }

        public static final class Builder {
            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public static final class CastApi {

        /** Always succeeds, with a new session id. */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                                                                            boolean relaunchIfRunning) {
            CastDevice.runningApplicationId = applicationId;
            final String sessionId = UUID.randomUUID().toString();
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }

        /**
         * The library returns a PendingResult<Status> here. This stub returns nothing and only
         * clears the running application id.
         */
        public void stopApplication(GoogleApiClient client, String sessionId) {
            CastDevice.runningApplicationId = null;
        }

        public String getApplicationStatus(GoogleApiClient client) {
            // Always null in this stub, whereas the library gives the running receiver
            // application's status text.
            return null;
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            CastDevice.messages.add(new String[] {namespace, message});
            return new PendingResult<Status>(new Status(0));
        }

        /** The stand-in device sends no messages back. */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException {
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
        }

        public double getVolume(GoogleApiClient client) {
            return CastDevice.volume;
        }

        public void setVolume(GoogleApiClient client, double volume) {
            CastDevice.volume = volume;
        }
    }
}
