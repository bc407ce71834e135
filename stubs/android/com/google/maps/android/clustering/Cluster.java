// Stand-in for the Google Maps Android utility library, not served by Maven Central: only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Items shown together at one position. */
public class Cluster<T extends ClusterItem> {

    private final LatLng position;
    final List<T> items = new ArrayList<T>();

    Cluster(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
