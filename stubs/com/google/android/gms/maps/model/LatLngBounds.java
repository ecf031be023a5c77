// Stands in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (play-services-maps), whose
// map draws nothing without Google Play services: the smallest box holding the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        // Unchecked here; the real constructor throws IllegalArgumentException when northeast lies
        // south of southwest.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder
    {
        private double _south = Double.POSITIVE_INFINITY;
        private double _west = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point)
        {
            _south = Math.min(_south, point.latitude);
            _west = Math.min(_west, point.longitude);
            _north = Math.max(_north, point.latitude);
            _east = Math.max(_east, point.longitude);
            return this;
        }

        // Like the real builder, fails when no point was included.
        public LatLngBounds build()
        {
            if (_south > _north)
            {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
