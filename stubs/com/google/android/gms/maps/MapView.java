// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * No map is drawn, only a plain dark ground: one child view per marker, its info window, one under another in the middle.
 * Like a real map it shows nothing while paused.
 */
public class MapView extends LinearLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF263238);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    public void onPause() {
        setVisibility(INVISIBLE);
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once. The real view delivers the map later on the main thread.
        callback.onMapReady(map);
    }
}
