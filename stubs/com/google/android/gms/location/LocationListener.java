// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
