// Stand-in for Google Play services' LocationServices, which needs the Play services app of a
// device: hands out a FusedLocationProviderClient backed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
