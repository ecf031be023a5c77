// Stands in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (play-services-maps), whose
// map draws nothing without Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
