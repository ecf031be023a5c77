// Stands in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (play-services-maps), whose
// map draws nothing without Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate(bounds, padding);
    }
}
