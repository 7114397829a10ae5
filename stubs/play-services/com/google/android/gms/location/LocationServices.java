// Stand-in for Play services' fused location (com.google.android.gms:play-services-location),
// which needs Google's services on the device. The client hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
