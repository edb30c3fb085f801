/*
 * Runs a map screen that shows the user's saved plots as AMap polygons and label markers, and lets
 * the user trace a new plot. In draw mode the user taps vertices; in walk mode GPS fixes become
 * vertices. The screen can also reopen an existing outline for editing. Traced vertices live in
 * points, with a marker each and, once the ring is closed, a midpoint marker each, while
 * actionHistory records additions, moves and closures for undo. Saving frames the outline, takes a
 * map screenshot and uploads it on a worker thread, then reports back through handler messages.
 * After that it either asks for a name and posts the plot (request code 3) or returns the
 * coordinates over EventBus. Server replies arrive in networkCallBack keyed by request codes 1 to
 * 4, and initMap reads editMode and launchFlag, which initData sets from the intent.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.amap.api.maps.UiSettings;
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
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.controller.UploadController;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.controller.pool.ThreadPoolManager;
import com.solvotro.common.controller.threadpool.manager.ThreadTask;
import com.solvotro.common.model.BaseMassif;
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
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.network.AsyncTaskMessage;
import com.solvotro.common.permission.PermissionCallback;
import com.solvotro.common.permission.PermissionRequester;
import com.solvotro.common.ui.view.LoadingDialog;
import com.solvotro.common.utils.BitmapUtils;
import com.solvotro.common.utils.GeoUtils;
import com.solvotro.common.utils.GpsUtils;
import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.utils.PreferenceUtils;
import com.solvotro.common.utils.ScreenUtils;
import com.solvotro.common.utils.ToastUtils;
import com.solvotro.common.utils.Utils;
import com.solvotro.common.utils.ViewBackgroundUtils;
import com.solvotro.common.utils.dialog.DialogHelper;
import com.solvotro.common.view.SpaceItemDecoration;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.jetbrains.annotations.NotNull;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own location source for the blue dot, its own location listener, the click
 * handler for every button and the listener for reverse-geocode results.
 */
