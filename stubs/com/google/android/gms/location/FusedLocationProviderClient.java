// Stand-in for Google Play services' FusedLocationProviderClient: answers getLastLocation() with
// the newest last known location among the device's LocationManager providers, or null.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
    private final LocationManager itsLocationManager;

    FusedLocationProviderClient(Context context)
    {
        itsLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation()
    {
        Location newest = null;
        for (String provider : itsLocationManager.getProviders(true))
        {
            Location loc = itsLocationManager.getLastKnownLocation(provider);
            if (loc != null && (newest == null || loc.getTime() > newest.getTime()))
                newest = loc;
        }
        return Tasks.forResult(newest);
    }
}
