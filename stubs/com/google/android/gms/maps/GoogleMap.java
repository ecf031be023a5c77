// Stands in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps), whose map draws
// nothing without Google Play services. It keeps what it is given and draws it plainly on its view: the
// camera bounds are projected equirectangularly onto the view, over a background colour per map type.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    /**
     * Google Maps also has none, terrain and hybrid types; onDraw gives every type but satellite
     * the normal background.
     */
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    private static final float MAX_ZOOM_LEVEL = 21;
    private static final double METRES_PER_DEGREE = 6371009 * Math.PI / 180;
    // The whole world (LatLng wraps a longitude of 180 to -180, hence the one just below it).
    private static final CameraUpdate WORLD = new CameraUpdate(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, Math.nextDown(180.0))), 0);

    private final MapView _view;
    private final ArrayList<PolylineOptions> _polylines = new ArrayList<PolylineOptions>();
    private final ArrayList<MarkerOptions> _markers = new ArrayList<MarkerOptions>();
    private final ArrayList<CircleOptions> _circles = new ArrayList<CircleOptions>();
    private int _mapType = MAP_TYPE_NORMAL;
    private CameraUpdate _camera = WORLD;
    private float _maxZoomPreference = MAX_ZOOM_LEVEL;
    private float _cameraMaxZoom = MAX_ZOOM_LEVEL;
    private OnMapLoadedCallback _mapLoadedCallback;
    private OnMapClickListener _mapClickListener;

    GoogleMap(Context context)
    {
        _view = new MapView(context);
    }

    View view()
    {
        return _view;
    }

    public void setMapType(int mapType)
    {
        _mapType = mapType;
        _view.invalidate();
    }

    public int getMapType()
    {
        return _mapType;
    }

    /**
     * Google Maps' add methods return a Polyline, Marker or Circle handle; these return nothing.
     */
    public void addPolyline(PolylineOptions options)
    {
        _polylines.add(options);
        _view.invalidate();
    }

    public void addMarker(MarkerOptions options)
    {
        _markers.add(options);
        _view.invalidate();
    }

    public void addCircle(CircleOptions options)
    {
        _circles.add(options);
        _view.invalidate();
    }

    /**
     * Google Maps has no such getters; these give the live lists that onDraw draws.
     */
    public List<PolylineOptions> getPolylines()
    {
        return _polylines;
    }

    public List<MarkerOptions> getMarkers()
    {
        return _markers;
    }

    public List<CircleOptions> getCircles()
    {
        return _circles;
    }

    // Called once, after the view has been laid out.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        _mapLoadedCallback = callback;
        if (_view.isLaidOut())
        {
            _view.postMapLoaded();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        _mapClickListener = listener;
    }

    // Moves at once; the zoom limit in force now applies to this camera.
    public void animateCamera(CameraUpdate update)
    {
        _camera = update;
        _cameraMaxZoom = _maxZoomPreference;
        _view.invalidate();
    }

    public void setMaxZoomPreference(float maxZoomPreference)
    {
        _maxZoomPreference = maxZoomPreference;
    }

    /**
     * Fixed at 21 here; Google Maps' maximum depends on the map type and the place shown.
     */
    public float getMaxZoomLevel()
    {
        return MAX_ZOOM_LEVEL;
    }

    private class MapView extends View
    {
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context)
        {
            super(context);
        }

        void postMapLoaded()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    OnMapLoadedCallback callback = _mapLoadedCallback;
                    _mapLoadedCallback = null;
                    if (callback != null)
                    {
                        callback.onMapLoaded();
                    }
                }
            });
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);
            if (_mapLoadedCallback != null)
            {
                postMapLoaded();
            }
        }

        // Pixels per degree, so that the camera bounds fit inside the padding, but no closer than the
        // zoom limit (256 pixels for the world at zoom 0, doubling with each level).
        private double scale()
        {
            LatLngBounds b = _camera._bounds;
            // Google Maps uses Web Mercator; this linear projection places and sizes shapes away
            // from the equator differently.
            double s = Math.min(Math.max(1, getWidth() - 2 * _camera._padding) / (b.northeast.longitude - b.southwest.longitude),
                    Math.max(1, getHeight() - 2 * _camera._padding) / (b.northeast.latitude - b.southwest.latitude));
            return Math.min(s, 256 * Math.pow(2, _cameraMaxZoom) / 360);
        }

        private float x(LatLng p)
        {
            LatLngBounds b = _camera._bounds;
            return (float) (getWidth() / 2.0 + (p.longitude - (b.southwest.longitude + b.northeast.longitude) / 2) * scale());
        }

        private float y(LatLng p)
        {
            LatLngBounds b = _camera._bounds;
            return (float) (getHeight() / 2.0 - (p.latitude - (b.southwest.latitude + b.northeast.latitude) / 2) * scale());
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawColor(_mapType == MAP_TYPE_SATELLITE ? 0xff2f4f2f : 0xfff2efe9);
            for (CircleOptions c : _circles)
            {
                float r = (float) (c.getRadius() / METRES_PER_DEGREE * scale());
                _paint.setStyle(Paint.Style.FILL);
                _paint.setColor(c.getFillColor());
                canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, _paint);
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setStrokeWidth(c.getStrokeWidth());
                _paint.setColor(c.getStrokeColor());
                canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, _paint);
            }
            for (PolylineOptions l : _polylines)
            {
                Path path = new Path();
                for (LatLng p : l.getPoints())
                {
                    if (path.isEmpty())
                    {
                        path.moveTo(x(p), y(p));
                    }
                    else
                    {
                        path.lineTo(x(p), y(p));
                    }
                }
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setStrokeWidth(l.getWidth());
                _paint.setColor(l.getColor());
                canvas.drawPath(path, _paint);
            }
            for (MarkerOptions m : _markers)
            {
                Bitmap icon = m.getIcon() == null ? null : BitmapFactory.decodeResource(getResources(), m.getIcon().getResourceId());
                if (icon != null)
                {
                    canvas.drawBitmap(icon, x(m.getPosition()) - m.getAnchorU() * icon.getWidth(), y(m.getPosition()) - m.getAnchorV() * icon.getHeight(), null);
                }
                else
                {
                    // Google Maps draws its default pin here; this is a red dot of radius 8 pixels
                    // that ignores the anchor.
                    _paint.setStyle(Paint.Style.FILL);
                    _paint.setColor(0xffdd2222);
                    canvas.drawCircle(x(m.getPosition()), y(m.getPosition()), 8, _paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Any finger lift counts as a click, even after a drag, and the map never pans or
            // zooms; Google Maps reports only taps and moves with gestures.
            if (event.getAction() == MotionEvent.ACTION_UP && _mapClickListener != null)
            {
                LatLngBounds b = _camera._bounds;
                double s = scale();
                _mapClickListener.onMapClick(new LatLng((b.southwest.latitude + b.northeast.latitude) / 2 - (event.getY() - getHeight() / 2.0) / s,
                        (b.southwest.longitude + b.northeast.longitude) / 2 + (event.getX() - getWidth() / 2.0) / s));
            }
            return true;
        }
    }
}
