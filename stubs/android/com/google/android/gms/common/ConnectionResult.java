// Stand-in for Google Play services (common), not served by Maven Central: only the members this app calls.
package com.google.android.gms.common;

/** Why a client could not connect (the stand-in cast device always lets it connect). */
public final class ConnectionResult {
}
