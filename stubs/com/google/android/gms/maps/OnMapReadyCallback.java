// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
