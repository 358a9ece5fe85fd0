/*
 * Exercises the MapKit plugin. showMap opens a full-width dialog fragment with a map view, and
 * each pin appears as a child info window of that view. Pin clicks, the back button and hideMap
 * report events through the showMap callback, which is kept for further results. Routes come from
 * a directions service chosen by the directions.url system property; tests point it at lists on
 * the test server, and the After method resets it. map works only when getMapAsync runs its
 * callback before returning.
 */
package com.renvovia.plugins.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdeto.AppTestBase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.obnotra.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapKitJobsTest extends AppTestBase
{
    /**
     * Diameters are checked against this; a diameter of EARTH/1024 is expected to give zoom 10.
     */
    private static final double EARTH = 40075016.686;

    private Results show(String configuration, String... pins) throws Exception
    {
        startApp();
        // The plugin takes two arguments: the configuration object and an array of pins.
        return exec("MapKit", "showMap", "[" + configuration + ",[" + String.join(",", pins) + "]]");
    }

    private static String pin(String title, boolean route)
    {
        // Every pin sits at latitude 50.1, longitude 30; only the title and showDirections vary.
        return "{lat:50.1,lon:30,title:'" + title + "',snippet:'s',showDirections:" + route + ",pinColor:'red',selected:false}";
    }

    private MapViewDialogFragment dialog()
    {
        return (MapViewDialogFragment) activity.getFragmentManager().findFragmentByTag(MapViewDialogFragment.DIALOG_TAG);
    }

    private MapView mapView()
    {
        return (MapView) dialog().getView().findViewById(R.id.mapview);
    }

    private static GoogleMap map(MapView view)
    {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Stays null if the callback has not run by the time getMapAsync returns.
        return map[0];
    }

    private void click(int marker)
    {
        // Markers are reached by their child index in the map view, in the order the pins were
        // given.
        mapView().getChildAt(marker).performClick();
        settle();
    }

    @After
    public void restoreDirections()
    {
        System.setProperty("directions.url", server.directionsUrl());
    }

    @Test
    public void showMapWithTwoPinsReportsOneBasedSelectionAndBack() throws Exception
    {
        Results results = show("{lat:50,lon:30,diameter:1000}", pin("A", false), pin("B", false));
        assertTrue(dialog().getDialog().isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog().getDialog().getWindow().getAttributes().width);
        // Pausing and resuming the activity must leave the map visible.
        controller.pause().resume();
        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertEquals(2, mapView().getChildCount());
        for (int i = 0; i < 2; i++)
        {
            ViewGroup window = (ViewGroup) mapView().getChildAt(i);
            assertEquals("AB".substring(i, i + 1), ((TextView) window.getChildAt(0)).getText().toString());
        }
        click(1);
        // The event index is one-based: clicking child 1, the second pin B, reports index 2, and
        // the back button reports -1.
        assertEquals("{\"event\":\"pinSelected\",\"index\":2}", results.last());
        // The callback is kept, so later events reach the same result list.
        assertTrue(results.results.get(1).getKeepCallback());
        dialog().getView().findViewById(R.id.map_view_button_back).performClick();
        settle();
        assertEquals("{\"event\":\"pinSelected\",\"index\":-1}", results.last());
    }

    @Test
    public void routeFromConfigurationDrawsFirstLineBlueOthersFadedAndEndMarker() throws Exception
    {
        // The served list holds two routes, so two polylines are expected.
        System.setProperty("directions.url", server.addMediaList("routes",
                new JSONObject("{routes:[{overview_polyline:{points:'_p~iF~ps|U'}},{overview_polyline:{points:'_ulLnnqC'}}]}")));
        Results results = show("{lat:50,lon:30,diameter:1000}", pin("A", true));
        await(() -> map(mapView()).getPolylines().size() == 2);
        // With a configured centre, the route starts there rather than at a fix. Coordinates use
        // six decimals, and alternatives are requested.
        assertTrue(server.requestsTo("/media/routes").get(0).contains(
                "?origin=50.000000,30.000000&destination=50.100000,30.000000&mode=driving&alternatives=true"));
        assertEquals(Color.BLUE, map(mapView()).getPolylines().get(0).getColor());
        // The second route uses the same blue with alpha 0x99.
        assertEquals(0x990000FF, map(mapView()).getPolylines().get(1).getColor());
        // One pin plus the route's end marker makes two children.
        assertEquals(2, mapView().getChildCount());
        click(1);
        // Clicking the end marker adds nothing to the results.
        assertEquals(1, results.results.size());
        // A route to a pin at latitude 49 is requested from the same configured origin.
        dialog().showDirection(new PinObject(new JSONObject(pin("B", true)).put("lat", 49)));
        await(() -> server.requestsTo("/media/routes").size() == 2);
        assertTrue(server.requestsTo("/media/routes").get(1).contains("?origin=50.000000,30.000000&destination=49.000000,30.000000"));
    }

    @Test
    public void routeWaitsForFirstFixAndNoRouteShowsAlert() throws Exception
    {
        server.setDirectionsFound(false);
        show("{diameter:1000}", pin("A", true));
        // Without lat and lon, the route waits for a location fix, and no directions request goes
        // out before one arrives.
        assertTrue(server.requestsTo("/directions").isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51);
        fix.setLongitude(31);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The camera moves to the fix and the route is requested from there; when no route is
        // found, the alert is shown.
        assertEquals(51, map(mapView()).getCameraPosition().target.latitude, 0);
        assertTrue(server.requestsTo("/directions").get(0).contains("origin=51.000000,31.000000"));
        assertEquals("Routine not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void updateConfigurationRemoveAndAddPinsThenHideMap() throws Exception
    {
        Results results = show("{lat:50,lon:30,diameter:1000}", pin("A", false));
        // 1024 is 2 to the 10th, and the test expects zoom 10 within 1e-4.
        exec("MapKit", "updateConfiguration", "[{lat:48,lon:2,diameter:" + EARTH / 1024 + "}]");
        assertEquals(48, map(mapView()).getCameraPosition().target.latitude, 0);
        assertEquals(10, map(mapView()).getCameraPosition().zoom, 1e-4);
        // Calling removeAllPins on a fragment that is not shown must not throw.
        new MapViewDialogFragment().removeAllPins();
        exec("MapKit", "removeAllPins", "[]");
        assertEquals(0, mapView().getChildCount());
        exec("MapKit", "addPins", "[[" + pin("C", false) + "]]");
        assertEquals(1, mapView().getChildCount());
        exec("MapKit", "hideMap", "[]");
        assertNull(dialog());
        assertEquals("{\"event\":\"closed\"}", results.last());
        // Once the map is hidden, addPins answers with an error saying the map is not shown.
        assertTrue(exec("MapKit", "addPins", "[[]]").last().contains("The map is not shown"));
    }

    @Test
    public void rulesPolylineDecodingZoomRangeAndFailedRequest() throws Exception
    {
        List<LatLng> points = MapDirectionAsyncTask.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
        // The expected points are checked pairwise against the decoded list, to 1e-9.
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++)
        {
            assertEquals(expected[2 * i], points.get(i).latitude, 1e-9);
            assertEquals(expected[2 * i + 1], points.get(i).longitude, 1e-9);
        }
        startApp();
        GoogleMap map = map(new MapView(activity));
        // Each row pairs a diameter with its expected zoom. Eight times EARTH expects 2, a
        // negative EARTH/16 expects 4, and half a metre expects 21, the low and high ends of the
        // range.
        double[][] zooms = {{EARTH * 8, 2}, {-EARTH / 16, 4}, {0.5, 21}};
        for (double[] zoom : zooms)
        {
            assertEquals(zoom[1], new MapKit.MapViewVisualConfiguration(new JSONObject("{diameter:" + zoom[0] + "}")).convertDiameterToZoomLevel(map), 1e-4);
        }
        // Even when nothing is served at the directions URL, the task still calls back, with an
        // empty list of decoded lines.
        System.setProperty("directions.url", server.baseUrl() + "/missing");
        RouteInformation[] built = new RouteInformation[1];
        new MapDirectionAsyncTask(route -> built[0] = route).execute(new RouteInformation(new LatLng(1, 2),
                new PinObject(new JSONObject(pin("A", true))), RouteInformation.MODE_WALKING));
        await(() -> built[0] != null);
        assertTrue(built[0].decodedPolyLines.isEmpty());
    }
}
