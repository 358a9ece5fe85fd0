/*
 * Checks the location service that reports fixes to the server. start enables the chosen providers
 * on Robolectric's location manager before the app starts, then saves the acid. runService takes
 * the next started service intent and runs it, creating the service only when it gets null, so a
 * later start request reaches the same instance. fix simulates a position, lets queued work run,
 * and returns how many addLocation requests the server has seen so far. The default locale and
 * time zone are restored after each test.
 */
package com.evdeto.general.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.evdeto.AppTestBase;
import com.evdeto.general.utils.Util;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationJobsTest extends AppTestBase
{
    private ShadowLocationManager locations;
    /**
     * Captured when the test object is built, so the After method can put them back.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreLocaleAndZone()
    {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /** Starts the app with the given providers on and the acid saved. */
    private void start(boolean gps, boolean network) throws Exception
    {
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        startApp();
        exec("ApplicationFacade", "saveAcid", "[{\"id\":\"A1\"}]");
    }

    /** Runs the service as the system does for the next start request. */
    private ServiceController<UpdateLocationService> runService(ServiceController<UpdateLocationService> running)
    {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), intent.getComponent().getClassName());
        // Calls startCommand with flags 0 and start id 1 on the given or the newly created
        // service.
        return (running == null ? Robolectric.buildService(UpdateLocationService.class, intent).create() : running).startCommand(0, 1);
    }

    private int fix(String provider, double lat, double lng)
    {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        locations.simulateLocation(location);
        settle();
        // The count is cumulative across every fix in a test.
        return server.requestsTo("/addLocation/").size();
    }

    @Test
    public void startAndRegisterForLocationTrackFixes() throws Exception
    {
        start(true, false);
        ServiceController<UpdateLocationService> service = runService(null);
        exec("ApplicationFacade", "registerForLocation", "[{}]");
        // registerForLocation is expected to request another start, which goes to the same running
        // service.
        runService(service);
        // A German locale and a zone nine hours ahead check the format: decimals keep dots, and
        // the offset reads +0900, URL-encoded as %2B0900.
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(1, fix(LocationManager.GPS_PROVIDER, 52.52, 13.4));
        String request = server.requestsTo("/addLocation/").get(0);
        // Longitude comes before latitude, each with six decimals; for example, 13.4 is sent as
        // 13.400000.
        assertTrue(request, request.matches("GET /ajax/addLocation/\\?device_id=" + Util.getDeviceId()
                + "&longitude=13\\.400000&latitude=52\\.520000&timestamp=\\d+&timezone=%2B0900&platform=Android"));
        service.destroy();
        // After destroy, a new fix leaves the count at one.
        assertEquals(1, fix(LocationManager.GPS_PROVIDER, 1, 2));
    }

    @Test
    public void serverFeaturesSwitchTrackingOffAndOn() throws Exception
    {
        start(false, true);
        runService(null);
        // Setting the +Locations feature to 0 stops reporting, and setting it to 1 turns reporting
        // back on, with no restart of the service.
        exec("ApplicationFacade", "saveFeaturesList", "[{\"features\":{\"+Locations\":0}}]");
        assertEquals(0, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
        exec("ApplicationFacade", "saveFeaturesList", "[{\"features\":{\"+Locations\":1}}]");
        assertEquals(1, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
    }

    @Test
    public void locationOffIsReported() throws Exception
    {
        start(false, false);
        runService(null);
        // With both providers off, the service reports this once for the acid, and a later fix
        // sends nothing.
        await(() -> server.requestsTo("/LocationDisabled?acid=A1").size() == 1);
        assertEquals(0, fix(LocationManager.GPS_PROVIDER, 1, 2));
    }

    @Test
    public void locationStateAndSettings() throws Exception
    {
        start(false, true);
        // The answer is 1 or 0 as a string, and it follows the provider state at the time of the
        // call.
        assertEquals("1", exec("ApplicationFacade", "checkLocationState", "[{}]").last());
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("0", exec("ApplicationFacade", "checkLocationState", "[{}]").last());
        exec("ApplicationFacade", "openSettings", "[{}]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
