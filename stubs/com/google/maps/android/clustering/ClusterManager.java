// Stand-in for maps-utils' com.google.maps.android.clustering.ClusterManager (android-maps-utils):
// keeps its items, places one plain marker per item on the map in cluster() (no grouping, no
// rendering) and passes a tap on an item's marker to its item click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    public final GoogleMap map;
    public final ArrayList<T> items = new ArrayList<>();
    // The marker cluster() placed for each item
    public final HashMap<Marker, T> markers = new HashMap<>();
    public OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void cluster() {
        // The markers of the last call give way to one per item now held
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        for (T item : items) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(item.getPosition())
                    .title(item.getTitle())
                    .snippet(item.getSnippet()));
            markers.put(marker, item);
        }
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = markers.get(marker);
        if (item != null && onClusterItemClickListener != null) {
            return onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
