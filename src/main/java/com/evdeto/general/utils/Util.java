/*
 * Static helpers that query the Android system about the app and the device. The helpers that take
 * no Context argument use the application context from AcApplication.
 */
package com.evdeto.general.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.evdeto.general.AcApplication;

public class Util
{
    /**
     * Finds a resource of the app by its name, e.g. ("icon", "drawable").
     */
    public static int getResourcesId(String name, String type)
    {
        Context context = AcApplication.GetApplicationContext();
        // getIdentifier returns 0 when no resource with that name and type exists in the app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getDeviceId()
    {
        return Settings.Secure.getString(AcApplication.GetApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean checkLocationSetting(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which is read as offline; a network that exists but is not
        // yet connected also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable()
    {
        return isOnline(AcApplication.GetApplicationContext());
    }
}
