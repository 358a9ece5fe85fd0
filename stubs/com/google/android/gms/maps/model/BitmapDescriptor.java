// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
