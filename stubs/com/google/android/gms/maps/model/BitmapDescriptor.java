// Stands in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps),
// whose map draws nothing without Google Play services: a marker image given by its drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    private final int _resourceId;

    BitmapDescriptor(int resourceId)
    {
        _resourceId = resourceId;
    }

    public int getResourceId()
    {
        return _resourceId;
    }
}
