// Stands in for Google Maps' com.google.android.gms.maps.CameraUpdate (play-services-maps), whose map
// draws nothing without Google Play services: the bounds to show and the padding around them in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
    final LatLngBounds _bounds;
    final int _padding;

    CameraUpdate(LatLngBounds bounds, int padding)
    {
        _bounds = bounds;
        _padding = padding;
    }
}
