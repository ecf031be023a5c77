// Stands in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (play-services-maps), whose
// map draws nothing without Google Play services. With no icon the marker is drawn as a dot.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng _position;
    private float _anchorU = 0.5f;
    private float _anchorV = 1.0f;
    private BitmapDescriptor _icon;
    private String _title;

    public MarkerOptions position(LatLng position)
    {
        _position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        _icon = icon;
        return this;
    }

    public MarkerOptions title(String title)
    {
        _title = title;
        return this;
    }

    public LatLng getPosition()
    {
        return _position;
    }

    public float getAnchorU()
    {
        return _anchorU;
    }

    public float getAnchorV()
    {
        return _anchorV;
    }

    public BitmapDescriptor getIcon()
    {
        return _icon;
    }

    public String getTitle()
    {
        return _title;
    }
}
