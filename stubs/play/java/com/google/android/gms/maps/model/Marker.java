// Stands in for Google Play services (maps): an undrawn marker at a position.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }
}
