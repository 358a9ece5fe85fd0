package com.renvovia.plugins.mapkit;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the marker's title and its (possibly multi-line) snippet inside the default info window frame.
 */
public class MapViewWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Context for the views built for each info window.
     */
    private final Activity activity;

    public MapViewWindowAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the default frame; getInfoContents fills it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is built each time a window opens. A null snippet leaves the second line
        // empty.
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(marker.getTitle());
        TextView snippet = new TextView(activity);
        snippet.setText(marker.getSnippet());
        result.addView(title);
        result.addView(snippet);
        return result;
    }
}
