// Stand-in for Google Maps (Play services maps), not served by Maven Central: only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
