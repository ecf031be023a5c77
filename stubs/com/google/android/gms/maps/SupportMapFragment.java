// Stands in for Google Maps' com.google.android.gms.maps.SupportMapFragment (play-services-maps), whose
// map draws nothing without Google Play services: a fragment whose view is a GoogleMap drawn plainly.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
    private GoogleMap _map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _map = new GoogleMap(inflater.getContext());
        return _map.view();
    }

    // Called back on the main thread once the caller's current work is done, when the view exists.
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Gives null if the view does not exist yet; the real fragment waits for its map.
                callback.onMapReady(_map);
            }
        });
    }
}
