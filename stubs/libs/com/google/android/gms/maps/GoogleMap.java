// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): keeps markers, camera, map type
// and listeners instead of drawing them; getMarkers lets a test read what the app added.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * None of these methods checks that it runs on the main thread, which the real GoogleMap requires.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.bounds != null ? fitZoom(update) : update.zoom);
    }

    /**
     * Jumps at once through moveCamera, while the real map animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    // Largest zoom at which the bounds fit the view less padding (256 dp world at zoom 0); the map
    // exists only once MapFragment's view is laid out, so the view has its size.
    private float fitZoom(CameraUpdate update) {
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2 * update.padding) / density;
        double height = (view.getHeight() - 2 * update.padding) / density;
        double lngFraction = (update.bounds.northeast.longitude - update.bounds.southwest.longitude) / 360;
        double latFraction = (mercator(update.bounds.northeast.latitude) - mercator(update.bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(width / 256 / lngFraction), log2(height / 256 / latFraction));
        return (float) Math.max(0, Math.min(21, zoom));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * Only records the flag; the real map throws SecurityException when no location permission is
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
