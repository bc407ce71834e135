// Stand-in for Fabric, not served by Maven Central: only the members this app calls.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Fabric {

    /** The kits started, in order (tests read it). */
    public static final List<Object> kits = Collections.synchronizedList(new ArrayList<Object>());

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        Collections.addAll(Fabric.kits, kits);
    }
}
