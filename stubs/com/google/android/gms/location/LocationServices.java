// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /** Relays the framework's gps and network fixes while the client is connected. */
    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        /** A new request for the same listener replaces the previous one. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener relay = location -> {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            };
            android.location.LocationListener previous = relays.put(listener, relay);
            if (previous != null) {
                manager.removeUpdates(previous);
            }
            // Only providers enabled now are asked. One turned on later sends nothing until the
            // request is repeated.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
                }
            }
        }
    }
}
