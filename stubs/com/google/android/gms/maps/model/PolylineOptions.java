// Stands in for Google Maps' com.google.android.gms.maps.model.PolylineOptions (play-services-maps),
// whose map draws nothing without Google Play services.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final ArrayList<LatLng> _points = new ArrayList<LatLng>();
    private float _width = 10;
    private int _color = 0xff000000;

    public PolylineOptions width(float width)
    {
        _width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        _color = color;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng point : points)
        {
            _points.add(point);
        }
        return this;
    }

    public List<LatLng> getPoints()
    {
        return _points;
    }

    public float getWidth()
    {
        return _width;
    }

    public int getColor()
    {
        return _color;
    }
}
