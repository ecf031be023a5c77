/*
 * Shows one of three things on a Google map, chosen by the launching intent's "segmentType" extra:
 * a journey leg as a red polyline with start and finish markers, a stored place as a marker inside
 * a circle of its radius, or a pick mode that returns the tapped coordinates to the caller. The
 * map or satellite choice lives in _viewType. It is read from default shared preferences and then
 * from saved instance state in onCreate, flipped by the options menu, applied once the map is
 * ready, and written back to preferences on pause. Leg and place data come from the database
 * through JourneyPoints and DatabaseAccessor, and camera fitting waits for the map-loaded
 * callback.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class MapPage extends AppCompatActivity implements OnMapReadyCallback {
    private SharedPreferences _preferences = null;
    private static final int VIEW_TYPE_MAP = 1;
    private static final int VIEW_TYPE_SATELLITE = 2;
    /**
     * Sent as the result code of the "Position" mode, so the caller must compare against this
     * value, 2, before reading the latitude and longitude extras.
     */
    protected static final int POSITION_RESULT_CODE = 2 ;
    /**
     * Holds VIEW_TYPE_MAP or VIEW_TYPE_SATELLITE, starting on the street map; each use turns it
     * into GoogleMap.MAP_TYPE_NORMAL or MAP_TYPE_SATELLITE.
     */
    private int _viewType = VIEW_TYPE_MAP;
    /**
     * Null until onMapReady runs, so a menu toggle made before then only changes _viewType, which
     * onMapReady applies later.
     */
    private GoogleMap _map = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before the saved state so that, on recreation, the saved instance
        // value overrides the stored preference.
        getPreferences();

        if (savedInstanceState != null) {
            _viewType = savedInstanceState.getInt("viewType");
        }

        setContentView(R.layout.journey_leg_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back once the map is ready; all drawing happens there.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        // Stores the current view type so a fresh launch of this page starts in the same mode;
        // commit writes synchronously, and the write also fires the registered listener, which
        // re-reads the same value.
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putInt("mapPageViewType", _viewType);
        editor.commit();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the "viewType" key that onCreate reads back.
        savedInstanceState.putInt("viewType", _viewType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean retval = super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.journey_leg_map, menu);

        MenuItem menuItem = menu.findItem(R.id.toggleView);
        menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the field and the live map change here; the menu title is brought up to
                // date in onPrepareOptionsMenu.
                _viewType = _viewType == VIEW_TYPE_MAP ? VIEW_TYPE_SATELLITE : VIEW_TYPE_MAP;
                if (_map != null) {
                    _map.setMapType(_viewType == VIEW_TYPE_MAP ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
                }
                return true;
            }
        });

        menuItem = menu.findItem(R.id.GettingStartedMenuItem);
        menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the bundled help page at its map section through BrowserPage.
                BrowserPage.open("file:///android_asset/gettingStarted.html#map", MapPage.this);
                return true;
            }
        });

        menuItem = menu.findItem(R.id.FAQ_MenuItem);
        menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#map", MapPage.this);
                return true;
            }
        });

        menuItem = menu.findItem(R.id.RateMenuItem);
        menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openMarket();
                return true;
            }
        });

        menuItem = menu.findItem(R.id.ContactUsMenuItem);
        menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendEmail();
                return true;
            }
        });

        return retval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean retval = super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.toggleView);
        // The title names the mode the toggle will switch to, so while the street map shows it
        // offers satellite.
        if (_viewType == VIEW_TYPE_MAP) {
            menuItem.setTitle(R.string.satellite);
        } else {
            menuItem.setTitle(R.string.map);
        }

        return retval;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the store listing for this app's package through an ACTION_VIEW intent.
     */
    public void openMarket() {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("market://details?id=co.uk.synedex.android.phonetrack"));
        startActivity(myIntent);
    }


    protected void sendEmail() {
        // Builds a plain-text send intent with a fixed recipient and subject, then lets the user
        // pick the mail app through a chooser.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@tracker-app.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(email, "Send mail..."));
    }

    /**
     * Runs on the first read and on every preference change, whatever the key, but only copies
     * mapPageViewType; when that key is absent _viewType keeps its current value.
     */
    private void refreshPreferences(SharedPreferences sharedPreferences) {
        // Refresh preferences if needed
        if (sharedPreferences.contains("mapPageViewType")) {
            _viewType = sharedPreferences.getInt("mapPageViewType", VIEW_TYPE_MAP);
        }
    }

    private void getPreferences() {
        // Uses the application's default preferences, the same store onPause writes to.
        _preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                refreshPreferences(sharedPreferences);
            }
        };
        _preferences.registerOnSharedPreferenceChangeListener(listener);
        refreshPreferences(_preferences); // first use
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;
        Intent myIntent = getIntent();

        // Applied here because a menu toggle made before the map was ready only updated _viewType.
        googleMap.setMapType(_viewType == VIEW_TYPE_MAP ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);

        String segmentType = myIntent.getStringExtra("segmentType");
        // segmentType must be present; a missing extra throws here. "Position" returns the tapped
        // point; any value other than "Leg", "Place" or "Position" leaves the map empty.
        if (segmentType.equals("Leg")) {
            // A missing journeyLegId extra falls back to 0.
            Integer journeyLegId = myIntent.getIntExtra("journeyLegId", 0);
            // The leg id is resolved to its journey id, that journey's points are loaded, and the
            // leg's ordered coordinates are taken from them; at least one point is needed, since
            // points.get(0) and building the bounds both require it.
            String journeyId = getJourneyId(journeyLegId, segmentType);
            JourneyPoints theJourneyPoints = new JourneyPoints(journeyId, this);
            ArrayList<LatLng> points = theJourneyPoints.getSegment(journeyLegId, segmentType);
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(2)
                    .color(Color.RED)
                    .addAll(points);
            googleMap.addPolyline(polylineOptions);
            // Anchors are fractions of the icon's width and height: (1, 1) puts the start icon's
            // bottom-right corner on the first point, while the flag on the last point is anchored
            // near its bottom-left corner.
            googleMap.addMarker(new MarkerOptions()
                    .position(points.get(0))
                    .anchor((float)1.0, (float)1.0)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.journey_start)));
            googleMap.addMarker(new MarkerOptions()
                    .position(points.get(points.size() - 1))
                    .anchor((float)0.067, (float)1.0)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.chequered_flag)));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i=0; i<points.size(); i++) {
                builder.include(points.get(i));
            }

            final LatLngBounds bounds = builder.build();
            // newLatLngBounds with only a padding needs the map to be laid out, so the camera
            // moves only once the map has loaded; 16 is the padding in pixels around every point
            // of the leg.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 16);
                    googleMap.animateCamera(cu);
                }
            });
        } else if (segmentType.equals("Place")) {
            // Centre, radius and name come from one DatabaseAccessor that is closed before
            // drawing; CoordPair x is used as latitude and y as longitude.
            Integer placeId = myIntent.getIntExtra("placeId", 0);
            DatabaseAccessor da = new DatabaseAccessor(this);
            final CoordPair coordPair = da.getLatLongCoords(placeId);
            final Float radius = da.getFloatFieldById("radius", placeId, "Place");
            final String name = da.getStringFieldById("name", placeId, "Place");
            da.close();
            final LatLng centre = new LatLng(coordPair.x(), coordPair.y());

            googleMap.addMarker(new MarkerOptions().title(name).position(centre));
            // The circle radius is in metres, so it outlines the place's stored radius around its
            // marker.
            CircleOptions circleOptions = new CircleOptions()
                    .center(centre)
                    .radius(radius)
                    .strokeWidth((float) 2.0)
                    .strokeColor(0x40006400)
                    .fillColor(0x17000000);
            googleMap.addCircle(circleOptions);

            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Frames the square around the circle with no padding; zoom is capped at 16
                    // while the update is issued so a small radius isn't framed too closely, and
                    // the cap is then lifted to the map's maximum.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getLatLngBoundsFromCircle(centre, (double) radius), 0);
                    googleMap.setMaxZoomPreference(16);
                    googleMap.animateCamera(cu);
                    googleMap.setMaxZoomPreference(googleMap.getMaxZoomLevel());
                }
            });
        } else if (segmentType.equals("Position")) {
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    // Latitude and longitude go back as double extras under POSITION_RESULT_CODE,
                    // and the page closes after the tap.
                    setResult(POSITION_RESULT_CODE, new Intent().putExtra("latitude", point.latitude).putExtra("longitude", point.longitude));
                    finish();
                }
            });
        }
    }

    /**
     * Only "Leg" is resolved; any other segmentType returns null, and the accessor is opened and
     * closed within the call.
     */
    private String getJourneyId(Integer journeyLegId, String segmentType) {
        DatabaseAccessor da = new DatabaseAccessor(this);
        String retstr = null;
        if (segmentType.equals("Leg")) {
            retstr = da.getJourneyIdFromJourneyLegId(journeyLegId.toString());
        }
        da.close();
        return retstr;
    }

    /**
     * Returns the square that encloses a circle: a point √2·r along the 45° diagonal lies about r
     * north and r east of the centre, and the 225° one about r south and r west. For r = 100 m,
     * side ≈ 141.4 m and the bounds reach about 100 m in each compass direction.
     */
    public static LatLngBounds getLatLngBoundsFromCircle(LatLng centre, double radius) {
        double side = Math.sqrt(2) * radius;
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(centre, side, 45)) // NE
                .include(SphericalUtil.computeOffset(centre, side, 225)) // SW
                .build();
    }
}
