// Stand-in for Google Maps (Play services maps), not served by Maven Central: only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Tests read the markers on the map and the camera updates it was given from the public lists. */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The markers on the map, in the order they were added; a removed marker leaves the list. */
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The camera moves at once to the centre of the update's bounds. */
    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(new CameraPosition(update.bounds.getCenter()));
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }
}
