package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for a Google Places place (the Places SDK is not served here): a place of the
 * autocomplete stand-in's list, holding only the fields that were asked for.
 */
public class Place {
    public enum Field {ID, NAME, LAT_LNG}

    private final String id;
    private final String name;
    private final LatLng latLng;

    public Place(String id, String name, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
