// Stands in for Google Maps' com.google.android.gms.maps.model.CircleOptions (play-services-maps), whose
// map draws nothing without Google Play services. The radius is in metres.
package com.google.android.gms.maps.model;

public final class CircleOptions
{
    private LatLng _center;
    private double _radius;
    private float _strokeWidth = 10;
    private int _strokeColor = 0xff000000;
    private int _fillColor = 0;

    public CircleOptions center(LatLng center)
    {
        _center = center;
        return this;
    }

    public CircleOptions radius(double radius)
    {
        _radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth)
    {
        _strokeWidth = strokeWidth;
        return this;
    }

    public CircleOptions strokeColor(int strokeColor)
    {
        _strokeColor = strokeColor;
        return this;
    }

    public CircleOptions fillColor(int fillColor)
    {
        _fillColor = fillColor;
        return this;
    }

    public LatLng getCenter()
    {
        return _center;
    }

    public double getRadius()
    {
        return _radius;
    }

    public float getStrokeWidth()
    {
        return _strokeWidth;
    }

    public int getStrokeColor()
    {
        return _strokeColor;
    }

    public int getFillColor()
    {
        return _fillColor;
    }
}
