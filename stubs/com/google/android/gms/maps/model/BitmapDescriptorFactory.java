// Stands in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps), whose map draws nothing without Google Play services.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromResource(int resourceId)
    {
        return new BitmapDescriptor(resourceId);
    }
}
