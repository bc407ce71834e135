// Stand-in for Google Play services cast, not served by Maven Central: only the members this app calls.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in cast device. Tests read what it was sent from the static fields below: every
 * message as {namespace, message} (the media player's commands under its namespace as "LOAD url",
 * "PLAY", "PAUSE", "STOP", "SEEK position"), the media loaded, the running receiver application
 * and the volume.
 */
public class CastDevice {

    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
    public static final List<MediaInfo> loadedMedia = Collections.synchronizedList(new ArrayList<MediaInfo>());
    /** Set by launchApplication, null once stopped. */
    public static volatile String runningApplicationId;
    public static volatile double volume = 0.5;

    private final String friendlyName;

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device of a media route's extras, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        final String name = extras != null ? extras.getString(EXTRA_CAST_DEVICE) : null;
        return name != null ? new CastDevice(name) : null;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "CastDevice \"" + friendlyName + "\"";
    }
}
