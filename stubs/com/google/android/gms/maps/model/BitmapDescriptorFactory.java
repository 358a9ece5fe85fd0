// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps.model;

/** Nothing is drawn, so the icon is not kept. */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
