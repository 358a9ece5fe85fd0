// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps.model;

public final class Marker {
    private static int count;
    private final String id = "m" + count++;
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