public class MapOperateKfActivity extends BaseMapActivity implements LocationSource, AMapLocationListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Computed once when the class loads through Utils.dp2px of 16, so AppContextHolder must
     * already hold a context by then. setTabSelected uses an eighth of it as the radius, and
     * switchTab uses a sixteenth as a width.
     */
    private static final int cornerRadiusPx = Utils.dp2px(AppContextHolder.getContext(), 16);
    private static final int whiteColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.white);
    /**
     * Each array holds eight values, nonzero in complementary slots. switchTab always gives
     * topCornerRadii to modeMapButton and bottomCornerRadii to modeListButton.
     */
    private static final float[] topCornerRadii = {cornerRadiusPx, cornerRadiusPx, 0, 0, 0, 0, cornerRadiusPx, cornerRadiusPx};
    private static final float[] bottomCornerRadii = {0, 0, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, 0, 0};

    /**
     * Both dictionary URLs are fixed at class load from AppConfig. loadVideoUrl uses secondDictUrl
     * for WALK and rawDictUrl for any other mode, and treats the response body as a video path.
     */
    private static final String rawDictUrl = AppConfig.getInstance().apiAddressPortal + "/api/pdmg/base/info/app/selItemListByDictId?code=RAODISHIPIN";
    private static final String secondDictUrl = AppConfig.getInstance().apiAddressPortal + "/api/pdmg/base/info/app/selItemListByDictId?code=HUIZHISHIPIN";

    private GeocodeSearch geocodeSearch;
    /**
     * Static, so it outlives one activity instance. Request code 1 refills it on success, and
     * initMap reuses it instead of fetching when launchFlag is 1 and it holds more than one plot;
     * a cache of exactly one plot is fetched again.
     */
    public static ArrayList<MassifInfo> massifCache = new ArrayList<>(50);

    // bitmap大圆点
    private final BitmapDescriptor bigPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_big));
    // 边中点
    private final BitmapDescriptor smallPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_small));
    /**
     * Marks the vertex being dragged, or the first vertex once the ring closes, with anchor
     * 0.5/0.9. captureScreenshot checks for this icon and swaps it back to bigPointIcon before
     * hiding markers.
     */
    private final BitmapDescriptor dragPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.drawable.map_point_drag));
    /**
     * Ordered vertices of the outline being traced. List order defines the edges, including the
     * closing edge from the last vertex back to index 0, and undo entries refer to vertices by
     * their index here.
     */
    private ArrayList<MapPoint> points = new ArrayList<>();
    /**
     * Plots currently drawn on the map, rebuilt only by showMassifs and passed to the adapter in
     * initData. Every entry in it has a polygon, which resetMassifFill and the colour filters rely
     * on.
     */
    private ArrayList<MassifInfo> massifs = new ArrayList<>();
    // 可编辑点集合
    private ArrayList<LatLng> editPoints = new ArrayList<>();
    /**
     * Taken once in initMap and used by onMapTouched to turn touch pixels into LatLng, so touches
     * before initMap cannot be handled.
     */
    private Projection projection;

    private int themeColor;
    private int lineColor;
    private boolean requestingImages;
    /**
     * Kept current by the camera listener. Level 15 is the threshold for showing polygons instead
     * of pins, for asking about visible single-point plots, and the minimum zoom after a search
     * result.
     */
    private float zoomLevel;
    /**
     * From the is_back extra. A value of 0 lets initMap zoom to street level, and a value of 1
     * lets it reuse massifCache.
     */
    private int launchFlag;
    /**
     * True once the traced ring is closed. It switches between polygon and polyline, adds the
     * closing edge to the perimeter, allows area in draw mode, and allows vertices to be dragged
     * or inserted.
     */
    private boolean areaClosed;
    private boolean closeAfterSave;
    /**
     * Holds -1 when no vertex is grabbed; ACTION_DOWN sets it from findNearestPointIndex and
     * ACTION_UP resets it to -1.
     */
    private int dragIndex;
    /**
     * Position of the grabbed vertex when the touch began. ACTION_UP compares it with the final
     * position to decide whether a move entry goes into the undo history.
     */
    private LatLng dragOrigin = null;
    /**
     * Whether taps (draw) or GPS fixes (walk) may add vertices. The start button also reads it:
     * true means save, false means begin recording.
     */
    private boolean editPending = false;

    /**
     * Undo stack read from its end. Code 1 means a vertex was added, code 2 means a vertex moved
     * and carries its index and old LatLng, and code 3 means the ring was closed.
     */
    private ArrayList<DrawAction> actionHistory = new ArrayList<>(20);

    private String screenShotUrl;
    /**
     * Cached in square metres by calculateArea and in metres by calculatePerimeter.
     * finishWithResult reads these cached values instead of recomputing, so they reflect the last
     * label update.
     */
    private double areaValue = 0;
    private double perimeterValue = 0;
    /**
     * Status code from the last screenshot callback, appended to the failure toast after the
     * retries run out.
     */
    private int shotErrorCode;
    private boolean skipNextTap = false;
    /**
     * True only when the activity starts in draw mode with a non-empty edit_area_polygon. It hides
     * the plot whose id matches editMassifId, stops location fixes from moving the camera, and
     * makes a finished save return coordinates (type 5) instead of opening the name dialog.
     */
    private boolean editMode;

    private String editMassifId;
    //地名回显
    private String province, city, district, township, townCode, adCode, formatAddress;

    /**
     * Set by fitToPolygon when saving. The next showMassifs moves the camera here once, instead of
     * fitting all plots, and then clears it.
     */
    private CameraUpdate pendingCameraUpdate = null;
    /**
     * Name and area kept while the user is sent to log in; the login and registration events
     * resend the upload from it.
     */
    private RequestMassifData pendingRequest;
    /**
     * The mode the activity was launched in. It decides whether cancelling or declining a redraw
     * finishes the activity or returns to the plot list.
     */
    private MapMode initialMode;

    /**
     * what codes for handler; MSG_ADD_LOCATION_POINT is posted from location callbacks, and the
     * others from the screenshot and upload path.
     */
    private static final int MSG_SHOT_OK = 1000;
    private static final int MSG_UPLOAD_FAILED = 1001;
    private static final int MSG_SHOT_FAILED = 1002;
    private static final int MSG_ADD_LOCATION_POINT = 10002;

    private MassifAdapter massifAdapter;

    private MapMode mode;
    /**
     * Id of the selected filter button among btn_1 to btn_3. drawMassif and showMassifs reapply
     * the matching fill colours to newly drawn plots.
     */
    private int activeBtnId;
    /**
     * When true, the next location fix moves the camera to the user. It is set whenever there are
     * no plots to frame, and resetToMyLocation clears it.
     */
    private boolean needCameraReset;
    private int tabId;
    /**
     * Camera target and zoom saved when recording starts, so cancelling back to the list can
     * restore the view.
     */
    private LatLng centerTarget;
    private float centerZoom;
    /**
     * Tab to return to after drawing; enterDrawMode and enterWalkMode copy tabId into it.
     */
    private int lastTabId;
    private MapView mapView;
    private RecyclerView massifList;
    private RelativeLayout emptyLayout;
    private LinearLayout dataBgLayout;
    private LinearLayout titleBtnLayout;
    private LinearLayout btnLayout;
    private Button modeMapButton, modeListButton;
    private ImageView locationIcon, addIcon, jwbIcon;
    private ImageView measureCancelIcon, measureStartIcon, measureRevokeIcon, searchIcon;
    private ImageView drawIcon, walkIcon;
    private TextView videoText, areaText, perimeterText;
    private Button btnOne, btnTwo,btnThree;
    private AMap aMap;
    private LatLng myLatLng;
    private AMapLocationClient locationClient;
    private OnLocationChangedListener locationListener;
    /**
     * Static, so a path fetched by one instance stays available to later ones; loadVideoUrl fills
     * both.
     */
    private static String drawVideoPath = "";
    private static String walkVideoPath = "";
    /**
     * Counts calls to startLocating since the last restart; see startLocating for the cycle.
     */
    private int locationTicks = 0;
    private MassifConfirmDialog confirmDialog;
    /**
     * Only one of drawPolygon and drawPolyline is visible at a time: each draw method hides the
     * other one before showing its own.
     */
    private Polygon drawPolygon;
    private Polyline drawPolyline;
    private MassifInfo selectedMassif;

    /**
     * Forwards each good fix to the blue-dot listener and stores it in myLatLng. Outside edit mode
     * it may recenter the camera, and while walk recording is active it schedules a vertex on the
     * handler.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (locationListener != null && aMapLocation != null) {
            // A nonzero error code drops the fix entirely, so neither the blue dot nor myLatLng
            // changes.
            if (aMapLocation.getErrorCode() != 0) return;
            locationListener.onLocationChanged(aMapLocation);
            double amapLon = aMapLocation.getLongitude();
            double amapLat = aMapLocation.getLatitude();
            myLatLng = new LatLng(amapLat, amapLon);
            // In edit mode the position is kept but the camera stays on the outline being edited
            // and nothing is recorded.
            if (editMode) return;
            if (needCameraReset) {
                resetToMyLocation();
            }
            // editPending is false in list mode, because enterMassifListMode clears it. In
            // practice this branch runs only after the start button in walk mode.
            if (editPending && !isDrawMode()) {
                if (isWalkMode()) {
                    resetToMyLocation();
                }
                // A walk point is recorded only while moving, with accuracy of 50 m or better and
                // from GPS. The point is added on the handler from a clone of myLatLng.
                if (aMapLocation.getSpeed() != 0 && aMapLocation.getAccuracy() <= 50F && aMapLocation.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
                    // The vertex is added later on the main thread, from myLatLng at that time
                    // rather than from this fix object.
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ADD_LOCATION_POINT;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationListener = onLocationChangedListener;
        startLocating();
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

    /**
     * The first call creates a continuous high-accuracy, GPS-first client with a 2000 ms interval
     * and a 10000 ms HTTP timeout. Later calls restart it only every fourth time: after creation
     * locationTicks is 1; calls two to four raise it to 4; the fifth call sees 4 > 3, restarts the
     * client and leaves the count at 1 again.
     */
    private void startLocating() {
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
        } else if (locationTicks > 3) {
            locationClient.startLocation();
            locationTicks = 0;
        }
        locationTicks++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFinish(RegisterFinishEvent event) {
        if (pendingRequest == null) return;
        uploadMassif(pendingRequest.getName(), pendingRequest.getArea());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessEvent event) {
        if (pendingRequest == null) return;
        uploadMassif(pendingRequest.getName(), pendingRequest.getArea());
    }

    @Override
    protected void initData() {
        requestDikuaiConfig();
        loadVideoUrl(MapMode.DRAW);
        loadVideoUrl(MapMode.WALK);
        massifAdapter = new MassifAdapter(mContext);
        massifAdapter.setList(massifs);
        massifAdapter.setOnItemClickListener(this::selectMassif);
        SpaceItemDecoration decoration = new SpaceItemDecoration(mContext);
        decoration.setDivider(R.color.transparent, Utils.dp2px(mContext, 5));
        massifList.addItemDecoration(decoration);
        massifList.setAdapter(massifAdapter);

        Intent intent = getIntent();
        // The extra is used as an index into MapMode.values(), so it must be a valid ordinal; when
        // it is absent the list mode is used.
        initialMode = MapMode.values()[intent.getIntExtra("mesaure_type", MapMode.MASSIF_LIST.ordinal())];
        int viewMode = intent.getIntExtra("view_mode", 1);
        launchFlag = intent.getIntExtra("is_back", 0);
        closeAfterSave = intent.getBooleanExtra("close", false);
        LogUtils.log("close=" + closeAfterSave);
        editMassifId = intent.getStringExtra("massif_Id");
        mode = initialMode;
        if (mode == MapMode.MASSIF_LIST) {
            enterMassifListMode();
        } else {
            enterDrawMode();
        }
        // A view_mode of 2 opens on the list tab. massifs is filled only by showMassifs, so the
        // empty view can show here until the plot list arrives.
        if (viewMode == 2) {
            switchTab(R.id.btn_list);
            if (massifs.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                massifList.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                massifList.setVisibility(View.VISIBLE);
            }
        }

        // Only draw mode takes an outline to edit; walk and list launches ignore
        // edit_area_polygon.
        if (!isDrawMode()) return;
        ArrayList<LatLng> polygonList = intent.getParcelableArrayListExtra("edit_area_polygon");
        if (polygonList == null || polygonList.size() < 1) return;

        editPoints.clear();
        editPoints.addAll(polygonList);

        editMode = true;
    }

    @Override
    protected void initViews() {
        mapView = findViewById(R.id.map);
        btnLayout = findViewById(R.id.ll_btn);
        tvTitle = findViewById(R.id.tv_title);
        btnOne = findViewById(R.id.btn_1);
        btnTwo = findViewById(R.id.btn_2);
        btnThree = findViewById(R.id.btn_3);
        jwbIcon = findViewById(R.id.iv_jwb);
        modeMapButton = findViewById(R.id.btn_map);
        drawIcon = findViewById(R.id.ivDraw);
        videoText = findViewById(R.id.tv_video);
        walkIcon = findViewById(R.id.ivWalk);
        modeListButton = findViewById(R.id.btn_list);
        massifList = findViewById(R.id.rv_list);
        emptyLayout = findViewById(R.id.rl_empty);
        locationIcon = findViewById(R.id.iv_location);
        addIcon = findViewById(R.id.iv_add);
        areaText = findViewById(R.id.tv_area);
        measureCancelIcon = findViewById(R.id.iv_measure_cancel);
        measureStartIcon = findViewById(R.id.iv_measure_start);
        measureRevokeIcon = findViewById(R.id.iv_measure_revoke);
        searchIcon = findViewById(R.id.iv_search);
        perimeterText = findViewById(R.id.tv_perimeter);
        dataBgLayout = findViewById(R.id.ll_data_bg);

        themeColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.color_kenfeng);
        lineColor = ContextCompat.getColor(mContext, R.color.map_measure_line_kenfeng);

        titleBtnLayout = findViewById(R.id.ll_btn_title);
        ViewBackgroundUtils.setRoundBackground(dataBgLayout, Utils.dp2px(mContext, 6), ContextCompat.getColor(mContext, R.color.white));
        // The map tab branch of switchTab does not read massifs, so it is fine to call it before
        // any plots are loaded.
        switchTab(R.id.btn_map);
        setTabSelected(btnOne, true);
        setTabSelected(btnTwo, false);
        setTabSelected(btnThree, false);
        activeBtnId = R.id.btn_1;
    }

    @Override
    protected void setListener() {
        findViewById(R.id.iv_zoom_in).setOnClickListener(this);
        findViewById(R.id.iv_zoom_out).setOnClickListener(this);
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        addIcon.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        modeMapButton.setOnClickListener(this);
        modeListButton.setOnClickListener(this);
        drawIcon.setOnClickListener(this);
        walkIcon.setOnClickListener(this);
        videoText.setOnClickListener(this);
        measureCancelIcon.setOnClickListener(this);
        measureStartIcon.setOnClickListener(this);
        measureRevokeIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
    }

    @Override
    protected void showLoading(String message) {
        dismissLoading();
        dialogLoading = new LoadingDialog(mContext, message, false);
        dialogLoading.show();
    }

    /**
     * Searches within 1000 m of the point using AMap coordinates. The answer arrives
     * asynchronously in onRegeocodeSearched, and geocodeSearch exists only after initMap has run.
     */
    public void reverseGeocode(LatLonPoint point) {
        RegeocodeQuery query = new RegeocodeQuery(point, 1000, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        // Any code other than success leaves the previous address fields unchanged.
        if (code != AMapException.CODE_AMAP_SUCCESS) return;
        if (result == null || result.getRegeocodeAddress() == null) return;
        RegeocodeAddress addressDetail = result.getRegeocodeAddress();
        if (addressDetail == null) return;

        formatAddress = addressDetail.getFormatAddress();
        province = addressDetail.getProvince();
        city = addressDetail.getCity();
        district = addressDetail.getDistrict();
        township = addressDetail.getTownship();
        townCode = addressDetail.getTowncode();
        adCode = addressDetail.getAdCode();
    }

    @Override
    public void networkCallBack(AsyncTaskMessage message) {
        switch (message.requestCode) {
            case 1: {
                dismissLoading();
                if (message.result.r != 0) {
                    needCameraReset = true;
                    return;
                }
                if (message.iResponseArray.data == null) {
                    needCameraReset = true;
                    return;
                }
                // The cache is cleared only after a successful, non-empty reply. If every element
                // then fails to parse, it stays empty.
                massifCache.clear();
                List<MassifInfo> respMassifs;
                String jsonArr = message.iResponseArray.data.toString();
                respMassifs = new ArrayList<>();
                JsonArray array = new JsonParser().parse(jsonArr).getAsJsonArray();
                Gson gson = new Gson();
                MassifInfo massif;
                // Each element is parsed on its own, and a bad element is skipped, so one
                // malformed plot does not drop the whole list.
                for (int i = 0; i < array.size(); i++) {
                    try {
                        massif = gson.fromJson(array.get(i), MassifInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("地块列表数据出错，e=" + e.toString());
                        continue;
                    }
                    respMassifs.add(massif);
                }

                // When nothing usable arrived, the camera recenters on the next location fix
                // instead of framing plots.
                if (respMassifs.size() == 0) {
                    needCameraReset = true;
                    return;
                }
                // The cache keeps every parsed plot, including ones without coordinates, while
                // showMassifs keeps only those with coordinates in massifs.
                massifCache.addAll(respMassifs);
                showMassifs(respMassifs);
                break;
            }
            case 2: {
                // Cleared before any check, so a failed reply still lets the next onMapStable ask
                // again.
                requestingImages = false;
                if (message.result.r != 0) {
                    return;
                }
                if (message.iResponseArray.data == null) {
                    return;
                }
                List<MassifInfo> imageMassifs;
                JsonArray array;
                String imageArr = message.iResponseArray.data.toString();
                imageMassifs = new ArrayList<>();
                array = new JsonParser().parse(imageArr).getAsJsonArray();
                Gson gson = new Gson();
                MassifInfo massifAttr;
                for (int i = 0; i < array.size(); i++) {
                    try {
                        massifAttr = gson.fromJson(array.get(i), MassifInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("地块列表数据出错，e=" + e.toString());
                        continue;
                    }
                    imageMassifs.add(massifAttr);
                }

                if (imageMassifs.size() == 0) {
                    return;
                }

                // For each returned plot, the matching entry in massifs gets the new coordinate
                // list and is drawn again. The match is by id, so ids missing from massifs are
                // ignored.
                for (int i = 0; i < imageMassifs.size(); i++) {
                    BaseMassif tempMassif = imageMassifs.get(i);
                    for (int j = 0; j < massifs.size(); j++) {
                        MassifInfo massif = massifs.get(j);
                        if (tempMassif.getId().equals(massif.getId())) {
                            massif.setSystemAreaBusinessReqFormList(tempMassif.getSystemAreaBusinessReqFormList());
                            drawMassif(massif);
                        }
                    }
                }
                // Newly drawn polygons start visible; this applies the zoom-dependent visibility
                // and icons to them.
                refreshMassifStyles();
                break;
            }
            case 3: {
                // On failure the server message is shown and the name dialog stays open, so the
                // user can retry.
                dismissLoading();
                if (message.result.r != 0) {
                    String info = message.result.m;
                    ToastUtils.show(info);
                    return;
                }
                confirmDialog.dismiss();
                MassifConfirmDialog.Companion.setConfig("");
                ToastUtils.show("地块创建成功。");
                // When the caller asked to close, the new plot's id is returned as a type 4 result
                // and the screen finishes without reloading.
                if (closeAfterSave) {
                    MeasureResultEvent event = new MeasureResultEvent("", "", "");
                    event.setCallBackType(4);
                    event.setId(message.iResponseString.data);
                    event.setClose(closeAfterSave);
                    EventBus.getDefault().post(event);
                    finish();
                    return;
                }
                // showMassifs adds new overlays without removing polygons of plots already on the
                // map, so every old polygon and marker is removed here before the list reloads.
                for (int i = 0; i < massifs.size(); i++) {
                    MassifInfo massif = massifs.get(i);
                    if (massif.getAreaPolygon() != null) {
                        massif.getAreaPolygon().remove();
                    }
                    if (massif.getMarker() != null) {
                        massif.getMarker().remove();
                    }
                }
                massifs.clear();
                clearDrawing();
                enterMassifListMode();
                requestMassifList();
                requestDikuaiConfig();
                DialogHelper.createDialog(mContext, "再画一块地吗？", "确定", "取消", this::onRedrawConfirmed, this::onRedrawCancelled).show();
                break;
            }
            case 4: {
                // On failure the stored config is left as it was, with no message.
                if (message.result.r != 0) {
                    return;
                }
                MassifConfirmDialog.Companion.setConfig(message.iResponseString.data);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns null to satisfy the Kotlin Unit callback type. mode is set before enterDrawMode so
     * that updateModeViews inside it shows the draw icon as selected.
     */
    private Unit onRedrawConfirmed(MaterialDialog dialog) {
        mode = MapMode.DRAW;
        enterDrawMode();
        switchTab(R.id.btn_map);
        return null;
    }

    private Unit onRedrawCancelled(MaterialDialog dialog) {
        // A list launch returns to the tab in use before drawing began; a draw or walk launch
        // reports a cancel (type 0) and closes.
        if (initialMode != MapMode.DRAW && initialMode != MapMode.WALK) {
            switchTab(lastTabId);
            return null;
        }
        BaseMeasureResultEvent event = new MeasureResultEvent();
        event.setCallBackType(0);
        EventBus.getDefault().post(event);
        finish();
        return null;
    }

    /**
     * A draw or walk launch reports a cancel and closes. A list launch drops the outline and
     * restores the camera target and zoom saved in enterDrawMode.
     */
    private Unit onCancelConfirmed(MaterialDialog dialog) {
        if (initialMode != MapMode.MASSIF_LIST) {
            finishWithResult(0);
        } else {
            enterMassifListMode();
            moveCameraTo(centerTarget);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(centerZoom));
            switchTab(lastTabId);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == MapSearchActivity.RESULT_CODE) {
            LatLonPoint latLonPoint = data.getParcelableExtra("result_params");
            if (latLonPoint == null) return;
            LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            moveCameraTo(latLng);
            if (zoomLevel < 15) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; finishWithResult(0) adds the cancel event for
        // whoever listens.
        super.onBackPressed();
        finishWithResult(0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // enterMassifListMode runs first to discard any traced points and undo history, and it
        // sets mode to the list, so mode is set again afterwards.
        if (id == R.id.ivDraw) {
            enterMassifListMode();
            mode = MapMode.DRAW;
            updateModeViews();
            enterDrawMode();
        } else if (id == R.id.ivWalk) {
            enterMassifListMode();
            mode = MapMode.WALK;
            updateModeViews();
            enterWalkMode();
        } else if (id == R.id.iv_search) {
            Intent intent = new Intent(mContext, MapSearchActivity.class);
            mContext.startActivityForResult(intent, 0);
        } else if (id == R.id.iv_measure_revoke) {
            undoLastAction();
        } else if (id == R.id.iv_location) {
            resetToMyLocation();
        } else if (id == R.id.iv_measure_start) {
            if (editPending) {
                saveArea();
            } else {
                enterDrawMode();
            }
        } else if (id == R.id.iv_measure_cancel) {
            DialogHelper.createResDialog(mContext, R.string.reg_alert_dialog_content, R.string.confirm, R.string.cancel, this::onCancelConfirmed, null).show();
        } else if (id == R.id.tv_video) {
            showVideoDialog();
        } else if (id == R.id.iv_add) {
            mode = MapMode.DRAW;
            enterDrawMode();
        } else if (id == R.id.iv_zoom_in) {
            aMap.moveCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.iv_zoom_out) {
            aMap.moveCamera(CameraUpdateFactory.zoomOut());
        } else if (id == R.id.rl_back) {
            finishWithResult(0);
        } else if (id == R.id.btn_map) {
            switchTab(R.id.btn_map);
            massifList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else if (id == R.id.btn_list) {
            switchTab(R.id.btn_list);
            if (massifs.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                massifList.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                massifList.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.btn_1) {
            setTabSelected(btnOne, true);
            setTabSelected(btnTwo, false);
            setTabSelected(btnThree, false);
            jwbIcon.setVisibility(View.GONE);
            resetMassifFill();
        } else if (id == R.id.btn_2) {
            setTabSelected(btnOne, false);
            setTabSelected(btnTwo, true);
            setTabSelected(btnThree, false);
            jwbIcon.setImageResource(R.drawable.map_jiwenbiao);
            jwbIcon.setVisibility(View.VISIBLE);
            applyActAccTemColors();
        } else if (id == R.id.btn_3) {
            setTabSelected(btnOne, false);
            setTabSelected(btnTwo, false);
            setTabSelected(btnThree, true);
            jwbIcon.setImageResource(R.drawable.map_shangqingbiao);
            jwbIcon.setVisibility(View.VISIBLE);
            applySatelliteColors();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_map_operate_kf);
        EventBus.getDefault().register(this);
        initComponent();
        PermissionRequester.requestLocationAndStoragePermission(this, new PermissionCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {
                ToastUtils.show("未获取到定位或保存文件权限");
            }
        });
        mapView.onCreate(savedInstanceState);
        initMap();
        checkGpsEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deactivate();
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        MassifConfirmDialog.Companion.setConfig("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationClient != null) {
            locationClient.startLocation();
        }
    }

    /**
     * Besides switching the buttons, clearDrawing drops every traced vertex and the undo history
     * and turns off editing.
     */
    private void enterMassifListMode() {
        mode = MapMode.MASSIF_LIST;
        clearDrawing();
        massifList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        measureStartIcon.setVisibility(View.GONE);
        measureCancelIcon.setVisibility(View.GONE);
        measureRevokeIcon.setVisibility(View.GONE);
        dataBgLayout.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        titleBtnLayout.setVisibility(View.VISIBLE);
        addIcon.setVisibility(View.VISIBLE);
        updateModeViews();
        btnLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void enterDrawMode() {
        drawIcon.setVisibility(View.GONE);
        walkIcon.setVisibility(View.GONE);
        editPending = true;
        if (aMap != null) {
            centerTarget = aMap.getCameraPosition().target;
            centerZoom = zoomLevel;
        }
        areaClosed = false;
        lastTabId = tabId;
        areaText.setText("0.00");
        perimeterText.setText("0.00");
        massifList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        measureCancelIcon.setVisibility(View.VISIBLE);
        measureStartIcon.setImageResource(R.drawable.map_measure_complete_kenfeng);
        measureStartIcon.setVisibility(View.VISIBLE);

        dataBgLayout.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        titleBtnLayout.setVisibility(View.GONE);
        btnLayout.setVisibility(View.GONE);
        addIcon.setVisibility(View.GONE);
        updateModeViews();
        if (isDrawMode()) {
            searchIcon.setVisibility(View.VISIBLE);
            measureRevokeIcon.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares walk recording without starting it: editPending stays false and the start button
     * shows its start icon, so the next press calls enterDrawMode.
     */
    private void enterWalkMode() {
        editPending = false;
        lastTabId = tabId;
        areaText.setText("0.00");
        perimeterText.setText("0.00");
        massifList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        searchIcon.setVisibility(View.GONE);
        measureStartIcon.setVisibility(View.VISIBLE);
        dataBgLayout.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        titleBtnLayout.setVisibility(View.GONE);
        btnLayout.setVisibility(View.GONE);
        addIcon.setVisibility(View.GONE);
        measureRevokeIcon.setVisibility(View.GONE);
        measureCancelIcon.setVisibility(View.GONE);
        measureStartIcon.setImageResource(R.drawable.map_measure_start_kenfeng);
    }

    /**
     * Shows the draw and walk switches and the video link only in those two modes, marking the
     * active one.
     */
    private void updateModeViews() {
        if (mode == MapMode.DRAW) {
            drawIcon.setVisibility(View.VISIBLE);
            walkIcon.setVisibility(View.VISIBLE);
            videoText.setVisibility(View.VISIBLE);
            drawIcon.setImageResource(R.drawable.map_draw_selected);
            walkIcon.setImageResource(R.drawable.map_walk);
        } else if (mode == MapMode.WALK) {
            drawIcon.setVisibility(View.VISIBLE);
            walkIcon.setVisibility(View.VISIBLE);
            videoText.setVisibility(View.VISIBLE);
            drawIcon.setImageResource(R.drawable.map_draw);
            walkIcon.setImageResource(R.drawable.map_walk_selected);
        } else {
            drawIcon.setVisibility(View.GONE);
            walkIcon.setVisibility(View.GONE);
            videoText.setVisibility(View.GONE);
        }
    }

    /**
     * moveCameraTo ignores a null myLatLng before the first fix, but the zoom to 18 is still
     * applied.
     */
    private void resetToMyLocation() {
        needCameraReset = false;
        moveCameraTo(myLatLng);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    private void zoomToStreet() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Walk vertices stay an open polyline until saveArea closes them. addPoint hides
                // their markers and records no undo entry.
                case MSG_ADD_LOCATION_POINT:
                    addPoint(myLatLng.clone());
                    drawOpenPolyline();
                    updateMeasureLabels();
                    break;
                case MSG_SHOT_OK:
                    dismissLoading();
                    retryCount = 0;
                    // An edit returns the coordinates directly (type 5); a new plot opens the name
                    // dialog (type 4).
                    finishWithResult(editMode ? 5 : 4);
                    break;
                case MSG_SHOT_FAILED:
                    dismissLoading();
                    // Retries while the count is 0 through 3, which allows four retries. Both
                    // failure kinds share the count, which each save's end resets. After the
                    // last retry the markers come back and editing resumes.
                    if (retryCount <= 3) {
                        retryCount++;
                        // After 50 ms the whole capture runs again, which re-shows the loading
                        // dialog and hides the markers once more.
                        handler.postDelayed(this::postCapture, 50);
                        break;
                    }
                    retryCount = 0;
                    ToastUtils.show("屏幕截取未完成，请重试" + shotErrorCode);
                    restoreMassifMarkers();
                    enableEditing();
                    break;
                case MSG_UPLOAD_FAILED:
                    dismissLoading();
                    // A failed upload also repeats the screenshot, so each retry produces and
                    // uploads a new file.
                    if (retryCount <= 3) {
                        retryCount++;
                        captureScreenshot();
                        break;
                    }
                    retryCount = 0;
                    ToastUtils.show("数据上传未完成，请重试");
                    restoreMassifMarkers();
                    enableEditing();
                    break;
            }
        }

        // Count of screenshot or upload retries in the current save, from 0 to 4.
        private int retryCount;

        private void postCapture() {
            runOnUiThread(this::captureOnUiThread);
        }

        private void captureOnUiThread() {
            captureScreenshot();
        }
    };

    private void disableEditing() {
        // editPending is the only state these two methods change.
        editPending = false;
    }

    private void enableEditing() {
        editPending = true;
    }

    /**
     * Records the button as the active filter when selecting it and styles it: white on the theme
     * colour when selected, grey on transparent1 otherwise.
     */
    private void setTabSelected(Button target, boolean selected) {
        if (selected) {
            activeBtnId = target.getId();
        }
        if (selected) {
            target.setTextColor(whiteColor);
            ViewBackgroundUtils.setRoundBackground(target, cornerRadiusPx / 8, themeColor);
        } else {
            target.setTextColor(ContextCompat.getColor(mContext, R.color.cl_gray0));
            ViewBackgroundUtils.setRoundBackground(target, cornerRadiusPx / 8, ContextCompat.getColor(mContext, R.color.transparent1));
        }
    }

    /**
     * The selected tab gets white text and the other gets theme-coloured text. The list tab also
     * picks the list or the empty view from whether massifs has entries.
     */
    private void switchTab(int newTabId) {
        tabId = newTabId;
        if (newTabId == R.id.btn_map) {
            modeMapButton.setTextColor(whiteColor);
            ViewBackgroundUtils.setCornersBackground(modeMapButton, topCornerRadii, 0, themeColor, themeColor);

            modeListButton.setTextColor(themeColor);
            ViewBackgroundUtils.setCornersBackground(modeListButton, bottomCornerRadii, cornerRadiusPx / 16, themeColor, whiteColor);
        } else {
            modeListButton.setTextColor(whiteColor);
            ViewBackgroundUtils.setCornersBackground(modeListButton, bottomCornerRadii, 0, themeColor, themeColor);
            modeMapButton.setTextColor(themeColor);
            ViewBackgroundUtils.setCornersBackground(modeMapButton, topCornerRadii, cornerRadiusPx / 16, themeColor, whiteColor);
            if (massifs.size() > 0) {
                massifList.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                massifList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initMap() {
        // Guards against setting the map up twice, since a second setup would add a second tile
        // overlay and set of listeners.
        if (aMap != null) return;
        aMap = mapView.getMap();
        projection = aMap.getProjection();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setLocationSource(this);

        UiSettings settings = aMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);

        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(5);
        locationStyle.interval(2000);
        aMap.setMyLocationStyle(locationStyle);
        aMap.setMyLocationEnabled(true);

        // Street zoom is skipped when editing, because loadEditPolygon frames the outline itself,
        // and when launchFlag is nonzero.
        if (!editMode && launchFlag == 0) {
            mapView.postDelayed(this::zoomToStreet, 500);
        }
        aMap.addTileOverlay(createTileOverlayOptions());
        // geocodeSearch must exist before loadEditPolygon, because adding the first vertex starts
        // a reverse geocode.
        geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(this);

        setMapListeners();
        if (editMode) loadEditPolygon();
        // A logged-out user gets no plot list; the camera is instead marked to recenter on the
        // next fix after 300 ms.
        if (LoginController.isLogin()) {
            if (launchFlag == 1 && massifCache.size() > 1) {
                showMassifs(massifCache);
            } else {
                requestMassifList();
            }
        } else {
            mapView.postDelayed(this::markNeedCameraReset, 300);
        }
    }

    private void checkGpsEnabled() {
        // Offers the system GPS settings when GPS is off; the negative button does nothing.
        if (GpsUtils.isGpsEnabled(mContext)) return;
        DialogHelper.createResDialog(mContext, R.string.map_not_open_gps_tips, R.string.yes, R.string.no, this::onGpsSettingsConfirmed, null).show();
    }

    private Unit onGpsSettingsConfirmed(MaterialDialog ignored) {
        GpsUtils.openGpsSettings(mContext);
        return null;
    }

    private void markNeedCameraReset() {
        needCameraReset = true;
    }

    private void requestDikuaiConfig() {
        // Sends request code 4, whose reply is stored for MassifConfirmDialog.
        JSONObject object = new JSONObject();
        object.put("type", "DIKUAI");
        httpRequestPost(4, "", ApiManager.getInstance().getDikuaiConfigUrl(), object);
    }

    private void loadEditPolygon() {
        // Adds every vertex through addPoint, which in draw mode records a type 1 entry each, then
        // records a closure. For four distinct corners the history becomes [1,1,1,1,3] and the
        // ring is shown closed with midpoints. addPoint drops duplicate coordinates, so the
        // closed-or-open choice uses the count after that.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < editPoints.size(); i++) {
            LatLng latLng = editPoints.get(i);
            addPoint(latLng.clone());
            builder.include(latLng);
        }
        actionHistory.add(new DrawAction(3));
        if (points.size() > 2) {
            drawClosedPolygon();
            areaClosed = true;
            drawChildMarkers();
        } else {
            drawOpenPolyline();
            areaClosed = false;
        }
        updateMeasureLabels();
        // The bounds still include duplicate coordinates; 100 px of padding is kept around the
        // outline.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
        aMap.animateCamera(cameraUpdate);
    }

    private void requestMassifList() {
        // The loading dialog is shown only in list mode; networkCallBack case 1 dismisses it
        // either way.
        if (isMassifListMode()) {
            showLoading("地块加载中...");
        }
        JSONObject object = new JSONObject();
        object.put("mode", "DT_SINGLE");
        object.put("type", "DIKUAI");
        object.put("fileType", "BASEINFO_TOUXIANG");
        httpRequestPost(1, "", ApiManager.getInstance().getMassifListUrl(), object);
    }

    private void requestMassifImages(List<String> idList) {
        // At most one such request is in flight; case 2 clears requestingImages when the reply
        // arrives.
        if (requestingImages) return;
        if (idList == null || idList.size() == 0) return;
        requestingImages = true;
        JSONObject object = new JSONObject();
        object.put("idList", idList);
        object.put("mode", "DT");
        object.put("type", "DIKUAI");
        object.put("fileType", "BASEINFO_TOUXIANG");
        httpRequestPost(2, "", ApiManager.getInstance().getMassifListUrl(), object);
    }

    private void requestVisibleImages() {
        // Only at zoom 15 or more, and only for plots holding exactly one coordinate whose point
        // lies in the visible bounds. Case 2 then replaces their coordinate lists and redraws
        // them.
        if (zoomLevel < 15) return;
        if (massifs.size() < 1) return;
        ArrayList<String> idList = new ArrayList<>(10);
        Projection projection = aMap.getProjection();
        VisibleRegion region = projection.getVisibleRegion();
        for (int i = 0; i < massifs.size(); i++) {
            MassifInfo massif = massifs.get(i);
            List<LatLng> latList = massif.getSystemAreaBusinessReqFormList();
            if (latList == null || latList.size() != 1) continue;
            if (!region.latLngBounds.contains(latList.get(0))) continue;
            idList.add(massif.getId());
        }

        requestMassifImages(idList);
    }

    private void setMapListeners() {
        // Both the ongoing and finished camera callbacks restyle, so pins and polygons switch
        // while the user is still zooming.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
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

        aMap.setOnMapClickListener(this::onMapClicked);

        // Returning true consumes marker taps, so AMap's default marker handling never runs.
        aMap.setOnMarkerClickListener(marker -> true);

        aMap.setOnMapTouchListener(this::onMapTouched);

        aMap.setAMapGestureListener(new AMapGestureListener() {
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

            @Override
            public void onMapStable() {
                requestVisibleImages();
            }
        });
    }

    private void refreshMassifStyles() {
        // Below zoom 15 each polygon is hidden and its marker becomes a state pin anchored near
        // its bottom, one icon for state XG and another for all others. At 15 or more the polygon
        // shows and the marker shows its centred label bitmap.
        if (massifs.size() < 1) return;
        boolean zoomMode = zoomLevel < 15;
        for (int i = 0; i < massifs.size(); i++) {
            MassifInfo massif = massifs.get(i);
            Polygon area = massif.getAreaPolygon();
            Marker marker = massif.getMarker();
            // 排除编辑地块
            if (editMode && editMassifId != null && editMassifId.equals(massif.getId())) {
                area.setVisible(false);
                marker.setVisible(false);
                continue;
            }
            marker.setVisible(true);
            if (zoomMode) {
                area.setVisible(false);
                if (massif.getState().equalsIgnoreCase("XG")) {
                    marker.setIcon(getXgStateIcon());
                } else {
                    marker.setIcon(getDefaultStateIcon());
                }
                marker.setAnchor(0.5F, 0.9F);
            } else {
                area.setVisible(true);
                BitmapDescriptor descriptor = massif.getBitmapDescriptor();
                marker.setIcon(descriptor);
                marker.setAnchor(0.5f, 0.5f);
            }
        }
    }

    /**
     * Reverses the hiding done by captureScreenshot: shows every vertex and midpoint, gives the
     * first vertex the drag icon on top, and restyles the plots. points must not be empty, since
     * index 0 is read.
     */
    private void restoreMassifMarkers() {
        for (int i = 0; i < points.size(); i++) {
            MapPoint drawPoint = points.get(i);
            drawPoint.getMarker().setVisible(true);
            Marker markerChild = drawPoint.getMarkerChild();
            if (markerChild != null) {
                markerChild.setVisible(true);
            }
        }
        Marker firstChild = points.get(0).getMarker();
        firstChild.setIcon(dragPointIcon);
        firstChild.setAnchor(0.5f, 0.9f);
        firstChild.setZIndex(10000);
        refreshMassifStyles();
    }

    /**
     * Walk mode falls through both branches, so taps never add walk vertices.
     */
    private void onMapClicked(LatLng latLng) {
        // 1.选中地块
        if (isMassifListMode()) {
            selectMassifAt(latLng);
            return;
        }
        // 2.添加点
        if (isDrawMode() && editPending && !areaClosed) {
            // The flag is set when a touch grabs a vertex, so the tap from that same touch adds
            // nothing.
            if (skipNextTap) {
                skipNextTap = false;
            } else {
                addPoint(latLng);
                drawOpenPolyline();
                updateMeasureLabels();
            }
        }
    }

    private void onMapTouched(MotionEvent event) {
        // Handles closing the ring, inserting a vertex at an edge midpoint, and dragging a vertex,
        // all from raw touches, and keeps the undo history in step.
        int dragState = event.getAction();//0为触摸，1为抬起
        switch (dragState) {
            case MotionEvent.ACTION_DOWN:
                skipNextTap = false; // only the tap of the touch that grabs a vertex is skipped
                Point curScreenPoint = new Point((int) event.getX(), (int) event.getY());
                LatLng curLatLng = projection.fromScreenLocation(curScreenPoint);
                // Gives -1 when no vertex is within 50 pixels of the touch.
                dragIndex = findNearestPointIndex(curLatLng, false);
                // Touching the first vertex of an open path with at least 3 vertices closes it
                // here. The tap that follows then sees areaClosed and adds no vertex.
                if (dragIndex == 0 && !areaClosed && points.size() > 2) {//闭合地块
                    areaClosed = true;
                    drawChildMarkers();
                    drawClosedPolygon();
                    updateMeasureLabels();
                    Marker markerFirst = points.get(0).getMarker();
                    markerFirst.setAnchor(0.5f, 0.9f);
                    markerFirst.setIcon(dragPointIcon);
                    markerFirst.setZIndex(9999);
                    actionHistory.add(new DrawAction(3));
                    return;
                } else if (areaClosed) {
                    if (dragIndex < 0) {//添加
                        // With no vertex near, a nearby edge midpoint is looked for instead; every
                        // vertex has a midpoint marker once the ring is closed.
                        int childIndex = findNearestPointIndex(curLatLng, true);
                        if (childIndex >= 0) {
                            MapPoint tempPoint = points.get(childIndex);
                            LatLng childLatLng = tempPoint.getMarkerChild().getPosition();
                            Marker marker = addMarkerAt(childLatLng);
                            marker.setIcon(dragPointIcon);
                            marker.setZIndex(9999);
                            marker.setAnchor(0.5f, 0.9f);
                            for (int i = 0; i < points.size(); i++) {
                                MapPoint pixelPoint = points.get(i);
                                pixelPoint.getMarker().setIcon(bigPointIcon);
                                pixelPoint.getMarker().setAnchor(0.5f, 0.5f);
                            }
                            MapPoint tempChild = new MapPoint(childLatLng, marker);
                            // A midpoint after the last vertex lies on the closing edge, so the
                            // new vertex is appended and no stored index has to shift.
                            if (childIndex + 1 > points.size() - 1) {
                                points.add(tempChild);
                            } else {
                                // Example: with vertices 0 to 3 and childIndex 1, the new vertex
                                // goes to 2, so undo entries pointing at 2 or 3 move to 3 or 4.
                                int childPositionIndex = childIndex + 1;
                                points.add(childPositionIndex, tempChild);
                                for (int i = 0; i < actionHistory.size(); i++) {
                                    DrawAction action = actionHistory.get(i);
                                    if (action.getPointIndex() >= childPositionIndex) {
                                        action.setPointIndex(action.getPointIndex() + 1);
                                    }
                                }
                            }
                            // Recorded at the front of the history, so undo reaches it only after
                            // every later entry.
                            actionHistory.add(0, new DrawAction(1));
                            dragIndex = points.indexOf(tempChild);
                            // The new vertex starts at the midpoint, so a drag right after
                            // insertion records a move whose origin is that midpoint.
                            dragOrigin = points.get(dragIndex).getLatLng();
                            // Moves the existing midpoints to fit the new edges and creates the
                            // new vertex's own midpoint marker.
                            drawChildMarkers();
                        }
                    } else {//拖拽
                        for (int i = 0; i < points.size(); i++) {
                            MapPoint pixelPoint = points.get(i);
                            Marker tempMarker = pixelPoint.getMarker();
                            if (i == dragIndex) {
                                tempMarker.setIcon(dragPointIcon);
                                tempMarker.setZIndex(9999);
                                tempMarker.setAnchor(0.5f, 0.9f);
                            } else {
                                tempMarker.setIcon(bigPointIcon);
                                tempMarker.setAnchor(0.5f, 0.5f);
                            }
                        }
                        // Set only when a vertex is grabbed, so the map tap that may arrive for
                        // this same touch adds no point; the next DOWN clears it.
                        skipNextTap = true;
                        dragOrigin = points.get(dragIndex).getLatLng();
                    }
                }
                return;
            case MotionEvent.ACTION_MOVE:
                // Only a grabbed vertex of a closed ring can be dragged. Map scrolling is turned
                // off so the map does not pan under the finger; ACTION_UP turns it back on.
                if (dragIndex < 0 || !areaClosed) return;
                MapPoint dragPoint = points.get(dragIndex);
                Marker dragMarker = dragPoint.getMarker();
                aMap.getUiSettings().setScrollGesturesEnabled(false);
                Point lastScreenPoint = new Point((int) event.getX(), (int) event.getY());
                LatLng dragLatLng = projection.fromScreenLocation(lastScreenPoint);
                dragMarker.setPosition(dragLatLng);
                dragPoint.setLatLng(new LatLng(dragLatLng.latitude, dragLatLng.longitude));
                if (areaClosed) {
                    // Neighbours wrap around the ring: with 5 vertices, dragging vertex 0 updates
                    // the midpoint stored on vertex 4 and vertex 0's own midpoint toward vertex 1.
                    int preIndex = dragIndex - 1;
                    int nextIndex = dragIndex + 1;
                    if (preIndex < 0) {
                        preIndex = points.size() - 1;
                    }
                    if (nextIndex > points.size() - 1) {
                        nextIndex = 0;
                    }
                    MapPoint prePoint = points.get(preIndex);
                    prePoint.getMarkerChild().setPosition(GeoUtils.getMidPoint(prePoint.getLatLng(), dragPoint.getLatLng()));
                    MapPoint nextPoint = points.get(nextIndex);
                    dragPoint.getMarkerChild().setPosition(GeoUtils.getMidPoint(dragPoint.getLatLng(), nextPoint.getLatLng()));
                    drawClosedPolygon();
                } else {
                    drawOpenPolyline();
                }
                updateMeasureLabels();
                return;
            case MotionEvent.ACTION_UP:
                if (dragIndex < 0) return;
                // A move is added to the undo history only when the vertex actually ended up
                // somewhere else.
                if (dragOrigin != null && !points.get(dragIndex).getLatLng().equals(dragOrigin)) {
                    DrawAction action = new DrawAction(2);
                    action.setPointIndex(dragIndex);
                    action.setLatLng(dragOrigin);
                    actionHistory.add(action);
                }
                dragOrigin = null;
                dragIndex = -1;
                aMap.getUiSettings().setScrollGesturesEnabled(true);
                return;
            default:
                break;
        }
    }

    private void moveCameraTo(LatLng latLng) {
        // Does nothing on a null target or before the map exists, and animates only the centre,
        // keeping the zoom.
        if (aMap == null || latLng == null) {
            return;
        }
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    private void selectMassifAt(LatLng target) {
        // Plots are checked in list order, and the first polygon containing the tap is selected.
        if (massifs.isEmpty()) return;
        for (MassifInfo massif : massifs) {
            if (massif.getAreaPolygon() == null) {
                continue;
            }
            if (massif.getAreaPolygon().contains(target)) {
                selectMassif(massif);
                return;
            }
        }
    }

    private void selectMassif(MassifInfo massif) {
        // Used by both list taps and map taps; it ends the activity with a type 1 result carrying
        // the plot id.
        if (massif == null) {
            return;
        }
        selectedMassif = massif;
        finishWithResult(1);
    }

    private void addPoint(LatLng latLng) {
        // An exact repeat of an existing coordinate is ignored, so identical taps or GPS fixes add
        // nothing.
        if (getPoints().contains(latLng)) return;
        Marker marker = addMarkerAt(latLng);
        MapPoint drawPoint = new MapPoint(latLng, marker);
        marker.setZIndex(100);
        points.add(drawPoint);
        // Walk vertices get hidden markers; only the traced line shows while walking.
        if (isDrawMode()) {
            marker.setVisible(true);
        } else {
            marker.setVisible(false);
        }
        // Only the first vertex triggers a reverse geocode, so the stored address is that of the
        // starting point.
        if (points.size() == 1) {
            LatLng startLatLng = points.get(0).getLatLng();
            reverseGeocode(new LatLonPoint(startLatLng.latitude, startLatLng.longitude));
        }
        // Walk vertices get no undo entry.
        if (isDrawMode()) {
            actionHistory.add(new DrawAction(1));
        }
    }

    private Marker addMarkerAt(LatLng latLng) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.draggable(false);
        options.anchor(0.5f, 0.5f);
        options.icon(bigPointIcon);
        return aMap.addMarker(options);
    }

    private void drawMassif(MassifInfo massif) {
        // Skips plots without coordinates. The label marker sits at the centre of the bounding
        // box, not the polygon's centroid: for latitudes from 30.0 to 31.0 it is placed at 30.5.
        List<LatLng> list = massif.getSystemAreaBusinessReqFormList();
        if (list == null || list.size() == 0) {
            return;
        }
        Polygon polygon = aMap.addPolygon(new PolygonOptions()
                .addAll(list)
                .fillColor(ContextCompat.getColor(mContext, R.color.transparent1))
                .strokeColor(lineColor)
                .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                .strokeWidth(8f)
                .zIndex(10));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng tempLatLng : list) {
            builder.include(tempLatLng);
        }
        LatLngBounds latLngBounds = builder.build();
        double centLat = (latLngBounds.northeast.latitude + latLngBounds.southwest.latitude) / 2;
        double centLon = (latLngBounds.northeast.longitude + latLngBounds.southwest.longitude) / 2;
        Bitmap bitmap = createLabelBitmap(massif.getUniqueId());
        LatLng center = new LatLng(centLat, centLon);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        Marker marker = aMap.addMarker(new MarkerOptions()
                .position(center)
                .anchor(0.5f, 0.5f)
                .icon(bitmapDescriptor));

        massif.setAreaPolygon(polygon);
        // Any earlier marker of this plot is removed first, so one plot never shows two labels.
        if (massif.getMarker() != null) {
            massif.getMarker().remove();
            massif.setMarker(null);
        }
        massif.setMarker(marker);
        massif.setBitmapDescriptor(bitmapDescriptor);

        if (editMode && editMassifId != null && editMassifId.equals(massif.getId())) {
            polygon.setVisible(false);
            marker.setVisible(false);
        }

        // The polygon is new with a plain fill, so the active colour filter is applied again.
        if (activeBtnId == R.id.btn_2) {
            applyActAccTemColors();//积温颜色覆盖
        } else if (activeBtnId == R.id.btn_3) {
            applySatelliteColors();
        }
    }

    private void drawChildMarkers() {
        // Each vertex gets a midpoint marker on the edge to the next vertex, and the last wraps to
        // the first: three vertices give midpoints on edges 0-1, 1-2 and 2-0. Existing markers are
        // moved rather than recreated.
        for (int i = 0; i < points.size(); i++) {
            MapPoint point = points.get(i);
            int endIndex = i + 1;
            if (endIndex > (points.size() - 1)) {
                endIndex = 0;
            }
            LatLng childLatLng = GeoUtils.getMidPoint(point.getLatLng(), points.get(endIndex).getLatLng());
            if (point.getMarkerChild() == null) {
                MarkerOptions options = new MarkerOptions();
                options.draggable(false);
                options.anchor(0.5f, 0.5f);
                options.icon(smallPointIcon);
                Marker markerChild = aMap.addMarker(options.position(childLatLng));
                point.setMarkerChild(markerChild);
            } else {
                point.getMarkerChild().setPosition(childLatLng);
            }
            point.getMarkerChild().setVisible(true);
        }
    }

    private void showMassifs(List<MassifInfo> listMassif) {
        // Rebuilds massifs from the given plots, drawing a polygon and label marker for each plot
        // that has coordinates, then updates the list views and the camera.
        if (aMap == null) {
            return;
        }
        massifs.clear();
        Polygon polygon;
        LatLngBounds massifBounds;
        LatLng centerLatlng;
        BitmapDescriptor bitmapDescriptor;
        MarkerOptions markerOptions;
        Marker marker;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MassifInfo massif : listMassif) {
            List<LatLng> list = massif.getSystemAreaBusinessReqFormList();
            if (list == null || list.size() == 0) {
                continue;
            }
            polygon = aMap.addPolygon(new PolygonOptions()
                    .addAll(list)
                    .fillColor(ContextCompat.getColor(mContext, R.color.transparent1))
                    .strokeColor(lineColor)
                    .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                    .strokeWidth(8f)
                    .zIndex(10));

            LatLngBounds.Builder lineBuilder = new LatLngBounds.Builder();
            for (LatLng tempLatLng : list) {
                lineBuilder.include(tempLatLng);
            }
            massifBounds = lineBuilder.build();
            double centLat = (massifBounds.northeast.latitude + massifBounds.southwest.latitude) / 2;
            double centLon = (massifBounds.northeast.longitude + massifBounds.southwest.longitude) / 2;
            Bitmap bitmap = createLabelBitmap(massif.getUniqueId());
            centerLatlng = new LatLng(centLat, centLon);
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            markerOptions = new MarkerOptions()
                    .position(centerLatlng)
                    .anchor(0.5f, 0.5f)
                    .icon(bitmapDescriptor);
            marker = aMap.addMarker(markerOptions);

            massif.setAreaPolygon(polygon);
            // Cached plot objects can still hold a marker from an earlier draw; it is removed
            // before the new one is attached.
            if (massif.getMarker() != null) {
                massif.getMarker().remove();
            }
            massif.setMarker(marker);
            massif.setBitmapDescriptor(bitmapDescriptor);

            massifs.add(massif);

            // A single coordinate cannot outline an area, so its polygon starts hidden and only
            // the label shows.
            if (list.size() == 1) {
                polygon.setVisible(false);
            }
            if (editMode && editMassifId != null && editMassifId.equals(massif.getId())) {
                polygon.setVisible(false);
                marker.setVisible(false);
            }
            for (LatLng tempLatLng : list) {
                builder.include(tempLatLng);
            }
        }
        if (activeBtnId == R.id.btn_2) {
            applyActAccTemColors();//积温颜色覆盖
        } else if (activeBtnId == R.id.btn_3) {
            applySatelliteColors();
        }
        massifAdapter.refresh();
        if (isMassifListMode() && tabId == R.id.btn_list) {
            if (massifs.size() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                massifList.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                massifList.setVisibility(View.VISIBLE);
            }
        }
        // A pending camera update from a save takes priority and also triggers the visible-plot
        // request. Otherwise list mode frames all plots after 300 ms, and other modes recenter on
        // the next fix.
        if (pendingCameraUpdate != null) {
            aMap.moveCamera(pendingCameraUpdate);
            pendingCameraUpdate = null;
            requestVisibleImages();
        } else if (isMassifListMode()) {
            mapView.postDelayed(() -> animateToBounds(builder), 300);
        } else {
            needCameraReset = true;
        }
    }

    private void animateToBounds(LatLngBounds.Builder builder) {
        // Keeps 100 px of padding around the given bounds.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    private void applySatelliteColors() {
        resetMassifFill(); // massifs without the value show as on the first tab
        for (int i = 0; i < massifs.size(); i++) {
            MassifInfo m = massifs.get(i);
            if (m.getSateliteHdfDtlResForm() != null) {
                int color = GeoUtils.getSatelliteColor(m.getSateliteHdfDtlResForm().getVal());
                m.getAreaPolygon().setFillColor(color);
            }
        }
    }

    private void applyActAccTemColors() {
        // Starts from the plain fill, so plots without a getCmaActAccTemResForm value keep it.
        resetMassifFill();
        for (int i = 0; i < massifs.size(); i++) {
            MassifInfo m = massifs.get(i);
            if (m.getCmaActAccTemResForm() != null) {
                int color = GeoUtils.getActAccTemColor(m.getCmaActAccTemResForm().getActAccTem());
                m.getAreaPolygon().setFillColor(color);
            }
        }
    }

    private void undoLastAction() {
        // Pops the most recent entry. Undoing a type 1 on an open path removes the last vertex and
        // its marker; on a closed ring it only reopens the ring. A type 2 puts the vertex back
        // where the drag began, and a type 3 reopens the ring and resets vertex icons.
        if (actionHistory.size() < 1 || points.size() < 1) {
            ToastUtils.show("没有可撤销的操作");
            return;
        }
        DrawAction lastAct = actionHistory.get(actionHistory.size() - 1);
        switch (lastAct.getAction()) {
            case 1:
                for (int i = 0; i < points.size(); i++) {
                    MapPoint point = points.get(i);
                    Marker markerChild = point.getMarkerChild();
                    if (markerChild != null) {
                        markerChild.setVisible(false);
                    }
                    if (areaClosed) {
                        point.getMarker().setIcon(bigPointIcon);
                        point.getMarker().setAnchor(0.5f, 0.5f);
                    }
                }
                actionHistory.remove(lastAct);
                if (areaClosed) {
                    drawOpenPolyline();
                    areaClosed = false;
                } else {
                    MapPoint lastPoint = points.get(points.size() - 1);
                    areaClosed = false;
                    lastPoint.getMarker().remove();
                    points.remove(lastPoint);
                    drawOpenPolyline();
                    updateMeasureLabels();
                }
                break;
            case 2:
                // The stored index is the one kept up to date when midpoint insertions shifted
                // later vertices.
                MapPoint moveBackPoint = points.get(lastAct.getPointIndex());
                Marker moveBackMarker = moveBackPoint.getMarker();
                moveBackMarker.setPosition(lastAct.getLatLng().clone());
                moveBackPoint.setLatLng(lastAct.getLatLng().clone());
                drawClosedPolygon();
                updateMeasureLabels();
                drawChildMarkers();
                actionHistory.remove(lastAct);
                break;
            case 3:
                for (int i = 0; i < points.size(); i++) {
                    MapPoint point = points.get(i);
                    Marker markerChild = point.getMarkerChild();
                    if (markerChild != null) {
                        markerChild.setVisible(false);
                    }
                    Marker marker = point.getMarker();
                    marker.setIcon(bigPointIcon);
                    marker.setAnchor(0.5f, 0.5f);
                }
                drawOpenPolyline();
                areaClosed = false;
                updateMeasureLabels();
                actionHistory.remove(lastAct);
                break;
        }
    }

    /**
     * Shows the perimeter in metres rounded to two decimals, and the area passed through
     * GeoUtils.convertArea and then rounded. Both calculations also refresh the cached fields used
     * on finishing.
     */
    private void updateMeasureLabels() {
        if (points.size() < 1) return;
        double perimeter = calculatePerimeter();
        perimeterText.setText(String.valueOf(GeoUtils.round(perimeter, 2)));

        double area = calculateArea();
        double mu = GeoUtils.convertArea(area);
        areaText.setText(String.valueOf(GeoUtils.round(mu, 2)));
    }

    /**
     * Adds up consecutive segments, and once the ring is closed the edge from the last point back
     * to the first, so four corners of a 10 m square give 40.
     */
    private double calculatePerimeter() {
        // The running total lives in perimeterValue, so finishWithResult later reads the last
        // computed value.
        perimeterValue = 0F;
        if (points.size() < 2) {
            return perimeterValue;
        }
        for (int i = 1; i < points.size(); i++) {
            MapPoint lastP = points.get(i - 1);
            MapPoint curP = points.get(i);
            perimeterValue += AMapUtils.calculateLineDistance(lastP.getLatLng(), curP.getLatLng());
        }
        if (areaClosed) {
            perimeterValue += AMapUtils.calculateLineDistance(points.get(points.size() - 1).getLatLng(), points.get(0).getLatLng());
        }
        return perimeterValue;
    }

    private double calculateArea() {
        // In draw mode an open path has zero area; in walk mode the open path is measured as if
        // closed once it has 3 vertices.
        if (isDrawMode() && !areaClosed) {
            return 0F;
        }
        if (points.size() < 3) {
            return 0F;
        }

        areaValue = AMapUtils.calculateArea(getPoints());
        return areaValue;
    }

    /**
     * Besides removing every drawn overlay and emptying the undo history, this turns off point
     * editing.
     */
    private void clearDrawing() {
        if (drawPolyline != null) {
            drawPolyline.remove();
            drawPolyline = null;
        }
        if (drawPolygon != null) {
            drawPolygon.remove();
            drawPolygon = null;
        }
        // Markers are removed from the map before the list is cleared, since nothing would hold
        // them afterwards.
        for (int i = 0; i < points.size(); i++) {
            Marker marker = points.get(i).getMarker();
            Marker markerChild = points.get(i).getMarkerChild();
            marker.remove();
            if (markerChild != null) {
                markerChild.remove();
            }
        }
        points.clear();
        actionHistory.clear();
        disableEditing();
    }

    /**
     * Builds every edge of the closed ring, including last-to-first, and tests each against edges
     * that share no vertex with it. With 4 vertices only edges 0 vs 2 and 1 vs 3 are tested. Open
     * paths and triangles always return false.
     */
    private boolean hasSelfIntersection() {
        if (!areaClosed) return false;
        if (points.size() < 4) return false;

        ArrayList<MapLine> mapLineList = new ArrayList<>(10);
        int i = 0;
        while (i < points.size()) {
            LatLng pointStart = points.get(i).getLatLng();
            LatLng pointEnd;
            i++;
            if (i >= points.size()) {
                pointEnd = points.get(0).getLatLng();
            } else {
                pointEnd = points.get(i).getLatLng();
            }
            MapLine mapLine = new MapLine(pointStart, pointEnd);
            mapLineList.add(mapLine);
        }

        for (int k = 0; k < mapLineList.size(); k++) {
            MapLine lineOne = mapLineList.get(k);
            int next = k + 2;
            if (next >= mapLineList.size()) break;

            // For k = 0 this stops before the last edge, which shares vertex 0 with edge 0. For
            // later k the cap at the list end gives the same limit.
            int bound = mapLineList.size() + k - 1;
            for (int j = next; j < bound; j++) {
                if (j > mapLineList.size() - 1) break;

                MapLine lineTwo = mapLineList.get(j);
                boolean intersect = GeoUtils.segmentsIntersect(lineOne.getPointStart().latitude, lineOne.getPointStart().longitude,
                        lineOne.getPointEnd().latitude, lineOne.getPointEnd().longitude,
                        lineTwo.getPointStart().latitude, lineTwo.getPointStart().longitude,
                        lineTwo.getPointEnd().latitude, lineTwo.getPointEnd().longitude);
                if (intersect) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveArea() {
        // Draw mode must be closed and free of crossings; walk mode only needs 3 vertices and is
        // closed here. The intersection test returns false for an open ring, so an open ring gets
        // the closure message.
        if (points.size() < 3) {
            enableEditing();
            ToastUtils.show("请至少获取三个点");
            return;
        }
        if (isDrawMode()) {
            if (hasSelfIntersection()) {
                enableEditing();
                ToastUtils.show("地块边界有相交，请确保没有相交再提交保存！");
                return;

            }
            if (!areaClosed) {
                enableEditing();
                ToastUtils.show("地块没有闭合，请先闭合地块后再保存。");
                return;
            }
        }
        if (isWalkMode()) {
            drawClosedPolygon();
        }
        disableEditing();
        // fitToPolygon reads drawPolygon, which the draw checks or the walk closure guarantee
        // exists by now; the screenshot is then taken of the framed view.
        fitToPolygon();
        captureScreenshot();
    }

    /**
     * Hides the traced markers, every plot overlay and the blue dot, then asks AMap for a
     * screenshot; the result is handled asynchronously.
     */
    private void captureScreenshot() {
        showLoading("数据上传中...");
        if (isDrawMode()) {
            for (int i = 0; i < points.size(); i++) {
                MapPoint point = points.get(i);
                if (point.getMarkerChild() != null) {
                    point.getMarkerChild().setVisible(false);
                }
                Marker marker = point.getMarker();
                // Compared by the first icon, so the vertex that had the drag icon is switched
                // back before being hidden.
                if (marker.getIcons().get(0).equals(dragPointIcon)) {
                    marker.setIcon(bigPointIcon);
                    marker.setAnchor(0.5f, 0.5f);
                }
                marker.setVisible(false);
            }
        }
        if (massifs != null && massifs.size() > 0) {
            for (MassifInfo massif : massifs) {
                if (massif.getAreaPolygon() != null) {
                    massif.getAreaPolygon().setVisible(false);
                    massif.getMarker().setVisible(false);
                }
            }
        }

        MyLocationStyle shownStyle = aMap.getMyLocationStyle(); // put back once the shot is taken
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.showMyLocation(false);
        aMap.setMyLocationStyle(locationStyle);
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                //可无视
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
                // The blue dot style is restored before anything else, so it comes back even when
                // the shot failed.
                aMap.setMyLocationStyle(shownStyle);
                shotErrorCode = status;
                if (bitmap == null) {
                    handler.sendEmptyMessage(MSG_SHOT_FAILED);
                    return;
                }
                PermissionRequester.requestStoragePermission(MapOperateKfActivity.this.mContext, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        ThreadTask task = new ThreadTask();
                        // Saving and uploading run on a pool thread; results reach the UI only
                        // through handler messages.
                        task.setRunnable(() -> saveScreenshot(bitmap));
                        ThreadPoolManager.getInstance().execute(task);
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.show("屏幕截取未获取到文件保存权限，请重试");
                        dismissLoading();
                        restoreMassifMarkers();
                        enableEditing();
                    }
                });
            }

            // Crops a square half the bitmap width wide, centred on it: for 1080x1920, startX is
            // 270, startY is 270 + 420 = 690 and the side is 540, centred on row 960. fitToPolygon
            // framed the outline within a third of the screen width, so the crop holds it with a
            // margin. The crop is scaled to 300x300, saved as JPEG at quality 20 and uploaded on
            // this thread.
            private void saveScreenshot(Bitmap bitmap) throws Exception {
                int screenWidth = bitmap.getWidth();
                int screenHeight = bitmap.getHeight();
                int startX = screenWidth / 4;
                int startY = startX + (screenHeight - screenWidth) / 2;
                Bitmap originBit = Bitmap.createBitmap(bitmap, startX, startY, screenWidth / 2, screenWidth / 2);
                Bitmap bit;
                FileOutputStream fos;
                boolean canSave = false;
                String filePath = "";
                try {
                    filePath = AppConstants.IMAGE_PATH + "/screen_" + System.currentTimeMillis() + ".jpg";
                    fos = new FileOutputStream(filePath);
                    bit = BitmapUtils.scaleBitmap(originBit, 300, 300);
                    canSave = bit.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    filePath = "";
                }
                // A compress failure or any exception while writing counts as a screenshot failure
                // and goes through the retry path.
                if (!canSave) {
                    handler.sendEmptyMessage(MSG_SHOT_FAILED);
                    return;
                }
                BatchImageInfo info = UploadController.getInstance().uploadFile(filePath, UploadSourceEnum.mall_enum);
                screenShotUrl = info.getFileUrl();
                if (TextUtils.isEmpty(screenShotUrl)) {
                    handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                    return;
                }
                handler.sendEmptyMessage(MSG_SHOT_OK);
            }
        });
    }

    private void uploadMassif(String name, double area) {
        // Posts the new plot as request code 3. The TDMJ entry carries the area from the dialog
        // and a run or paint type by mode; the SZDQ entry carries townCode from the reverse
        // geocode, and each vertex is rounded to 6 decimals.
        showLoading("");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", isWalkMode() ? "run" : "paint");
        JSONObject tdmjObject = new JSONObject();
        tdmjObject.put("valueOtherMap", jsonObject);
        tdmjObject.put("infoCode", "TDMJ");
        tdmjObject.put("infoValue", area);

        JSONObject szdqObject = new JSONObject();
        szdqObject.put("infoCode", "SZDQ");
        szdqObject.put("infoValue", townCode);

        JSONArray infoArray = new JSONArray();
        infoArray.add(tdmjObject);
        infoArray.add(szdqObject);

        JSONArray list = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            LatLng latLng = points.get(i).getLatLng();
            JSONObject object = new JSONObject();
            object.put("longitude", GeoUtils.round(latLng.longitude, 6));
            object.put("latitude", GeoUtils.round(latLng.latitude, 6));
            list.add(object);
        }
        JSONObject object = new JSONObject();
        object.put("baseInfoAttrReqFormList", infoArray);
        object.put("fileType", "BASEINFO_TOUXIANG");
        object.put("fileUrl", screenShotUrl);
        object.put("type", "DIKUAI");
        object.put("uniqueId", name);
        object.put("state", "ZC");
        object.put("systemAreaBusinessReqFormList", list);
        httpRequestPost(3, "上传中...", ApiManager.getInstance().getAddMassifUrl(), object);
    }

    /**
     * Reuses one polygon overlay. The fill turns red1 while the ring crosses itself, so the
     * problem shows before saving, and zIndex 1000 keeps it above the plot polygons at 10.
     */
    private void drawClosedPolygon() {
        if (drawPolyline != null) drawPolyline.setVisible(false);
        if (drawPolygon != null) {
            drawPolygon.setPoints(getPoints());
            drawPolygon.setVisible(true);
            drawPolygon.setFillColor(ContextCompat.getColor(mContext, hasSelfIntersection() ? R.color.red1 : R.color.transparent1));

        } else {
            drawPolygon = aMap.addPolygon(new PolygonOptions()
                    .addAll(getPoints())
                    .fillColor(ContextCompat.getColor(mContext, R.color.transparent1))
                    .strokeColor(lineColor)
                    .strokeWidth(8f)
                    .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                    .zIndex(1000));
            drawPolygon.setFillColor(ContextCompat.getColor(mContext, hasSelfIntersection() ? R.color.red1 : R.color.transparent1));
        }
    }

    /**
     * The open line sits at zIndex 9, below the plot polygons at 10.
     */
    private void drawOpenPolyline() {
        if (drawPolygon != null) drawPolygon.setVisible(false);
        if (drawPolyline != null) {
            drawPolyline.setPoints(getPoints());
            drawPolyline.setVisible(true);
        } else {
            drawPolyline = aMap.addPolyline(new PolylineOptions()
                    .addAll(getPoints())
                    .color(lineColor)
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .width(8f)
                    .zIndex(9));
        }
    }

    /**
     * The bounds are fitted into a square a third of the screen width wide with 10 px padding; at
     * 1080 px wide that is 360 px. The update is also kept for showMassifs to reapply after a
     * successful save.
     */
    private void fitToPolygon() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : drawPolygon.getPoints()) {
            builder.include(latLng);
        }
        int screenWidth = ScreenUtils.getScreenWidth();
        pendingCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), screenWidth / 3, screenWidth / 3, 10);
        aMap.moveCamera(pendingCameraUpdate);
    }

    /**
     * Returns clones, so overlays and measurements never share LatLng objects with the MapPoints.
     */
    private ArrayList<LatLng> getPoints() {
        ArrayList<LatLng> list = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            list.add(points.get(i).getLatLng().clone());
        }
        return list;
    }

    /**
     * The 50 px touch radius is converted to metres with the current scale: at 0.5 m per pixel it
     * is 25 m. Returns the closest vertex, or midpoint when childPoint is set, within that
     * distance, or -1 when none qualifies or there are no vertices.
     */
    private int findNearestPointIndex(LatLng touchPosition, boolean childPoint) {
        if (points.size() < 1) {
            return -1;
        }
        float maxDistance = aMap.getScalePerPixel() * 50;
        int nearestIndex = -1;
        float minDistance = 0F;
        for (int i = 0; i < points.size(); i++) {
            float touchDistance;
            if (childPoint) {
                touchDistance = AMapUtils.calculateLineDistance(touchPosition, points.get(i).getMarkerChild().getPosition());
            } else {
                touchDistance = AMapUtils.calculateLineDistance(touchPosition, points.get(i).getLatLng());
            }
            // The first point always becomes the starting candidate.
            if (nearestIndex < 0 || (touchDistance < minDistance)) {
                nearestIndex = i;
                minDistance = touchDistance;
            }
        }
        if (minDistance > maxDistance) {
            return -1;
        }
        return nearestIndex;
    }

    /**
     * Ends a session. Type 4 opens the name dialog for a new plot, type 5 returns edited
     * coordinates, type 1 returns a picked plot and type 0 reports a cancel; every type except 4
     * posts an EventBus event and finishes.
     */
    private void finishWithResult(int type) {
        switch (type) {
            case 4:
                MassifConfirmDialog dialog = new MassifConfirmDialog(mContext);
                confirmDialog = dialog;
                LatLng first = points.get(0).getLatLng();
                // The first vertex is shown as latitude、longitude, each rounded to 6 decimals, and
                // the area comes from the cached areaValue.
                String point = GeoUtils.round(first.latitude, 6) + "、" + GeoUtils.round(first.longitude, 6);
                double area = GeoUtils.round(GeoUtils.convertArea(areaValue), 2);
                String address = province + " " + city + " " + district + " " + township;
                dialog.setData(area, address, point);
                dialog.setCallback(new MassifConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                        // Cancelling naming undoes the hiding done for the screenshot and returns
                        // to editing, keeping the outline.
                        restoreMassifMarkers();
                        enableEditing();
                        confirmDialog.dismiss();
                        ActivityUtils.hideKeyboard(mContext);
                    }

                    @Override
                    public void onConfirm(@NotNull String name, double area) {
                        pendingRequest = null;
                        // When logged out the name and area are kept, and the login or
                        // registration event resends them.
                        if (!LoginController.isLogin()) {
                            LoginController.toLogin(mContext);
                            pendingRequest = new RequestMassifData(name, area);
                            return;
                        }
                        uploadMassif(name, area);
                        ActivityUtils.hideKeyboard(mContext);
                    }
                });
                dialog.show();
                break;
            case 5:
                StringBuilder lineInfo = new StringBuilder();
                for (int i = 0; i < points.size(); i++) {
                    MapPoint mapPoint = points.get(i);
                    LatLng latLng = mapPoint.getLatLng();
                    // A separator goes before every vertex but the first, so two vertices give
                    // "lon1,lat1;lon2,lat2".
                    if (!"".equals(lineInfo.toString().trim())) {
                        lineInfo.append(";");
                    }
                    lineInfo.append(GeoUtils.round(latLng.longitude, 6));
                    lineInfo.append(",");
                    lineInfo.append(GeoUtils.round(latLng.latitude, 6));
                }
                MeasureResultEvent resultEvent = new MeasureResultEvent(lineInfo.toString(), String.valueOf(GeoUtils.round(GeoUtils.convertArea(areaValue), 2)), String.valueOf(GeoUtils.round(perimeterValue, 2)));
                resultEvent.updateAddressInfo(province, city, district, township, formatAddress);
                resultEvent.setScreenShotUrl(screenShotUrl);
                resultEvent.setMeasureType(mode.ordinal());
                resultEvent.setCallBackType(type);
                EventBus.getDefault().post(resultEvent);
                points.clear();
                finish();
                break;
            case 1:
                MeasureResultEvent pickEvent = new MeasureResultEvent();
                pickEvent.setCallBackType(type);
                pickEvent.setId(selectedMassif.getId());
                // Reports 2 when the list was showing and 1 when the map was, matching the
                // view_mode extra that initData reads.
                pickEvent.setViewMode(massifList.getVisibility() == View.GONE ? 1 : 2);
                EventBus.getDefault().post(pickEvent);
                finish();
                break;
            case 0:
                BaseMeasureResultEvent cancelEvent = new MeasureResultEvent();
                cancelEvent.setCallBackType(type);
                EventBus.getDefault().post(cancelEvent);
                finish();
                break;
        }
    }

    private void showVideoIfReady() {
        // Each mode's video opens automatically once; the shown flag is stored in preferences
        // under the mode's ordinal.
        if (PreferenceUtils.isVideoShown(mode.ordinal())) {
            return;
        }
        showVideoDialog();
        PreferenceUtils.setVideoShown(mode.ordinal(), true);
    }

    private void showVideoDialog() {
        // Picks the walk video in walk mode and the draw video otherwise; the path may still be
        // empty if its fetch has not finished.
        String videoPath = drawVideoPath;
        if (mode == MapMode.WALK) {
            videoPath = walkVideoPath;
        }

        VideoDialog dialog = new VideoDialog(mContext);
        dialog.show();
        dialog.setVideoPath(videoPath);
    }

    /**
     * Sets the plain fill; every plot in massifs has a polygon, as showMassifs only keeps plots it
     * drew.
     */
    private void resetMassifFill() {
        for (MassifInfo info : massifs) {
            info.getAreaPolygon().setFillColor(ContextCompat.getColor(mContext, R.color.transparent1));
        }
    }

    /**
     * Fetches a video path with a referer header equal to the URL, and strips every double quote
     * from the response body. After storing it, the current mode's path is checked, not only the
     * one just fetched, so either reply can trigger the one-time video. Errors are ignored.
     */
    private void loadVideoUrl(final MapMode mode) {
        String url = rawDictUrl;
        if (mode == MapMode.WALK) {
            url = secondDictUrl;
        }
        OkHttpUtils.get().url(url).addHeader("referer", url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.log("videoPath=" + response);
                String videoPath = response.replaceAll("\"", "");
                if (mode == MapMode.DRAW) {
                    drawVideoPath = videoPath;
                } else if (mode == MapMode.WALK) {
                    walkVideoPath = videoPath;
                }
                if (MapOperateKfActivity.this.mode == MapMode.DRAW && !TextUtils.isEmpty(drawVideoPath)) {
                    showVideoIfReady();
                } else if (MapOperateKfActivity.this.mode == MapMode.WALK && !TextUtils.isEmpty(walkVideoPath)) {
                    showVideoIfReady();
                }
            }
        });
    }

    /**
     * These checks read mode only, so during walk recording isDrawMode stays false even after
     * enterDrawMode has run.
     */
    private boolean isMassifListMode() {
        return mode == MapMode.MASSIF_LIST;
    }

    private boolean isDrawMode() {
        return mode == MapMode.DRAW;
    }

    private boolean isWalkMode() {
        return mode == MapMode.WALK;
    }

}
