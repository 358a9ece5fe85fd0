/*
 * Background service that, once started, sends each location fix from the GPS and network
 * providers to the backend through NetworkManager. Each start checks the device's location setting
 * first: when both providers are off, it only reports that location is disabled. Otherwise it
 * registers for updates, but only on the first start that finds location on. onDestroy
 * unregisters.
 */
package com.evdeto.general.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.evdeto.general.network.NetworkManager;
import com.evdeto.general.utils.Util;

/**
 * Reports location fixes to the backend while running, or that location is switched off.
 */
public class UpdateLocationService extends Service implements LocationListener
{
    /**
     * Null until updates are registered, so it also keeps a repeated start from registering the
     * listener twice.
     */
    private LocationManager locationManager;

    public static void StartUpdating(Context context)
    {
        context.startService(new Intent(context, UpdateLocationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!Util.checkLocationSetting(this))
        {
            NetworkManager.Instance().trackLocationDisabled(null);
        }
        else if (locationManager == null)
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            {
                if (locationManager.isProviderEnabled(provider))
                {
                    // Zero minimum time and distance ask for every fix the provider produces.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        NetworkManager.Instance().trackLocationUpdate(location, null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
