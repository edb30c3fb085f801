/*
 * Shows stored massif areas on an AMap map and measures new ones, either from tapped vertices
 * (STATE_DRAW) or from GPS fixes while walking (STATE_WALK). initData picks the starting state
 * from the launch extras, initMap sets up the map, and networkCallBack draws the massif list and
 * later swaps in full outlines for single-point massifs that come into view. While measuring,
 * onMapClick and onMapTouch edit mapPoints and record each edit in drawActions for onRevoke, and
 * the flags viewMode, measureReady and polygonClosed decide which input is accepted. Saving checks
 * the outline, fits the camera, screenshots and crops the map, and uploads the image on a worker
 * thread. Handler messages with retries then lead either to the naming dialog and uploadMassif or
 * to a MeasureResultEvent posted on EventBus before finish.
 */
package com.solvotro.common.ui.activity.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.AMapPara;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.solvotro.base.BaseApplication;
import com.solvotro.base.util.ActivityUtils;
import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.R;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.controller.UploadController;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.controller.pool.ThreadPoolManager;
import com.solvotro.common.controller.threadpool.manager.ThreadTask;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.permission.PermissionCallback;
import com.solvotro.common.permission.PermissionRequester;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.model.MassifInfo;
import com.solvotro.common.model.data.UploadSourceEnum;
import com.solvotro.common.model.domain.js.BatchImageInfo;
import com.solvotro.common.model.event.BaseMeasureResultEvent;
import com.solvotro.common.model.event.LoginSuccessEvent;
import com.solvotro.common.model.event.MeasureResultEvent;
import com.solvotro.common.model.event.RegisterFinishEvent;
import com.solvotro.common.model.map.DrawAction;
import com.solvotro.common.model.map.MapLine;
import com.solvotro.common.model.map.MapPoint;
import com.solvotro.common.model.map.RequestMassifData;
import com.solvotro.common.network.AsyncTaskMessage;
import com.solvotro.common.network.BaseResponse;
import com.solvotro.common.utils.GeoUtils;
import com.solvotro.common.utils.GpsUtils;
import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.utils.ScreenUtils;
import com.solvotro.common.utils.Utils;
import com.solvotro.common.utils.ViewBackgroundUtils;
import com.solvotro.common.utils.BitmapUtils;
import com.solvotro.common.utils.ToastUtils;
import com.solvotro.common.utils.dialog.DialogHelper;
import com.solvotro.common.view.SpaceItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MapOperateActivity extends BaseMapActivity implements LocationSource, AMapLocationListener, View.OnClickListener,
        GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Codes that the screenshot and upload steps send to handler. handleMessage also takes 10002,
     * which onLocationChanged sends for each accepted walking fix.
     */
    private static final int MSG_UPLOAD_DONE = 1000;
    private static final int MSG_UPLOAD_FAILED = 1001;
    private static final int MSG_SCREENSHOT_FAILED = 1002;

    /**
     * Screen states held in viewMode, with the launch value kept in measureType. STATE_DRAW takes
     * vertices from taps and STATE_WALK from GPS fixes. STATE_LIST shows stored massifs and lets
     * one be picked, and STATE_PREVIEW shows them and opens the mode dialog at launch.
     */
    public static final int STATE_DRAW = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_LIST = 2;
    public static final int STATE_PREVIEW = 3;
    /**
     * Computed once when the class loads, from the application context. Tab and toggle backgrounds
     * use its integer fractions: cornerRadius / 8 in setTabSelected and cornerRadius / 16 in
     * switchTab. The isPotato margins in initViews are multiples of cornerRadius / 8.
     */
    private static final int cornerRadius = Utils.dp2px(AppContextHolder.getContext(), 16);
    private static final int whiteColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.white);

    /**
     * Corner radii for the map half of the map/list toggle; rightRoundedCorners below serves the
     * list half. Each pair is the x and y radius of one corner, and switchTab passes the arrays to
     * ViewBackgroundUtils.setCornersBackground.
     */
    private static final float[] leftRoundedCorners = new float[]{
            cornerRadius, cornerRadius, // top-left
            0, 0, // top-right (square)
            0, 0, // bottom-right (square)
            cornerRadius, cornerRadius  // bottom-left
    };

    private static final float[] rightRoundedCorners = new float[]{
            0, 0, // top-left (square)
            cornerRadius, cornerRadius, // top-right
            cornerRadius, cornerRadius, // bottom-right
            0, 0 // bottom-left (square)
    };

    // map show
    private MapView mapView;
    /**
     * Null until initMap runs. initMap returns early once it is set, so the map is configured a
     * single time. moveToPoint and showMassifs return while it is still null.
     */
    private AMap aMap;
    /**
     * Taken once in initMap. onMapTouch uses it to turn touch pixels into coordinates.
     */
    private Projection projection;
    private ImageView locationButton;
    private ImageView addButton;

    /**
     * bigPointIcon marks ordinary vertices with a centred anchor. dragPointIcon marks the first
     * vertex and the vertex being dragged, anchored at 0.5, 0.9, near its bottom. smallPointIcon
     * marks edge midpoint handles. captureAndUpload compares a marker's icon with dragPointIcon to
     * undo that highlight.
     */
    private final BitmapDescriptor bigPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_big));
    private final BitmapDescriptor smallPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_small));
    private final BitmapDescriptor dragPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_drag));

    // measure show
    private LatLng currentLatLng;
    /**
     * Camera centre and zoom saved by showMeasureCompleteUi when measuring begins.
     * onCancelMeasureConfirm restores them when returning to STATE_LIST.
     */
    private LatLng savedCenter;
    private float savedZoom;

    private ImageView startButton;
    private ImageView cancelButton;
    private ImageView revokeButton;
    private ImageView searchButton;
    private TextView areaText;
    private TextView perimeterText;
    private LinearLayout dataLayout;
    /**
     * At most one of measureLine and measurePolygon is visible: drawPolyline shows the open path
     * and hides the polygon, and drawPolygon does the reverse. Each is created on first use and
     * then updated in place. clearMeasure removes both and sets them back to null.
     */
    private Polyline measureLine;
    private Polygon measurePolygon;

    //massif
    private RecyclerView listView;
    private RelativeLayout emptyLayout;
    private Button secondTabButton;
    private Button thirdTabButton;
    private ImageView hintImage;
    private Button mapButton;
    private Button listButton;
    private Button firstTabButton;

    // massif data
    private ArrayList<MassifInfo> massifList = new ArrayList<>();
    private MassifAdapter massifAdapter;
    /**
     * Static, so it outlives this screen. Case 1 of networkCallBack replaces its contents on each
     * list reply. initMap draws it instead of requesting the list when is_back is 1 and it holds
     * more than one entry.
     */
    public static ArrayList<MassifInfo> cachedMassifs = new ArrayList<>(50);
    /**
     * Naming dialog built by finishWithResult(4). Case 3 of networkCallBack dismisses it after a
     * successful upload.
     */
    private MassifConfirmDialog confirmDialog;

    /**
     * Callback of the map's location layer, set by activate. deactivate clears it, after which
     * onLocationChanged ignores fixes.
     */
    private OnLocationChangedListener locationListener;
    private GeocodeSearch geocodeSearch;
    private AMapLocationClient locationClient;

    /**
     * currentTabId is the selected half of the map/list toggle (R.id.btn_map or R.id.btn_list).
     * lastTabId keeps that value while measuring so the cancel and redraw dialogs can restore it.
     * selectedTabId is the colouring tab chosen among R.id.btn_1 to R.id.btn_3.
     */
    private int currentTabId;
    private int lastTabId;
    private int selectedTabId;
    private LinearLayout titleButtonLayout;
    private LinearLayout buttonLayout;

    /**
     * Counts startLocation calls since the client was created or last restarted. startLocation
     * explains how it is used.
     */
    private int locationCounter = 0;
    /**
     * measureType is the state the screen was launched in and is only assigned in initData.
     * viewMode is the current state and changes with the mode dialog, list mode and redraw.
     */
    private int measureType;
    private int viewMode;
    private int mainColor;
    private int lineColor;
    /**
     * Retry counter shared by screenshot and upload failures in handler. onSaveMeasure resets it
     * for each save.
     */
    private int retryCount;
    /**
     * is_back extra. A value of 1 lets initMap reuse cachedMassifs. A value of 0, with editMode
     * off, makes initMap zoom to 18 after 500 ms.
     */
    private int isBack;
    /**
     * When true, the next successful location fix moves the camera to the user through
     * moveToMyLocation, which clears it again.
     */
    private boolean needRecenter;
    /**
     * Gates measuring input. Taps in STATE_DRAW and GPS points in other states are taken only
     * while it is true. The start button saves when it is true and shows the measuring controls
     * when it is false.
     */
    private boolean measureReady = false;
    /**
     * Set while a detail request (code 2) is in flight, so map-stable events do not stack
     * requests. Case 2 clears it on any reply.
     */
    private boolean requestingMassifs;

    /**
     * Last computed area, in square metres from AMapUtils.calculateArea, and perimeter in metres.
     * computeArea and computePerimeter store them, and finishWithResult reads them.
     */
    private double area = 0;
    private double perimeter = 0;
    /**
     * Camera zoom kept by the camera listener. Zoom 15 is the level at which massif outlines show
     * and single-point massifs get their details.
     */
    private float zoomLevel;
    /**
     * Set when a touch grabs a vertex of the closed ring, and cleared on the next ACTION_DOWN.
     * onMapClick drops one tap while it is set.
     */
    private boolean skipNextTap = false;

    /**
     * Measured vertices in ring order. Each MapPoint holds its coordinate and its vertex marker.
     * Once updateEdgeMarkers has run, it also holds a midpoint handle for the edge to the next
     * vertex; the last vertex's handle sits on the closing edge.
     */
    private ArrayList<MapPoint> mapPoints = new ArrayList<>();
    /**
     * Outline passed in edit_area_polygon. loadEditPoints turns it into mapPoints.
     */
    private ArrayList<LatLng> editPoints = new ArrayList<>();

    /**
     * Index of the vertex grabbed by the current touch, or -1. That is findNearestPoint's miss
     * value, and ACTION_UP resets it to -1.
     */
    private int selectedIndex;
    /**
     * True once the ring is closed, either by touching the first vertex or by loadEditPoints. It
     * enables dragging, midpoint insertion, the area value and the closing edge in the perimeter.
     */
    private boolean polygonClosed;
    /**
     * The close extra. After a successful upload, case 3 posts a result event and finishes instead
     * of offering to draw another massif.
     */
    private boolean closeAfterSave;

    /**
     * Name and area kept when the naming dialog is confirmed while logged out. onLoginSuccess and
     * onRegisterFinish upload them.
     */
    private RequestMassifData pendingRequest;

    /**
     * Massif chosen by a map tap or a list item. finishWithResult(1) sends its id.
     */
    private MassifInfo selectedMassif;
    /**
     * The massif_Id extra. In editMode the stored massif with this id is hidden by showMassifs,
     * drawMassifArea and refreshMassifStyles, so only the editable copy shows.
     */
    private String massifId;
    private boolean editMode;
    /**
     * Position of the grabbed vertex at ACTION_DOWN. On ACTION_UP, a changed position is recorded
     * as a move for undo.
     */
    private LatLng dragOriginPoint = null;
    /**
     * Undo history for onRevoke, which takes the last entry. Type 1 adds a vertex. Type 2 moves
     * vertex pointIndex and keeps its old position. Type 3 closes the ring.
     */
    private ArrayList<DrawAction> drawActions = new ArrayList<>(20);

    /**
     * Address of the first vertex, filled by onRegeocodeSearched. The naming dialog, the edit
     * result event and uploadMassif (adCode or townCode) read these fields.
     */
    private String province;
    private String city;
    private String district;
    private String township;
    private String formatAddress;
    private String adCode;
    private String townCode;
    /**
     * URL of the uploaded screenshot, set on the worker thread before MSG_UPLOAD_DONE is sent.
     */
    private String screenShotUrl;

    /**
     * Status from the last screenshot callback, appended to the failure toast.
     */
    private int screenshotStatus;

    /**
     * Runs 500 ms after initMap unless editMode is on or isBack is non-zero.
     */
    private void zoomToDetail() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    /**
     * Leaves centring to the next location fix. initMap calls it when logged out, since no massif
     * list is fetched to fit the camera to.
     */
    private void requestRecenter() {
        needRecenter = true;
    }

    /**
     * viewMode must be set before showMeasureCompleteUi, which picks its buttons from
     * isDrawState.
     */
    private Unit onRedrawConfirm(MaterialDialog dialog) {
        viewMode = STATE_DRAW;
        showMeasureCompleteUi();
        // Puts the toggle back on the map half. showMeasureCompleteUi has just stored the previous
        // tab in lastTabId.
        switchTab(R.id.btn_map);
        return null;
    }

    private Unit onRedrawCancel(MaterialDialog dialog) {
        // Returns to the tab that was active when measuring last began. Case 3 of networkCallBack
        // has already put the screen in list mode.
        switchTab(lastTabId);
        return null;
    }

    /**
     * When launched in STATE_LIST (2), cancelling goes back to the massif view with the camera and
     * tab saved by showMeasureCompleteUi. Other launches close the screen.
     */
    private Unit onCancelMeasureConfirm(MaterialDialog dialog) {
        if (measureType != STATE_LIST) {
            finishWithResult(0);
        } else {
            // Order matters: enterMassifListMode runs clearMeasure first, and then the camera goes
            // back to where it was when measuring began. moveToPoint ignores a null savedCenter.
            enterMassifListMode();
            this.moveToPoint(savedCenter);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(savedZoom));
            switchTab(lastTabId);
        }
        return null;
    }

    /**
     * A tap selects a massif in STATE_LIST. In STATE_DRAW it adds a vertex once measuring has
     * started and the ring is open.
     */
    private void onMapClick(LatLng latLng) {
        if (isListState()) {
            selectMassifAt(latLng);
        } else if (isDrawState() && measureReady && !polygonClosed) {
            if (skipNextTap) {
                skipNextTap = false;
                return;
            }

            // addMapPoint ignores a coordinate already in the path, but the line and texts are
            // redrawn either way.
            addMapPoint(latLng);
            drawPolyline();
            updateMeasureText();
        }
    }


    /**
     * Runs for every touch on the map, alongside onMapClick. ACTION_DOWN decides what the touch
     * grabs: the first vertex closes an open ring of at least three points. On a closed ring, a
     * vertex within 50 pixels is picked for dragging; failing that, a midpoint handle within 50
     * pixels becomes a new vertex at that spot. ACTION_MOVE drags the picked vertex, and ACTION_UP
     * records the move for undo.
     */
    private void onMapTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            skipNextTap = false; // only the tap of the touch that grabs a vertex is skipped
            Point point = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
            LatLng latLng = projection.fromScreenLocation(point);
            // Nearest vertex within the 50-pixel radius, or -1.
            selectedIndex = findNearestPoint(latLng, false);

            // Closing the ring: with A, B and C placed, a press near A makes the ring A-B-C-A. It
            // adds midpoint handles, fills the polygon and records action 3 so undo can reopen the
            // ring. A press near any other vertex of an open path does nothing here.
            if (selectedIndex == 0 && !polygonClosed && mapPoints.size() > 2) {
                this.polygonClosed = true;
                this.updateEdgeMarkers();
                drawPolygon();
                updateMeasureText();
                Marker marker = mapPoints.get(0).getMarker();
                marker.setAnchor(0.5f, 0.9f);
                marker.setIcon(dragPointIcon);
                marker.setZIndex(9999);
                drawActions.add(new DrawAction(3));
            } else if (polygonClosed) {
                // The press hit no vertex, so the midpoint handles are tried instead.
                if (selectedIndex < 0) {
                    int insertIndex = findNearestPoint(latLng, true);
                    if (insertIndex >= 0) {
                        // The new vertex starts where the handle of the edge from insertIndex to
                        // insertIndex + 1 sits. It is shown as the dragged vertex while the others
                        // go back to the plain icon.
                        LatLng midPoint = mapPoints.get(insertIndex).getMarkerChild().getPosition();
                        Marker newMarker = this.createMarker(midPoint);
                        newMarker.setIcon(this.dragPointIcon);
                        newMarker.setZIndex(9999);
                        newMarker.setAnchor(0.5f, 0.9f);
                        for (int i = 0; i < mapPoints.size(); i++) {
                            mapPoints.get(i).getMarker().setIcon(this.bigPointIcon);
                            mapPoints.get(i).getMarker().setAnchor(0.5f, 0.5f);
                        }

                        MapPoint mapPoint = new MapPoint(midPoint, newMarker);
                        // A handle on the closing edge, where insertIndex is the last vertex,
                        // appends the new vertex. Otherwise it goes in after insertIndex, and
                        // recorded moves at or after that slot shift up by one so they still point
                        // at the same vertex. Example: with 4 vertices, a handle at index 1
                        // inserts at 2, and a move recorded for index 2 becomes 3.
                        if (insertIndex + 1 > mapPoints.size() - 1) {
                            mapPoints.add(mapPoint);
                        } else {
                            mapPoints.add(insertIndex + 1, mapPoint);
                            for (int i = 0; i < drawActions.size(); i++) {
                                DrawAction recorded = drawActions.get(i);
                                if (recorded.getPointIndex() >= insertIndex + 1) {
                                    recorded.setPointIndex(recorded.getPointIndex() + 1);
                                }
                            }
                        }
                        // Added at the front of the history, so onRevoke reaches it only after
                        // every later entry.
                        drawActions.add(0, new DrawAction(1));
                        // The new vertex is grabbed at once, so the same touch drags it.
                        // updateEdgeMarkers creates its handle and moves the handles beside it.
                        selectedIndex = mapPoints.indexOf(mapPoint);
                        dragOriginPoint = mapPoints.get(selectedIndex).getLatLng();
                        updateEdgeMarkers();
                    }
                } else {
                    // A vertex was hit. The loop highlights it and resets the rest, then, after
                    // the last vertex, records the drag start and exits.
                    int index = 0;
                    while (true) {
                        if (index < mapPoints.size()) {
                            Marker mMarker = mapPoints.get(index).getMarker();
                            if (index == this.selectedIndex) {
                                mMarker.setIcon(this.dragPointIcon);
                                mMarker.setZIndex(9999);
                                mMarker.setAnchor(0.5f, 0.9f);
                            } else {
                                mMarker.setIcon(this.bigPointIcon);
                                mMarker.setAnchor(0.5f, 0.5f);
                            }
                            index++;
                        } else {
                            // The map tap of this same touch adds no point; the next DOWN clears it.
                            skipNextTap = true;
                            dragOriginPoint = mapPoints.get(selectedIndex).getLatLng();
                            break;
                        }
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only a grabbed vertex of a closed ring moves. Map scrolling is turned off so the
            // drag does not pan the map, and ACTION_UP turns it back on.
            if (selectedIndex >= 0 && polygonClosed) {
                MapPoint mapPoint = mapPoints.get(selectedIndex);
                aMap.getUiSettings().setScrollGesturesEnabled(false);
                Point point = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                LatLng latLng = projection.fromScreenLocation(point);
                mapPoint.getMarker().setPosition(latLng);
                mapPoint.setLatLng(new LatLng(latLng.latitude, latLng.longitude));
                if (polygonClosed) {
                    // Only the handles of the two edges meeting at the dragged vertex move, and
                    // indices wrap. Dragging vertex 0 of 4 updates the handle of vertex 3 (edge 3
                    // to 0) and that of vertex 0 (edge 0 to 1).
                    int prevIndex = selectedIndex - 1;
                    int nextIndex = selectedIndex + 1;
                    if (prevIndex < 0) {
                        prevIndex = mapPoints.size() - 1;
                    }

                    if(nextIndex > mapPoints.size() - 1) {
                        nextIndex   = 0;
                    }
                    mapPoints.get(prevIndex).getMarkerChild().setPosition(GeoUtils.getMidPoint(mapPoints.get(prevIndex).getLatLng(), mapPoint.getLatLng()));
                    mapPoint.getMarkerChild().setPosition(GeoUtils.getMidPoint(mapPoint.getLatLng(), mapPoints.get(nextIndex).getLatLng()));
                    // drawPolygon also refills the shape red while edges cross.
                    drawPolygon();
                } else {
                    drawPolyline();
                }
                updateMeasureText();
            }

        } else if (action == MotionEvent.ACTION_UP) {
            // A press with no movement adds no undo entry; the equality check compares
            // coordinates.
            if (selectedIndex >= 0) {
                if ((dragOriginPoint != null && !mapPoints.get(selectedIndex).getLatLng().equals(dragOriginPoint))) {
                    DrawAction moveAction = new DrawAction(2);
                    moveAction.setPointIndex(selectedIndex);
                    moveAction.setLatLng(dragOriginPoint);
                    drawActions.add(moveAction);
                }
                dragOriginPoint = null;
                selectedIndex = -1;
                aMap.getUiSettings().setScrollGesturesEnabled(true);
            }

        }
    }

    /**
     * Applies the mode picked in ModeSelectDialog. STATE_WALK leaves measureReady false, so
     * the first start tap shows the measuring controls. Other modes go straight to those controls.
     */
    private void switchMode(int type) {
        viewMode = type;
        if (isWalkState()) {
            measureReady = false;
            // Kept so a later cancel or redraw can return to the tab in use.
            lastTabId = currentTabId;
            areaText.setText("0.00");
            perimeterText.setText("0.00");
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            titleButtonLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            if (AppConfig.getInstance().isPotato() || AppConfig.getInstance().isDemo()) {
                startButton.setImageResource(R.drawable.map_measure_start_potato);
            } else {
                startButton.setImageResource(R.drawable.map_measure_start_kenfeng);
            }
        } else {
            showMeasureCompleteUi();
        }
    }


    /**
     * Animates to the point without changing zoom. Callers that need a zoom set it with moveCamera
     * afterwards.
     */
    private void moveToPoint(LatLng point) {
        if (aMap == null || point == null) {
            return;
        }

        aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
    }

    /**
     * Clears needRecenter first, so one recenter request leads to one move. With no fix yet,
     * currentLatLng is null and only the zoom to 18 happens.
     */
    private void moveToMyLocation() {
        needRecenter = false;
        moveToPoint(currentLatLng);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    /**
     * Back to the transparent fill of the first colouring tab. The two data tabs call this first,
     * so massifs without data keep the plain fill.
     */
    private void resetMassifColors() {
        for (MassifInfo massifData : massifList) {
            Polygon polygon = massifData.getAreaPolygon();
            polygon.setFillColor(ContextCompat.getColor(this.mContext, R.color.transparent1));
        }
    }

    /**
     * The first massif in list order whose polygon contains the tap is chosen. Choosing it ends
     * the screen through finishWithResult(1).
     */
    private void selectMassifAt(LatLng latLng) {
        if (massifList.isEmpty()) return;
        for (MassifInfo massifData : massifList) {
            Polygon polygon = massifData.getAreaPolygon();
            if (polygon != null) {
                if (polygon.contains(latLng)) {
                    this.selectMassif(massifData);
                    break;
                }
            }
        }
    }

    /**
     * Markers are not draggable at the map level. onMapTouch moves them by hand so undo and the
     * midpoint handles stay in step.
     */
    private Marker createMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.draggable(false);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(this.bigPointIcon);
        return this.aMap.addMarker(markerOptions);
    }


    /**
     * Clears measureReady while a save runs, which blocks taps, walking points and a second save.
     * The failure paths and the naming dialog's cancel set it again.
     */
    private void beginDrawing() {
        measureReady = false;
    }

    /**
     * Ignores a coordinate already in the path (exact LatLng equality). The first point starts a
     * reverse geocode, whose address fields feed the confirm dialog, the result event and the
     * upload. Only STATE_DRAW shows the marker and records an undo entry.
     */
    private void addMapPoint(LatLng latLng) {
        // getPolygonPoints copies the coordinates and contains compares them by value. So tapping
        // the same spot twice, or a walking fix that did not move, adds nothing.
        if (this.getPolygonPoints().contains(latLng)) {
            return;
        }

        MapPoint mapPoint = new MapPoint(latLng, this.createMarker(latLng));
        // Z-index 100 keeps vertices above massif outlines (10) and the measured line (9).
        mapPoint.getMarker().setZIndex(100f);
        mapPoints.add(mapPoint);
        // Outside STATE_DRAW the vertex markers stay hidden. showMeasureMarkers shows them if a
        // save is cancelled or fails.
        mapPoint.getMarker().setVisible(isDrawState());
        if (mapPoints.size() == 1) {
            LatLng first = mapPoints.get(0).getLatLng();
            this.regeocode(new LatLonPoint(first.latitude, first.longitude));
        }

        if (isDrawState()) {
            // Points added outside STATE_DRAW, such as walking fixes, get no undo entry.
            drawActions.add(new DrawAction(1));
        }
    }

    /**
     * Needs at least three points. In STATE_DRAW the ring must also be closed and free of
     * crossings. On success measureReady drops, blocking taps and a second save while the capture
     * and upload run. Every failure path sets it again.
     */
    private void onSaveMeasure() {
        // The point count is checked in every state; the crossing and closure checks apply only to
        // STATE_DRAW. Each failure sets measureReady again so editing can continue.
        if (mapPoints.size() < 3) {
            setMeasureReady();
            ToastUtils.show("请至少获取三个点");
            return;
        } else if (isDrawState()) {
            if (isSelfIntersecting()) {
                setMeasureReady();
                ToastUtils.show("地块边界有相交，请确保没有相交再提交保存！");
                return;
            } else if (!polygonClosed) {
                setMeasureReady();
                ToastUtils.show("地块没有闭合，请先闭合地块后再保存。");
                return;
            }
        }
        // In STATE_WALK the path only becomes a polygon here, and fitMeasureBounds needs that
        // polygon.
        if (isWalkState()) {
            drawPolygon();
        }

        beginDrawing();
        // fitMeasureBounds reads measurePolygon, which exists here. In STATE_DRAW, closing the
        // ring drew it; in STATE_WALK, the step above did.
        this.fitMeasureBounds();
        retryCount = 0; // every save gets its own retries
        this.captureAndUpload();
    }

    /**
     * Reverses the hiding done by captureAndUpload. Every vertex marker and every existing handle
     * becomes visible, and the first vertex gets the highlighted icon on top (z-index 10000).
     * refreshMassifStyles then shows the massifs again for the current zoom.
     */
    private void showMeasureMarkers() {
        for (int i = 0; i < mapPoints.size(); i++) {
            MapPoint itemMp = mapPoints.get(i);
            itemMp.getMarker().setVisible(true);
            Marker assistantMarker = itemMp.getMarkerChild();
            if (assistantMarker != null) {
                assistantMarker.setVisible(true);
            }
        }
        Marker firstMarker = mapPoints.get(0).getMarker();
        firstMarker.setIcon(this.dragPointIcon);
        firstMarker.setAnchor(0.5f, 0.9f);
        firstMarker.setZIndex(10000f);
        this.refreshMassifStyles();
    }

    /**
     * Redraws one massif after case 2 of networkCallBack brings its full outline. It adds a new
     * polygon and places a label at the centre of the outline's bounding box, not its centroid.
     * Example: latitudes 30.0 to 30.2 and longitudes 120.0 to 120.4 put the label at 30.1, 120.2.
     */
    private void drawMassifArea(MassifInfo data) {
        List<LatLng> latLngs = data.getSystemAreaBusinessReqFormList();

        if (latLngs == null || latLngs.size() == 0) {
            return;
        }

        Polygon polygon = this.aMap.addPolygon(
                new PolygonOptions().addAll(latLngs)
                        .fillColor(ContextCompat.getColor(this.mContext, R.color.transparent1))
                        .strokeColor(this.lineColor)
                        .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                        .strokeWidth(8)
                        .zIndex(10));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) {
            builder.include(latLng);
        }

        LatLngBounds latLngBounds = builder.build();
        LatLng northeast = latLngBounds.northeast;
        LatLng southwest = latLngBounds.southwest;
        double lat = (northeast.latitude + southwest.latitude) / 2;
        double lng = (northeast.longitude + southwest.longitude) / 2;

        // Label bitmap built from the massif's uniqueId.
        Bitmap img = this.createLabelBitmap(data.getUniqueId());
        LatLng centerPoint = new LatLng(lat, lng);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(img);
        Marker centerMarker = this.aMap.addMarker(new MarkerOptions()
                .position(centerPoint)
                .anchor(0.5f, 0.5f).icon(descriptor));

        data.setAreaPolygon(polygon);
        // The earlier centre marker is removed so the massif keeps a single label.
        if (data.getMarker() != null) {
            data.getMarker().remove();
            data.setMarker(null);
        }

        data.setMarker(centerMarker);
        data.setBitmapDescriptor(descriptor);

        // 是否隐藏数据
        if (editMode && massifId != null && massifId.equals(data.getId())) {
            polygon.setVisible(false);
            centerMarker.setVisible(false);
        }

        // Reapplies the selected tab's colouring, since the new polygon starts transparent.
        if (selectedTabId == R.id.btn_2) {
            applyActAccTemColors();
        } else if (selectedTabId == R.id.btn_3) {
            applyHdfColors();
        }
    }

    /**
     * Removes the measured line, the polygon and all vertex and midpoint markers, and empties the
     * undo history.
     */
    private void clearMeasure() {
        if (measureLine != null) {
            measureLine.remove();
            measureLine = null;
        }

        if (measurePolygon != null) {
            measurePolygon.remove();
            measurePolygon = null;
        }

        for (int i = 0; i < this.mapPoints.size(); i++) {
            Marker firstMarker = this.mapPoints.get(i).getMarker();
            Marker childMarker = this.mapPoints.get(i).getMarkerChild();
            firstMarker.remove();
            if (childMarker != null) {
                childMarker.remove();
            }
        }

        this.mapPoints.clear();
        drawActions.clear();
        // polygonClosed is left as is; showMeasureCompleteUi resets it when measuring starts
        // again.
        this.measureReady = false;

    }

    /**
     * Shows the measured points as a filled ring. The polygon is created once at z-index 1000,
     * above massif outlines, and later calls update it in place. The fill is red while
     * isSelfIntersecting is true and transparent otherwise, which gives live feedback during
     * drags.
     */
    private void drawPolygon() {
        if (measureLine != null) {
            measureLine.setVisible(false);
        }

        if (measurePolygon != null) {
            measurePolygon.setPoints(this.getPolygonPoints());
            measurePolygon.setVisible(true);
            measurePolygon.setFillColor(ContextCompat.getColor(this.mContext, (this.isSelfIntersecting()) ? R.color.red1 : R.color.transparent1));
            return;
        }

        measurePolygon = aMap.addPolygon(new PolygonOptions()
                .addAll(this.getPolygonPoints())
                .fillColor(ContextCompat.getColor(this.mContext, R.color.transparent1))
                .strokeColor(this.lineColor)
                .strokeWidth(8)
                .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                .zIndex(1000));
        measurePolygon.setFillColor(ContextCompat.getColor(this.mContext, (this.isSelfIntersecting()) ? R.color.red1 : R.color.transparent1));
    }

    private void setMeasureReady() {
        this.measureReady = true;
    }

    /**
     * Shows the measured points as an open line. The line is created once at z-index 9 and then
     * updated in place, and any existing polygon is hidden.
     */
    private void drawPolyline() {
        if (this.measurePolygon != null) {
            this.measurePolygon.setVisible(false);
        }

        if (this.measureLine != null) {
            this.measureLine.setPoints(this.getPolygonPoints());
            this.measureLine.setVisible(true);
            return;
        }

        measureLine = this.aMap.addPolyline(new PolylineOptions()
                .addAll(this.getPolygonPoints())
                .color(this.lineColor)
                .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                .width(8)
                .zIndex(9));
    }

    //执行保存、新增地块 代码部分
    private void finishWithResult(int type) {
        // Continues or ends the flow by type. Type 0 posts a cancel event and closes, and 1 sends
        // the selected massif's id and closes. Type 4 opens the naming dialog, and 5 sends the
        // edited outline with its measures and address and closes. Types 4 and 5 come from
        // MSG_UPLOAD_DONE after the screenshot upload.
        switch (type) {
            case 0: {
                BaseMeasureResultEvent event = new MeasureResultEvent();
                event.setCallBackType(type);
                EventBus.getDefault().post(event);
                finish();
                break;
            }
            case 1: {
                MeasureResultEvent event = new MeasureResultEvent();
                event.setCallBackType(type);
                event.setId(this.selectedMassif.getId());
                // Reports 2 when the list was showing and 1 for the map, the same values initData
                // reads from view_mode.
                event.setViewMode(listView.getVisibility() != View.GONE ? 2 : 1);
                EventBus.getDefault().post(event);
                finish();
                break;
            }
            case 4: {
                confirmDialog = new MassifConfirmDialog(this.mContext);
                LatLng firstP = mapPoints.get(0).getLatLng();
                // First vertex rounded to six decimals, latitude first: 30.1234567 and 120.7654321
                // give 30.123457、120.765432.
                String position = GeoUtils.round(firstP.latitude, 6) + "、" + GeoUtils.round(firstP.longitude, 6);
                // Area in square metres, passed through GeoUtils.convertArea and then rounded to
                // two decimals for display.
                double s = GeoUtils.round(GeoUtils.convertArea(this.area), 2);

                StringBuilder address = new StringBuilder();
                address.append(this.province);
                address.append(" ");
                address.append(this.city);
                address.append(" ");
                address.append(this.district);
                // The township appears only when AppConfig.isShowTownship is true, the same switch
                // that makes uploadMassif send townCode instead of adCode.
                if (AppConfig.getInstance().isShowTownship()) {
                    address.append(" ");
                    address.append(this.township);
                }

                confirmDialog.setData(s, address.toString(), position);
                confirmDialog.setCallback(new MassifConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                        showMeasureMarkers();
                        setMeasureReady();
                        confirmDialog.dismiss();
                        // Cancelling the name dialog restores the markers and goes back to editing.
                        ActivityUtils.hideKeyboard(mContext);
                    }

                    @Override
                    public void onConfirm(@NonNull String name, double area) {
                        // A new confirm drops any earlier pending request. When logged in, the
                        // massif uploads at once; otherwise the name and area wait in
                        // pendingRequest for a login or register event.
                        pendingRequest = null;
                        if (LoginController.isLogin()) {
                            uploadMassif(name, area);
                            ActivityUtils.hideKeyboard(mContext);
                        } else {
                            LoginController.toLogin(mContext);
                            pendingRequest = new RequestMassifData(name, area);
                        }
                    }
                });

                confirmDialog.show();
                break;
            }
            case 5: {
                // Coordinates as longitude,latitude pairs joined by semicolons, six decimals each.
                // Two vertices give 120.1,30.2;120.3,30.4. The separator is added only once the
                // builder holds text, so nothing precedes the first pair.
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < mapPoints.size(); i++) {
                    LatLng latLng = mapPoints.get(i).getLatLng();
                    if (!"".equals(data.toString().trim())) {
                        data.append(";");
                    }
                    data.append(GeoUtils.round(latLng.longitude, 6));
                    data.append(",");
                    data.append(GeoUtils.round(latLng.latitude, 6));
                }

                MeasureResultEvent event = new MeasureResultEvent(data.toString(),
                        String.valueOf(GeoUtils.round(GeoUtils.convertArea(this.area), 2)),
                        String.valueOf(GeoUtils.round(this.perimeter, 2)));

                event.updateAddressInfo(this.province, this.city, this.district, this.township, this.formatAddress);
                event.setScreenShotUrl(this.screenShotUrl);
                event.setMeasureType(this.viewMode);
                event.setCallBackType(type);
                EventBus.getDefault().post(event);
                mapPoints.clear();
                finish();
                break;
            }
        }
    }

    /**
     * Replaces the drawn massif set with list. Entries without coordinates are skipped; each of
     * the others gets a polygon and a centre label. Every coordinate also goes into one bounds
     * builder that is used to fit the camera.
     */
    private void showMassifs(List<MassifInfo> list) {
        if (aMap == null) {
            return;
        }

        massifList.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MassifInfo gData : list) {
            List<LatLng> latLngs = gData.getSystemAreaBusinessReqFormList();
            if (latLngs == null || latLngs.size() == 0)
                continue;

            Polygon polygon = this.aMap.addPolygon(
                    new PolygonOptions().addAll(latLngs)
                            .fillColor(ContextCompat.getColor(this.mContext, R.color.transparent1))
                            .strokeColor(this.lineColor)
                            .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                            .strokeWidth(8)
                            .zIndex(10));

            // 获取多边形的中心坐标
            LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
            for (LatLng latLng : latLngs) {
                builder1.include(latLng);
            }

            LatLngBounds latLngBounds = builder1.build();
            LatLng northeast = latLngBounds.northeast;
            LatLng southwest = latLngBounds.southwest;
            double lat = (northeast.latitude + southwest.latitude) / 2;
            double lng = (northeast.longitude + southwest.longitude) / 2;

            // create bitmap
            Bitmap icon = this.createLabelBitmap(gData.getUniqueId());


            LatLng centerPoint = new LatLng(lat, lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(icon);
            Marker centerMarker = this.aMap.addMarker(new MarkerOptions()
                    .position(centerPoint)
                    .anchor(0.5f, 0.5f).icon(descriptor));
            gData.setAreaPolygon(polygon);

            // Objects reused from cachedMassifs can still hold a marker from an earlier draw, so
            // it is removed before the new one is attached.
            if (gData.getMarker() != null) {
                gData.getMarker().remove();
            }

            gData.setMarker(centerMarker);
            gData.setBitmapDescriptor(descriptor);
            massifList.add(gData);

            // A one-point entry's polygon starts hidden; loadVisibleMassifs later asks for its
            // full outline.
            if (latLngs.size() == 1) {
                polygon.setVisible(false);
            }

            // 是否隐藏数据
            if (editMode && massifId != null && massifId.equals(gData.getId())) {
                polygon.setVisible(false);
                centerMarker.setVisible(false);
            }

            for (LatLng latLng : latLngs) {
                builder.include(latLng);
            }
        }

        if (selectedTabId == R.id.btn_2) {
            applyActAccTemColors();
        } else if (selectedTabId == R.id.btn_3) {
            applyHdfColors();
        }

        // refresh adapter data
        massifAdapter.refresh();
        // The list and empty views change only while the list half is shown in STATE_LIST.
        if (isListState() && currentTabId == R.id.btn_list) {
            if (massifList.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        // In STATE_LIST and STATE_PREVIEW the camera fits all massifs after 300 ms. Otherwise it
        // waits for the next location fix.
        if (!this.isListState() && !this.isPreviewState()) {
            needRecenter = true;
        } else {
            mapView.postDelayed(() -> {
                animateToBounds(builder);
            }, 300);
        }
    }


    /**
     * Undoes the last drawActions entry. Type 1 on an open path removes the last vertex, since
     * open-path additions append; on a closed ring it only reopens the ring. Type 2 puts vertex
     * pointIndex back at its stored position. Type 3 reopens the ring: handles are hidden, icons
     * are reset, and the outline is drawn as a line again.
     */
    private void onRevoke() {
        // With an empty history or no vertices there is nothing to undo, and a toast says so.
        if ((drawActions.size() < 1) || (mapPoints.size() < 1)) {
            ToastUtils.show("没有可撤销的操作");
            return;
        }
        DrawAction action = drawActions.get(drawActions.size() - 1);
        if (action.getAction() == 1) {
            for (int i = 0; i < mapPoints.size(); i++) {
                Marker childMarker = mapPoints.get(i).getMarkerChild();
                if (childMarker != null) {
                    childMarker.setVisible(false);
                }
                if (polygonClosed) {
                    mapPoints.get(i).getMarker().setIcon(bigPointIcon);
                    mapPoints.get(i).getMarker().setAnchor(0.5f, 0.5f);
                }
            }
            drawActions.remove(action);

            if (polygonClosed) {
                drawPolyline();
                polygonClosed = false;
            } else {
                MapPoint mapPoint = mapPoints.get(mapPoints.size() - 1);
                polygonClosed = false;
                mapPoint.getMarker().remove();
                mapPoints.remove(mapPoint);
                drawPolyline();
                updateMeasureText();
            }
        } else if (action.getAction() == 2) {
            MapPoint mapPoint = mapPoints.get(action.getPointIndex());
            // Clones keep the stored position separate from the marker and the vertex, so a later
            // drag cannot alter the saved undo value.
            mapPoint.getMarker().setPosition(action.getLatLng().clone());
            mapPoint.setLatLng(action.getLatLng().clone());
            drawPolygon();
            updateMeasureText();
            drawActions.remove(action);
            updateEdgeMarkers();
        } else if (action.getAction() == 3) {
            for (int i = 0; i < mapPoints.size(); i++) {
                Marker childMarker = mapPoints.get(i).getMarkerChild();
                if (childMarker != null) {
                    childMarker.setVisible(false);
                }

                Marker mMarker = mapPoints.get(i).getMarker();
                mMarker.setIcon(bigPointIcon);
                mMarker.setAnchor(0.5f, 0.5f);
            }
            drawPolyline();
            polygonClosed = false;
            updateMeasureText();
            drawActions.remove(action);
        }
    }

    /**
     * Both texts round to two decimals, and the area passes through GeoUtils.convertArea first.
     * computePerimeter and computeArea also store the values that finishWithResult sends.
     */
    private void updateMeasureText() {
        if (mapPoints.size() < 1) {
            return;
        }
        perimeterText.setText(String.valueOf(GeoUtils.round(this.computePerimeter(), 2)));
        areaText.setText(String.valueOf(GeoUtils.round(GeoUtils.convertArea(this.computeArea()), 2)));
    }

    /**
     * Area from AMapUtils.calculateArea in square metres, also kept in this.area for
     * finishWithResult. It is zero for an open path in STATE_DRAW or with fewer than three points.
     */
    private double computeArea() {
        if (isDrawState() && !polygonClosed)
            return 0;
        if (mapPoints.size() < 3) {
            return 0;
        }
        this.area = AMapUtils.calculateArea(this.getPolygonPoints());
        return this.area;
    }

    /**
     * Marking a tab selected also records it in selectedTabId. showMassifs and drawMassifArea read
     * it to reapply colours.
     */
    private void setTabSelected(Button button, boolean isSelected) {
        if (isSelected) {
            selectedTabId = button.getId();
        }

        if (isSelected) {
            button.setTextColor(whiteColor);
            ViewBackgroundUtils.setRoundBackground(button, cornerRadius / 8, this.mainColor);
        } else {
            button.setTextColor(ContextCompat.getColor(this.mContext, R.color.cl_gray0));
            ViewBackgroundUtils.setRoundBackground(button, cornerRadius / 8, ContextCompat.getColor(this.mContext, R.color.transparent1));
        }
    }

    /**
     * Request code 4. Case 4 of networkCallBack stores the reply as MassifConfirmDialog's config,
     * which onDestroy and a successful upload clear.
     */
    private void requestMassifTypes() {
        JSONObject obj = new JSONObject();
        obj.put("type", "DIKUAI");
        this.httpRequestPost(4, "", ApiManager.getInstance().getDikuaiConfigUrl(), obj);
    }

    /**
     * Places each vertex's handle at the midpoint of the edge to the next vertex, wrapping at the
     * end: for A, B and C the handles sit on A-B, B-C and C-A. Missing handles are created and
     * existing ones moved, and all are made visible.
     */
    private void updateEdgeMarkers() {
        for (int i = 0; i < mapPoints.size(); i++) {
            MapPoint point = mapPoints.get(i);
            int nextIndex = i + 1 > mapPoints.size() - 1 ? 0 : i+1;
            LatLng mLatLng = GeoUtils.getMidPoint(point.getLatLng(), mapPoints.get(nextIndex).getLatLng());
            if (point.getMarkerChild() == null) {
                MarkerOptions ops = new MarkerOptions().draggable(false).anchor(0.5f, 0.5f).icon(smallPointIcon);
                point.setMarkerChild(aMap.addMarker(ops.position(mLatLng)));
            } else {
                point.getMarkerChild().setPosition(mLatLng);
            }
            point.getMarkerChild().setVisible(true);
        }
    }

    /**
     * The loading view shows only in STATE_LIST, and case 1 of networkCallBack dismisses it.
     */
    private void requestMassifImage() {
        // Request code 1 sends the reply to case 1 of networkCallBack, which replaces
        // cachedMassifs and draws the list.
        if (this.isListState()) {
            this.showLoading("");
        }
        JSONObject obj = new JSONObject();
        obj.put("mode", "DT_SINGLE");
        obj.put("type", "DIKUAI");
        obj.put("fileType", "BASEINFO_TOUXIANG");
        this.httpRequestPost(1, "", ApiManager.getInstance().getMassifListUrl(), obj);

    }

    /**
     * Loads the outline being edited. Each point goes through addMapPoint, so each new coordinate
     * gets an add entry and the first one starts the reverse geocode; an action 3 entry follows.
     * More than two points start as a closed ring with handles, fewer as an open line. The camera
     * then fits the points with 100 pixels of padding.
     */
    private void loadEditPoints() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i = 0; i < editPoints.size(); i++){
            LatLng point = editPoints.get(i);
            addMapPoint(point.clone());
            builder.include(point);
        }

        drawActions.add(new DrawAction(3));
        if(mapPoints.size() > 2){
            drawPolygon();
            polygonClosed = true;
            this.updateEdgeMarkers();
        }else{
            drawPolyline();
            polygonClosed = false;
        }
        updateMeasureText();

        LatLngBounds latLngBounds =  builder.build();
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);
        aMap.animateCamera(update);
    }

    /**
     * Asks for the full records of the given massif ids under request code 2. Empty lists, and
     * calls made while a request is pending, are ignored.
     */
    private void requestMassifDetails(List<String> ids) {
        if (requestingMassifs) return;
        if (ids == null || ids.size() == 0) return;
        requestingMassifs = true;

        JSONObject obj = new JSONObject();
        obj.put("idList", ids);
        obj.put("mode", "DT");
        obj.put("type", "DIKUAI");
        obj.put("fileType", "BASEINFO_TOUXIANG");
        this.httpRequestPost(2, "", ApiManager.getInstance().getMassifListUrl(), obj);

    }

    private void setMapListeners() {
        // Zoom is tracked during and after each camera move, and massif styles follow it, so
        // outlines appear and labels switch as the zoom crosses 15.
        this.aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
                refreshMassifStyles();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
                refreshMassifStyles();
            }
        });

        this.aMap.setOnMapClickListener(latLng -> onMapClick(latLng));
        this.aMap.setOnMapTouchListener(motionEvent -> onMapTouch(motionEvent));
        // Only onMapStable is used. Once the camera settles, single-point massifs now in view are
        // fetched.
        this.aMap.setAMapGestureListener(new AMapGestureListener() {
            @Override
            public void onMapStable() {
                loadVisibleMassifs();
            }

            @Override
            public void onDoubleTap(float v, float v1) {

            }

            @Override
            public void onSingleTap(float v, float v1) {

            }

            @Override
            public void onFling(float v, float v1) {

            }

            @Override
            public void onScroll(float v, float v1) {

            }

            @Override
            public void onLongPress(float v, float v1) {

            }

            @Override
            public void onDown(float v, float v1) {

            }

            @Override
            public void onUp(float v, float v1) {

            }
        });
    }

    /**
     * At zoom 15 and above, collects the ids of massifs whose single coordinate lies inside the
     * visible region and requests their details; case 2 then swaps in the full outlines. Below 15,
     * or with no massifs, nothing is requested.
     */
    private void loadVisibleMassifs() {
        if (zoomLevel < 15) {
            return;
        }
        if (massifList.size() < 1) {
            return;
        }
        ArrayList<String> mList = new ArrayList<>(10);
        VisibleRegion bounds = this.aMap.getProjection().getVisibleRegion();
        for (int i = 0; i < massifList.size(); i++) {
            MassifInfo massifData = massifList.get(i);
            List<LatLng> points = massifData.getSystemAreaBusinessReqFormList();
            if (points == null) continue;
            // 只有一个点且在可视范围内
            if (points.size() == 1 && bounds.latLngBounds.contains(points.get(0))) {
                mList.add(massifData.getId());
            }
        }
        requestMassifDetails(mList);
    }


    /**
     * Below zoom 15, outlines are hidden and each label shows the icon from getDefaultStateIcon,
     * anchored near its bottom. At 15 and above, outlines show with their centred uniqueId label.
     * The massif being edited stays hidden at any zoom.
     */
    private void refreshMassifStyles() {
        if (massifList.size() < 1) {
            return;
        }
        int hintType = zoomLevel < 15 ? 1 : 0;
        for (int i = 0; i < massifList.size(); i++) {
            MassifInfo massifData = massifList.get(i);

            Polygon polygon = massifData.getAreaPolygon();
            Marker marker = massifData.getMarker();

            if (editMode && massifId != null && massifId.equals(massifData.getId())) {
                polygon.setVisible(false);
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
                if (hintType == 1) {
                    polygon.setVisible(false);
                    marker.setIcon(getDefaultStateIcon());
                    marker.setAnchor(0.5f, 0.9f);
                } else {
                    polygon.setVisible(true);
                    marker.setIcon(massifData.getBitmapDescriptor());
                    marker.setAnchor(0.5f, 0.5f);
                }
            }
        }
    }

    /**
     * Returns the index of the vertex nearest to point, or of the nearest midpoint handle when
     * isMid is set. The hit counts only within 50 screen pixels, converted to metres at the
     * current zoom; otherwise -1. Example: at 0.5 metres per pixel the radius is 25 m, so a vertex
     * 30 m away is missed. With isMid, every vertex must already have a handle, as on a closed
     * ring.
     */
    private int findNearestPoint(LatLng point, boolean isMid) {
        if (mapPoints.size() < 1) {
            return -1;
        }

        float threshold = this.aMap.getScalePerPixel() * 50.0f;
        float nearestDistance = 0;
        int nearestIndex = -1;
        LatLng compPoint;
        for (int i = 0; i < mapPoints.size(); i++) {
            if (isMid) {
                compPoint = mapPoints.get(i).getMarkerChild().getPosition();
            } else {
                compPoint = mapPoints.get(i).getLatLng();
            }
            float distance = AMapUtils.calculateLineDistance(point, compPoint);

            // The first point is always the starting candidate.
            if (nearestIndex < 0 || distance < nearestDistance) {
                nearestDistance = distance;
                nearestIndex = i;
            }

        }

        return nearestDistance <= threshold ? nearestIndex : -1;
    }


    /**
     * Styles the two halves of the map/list toggle: the chosen half gets white text and the other
     * gets mainColor text. Choosing the list also shows either the list or the empty view.
     * Choosing the map hides neither here; onClick does that.
     */
    private void switchTab(int mode) {
        currentTabId = mode;
        if (mode == R.id.btn_map) {
            mapButton.setTextColor(whiteColor);
            ViewBackgroundUtils.setCornersBackground(mapButton, leftRoundedCorners, 0, mainColor, mainColor);
            listButton.setTextColor(mainColor);
            ViewBackgroundUtils.setCornersBackground(listButton, rightRoundedCorners, cornerRadius / 16, mainColor, whiteColor);
        } else {
            listButton.setTextColor(whiteColor);
            ViewBackgroundUtils.setCornersBackground(listButton, rightRoundedCorners, 0, mainColor, mainColor);
            mapButton.setTextColor(mainColor);
            ViewBackgroundUtils.setCornersBackground(mapButton, leftRoundedCorners, cornerRadius / 16, mainColor, whiteColor);

            if (massifList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sums consecutive edges from the first vertex to the last, and once the ring is closed the
     * closing edge back to vertex 0. The sum is kept in this.perimeter.
     */
    private double computePerimeter() {
        // Example: three vertices in a row, each 100 m from the previous one, give 200 m while the
        // ring is open. Once it is closed, the edge back to vertex 0 is added.
        this.perimeter = 0;
        if (mapPoints.size() < 2) {
            return this.perimeter;
        }

        for (int i = 1; i < mapPoints.size(); i++) {
            this.perimeter += AMapUtils.calculateLineDistance(mapPoints.get(i - 1).getLatLng(),
                    mapPoints.get(i).getLatLng());
        }
        if (polygonClosed) {
            this.perimeter += AMapUtils.calculateLineDistance(mapPoints.get(mapPoints.size() - 1).getLatLng(),
                    mapPoints.get(0).getLatLng());
        }

        return this.perimeter;
    }

    /**
     * The picked mode goes to switchMode.
     */
    private void showModeDialog() {
        ModeSelectDialog dialog = new ModeSelectDialog(this.mContext);
        dialog.setOnModeSelectListener(this::switchMode);
        dialog.show();
    }

    /**
     * Copies of the vertex coordinates, so map overlays and the duplicate check in addMapPoint do
     * not share LatLng objects with mapPoints.
     */
    private ArrayList<LatLng> getPolygonPoints() {
        ArrayList<LatLng> list = new ArrayList<>();
        for (int i = 0; i < mapPoints.size(); i++) {
            list.add(mapPoints.get(i).getLatLng().clone());
        }
        return list;
    }

    /**
     * Returns to the massif view in STATE_LIST. clearMeasure removes every vertex, midpoint marker
     * and measured outline.
     */
    private void enterMassifListMode() {
        // Setting viewMode first makes taps select massifs. clearMeasure also drops measureReady,
        // so walking fixes stop adding points.
        viewMode = STATE_LIST;
        clearMeasure();
        listView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        revokeButton.setVisibility(View.GONE);
        dataLayout.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        titleButtonLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        if (!AppConfig.getInstance().isPotato()) { // as at launch
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares the map for the screenshot and takes it. In STATE_DRAW, vertex and handle markers
     * are hidden and a highlighted vertex is reset to the plain icon. Every massif outline and
     * label is hidden too, so the image shows the base map and the measured outline. The listener
     * receives the shot and asks for storage permission, and a worker thread saves and uploads the
     * crop, reporting back through handler.
     */
    private void captureAndUpload() {
        this.showLoading("数据上传中...");
        if (isDrawState()) {
            for (int i = 0; i < mapPoints.size(); i++) {
                MapPoint tmp = mapPoints.get(i);
                if (tmp.getMarkerChild() != null) {
                    tmp.getMarkerChild().setVisible(false);
                }

                Marker tmpMaker = tmp.getMarker();
                if (tmpMaker.getIcons().get(0).equals(this.dragPointIcon)) {
                    tmpMaker.setIcon(this.bigPointIcon);
                    tmpMaker.setAnchor(0.5f, 0.5f);
                }
                tmpMaker.setVisible(false);
            }
        }

        if (this.massifList != null && massifList.size() > 0) {
            for (MassifInfo data : massifList) {
                if (data.getAreaPolygon() != null) {
                    data.getAreaPolygon().setVisible(false);
                    data.getMarker().setVisible(false);
                }
            }
        }

        // Keeps the user's location dot out of the screenshot; the shot puts the style back.
        MyLocationStyle shownStyle = aMap.getMyLocationStyle();
        MyLocationStyle style = new MyLocationStyle();
        style.showMyLocation(false);
        aMap.setMyLocationStyle(style);
        this.aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
                aMap.setMyLocationStyle(shownStyle);
                screenshotStatus = status;
                // A missing bitmap counts as a screenshot failure and takes the retry path in
                // handler.
                if (bitmap == null) {
                    handler.sendEmptyMessage(MSG_SCREENSHOT_FAILED);
                    return;
                }

                PermissionRequester.requestStoragePermission(mContext, new PermissionCallback() {
                    @Override
                    public void onDenied() {
                        ToastUtils.show("屏幕截取未获取到文件保存权限，请重试");
                        dismissLoading();
                        showMeasureMarkers();
                        setMeasureReady();
                    }

                    @Override
                    public void onGranted() {
                        ThreadTask task = new ThreadTask();
                        task.setRunnable(() -> saveAndUpload(bitmap));
                        ThreadPoolManager.getInstance().execute(task);
                    }

                    private void saveAndUpload(Bitmap bitmap) throws Exception {
                        boolean saved = false;
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Crops a square half the image width wide around the image centre.
                        // Example: 1080 by 1920 gives xOffset 270, yOffset 420 + 270 = 690 and a
                        // 540-pixel side, centred at 540, 960.
                        int xOffset = width / 4;
                        int yOffset = (height - width) / 2 + width / 4;
                        int cropWidth = width / 2;

                        Bitmap newB = Bitmap.createBitmap(bitmap, xOffset, yOffset, cropWidth, cropWidth);
                        // save the cropped screenshot to a file
                        String fileName = "";
                        try {
                            fileName = AppConstants.IMAGE_PATH + "/screen_" + System.currentTimeMillis() + ".jpg";
                            FileOutputStream fos = new FileOutputStream(fileName);

                            // Scaled to 300 by 300 and written as JPEG at quality 20. saved stays
                            // false if writing throws or compress returns false.
                            Bitmap temp = BitmapUtils.scaleBitmap(newB, 300, 300);
                            saved = temp.compress(Bitmap.CompressFormat.JPEG, 20, fos);

                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileName = "";
                        }

                        if (!saved) {
                            handler.sendEmptyMessage(MSG_SCREENSHOT_FAILED);
                            return;
                        }

                        // The upload runs synchronously on this worker thread. handler carries the
                        // outcome back to the main thread, where the UI work happens.
                        BatchImageInfo imageInfo = UploadController.getInstance().uploadFile(fileName, UploadSourceEnum.mall_enum);
                        screenShotUrl = imageInfo.getFileUrl();
                        if (TextUtils.isEmpty(screenShotUrl)) {
                            handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                        } else {
                            handler.sendEmptyMessage(MSG_UPLOAD_DONE);
                        }
                    }
                });
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap) {
            }
        });


    }

    /**
     * Moves the camera without animation to the measured polygon's bounds before the screenshot.
     * The four-argument newLatLngBounds takes width, height and padding, so the outline is fitted
     * into a box a third of the screen width on each side, with 10 pixels of padding. The crop in
     * captureAndUpload keeps a square half the screenshot width.
     */
    private void fitMeasureBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng item : measurePolygon.getPoints()) {
            builder.include(item);
        }
        int padding = ScreenUtils.getScreenWidth() / 3;
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding, padding, 10));
    }

    /**
     * Acts only when GPS is off. Confirming opens the system GPS settings, and declining does
     * nothing.
     */
    private void checkGpsPermission() {
        if (GpsUtils.isGpsEnabled(this.mContext)) {
            return;
        }

        MaterialDialog dialog = DialogHelper.createResDialog(
                this.mContext,
                R.string.map_not_open_gps_tips,
                R.string.yes, R.string.no,
                this::onGpsDialogConfirm,
                null
        );
        dialog.show();
    }

    /**
     * Massifs without heat data show as on the first tab.
     */
    private void applyHdfColors() {
        resetMassifColors();
        for (MassifInfo massifData : massifList) {
            if (massifData.getSateliteHdfDtlResForm() != null) {
                int color = GeoUtils.getSatelliteColor(massifData.getSateliteHdfDtlResForm().getVal());
                massifData.getAreaPolygon().setFillColor(color);
            }
        }
    }

    /**
     * Massifs without temperature data show as on the first tab.
     */
    private void applyActAccTemColors() {
        resetMassifColors();
        for (MassifInfo massifData : massifList) {
            if (massifData.getCmaActAccTemResForm() != null) {
                int color = GeoUtils.getActAccTemColor(massifData.getCmaActAccTemResForm().getActAccTem());
                massifData.getAreaPolygon().setFillColor(color);
            }
        }
    }

    /**
     * Enters measuring. measureReady becomes true, so the next start tap saves, and the camera is
     * saved so a cancel can restore it. Revoke is offered only in STATE_DRAW.
     */
    @SuppressLint("SetTextI18n")
    private void showMeasureCompleteUi() {
        measureReady = true;
        if (aMap != null) {
            savedCenter = aMap.getCameraPosition().target;
            savedZoom = zoomLevel;
        }
        polygonClosed = false;
        lastTabId = currentTabId;
        areaText.setText("0.00");
        perimeterText.setText("0.00");
        listView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        if (AppConfig.getInstance().isPotato() || AppConfig.getInstance().isDemo()) {
            startButton.setImageResource(R.drawable.map_measure_complete_potato);
        } else {
            startButton.setImageResource(R.drawable.map_measure_complete_kenfeng);
        }
        startButton.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        titleButtonLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        if (isDrawState()) {
            searchButton.setVisibility(View.VISIBLE);
            revokeButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the location client with high accuracy, GPS first, continuous fixes
     * every 2 s, a 10 s network timeout and addresses. Later calls restart it only once the
     * counter exceeds 3. Creation leaves the counter at 1, and the next three calls raise it to 4.
     * The call after that restarts the client and sets the counter back to 1.
     */
    private void startLocation() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(BaseApplication.appContext);
            locationClient.setLocationListener(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setGpsFirst(true);
            option.setHttpTimeOut(10000);
            option.setInterval(2000);
            option.setNeedAddress(true);
            option.setOnceLocation(false);
            option.setOnceLocationLatest(false);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        } else {
            if (locationCounter > 3) {
                locationClient.startLocation();
                locationCounter = 0;
            }
        }
        locationCounter++;
    }

    /**
     * Builds the new-massif request. It holds an attribute list with the area under TDMJ and the
     * region code under SZDQ (townCode when the township is shown, else adCode). It also carries
     * the vertices as longitude and latitude rounded to six decimals, the screenshot URL, and the
     * name as uniqueId. Request code 3 routes the reply to case 3 of networkCallBack.
     */
    private void uploadMassif(String name, double area) {
        showLoading("");

        // 业务属性表 valueOtherMap
        JSONObject valueObj = new JSONObject();
        // "run" for STATE_WALK, "paint" otherwise.
        valueObj.put("type", isWalkState() ? "run" : "paint");

        // 业务属性表
        JSONObject areaObj = new JSONObject();
        areaObj.put("valueOtherMap", valueObj);
        areaObj.put("infoCode", "TDMJ");
        areaObj.put("infoValue", area);

        JSONObject regionObj = new JSONObject();
        regionObj.put("infoCode", "SZDQ");
        if (AppConfig.getInstance().isShowTownship()) {
            regionObj.put("infoValue", townCode);
        } else {
            regionObj.put("infoValue", adCode);
        }

        JSONArray infoFormList = new JSONArray();
        infoFormList.add(areaObj);
        infoFormList.add(regionObj);

        JSONArray points = new JSONArray();
        for (int i = 0; i < mapPoints.size(); i++) {
            LatLng latLng = mapPoints.get(i).getLatLng();
            JSONObject point = new JSONObject();
            point.put("longitude", GeoUtils.round(latLng.longitude, 6));
            point.put("latitude", GeoUtils.round(latLng.latitude, 6));
            points.add(point);
        }

        JSONObject massifObj = new JSONObject();
        massifObj.put("baseInfoAttrReqFormList", infoFormList);
        massifObj.put("fileType", "BASEINFO_TOUXIANG");
        massifObj.put("fileUrl", this.screenShotUrl);
        massifObj.put("type", "DIKUAI");
        massifObj.put("uniqueId", name);
        massifObj.put("state", "ZC");
        massifObj.put("systemAreaBusinessReqFormList", points);
        this.httpRequestPost(3, "上传中...", ApiManager.getInstance().getAddMassifUrl(), massifObj);
    }

    private void selectMassif(MassifInfo data) {
        if (data == null) return;
        selectedMassif = data;
        finishWithResult(1);
    }

    /**
     * Configures the map once and relies on editMode, isBack and editPoints already read by
     * initData. The map uses this screen as its location source, so activate and deactivate drive
     * the location client. Logged-out users get no massif list, so the camera waits for a location
     * fix. Logged-in users get the cached list when returning with is_back 1, or a fresh request.
     */
    private void initMap() {
        if (aMap != null) {
            return;
        }

        aMap = mapView.getMap();
        projection = aMap.getProjection();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(5);
        locationStyle.interval(2000);
        aMap.setMyLocationStyle(locationStyle);
        aMap.setMyLocationEnabled(true);

        if (!editMode && isBack == 0) {
            mapView.postDelayed(() -> {
                zoomToDetail();
            }, 500);
        }
        aMap.addTileOverlay(this.createTileOverlayOptions());
        geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(this);
        this.setMapListeners();
        // loadEditPoints needs the geocoder created above, because its first point starts a
        // reverse geocode.
        if (editMode) loadEditPoints();
        if (!LoginController.isLogin()) {
            mapView.postDelayed(() -> {
                this.requestRecenter();
            }, 300);
        } else {
            if (isBack == 1 && cachedMassifs.size() > 1) {
                showMassifs(cachedMassifs);
            } else {
                this.requestMassifImage();
            }
        }
    }

    private boolean isDrawState() {
        return viewMode == STATE_DRAW;
    }

    private boolean isPreviewState() {
        return viewMode == STATE_PREVIEW;
    }

    private boolean isListState() {
        return viewMode == STATE_LIST;
    }

    private boolean isWalkState() {
        return viewMode == STATE_WALK;
    }

    /**
     * Compares each edge with each edge that shares no vertex with it; adjacent edges meet at a
     * vertex and are skipped. With four vertices, edges e0 to e3 give only the pairs e0-e2 and
     * e1-e3. For i = 0 the loop stops before the last edge, which shares vertex 0. Open rings and
     * triangles always return false.
     */
    private boolean isSelfIntersecting() {
        if (!polygonClosed) return false;
        if (mapPoints.size() < 4) {
            return false;
        }

        ArrayList<MapLine> lines = new ArrayList<>(10);
        for (int i = 0; i < mapPoints.size(); i++) {
            LatLng p1 = mapPoints.get(i).getLatLng();
            LatLng p2;
            if (i + 1 >= mapPoints.size()) {
                p2 = mapPoints.get(0).getLatLng();
            } else {
                p2 = mapPoints.get(i + 1).getLatLng();
            }
            MapLine line = new MapLine(p1, p2);
            lines.add(line);
        }

        for (int i = 0; i < lines.size(); i++) {
            MapLine prev = lines.get(i);
            if (i + 2 >= lines.size()) break;
            for (int j = i + 2; j < i + lines.size() - 1 && j <= lines.size() - 1; j++) {
                MapLine other = lines.get(j);
                if (GeoUtils.segmentsIntersect(prev.getPointStart().latitude, prev.getPointStart().longitude
                        , prev.getPointEnd().latitude, prev.getPointEnd().longitude

                        , other.getPointStart().latitude, other.getPointStart().longitude
                        , other.getPointEnd().latitude, other.getPointEnd().longitude)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Animates to the bounds with 100 pixels of padding.
     */
    private void animateToBounds(LatLngBounds.Builder builder) {
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    private Unit onGpsDialogConfirm(MaterialDialog dialog) {
        GpsUtils.openGpsSettings(this.mContext);
        return null;
    }

    /**
     * Reads the launch extras. mesaure_type (default 2) becomes the starting state, and view_mode
     * 2 opens the list tab. A polygon to edit is read only in STATE_DRAW.
     */
    @Override
    protected void initData() {
        // The massif type config is fetched at launch for the naming dialog, through case 4 of
        // networkCallBack.
        this.requestMassifTypes();
        massifAdapter = new MassifAdapter(mContext);
        massifAdapter.setList(massifList);
        // Picking a list item ends the screen, just like tapping the massif on the map.
        massifAdapter.setOnItemClickListener(data -> selectMassif(data));

        SpaceItemDecoration decoration = new SpaceItemDecoration(mContext);
        decoration.setDivider(R.color.transparent, Utils.dp2px(mContext, 5));
        listView.addItemDecoration(decoration);
        listView.setAdapter(massifAdapter);

        Intent intent = getIntent();
        measureType = intent.getIntExtra("mesaure_type", STATE_LIST);
        // This local viewMode is only the tab choice. The field this.viewMode is set from
        // measureType a few lines below.
        int viewMode = intent.getIntExtra("view_mode", 1);
        isBack = intent.getIntExtra("is_back", 0);
        closeAfterSave = intent.getBooleanExtra("close", false);
        LogUtils.log("close=" + closeAfterSave);
        massifId = intent.getStringExtra("massif_Id");
        this.viewMode = measureType;
        // STATE_PREVIEW starts in list mode and asks for a measuring mode at once. Any other
        // non-list value opens the measuring controls.
        if (measureType == STATE_LIST) {
            enterMassifListMode();
        } else if (measureType == STATE_PREVIEW) {
            enterMassifListMode();
            this.showModeDialog();
        } else {
            showMeasureCompleteUi();
        }
        if (viewMode == 2) {
            switchTab(R.id.btn_list);
            if (massifList.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        // Only STATE_DRAW reads an outline to edit, and a non-empty one turns on editMode.
        if (!isDrawState()) {
            return;
        }
        ArrayList<LatLng> passData = intent.getParcelableArrayListExtra("edit_area_polygon");
        if (passData != null && passData.size() >= 1) {
            editPoints.clear();
            editPoints.addAll(passData);
            editMode = true;
        }
    }

    @Override
    protected void initViews() {
        // Binds views and picks colours and icons from AppConfig. isPotato hides buttonLayout and
        // moves the location and add buttons, while isDemo changes only colours and the location
        // icon. Margins come in cornerRadius / 8 steps: with cornerRadius at 48 px, 5 steps are 30
        // px and 10 steps are 60 px. The screen starts on the map half and the first colouring
        // tab.
        mapView = findViewById(R.id.map);
        buttonLayout = findViewById(R.id.ll_btn);
        tvTitle = findViewById(R.id.tv_title);
        firstTabButton = findViewById(R.id.btn_1);
        secondTabButton = findViewById(R.id.btn_2);
        thirdTabButton = findViewById(R.id.btn_3);
        hintImage = findViewById(R.id.iv_jwb);
        mapButton = findViewById(R.id.btn_map);
        listButton = findViewById(R.id.btn_list);
        listView = findViewById(R.id.rv_list);
        emptyLayout = findViewById(R.id.rl_empty);
        locationButton = findViewById(R.id.iv_location);
        addButton = findViewById(R.id.iv_add);
        areaText = findViewById(R.id.tv_area);
        cancelButton = findViewById(R.id.iv_measure_cancel);
        startButton = findViewById(R.id.iv_measure_start);
        revokeButton = findViewById(R.id.iv_measure_revoke);
        searchButton = findViewById(R.id.iv_search);
        perimeterText = findViewById(R.id.tv_perimeter);
        dataLayout = findViewById(R.id.ll_data_bg);
        mainColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.color_kenfeng);
        lineColor = ContextCompat.getColor(mContext, R.color.map_measure_line_kenfeng);
        titleButtonLayout = findViewById(R.id.ll_btn_title);
        ViewBackgroundUtils.setRoundBackground(dataLayout, Utils.dp2px(this.mContext, 6), ContextCompat.getColor(this.mContext, R.color.white));

        if (AppConfig.getInstance().isPotato()) {
            buttonLayout.setVisibility(View.GONE);
            locationButton.setImageResource(R.drawable.map_location_potato);
            startButton.setImageResource(R.drawable.map_measure_start_potato);
            lineColor = ContextCompat.getColor(this.mContext, R.color.color_potato_map_line);
            addButton.setImageResource(R.drawable.map_ruler_potato);
            mainColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.color_potato);
            RelativeLayout.LayoutParams locationLayoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            locationLayoutParams.setMargins(cornerRadius / 8 * 5, 0, 0, cornerRadius / 8 * 10);
            locationButton.setLayoutParams(locationLayoutParams);

            RelativeLayout.LayoutParams addLayoutParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
            addLayoutParams.setMargins(0, 0, cornerRadius / 8 * 5, cornerRadius / 8 * 10);
            addButton.setLayoutParams(addLayoutParams);
        } else if (AppConfig.getInstance().isDemo()) {
            mainColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.color_demox);
            lineColor = ContextCompat.getColor(this.mContext, R.color.color_potato_map_line);
            locationButton.setImageResource(R.drawable.map_location_potato);
        }

        switchTab(R.id.btn_map);
        setTabSelected(firstTabButton, true);
        setTabSelected(secondTabButton, false);
        setTabSelected(thirdTabButton, false);
        selectedTabId = R.id.btn_1;
    }

    @Override
    protected void setListener() {
        // Every button shares onClick, which branches on the view id.
        findViewById(R.id.iv_zoom_in).setOnClickListener(this);
        findViewById(R.id.iv_zoom_out).setOnClickListener(this);
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        addButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        firstTabButton.setOnClickListener(this);
        secondTabButton.setOnClickListener(this);
        thirdTabButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        revokeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void networkCallBack(AsyncTaskMessage msg) {
        // Replies are dispatched by request code: 1 is the massif list, 2 the details of
        // single-point massifs, 3 the new-massif upload and 4 the massif type config.
        switch (msg.requestCode) {
            case 1: {
                this.dismissLoading();
                // A failed or empty list reply leaves nothing to fit the camera to, so the next
                // fix centres on the user instead.
                if (msg.result.r != 0) {
                    needRecenter = true;
                    return;
                }

                if (msg.iResponseArray.data == null) {
                    needRecenter = true;
                    return;
                }
                cachedMassifs.clear();
                String json = msg.iResponseArray.data.toString();
                List<MassifInfo> list = new ArrayList<>();
                // Each element is parsed on its own with Gson, so one malformed entry is logged
                // and skipped without losing the others.
                JsonArray array = new JsonParser().parse(json).getAsJsonArray();
                Gson gson = new Gson();
                for (int i = 0; i < array.size(); i++) {
                    MassifInfo data = null;
                    try {
                        data = gson.fromJson(array.get(i), MassifInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("地块列表数据出错，e=" + e.toString());
                        continue;
                    }
                    list.add(data);
                }

                if (list.size() == 0) {
                    needRecenter = true;
                    return;
                }

                // cachedMassifs was cleared before parsing and is refilled only with a non-empty
                // result; an empty parse leaves it empty.
                cachedMassifs.addAll(list);
                this.showMassifs(list);
                break;
            }
            case 2: {
                // Cleared before the result checks, so a failed reply does not block later detail
                // requests.
                requestingMassifs = false;
                if (msg.result.r != 0) {
                    return;
                }

                JSON data = msg.iResponseArray.data;
                if (data == null) return;
                String json = data.toString();
                List<MassifInfo> list = new ArrayList<>();
                JsonArray array = new JsonParser().parse(json).getAsJsonArray();
                Gson gson = new Gson();
                for (int i = 0; i < array.size(); i++) {
                    MassifInfo gData = null;
                    try {
                        gData = gson.fromJson(array.get(i), MassifInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("地块列表数据出错，e=" + e.toString());
                        continue;
                    }
                    list.add(gData);
                }

                if (list.size() == 0) return;
                // Returned records are matched to drawn massifs by id. Only the outline is copied
                // over before the massif is redrawn.
                for (int i = 0; i < list.size(); i++) {
                    MassifInfo gData = list.get(i);
                    for (int j = 0; j < massifList.size(); j++) {
                        MassifInfo exist = massifList.get(j);
                        if (gData.getId().equals(exist.getId())) {
                            exist.setSystemAreaBusinessReqFormList(gData.getSystemAreaBusinessReqFormList());
                            this.drawMassifArea(exist);
                        }
                    }
                }

                this.refreshMassifStyles();
                break;
            }
            case 3: {
                this.dismissLoading();
                BaseResponse result = msg.result;
                // On failure the server message is shown and the naming dialog stays open.
                if (result.r != 0) {
                    ToastUtils.show(result.m);
                    return;
                }

                // upload success
                confirmDialog.dismiss();
                MassifConfirmDialog.Companion.setConfig("");
                ToastUtils.show("地块创建成功。");

                // With close set, the new id goes out in a type 4 event and the screen closes.
                // Otherwise every massif overlay and the measured outline are removed, and the
                // list and type config are fetched again. The user is then asked whether to draw
                // another massif.
                if (closeAfterSave) {
                    MeasureResultEvent event = new MeasureResultEvent("", "", "");
                    event.setCallBackType(4);
                    event.setId(msg.iResponseString.data);
                    event.setClose(closeAfterSave);
                    EventBus.getDefault().post(event);
                    finish();
                } else {
                    // 清空地块数据
                    for (int i = 0; i < massifList.size(); i++) {
                        MassifInfo massif = massifList.get(i);
                        if (massif.getAreaPolygon() != null) {
                            massif.getAreaPolygon().remove();
                        }
                        if (massif.getMarker() != null) {
                            massif.getMarker().remove();
                        }
                    }
                    massifList.clear();
                    clearMeasure();
                    enterMassifListMode();
                    requestMassifImage();
                    requestMassifTypes();

                    MaterialDialog dialog = DialogHelper.createDialog(this.mContext,
                            "再画一块地吗？",
                            "确定", "取消",
                            this::onRedrawConfirm,
                            this::onRedrawCancel);

                    dialog.show();
                }
                break;
            }
            case 4: {
                if (msg.result.r != 0) {
                    return;
                }
                // Kept for the naming dialog; onDestroy and a successful upload reset it.
                MassifConfirmDialog.Companion.setConfig(msg.iResponseString.data);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search result carries a LatLonPoint under result_params. The camera zooms to at
        // least 15 so massif outlines are drawn (the refreshMassifStyles threshold).
        if (resultCode == MapSearchActivity.RESULT_CODE) {
            LatLonPoint point = data.getParcelableExtra("result_params");
            if (point == null) return;
            this.moveToPoint(new LatLng(point.getLatitude(), point.getLongitude()));
            if (zoomLevel < 15f) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts the cancel result (type 0), as the back button in the title does.
        finishWithResult(0);
    }

    @Override
    public void onClick(View v) {
        // Zoom buttons step the camera one level; the location button recenters and zooms to 18.
        int id = v.getId();
        if (id == R.id.iv_add) {
            showModeDialog();
        } else if (id == R.id.iv_zoom_in) {
            aMap.moveCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.iv_zoom_out) {
            aMap.moveCamera(CameraUpdateFactory.zoomOut());
        } else if (id == R.id.iv_location) {
            moveToMyLocation();
        } else if (id == R.id.rl_back) {
            finishWithResult(0);
        } else if (id == R.id.iv_search) {
            // Search results come back through onActivityResult, matched by
            // MapSearchActivity.RESULT_CODE.
            Intent intent = new Intent(mContext, MapSearchActivity.class);
            mContext.startActivityForResult(intent, 0);
        } else if (id == R.id.btn_1) {
            // Tabs 1 to 3 recolour the massifs: plain, then applyActAccTemColors and
            // applyHdfColors, each of the last two with a legend image.
            setTabSelected(firstTabButton, true);
            setTabSelected(secondTabButton, false);
            setTabSelected(thirdTabButton, false);
            hintImage.setVisibility(View.GONE);
            resetMassifColors();
        } else if (id == R.id.btn_2) {
            setTabSelected(firstTabButton, false);
            setTabSelected(secondTabButton, true);
            setTabSelected(thirdTabButton, false);
            hintImage.setImageResource(R.drawable.map_jiwenbiao);
            hintImage.setVisibility(View.VISIBLE);
            applyActAccTemColors();
        } else if (id == R.id.btn_3) {
            setTabSelected(firstTabButton, false);
            setTabSelected(secondTabButton, false);
            setTabSelected(thirdTabButton, true);
            hintImage.setImageResource(R.drawable.map_shangqingbiao);
            hintImage.setVisibility(View.VISIBLE);
            applyHdfColors();
        } else if (id == R.id.btn_map) {
            switchTab(R.id.btn_map);
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else if (id == R.id.btn_list) {
            switchTab(R.id.btn_list);
            if (massifList.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.iv_measure_cancel) {
            // Cancelling asks for confirmation first; onCancelMeasureConfirm does the work.
            MaterialDialog dialog = DialogHelper.createResDialog(
                    this.mContext,
                    R.string.reg_alert_dialog_content,
                    R.string.confirm, R.string.cancel,
                    this::onCancelMeasureConfirm,
                    null
            );
            dialog.show();
        } else if (id == R.id.iv_measure_start) {
            // With measureReady set, this saves; otherwise it shows the measuring controls, as on
            // the first press in STATE_WALK.
            if (measureReady) {
                onSaveMeasure();
            } else {
                showMeasureCompleteUi();
            }
        } else if (id == R.id.iv_measure_revoke) {
            onRevoke();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MapView.onCreate must run before initMap uses the map, so the order below matters.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_map_operate);
        // Registered for the login and register events, which finish a pending upload.
        EventBus.getDefault().register(this);
        initComponent();
        // Denial only shows a toast and the map still starts. captureAndUpload asks for storage
        // again before saving.
        PermissionRequester.requestLocationAndStoragePermission(this, new PermissionCallback() {
            @Override
            public void onDenied() {
                ToastUtils.show("未获取到定位或保存文件权限");
            }

            @Override
            public void onGranted() {

            }
        });
        mapView.onCreate(savedInstanceState);
        initMap();
        checkGpsPermission();
    }

    @Override
    public void onDestroy() {
        // deactivate stops and releases the location client. Pending handler messages, such as
        // retries and walking points, are dropped so they cannot run after the map is gone.
        super.onDestroy();
        deactivate();
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        MassifConfirmDialog.Companion.setConfig("");
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 is a successful fix. Each fix goes to the map's location dot and is stored
        // in currentLatLng; in editMode nothing else happens.
        if (locationListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                locationListener.onLocationChanged(amapLocation);
                double lon = amapLocation.getLongitude();
                double lat = amapLocation.getLatitude();
                this.currentLatLng = new LatLng(lat, lon);
                if (editMode) return;
                if (needRecenter) {
                    this.moveToMyLocation();
                }
                // Points come from location only after measuring has started (measureReady) and
                // outside STATE_DRAW, where taps add them instead. In STATE_WALK the camera
                // also follows each fix.
                if (measureReady && !this.isDrawState()) {
                    if (isWalkState()) {
                        moveToMyLocation();
                    }
                    // A walking point is added only for a moving GPS fix with accuracy within 50
                    // m. A fix reporting 60 m accuracy, zero speed or a network source adds
                    // nothing.
                    if (amapLocation.getSpeed() != 0 && !(amapLocation.getAccuracy() > 50) && amapLocation.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
                        // The point is added through handler with message 10002, which reads
                        // currentLatLng when the message is handled.
                        Message message = handler.obtainMessage();
                        message.what = 10002;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location stops while paused, and onResume restarts it.
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only a successful reply that carries an address updates the fields; otherwise the
        // earlier values stay.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null) {
                RegeocodeAddress address = result.getRegeocodeAddress();
                if (address == null) {
                    return;
                }
                this.formatAddress = address.getFormatAddress();
                this.province = address.getProvince();
                this.city = address.getCity();
                this.district = address.getDistrict();
                this.township = address.getTownship();
                this.townCode = address.getTowncode();
                this.adCode = address.getAdCode();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationClient != null) {
            locationClient.startLocation();
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        startLocation();
    }

    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessEvent event) {
        // Both events resume the upload only if the naming dialog was confirmed while logged out.
        if (pendingRequest == null) return;
        uploadMassif(pendingRequest.getName(), pendingRequest.getArea());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFinish(RegisterFinishEvent event) {
        if (pendingRequest == null) return;
        uploadMassif(pendingRequest.getName(), pendingRequest.getArea());
    }

    /**
     * Reverse geocode within 1000 m in AMap coordinates, run asynchronously; the reply arrives in
     * onRegeocodeSearched. geocodeSearch is created in initMap, so initMap must have run first.
     */
    public void regeocode(LatLonPoint point) {
        RegeocodeQuery query = new RegeocodeQuery(point, 1000f, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 10002:
                    // 10002 adds the latest fix as a vertex; addMapPoint skips it if that
                    // coordinate is already in the path.
                    MapOperateActivity.this.addMapPoint(currentLatLng.clone());
                    MapOperateActivity.this.drawPolyline();
                    MapOperateActivity.this.updateMeasureText();
                    break;
                case MSG_SCREENSHOT_FAILED:
                    MapOperateActivity.this.dismissLoading();
                    // A retry happens while retryCount is 0 to 3, so the first attempt is followed
                    // by at most four more before the toast. The counter is shared with upload
                    // failures. Screenshot retries wait 50 ms and restart from captureAndUpload.
                    if (retryCount <= 3) {
                        retryCount++;
                        MapOperateActivity.this.handler.postDelayed(() -> {
                            retryOnUiThread();
                        }, 50l);
                        return;
                    }
                    ToastUtils.show("屏幕截取未完成，请重试" + screenshotStatus);

                    MapOperateActivity.this.showMeasureMarkers();
                    MapOperateActivity.this.setMeasureReady();
                    break;
                case MSG_UPLOAD_DONE:
                    dismissLoading();
                    // Edit mode returns the outline (type 5); otherwise the naming dialog opens
                    // (type 4).
                    MapOperateActivity.this.finishWithResult(editMode ? 5 : 4);
                    break;
                case MSG_UPLOAD_FAILED:
                    MapOperateActivity.this.dismissLoading();

                    // An upload failure retries the whole capture, so a new screenshot is taken as
                    // well.
                    if (retryCount <= 3) {
                        retryCount++;
                        MapOperateActivity.this.captureAndUpload();
                        return;
                    }
                    ToastUtils.show("数据上传未完成，请重试");
                    MapOperateActivity.this.showMeasureMarkers();
                    MapOperateActivity.this.setMeasureReady();
                    break;
            }
        }

        private void retryOnUiThread() {
            runOnUiThread(() -> {
                retryCapture();
            });
        }

        private void retryCapture() {
            captureAndUpload();
        }
    };


}
