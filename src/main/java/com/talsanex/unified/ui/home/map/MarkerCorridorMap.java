/*
 * Keeps two indexes in step: markers mapped to their corridor groups in insertion order, and
 * corridor ids mapped to their markers. It also remembers the group that was selected before a
 * reload. put updates both indexes, clear removes markers and empties both, and removeMarkers only
 * takes the markers off the map.
 */
package com.talsanex.unified.ui.home.map;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.talsanex.unified.model.Corridor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MarkerCorridorMap {
    private LinkedHashMap<Marker, List<Corridor>> markerCorridorMap = new LinkedHashMap<>();
    /**
     * Keyed by corridor id; a duplicate id points to the marker put last.
     */
    private SparseArray<Marker> corridorIdMarkerMap = new SparseArray<>();
    /**
     * Holds the list object of the selected group, which still exists after clear empties the
     * maps.
     */
    private List<Corridor> selectedCorridors;

    public void clear() {
        for (Marker marker : markerCorridorMap.keySet()) {
            marker.remove();
        }
        corridorIdMarkerMap.clear();
        markerCorridorMap.clear();
    }

    /**
     * Entries stay, so size and lookups still return markers that are no longer shown.
     */
    void removeMarkers() {
        for (Marker marker : markerCorridorMap.keySet()) {
            marker.remove();
        }
    }

    public void put(Marker marker, Corridor corridor) {
        // A marker that is already present gets the corridor appended to its group.
        if (markerCorridorMap.containsKey(marker)) {
            List<Corridor> value = markerCorridorMap.get(marker);
            value.add(corridor);
        } else {
            final List<Corridor> corridors = new ArrayList<>();
            corridors.add(corridor);
            markerCorridorMap.put(marker, corridors);
        }

        corridorIdMarkerMap.put(corridor.getId(), marker);
    }

    Marker findMarker(int key) {
        return corridorIdMarkerMap.get(key);
    }

    /**
     * Linear scan with exact coordinate equality; returns the first marker whose group has a
     * corridor at that origin, or null.
     */
    Marker findMarker(LatLng key) {
        for (Map.Entry<Marker, List<Corridor>> entry : markerCorridorMap.entrySet()) {
            List<Corridor> corridors = entry.getValue();
            for (Corridor corridor : corridors) {
                if (corridor.getOriginLatitude() == key.latitude && corridor.getOriginLongitude() == key.longitude) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    List<Corridor> getCorridors(Marker marker) {
        return markerCorridorMap.get(marker);
    }

    void setSelectedCorridors(final Marker selectedMarker) {
        this.selectedCorridors = selectedMarker == null ? null : getCorridors(selectedMarker);
    }

    Marker getSelectedMarkerFromSelectedCorridors() {
        if (selectedCorridors != null && !selectedCorridors.isEmpty()) {
            // Looks up the current id index, so after a rebuild this gives the new marker for that
            // corridor id, or null if the id is gone.
            return findMarker(selectedCorridors.get(0).getId());
        }
        return null;
    }

    public int size() {
        return markerCorridorMap.size();
    }

    @NonNull
    List<List<Corridor>> getCorridorsGroupByOrigin() {
        List<List<Corridor>> corridorList = new ArrayList<>();
        corridorList.addAll(markerCorridorMap.values());
        return corridorList;
    }
}
