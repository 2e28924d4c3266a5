// Stands in for Google Play services (maps): camera, markers, listeners; taps become clicks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mapListener;
    private OnMarkerClickListener markerListener;

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Jumps to the new position at once, whereas the real map animates there over time and
     * getCameraPosition gives in-between positions until it arrives.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    // Tap at (x, y) on a w x h view centred on the camera target.
    void tap(float x, float y, int w, int h) {
        double size = 256 * Math.pow(2, camera.zoom);
        double[] c = world(camera.target, size);
        double px = c[0] + x - w / 2.0;
        double py = c[1] + y - h / 2.0;
        Marker hit = null;
        double best = 24;
        for (Marker m : markers) {
            double[] p = world(m.getPosition(), size);
            double d = Math.hypot(p[0] - px, p[1] - py);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        if (hit != null) {
            if (markerListener == null || !markerListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                // Centres on the marker at once, where the real map animates the camera to it.
                camera = new CameraPosition(hit.getPosition(), camera.zoom);
            }
        } else if (mapListener != null) {
            double lng = ((px / size * 360) % 360 + 360) % 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / size))));
            mapListener.onMapClick(new LatLng(lat, lng));
        }
    }

    private static double[] world(LatLng p, double size) {
        double s = Math.sin(Math.toRadians(p.latitude));
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        return new double[] {(p.longitude + 180) / 360 * size, y * size};
    }
}
