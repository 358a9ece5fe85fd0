package com.renvovia.plugins.mapkit;

import android.os.AsyncTask;

import com.evdeto.general.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the directions service for the routes of a RouteInformation and decodes them into its
 * decodedPolyLines, which stay empty when there is no route or the request fails.
 */
public class MapDirectionAsyncTask extends AsyncTask<RouteInformation, Void, RouteInformation> {
    private static final String TAG = MapDirectionAsyncTask.class.getSimpleName();
    private final IOnRouteRetrievedDelegate delegate;

    public MapDirectionAsyncTask(IOnRouteRetrievedDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected RouteInformation doInBackground(RouteInformation... params) {
        RouteInformation route = params[0];
        List<List<LatLng>> lines = new ArrayList<>();
        // Locale.US keeps a decimal point in the coordinates; a comma would break the query. The
        // directions.url system property replaces the base URL.
        String url = String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&mode=%s&alternatives=true",
                System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json"),
                route.startPoint.latitude, route.startPoint.longitude,
                route.endPoint.getLatitude(), route.endPoint.getLongitude(), route.mode);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            StringBuilder body = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined without separators, which JSON does not need.
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            } finally {
                // Disconnects even when reading fails; the exception still reaches the catch
                // below.
                connection.disconnect();
            }
            JSONArray routes = new JSONObject(body.toString()).getJSONArray("routes");
            // Each route's overview polyline becomes one list, in the order the service returns
            // the routes.
            for (int i = 0; i < routes.length(); ++i) {
                lines.add(decodePolyline(routes.getJSONObject(i).getJSONObject("overview_polyline").getString("points")));
            }
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "Route request failed: " + e);
            // Routes decoded before a failure are dropped, so the result holds all routes or none.
            lines.clear();
        }
        route.decodedPolyLines = lines;
        return route;
    }

    @Override
    protected void onPostExecute(RouteInformation routeInformation) {
        // Not called when the task was cancelled.
        delegate.onRouteBuilt(routeInformation);
    }

    /**
     * Decodes the standard encoded polyline format: per point the latitude and longitude change
     * from the previous point in 1e-5 degrees, zig-zag signed, in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> result = new ArrayList<>();
        int index = 0;
        int[] value = new int[2];
        // A string cut off inside a value reads past its end and throws.
        while (index < encoded.length()) {
            for (int k = 0; k < 2; ++k) {
                int chunk;
                int shift = 0;
                int bits = 0;
                do {
                    // A chunk of 0x20 or more means more chunks follow; each one adds five higher
                    // bits.
                    chunk = encoded.charAt(index++) - 63;
                    bits |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Zig-zag sign: bits 2 gives +1 and bits 3 gives -2. The sums carry over, so each
                // point is relative to the previous one.
                value[k] += (bits & 1) != 0 ? ~(bits >> 1) : bits >> 1;
            }
            // 1e5 units per degree, so 3850000 becomes 38.5.
            result.add(new LatLng(value[0] / 1e5, value[1] / 1e5));
        }
        return result;
    }

    public interface IOnRouteRetrievedDelegate {
        /**
         * Called on the main thread with the route, whose decodedPolyLines is empty when none was found.
         */
        void onRouteBuilt(RouteInformation routeInformation);
    }
}
