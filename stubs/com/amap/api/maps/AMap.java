// Stand-in for the AMap 3D map SDK's AMap, for running under Robolectric.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map controller of a {@link MapView}. It keeps the camera and the overlays (which are drawn
 * nowhere), answers projections from the camera and the view's size, and turns the view's touches
 * into map touch, tap and marker-tap callbacks.
 */
public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;
    private static final double EARTH_RADIUS = 6378137.0;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private AMapGestureListener gestureListener;

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener locationListener = location -> myLocation = location;

    private float downX;
    private float downY;
    private boolean tapPossible;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---- camera ----

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Animation is not simulated: the camera reaches the end position at once. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.transform.apply(camera, widthPx(), heightPx());
        if (next == null) {
            return;
        }
        camera = next;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(next);
            // Both callbacks fire once, synchronously, with the final position, whereas the SDK
            // reports onCameraChange repeatedly while the camera moves and onCameraChangeFinish
            // when it stops.
            cameraChangeListener.onCameraChangeFinish(next);
        }
        if (gestureListener != null) {
            gestureListener.onMapStable();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Metres per screen pixel at the camera's centre, on Web Mercator. */
    public float getScalePerPixel() {
        double circumference = 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(camera.target.latitude));
        return (float) (circumference / Projection.worldSize(camera.zoom));
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polygon, polyline and tile overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    // ---- my location ----

    public void setLocationSource(LocationSource source) {
        deactivateSource();
        locationSource = source;
        activateSourceIfEnabled();
    }

    /** Enabling activates the location source; disabling deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateSourceIfEnabled();
        } else {
            deactivateSource();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    private void activateSourceIfEnabled() {
        if (myLocationEnabled && locationSource != null && !locationActive) {
            locationActive = true;
            locationSource.activate(locationListener);
        }
    }

    private void deactivateSource() {
        if (locationActive && locationSource != null) {
            locationActive = false;
            locationSource.deactivate();
        }
    }

    // ---- screenshot ----

    /**
     * Draws the map view into a bitmap of its size (the screen size before layout) and hands it to
     * the listener on the UI thread, with status 1 (drawn).
     */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(widthPx(), heightPx(), Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap);
            listener.onMapScreenShot(bitmap, 1);
        });
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setAMapGestureListener(AMapGestureListener listener) {
        gestureListener = listener;
    }

    // ---- called by MapView ----

    int widthPx() {
        int w = mapView.getWidth();
        return Math.max(1, w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels);
    }

    int heightPx() {
        int h = mapView.getHeight();
        return Math.max(1, h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels);
    }

    /** Touch listener first; then a down and up that stayed within the touch slop is a tap. */
    void onTouch(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                tapPossible = true;
                if (gestureListener != null) {
                    gestureListener.onDown(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
                if (Math.hypot(x - downX, y - downY) > slop) {
                    tapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gestureListener != null) {
                    gestureListener.onUp(x, y);
                }
                if (tapPossible) {
                    tapPossible = false;
                    onTap(x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tapPossible = false;
                break;
            default:
                break;
        }
    }

    /** A tap on a visible marker goes to the marker listener, if one is set; any other tap is a map click. */
    private void onTap(float x, float y) {
        if (gestureListener != null) {
            gestureListener.onSingleTap(x, y);
        }
        if (markerClickListener != null) {
            Marker hit = markerAt(x, y);
            if (hit != null) {
                // The listener's return value is ignored here, so a marker tap never falls through
                // to a map click; the SDK uses that value to decide whether its default marker
                // behaviour runs.
                markerClickListener.onMarkerClick(hit);
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** The topmost visible marker whose icon covers the point: highest z, then latest added. */
    private Marker markerAt(float x, float y) {
        Marker best = null;
        for (Marker marker : markers) {
            List<BitmapDescriptor> icons = marker.getIcons();
            if (!marker.isVisible() || icons.isEmpty() || marker.getPosition() == null) {
                continue;
            }
            BitmapDescriptor icon = icons.get(0);
            Point p = projection.toScreenLocation(marker.getPosition());
            float left = p.x - marker.getAnchorU() * icon.getWidth();
            float top = p.y - marker.getAnchorV() * icon.getHeight();
            boolean inside = x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight();
            if (inside && (best == null || marker.getZIndex() >= best.getZIndex())) {
                best = marker;
            }
        }
        return best;
    }

    /** Ends the location layer and drops the overlays when the map view is destroyed. */
    void destroy() {
        deactivateSource();
        clear();
    }

    // ---- listener types ----

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the tap was handled. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }
}
