// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), getMinZoomLevel());

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * Builds each marker's info window at once and adds it to the MapView, where it stays shown,
     * whereas a real map shows one only when its marker is tapped or shown.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        polylines.clear();
        view.removeAllViews();
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored, so no location layer is shown and no permission is checked, unlike the real map.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
    }

    /** Moves at once; the callback hears the end. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoomLevel() {
        return 2f;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
