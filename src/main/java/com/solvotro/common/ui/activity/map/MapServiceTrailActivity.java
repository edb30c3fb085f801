/*
 * Records a service trail on an AMap map while showing the service area and any trails already
 * saved for the service. On start, initData reads the intent extras and sends two POST requests,
 * and networkCallBack draws their answers by request code: 1 for the area polygon and 2 for the
 * saved trails. Each successful GPS fix reaches onLocationChanged, which moves the location dot.
 * While recording, the fix is handed through the handler to addPoint and updateCurrentPolyline,
 * which grow the working segment. Pausing moves that segment into polylines, and saving sends
 * every stored segment with request code 3 and finishes the activity on success.
 */
package com.solvotro.common.ui.activity.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.AMapPara;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.solvotro.base.BaseApplication;
import com.solvotro.common.R;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.model.event.ServiceTrailResult;
import com.solvotro.common.model.map.ServiceTrail;
import com.solvotro.common.model.map.ServiceTrailMassif;
import com.solvotro.common.network.AsyncTaskMessage;
import com.solvotro.common.permission.PermissionCallback;
import com.solvotro.common.permission.PermissionRequester;
import com.solvotro.common.utils.GeoUtils;
import com.solvotro.common.utils.GpsUtils;
import com.solvotro.common.utils.GsonUtils;
import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.utils.ToastUtils;
import com.solvotro.common.utils.Utils;
import com.solvotro.common.utils.ViewBackgroundUtils;
import com.solvotro.common.utils.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

/**
 * @description: 服务轨迹页面
 */
public class MapServiceTrailActivity extends BaseMapActivity implements LocationSource, AMapLocationListener
        , View.OnClickListener {

    private MapView mapView;
    private AMap aMap;
    private OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private ImageView locationButton;
    private ImageView cancelButton;
    private ImageView suspendContinueButton;
    private ImageView startButton;
    private TextView serviceTypeText;
    private TextView muAmountText;

    /**
     * Last successful fix. It stays null until the first fix, and the handler and
     * centerOnCurrentLocation read it.
     */
    private LatLng currentLatLng;
    /**
     * Set by the first tap on the start button and never cleared, so later taps on that button ask
     * to save.
     */
    private boolean started;
    /**
     * Whether fixes are being added to the working segment. pauseRecording and resumeRecording
     * switch it, and onClick and onSaveConfirm set it too.
     */
    private boolean recording;
    /**
     * Set when there is no service area to frame, so that the next fix centres the map on the
     * device instead.
     */
    private boolean centerOnLocation;
    /**
     * Zoom of the camera as last reported by the camera listener. onActivityResult reads it to
     * decide whether to zoom in.
     */
    private float zoomLevel;
    /**
     * Polyline of the segment being recorded. It stays null until that segment's first kept fix,
     * and resumeRecording sets it back to null.
     */
    private Polyline currentPolyline;
    private ServiceTrailMassif massif;
    private String massifId;
    private String serviceId;
    private String serviceType;
    private String muAmount;
    private int lineColor;
    /**
     * Counts calls to startLocating, so that an existing client is restarted only on every fourth
     * call.
     */
    private int locateCounter = 0;
    /**
     * Trails loaded from the server, each with the polyline drawn for it. uploadTrails does not
     * read them, so saving never sends them again.
     */
    private ArrayList<ServiceTrail> trails = new ArrayList<>(10);
    /**
     * Points of the working segment only. resumeRecording clears it for each new segment.
     */
    private ArrayList<LatLng> points = new ArrayList<>(20);
    /**
     * Finished segments stored by pauseRecording. This is the list uploadTrails sends.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>(10);


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10002:
                    // currentLatLng is read when the message is handled, not when it was sent, so
                    // the newest fix is the one added. Cloning it keeps the stored point separate
                    // from the field.
                    addPoint(currentLatLng.clone());
                    updateCurrentPolyline();
            }
        }
    };

    /**
     * The first kept fix creates the polyline with the shared style. Later fixes swap in the whole
     * points list instead of adding one point.
     */
    private void updateCurrentPolyline() {
        if (currentPolyline != null) {
            currentPolyline.setPoints(points);
            currentPolyline.setVisible(true);
        } else {
            currentPolyline = aMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(lineColor)
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .width(8)
                    .zIndex(9));
        }
    }

    /**
     * Draws each saved trail with the same style as live recording. A trail whose point list is
     * null or empty is skipped and is not added to trails.
     */
    private void drawTrails(List<ServiceTrail> serviceTrails) {
        if (serviceTrails.size() == 0)
            return;
        for (int i = 0; i < serviceTrails.size(); i++) {
            ServiceTrail trail = serviceTrails.get(i);
            List<LatLng> points = trail.getSystemAreaBusinessResFormList();
            if (points == null || points.size() < 1)
                continue;
            Polyline polyline = aMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(lineColor)
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .width(8)
                    .zIndex(9));
            trail.setPolyline(polyline);
            trails.add(trail);
        }
    }

    /**
     * Uses request code 1, which networkCallBack handles. With no massifId there is no area to
     * frame, so the first fix centres the map instead.
     */
    private void requestMassifInfo() {
        if (TextUtils.isEmpty(massifId)) {
            centerOnLocation = true;
            return;
        }
        JSONObject reqData = new JSONObject();
        reqData.put("id", this.massifId);
        httpRequestPost(1, "", ApiManager.getInstance().getMassifInfoUrl(), reqData);
    }

    /**
     * Uses request code 2. busType "DD" matches the value uploadTrails sends.
     */
    private void requestServiceTrails() {
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }
        JSONObject reqData = new JSONObject();
        reqData.put("busId", this.serviceId);
        reqData.put("busType", "DD");
        httpRequestPost(2, "", ApiManager.getInstance().getServiceTrailListUrl(), reqData);
    }

    private void checkGpsEnabled() {
        if (GpsUtils.isGpsEnabled(mContext)) {
            return;
        }
        // Choosing yes opens the system GPS settings through openGpsSettings. No has no action.
        MaterialDialog dialog = DialogHelper.createResDialog(mContext, R.string.map_not_open_gps_tips, R.string.yes, R.string.no, this::openGpsSettings, null);
        dialog.show();
    }

    /**
     * The null check makes a repeat call do nothing. setLocationSource(this) followed by
     * setMyLocationEnabled(true) makes the map call activate, and that starts the location client.
     */
    private void initMap() {
        if (aMap != null)
            return;
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setLocationSource(this);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        myLocationStyle.interval(2000L);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
        // The first centering runs 500 ms after map setup. If no fix has arrived by then, only the
        // zoom to 18 takes effect, and the first fix centres the map later.
        mapView.postDelayed(() -> {
            centerOnCurrentLocation();
        }, 500);
        aMap.addTileOverlay(createTileOverlayOptions());
        setupCameraListener();
    }

    /**
     * First call: the client is created with a 2 s GPS-first interval and started, and the counter
     * becomes 1. Later calls restart it only when the counter is above 3. Calls 2 to 4 raise the
     * counter to 4, and call 5 restarts the client and resets the counter to 1.
     */
    private void startLocating() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(BaseApplication.appContext);
            locationClient.setLocationListener(this);
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setGpsFirst(true);
            locationOption.setHttpTimeOut(10000);
            locationOption.setInterval(2000L);
            locationOption.setNeedAddress(true);
            locationOption.setOnceLocation(false);
            locationOption.setOnceLocationLatest(false);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        } else {
            if (locateCounter > 3) {
                locationClient.startLocation();
                locateCounter = 0;
            }
        }
        locateCounter++;
    }

    /**
     * Returns null as the Unit result that the dialog callback type needs.
     */
    private Unit openGpsSettings(MaterialDialog dialog) {
        GpsUtils.openGpsSettings(mContext);
        return null;
    }

    /**
     * Tells subscribers that no trail was saved before closing the activity.
     */
    private Unit onExitConfirm(MaterialDialog dialog) {
        EventBus.getDefault().post(new ServiceTrailResult(false));
        finish();
        return null;
    }

    /**
     * While recording, a segment with no points stops the save and recording goes on. Otherwise
     * the segment is stored by pauseRecording before the check. If nothing has been stored, only a
     * toast is shown. If upload then fails, recording is already off, so a second save skips the
     * pause and uploads again.
     */
    private Unit onSaveConfirm(MaterialDialog dialog) {
        if (recording) {
            if (currentPolyline == null || currentPolyline.getPoints().size() < 1) {
                ToastUtils.show("请至少获取一个点");
                return null;
            } else {
                pauseRecording();
            }
        }
        if (polylines.size() < 1) {
            ToastUtils.show("暂未绘制数据");
            return null;
        } else {
            uploadTrails();
        }
        return null;
    }

    /**
     * 将当前中心点移动到
     */
    private void moveCameraTo(LatLng latLng) {
        if (aMap == null || latLng == null)
            return;
        // changeLatLng moves only the centre and keeps the current zoom.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    /**
     * 将当前中心点移动到现有位置
     */
    private void centerOnCurrentLocation() {
        // Clearing the flag makes the centering in onLocationChanged happen once per request for
        // it; only a centering with a position clears it.
        if (currentLatLng != null) {
            centerOnLocation = false;
        }
        moveCameraTo(currentLatLng);
        // The zoom to 18 is applied even when there is no position yet. Because addPoint calls
        // this method, the map is held at zoom 18 while recording.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    private void showExitDialog() {
        // Only the confirm button has a handler, onExitConfirm. Cancel just closes the dialog.
        MaterialDialog dialog = DialogHelper.createDialog(mContext, "继续操作将不会保存服务轨迹，是否继续？", "确定", "取消 ", this::onExitConfirm, null);
        dialog.show();
    }

    /**
     * Both callbacks keep zoomLevel current, both during a gesture and when it ends.
     */
    private void setupCameraListener() {
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
            }
        });
    }

    /**
     * 显示使用说明
     */
    private void showUsageTips() {
        String note = "点击开始即可开始记录服务轨迹，需要暂停工作时，点击暂停并保存轨迹。下次服务时点击继续即可延续之前的轨迹继续进行服务，服务完成时从列表点击完成服务并上传服务成果，结束服务供应。";
        // An empty negative text leaves a single confirm button, with no callbacks.
        DialogHelper.createDialog(mContext, note, "确定", "", null, null).title(null, "使用说明").show();
    }

    /**
     * 上传轨迹
     */
    private void uploadTrails() {
        // Without a serviceId nothing is sent.
        if (TextUtils.isEmpty(serviceId)) {
            ToastUtils.show("数据出错了");
            return;
        }
        // The body is busId, busType and reqFormList. reqFormList holds one object per segment,
        // and each object's own reqFormList lists that segment's longitude and latitude pairs.
        JSONObject reqData = new JSONObject();
        reqData.put("busId", serviceId);
        reqData.put("busType", "DD");
        int trailNum = polylines.size();
        JSONArray reqFormList = new JSONArray();
        for (int i = 0; i < trailNum; i++) {
            Polyline polyline = polylines.get(i);
            // Null or empty segments are skipped, so the array can be shorter than polylines.
            if (polyline == null || polyline.getPoints().size() < 1)
                continue;
            JSONObject objValue = new JSONObject();
            JSONArray value = new JSONArray();
            List<LatLng> latLngList = polyline.getPoints();
            int len = latLngList.size();
            for (int j = 0; j < len; j++) {
                LatLng latLng = latLngList.get(j);
                JSONObject temObj = new JSONObject();
                // Each coordinate goes through GeoUtils.round with 6 before it is sent.
                temObj.put("longitude", GeoUtils.round(latLng.longitude, 6));
                temObj.put("latitude", GeoUtils.round(latLng.latitude, 6));
                value.add(temObj);
            }
            objValue.put("reqFormList", value);
            reqFormList.add(objValue);
        }
        reqData.put("reqFormList", reqFormList);
        // Request code 3 leads to the save result branch in networkCallBack.
        httpRequestPost(3, "", ApiManager.getInstance().getAddServiceTrailUrl(), reqData);
    }

    /**
     * 停止记录并保存当前轨迹段
     */
    private void pauseRecording() {
        // Commits the working segment to polylines, which is the only list uploadTrails reads.
        // currentPolyline is still null if no fix was kept, and then nothing is committed.
        recording = false;
        // This is only reached with recording on, from the toggle or from onSaveConfirm, and
        // resumeRecording nulls the reference afterwards. So a segment is never stored twice.
        if (currentPolyline != null)
            polylines.add(currentPolyline);
        suspendContinueButton.setImageResource(R.drawable.map_trail_continue);
    }

    /**
     * 添加位置点
     */
    private void addPoint(LatLng location) {
        // A location already in the segment, as judged by LatLng.equals, is not added again.
        if (points.contains(location))
            return;
        points.add(location);
        // Every kept point also moves the camera, so the map follows the recorder.
        centerOnCurrentLocation();
        LogUtils.log("addPoint,size=" + points.size());
    }

    /**
     * 开始记录新的轨迹段
     */
    private void resumeRecording() {
        // Clears the working segment so the next kept fix starts a new polyline. The previous
        // polyline stays drawn on the map, and stays in polylines if pauseRecording already
        // stored it.
        currentPolyline = null;
        points.clear();
        recording = true;
        suspendContinueButton.setImageResource(R.drawable.map_trail_suspend);
    }

    /**
     * 绘制服务区域
     */
    private void drawMassifArea() {
        // Both guards make this safe to call before the map or the area data exists.
        if (aMap == null)
            return;
        if (massif == null)
            return;
        List<ServiceTrailMassif.SystemAreaBusinessReqFormList> reqFormList = massif.getSystemAreaBusinessReqFormList();
        if (reqFormList == null || reqFormList.size() == 0)
            return;
        List<LatLng> latLngList = new ArrayList<>(10);
        for (int i = 0; i < reqFormList.size(); i++) {
            ServiceTrailMassif.SystemAreaBusinessReqFormList value = reqFormList.get(i);
            // Server entries become LatLng values. The same list feeds both the polygon and the
            // bounds.
            LatLng latLng = new LatLng(value.getLatitude(), value.getLongitude());
            latLngList.add(latLng);
        }
        // zIndex 10 draws the area outline above the trails, which use 9. The stroke uses the
        // trail colour.
        aMap.addPolygon(new PolygonOptions().addAll(latLngList).fillColor(ContextCompat.getColor(mContext, R.color.transparent1))
                .strokeColor(lineColor).lineJoinType(AMapPara.LineJoinType.LineJoinRound).strokeWidth(8).zIndex(10));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngList) {
            builder.include(latLng);
        }
        // Frames the whole area with 100 px padding. When the area is drawn, this replaces
        // centring on the device.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map calls this and passes the listener that draws the location dot.
        // onLocationChanged forwards fixes to it.
        locationListener = listener;
        startLocating();
    }

    @Override
    public void deactivate() {
        // Clearing the listener makes onLocationChanged ignore later fixes. Nulling the client
        // makes the next activate build a new one.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Any of these extras may be absent. The two requests below then return early when their
        // id is empty.
        massifId = intent.getStringExtra("massifId");
        serviceId = intent.getStringExtra("serviceId");
        serviceType = intent.getStringExtra("serviceType");
        muAmount = intent.getStringExtra("muAmount");
        serviceTypeText.setText(serviceType);
        muAmountText.setText(muAmount);
        // Both requests are sent only after the labels are filled. Their answers arrive later in
        // networkCallBack.
        requestMassifInfo();
        requestServiceTrails();
    }

    @Override
    protected void initViews() {
        initTitleBar("服务轨迹");
        mapView = findViewById(R.id.map);
        locationButton = findViewById(R.id.iv_location);
        cancelButton = findViewById(R.id.iv_cancel);
        suspendContinueButton = findViewById(R.id.iv_suspend_continue);
        startButton = findViewById(R.id.iv_start);
        serviceTypeText = findViewById(R.id.tv_service_type);
        muAmountText = findViewById(R.id.tv_mu_amount);
        View mapDataView = findViewById(R.id.ll_data);
        ViewBackgroundUtils.setRoundBackground(mapDataView, Utils.dp2px(mContext, 6), ContextCompat.getColor(mContext, R.color.white));
        // One colour is shared by loaded trails, live segments and the area outline.
        lineColor = ContextCompat.getColor(mContext, R.color.map_measure_line_kenfeng);
        // The usage dialog opens each time the views are set up.
        showUsageTips();
    }

    @Override
    public void networkCallBack(AsyncTaskMessage msg) {
        int requestCode = msg.requestCode;
        switch (requestCode) {
            case 1:
                // If the area request fails or returns no data, the map falls back to centring on
                // the next fix.
                if (msg.result.r != 0) {
                    centerOnLocation = true;
                    return;
                }
                JSON resultData = msg.result.data;
                if (resultData == null) {
                    centerOnLocation = true;
                    return;
                }
                // Parses with fastjson into the area model, then draws it and frames the camera.
                massif = JSON.parseObject(resultData.toString(), ServiceTrailMassif.class);
                drawMassifArea();
                LogUtils.log("massifInfo");
                break;
            case 2:
                if (msg.result.r != 0) {
                    break;
                }
                // The trail list is read from iResponseArray rather than from result.data. Gson
                // parses it element by element.
                String data = msg.iResponseArray.data.toString();
                List<ServiceTrail> serviceTrails = new ArrayList<>();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(data).getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    ServiceTrail serviceTrail;
                    try {
                        serviceTrail = GsonUtils.gson.fromJson(array.get(i), ServiceTrail.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("服务轨迹数据出错，e=" + e.toString());
                        continue;
                    }
                    serviceTrails.add(serviceTrail);
                }
                drawTrails(serviceTrails);
                break;
            case 3:
                if (msg.result.r != 0) {
                    // On failure the server message is shown and the activity stays open, so the
                    // user can save again.
                    ToastUtils.show(msg.result.m);
                    break;
                }
                ToastUtils.show("轨迹添加成功");
                // On success, subscribers are told a trail was saved, and the activity closes.
                EventBus.getDefault().post(new ServiceTrailResult(true));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The search hands back a LatLonPoint under result_params.
        if (resultCode == MapSearchActivity.RESULT_CODE) {
            LatLonPoint search = data.getParcelableExtra("result_params");
            if (search == null)
                return;
            LatLng latLng = new LatLng
                    (search.getLatitude(), search.getLongitude());
            moveCameraTo(latLng);
            if (zoomLevel < 15)
                aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the exit confirmation, so the activity never closes at once
        // without a choice.
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_zoom_in) {
            aMap.moveCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.iv_zoom_out) {
            aMap.moveCamera(CameraUpdateFactory.zoomOut());
        } else if (id == R.id.iv_location) {
            centerOnCurrentLocation();
        } else if (id == R.id.rl_back) {
            showExitDialog();
        } else if (id == R.id.iv_search) {
            Intent intent = new Intent(mContext, MapSearchActivity.class);
            // Starts the search with request code 0. Its result is handled in onActivityResult.
            mContext.startActivityForResult(intent, 0);
        } else if (id == R.id.iv_cancel) {
            showExitDialog();
        } else if (id == R.id.iv_start) {
            // The first tap starts recording at once. Every later tap asks to save.
            if (!started) {
                started = true;
                recording = true;
                startButton.setImageResource(R.drawable.map_trail_save);
                suspendContinueButton.setVisibility(View.VISIBLE);
                suspendContinueButton.setImageResource(R.drawable.map_trail_suspend);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                MaterialDialog dialog = DialogHelper.createDialog(mContext, "确定保存当前轨迹吗？", "确定", "取消", this::onSaveConfirm, null);
                dialog.show();
            }
        } else if (id == R.id.iv_suspend_continue) {
            // Switches recording before the helpers run. Each helper sets the same value again and
            // updates the button icon.
            recording = !recording;
            if (recording) {
                resumeRecording();
            } else {
                pauseRecording();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the screen on for as long as the activity is shown.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setFlags(flags, flags);
        setContentView(R.layout.activity_map_service_trail);
        // Granting permission has no action here. Denial only shows a toast, and the map setup
        // below still runs.
        PermissionRequester.requestLocationPermission(this, new PermissionCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {
                ToastUtils.show("未获取到定位权限");
            }
        });
        initComponent();
        // MapView gets lifecycle calls here and in onResume, onPause and onDestroy. This one runs
        // before initMap reads the map.
        mapView.onCreate(savedInstanceState);
        initMap();
        checkGpsEnabled();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the location client, then drops any queued point messages. This way
        // no 10002 message adds a point after destroy.
        deactivate();
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (locationListener == null || aMapLocation == null) {
            return;
        }
        //定位回调监听
        if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            return;
        }
        // The location dot is updated before the recording check, so it moves while paused too.
        locationListener.onLocationChanged(aMapLocation);
        // The position is stored for every successful fix, whether or not it is recorded.
        double lon = aMapLocation.getLongitude();
        double lat = aMapLocation.getLatitude();
        currentLatLng = new LatLng(lat, lon);
        if (centerOnLocation) {
            centerOnCurrentLocation();
        }
        // Points are recorded only after the first tap on start and after resumeRecording. While
        // paused, a fix still moves the location dot but adds nothing to the trail.
        if (!recording)
            return;
        // A fix is kept only with nonzero speed, accuracy of at most 50 and from GPS. An accuracy
        // of exactly 50 passes.
        if ((aMapLocation.getSpeed() != 0) && !(aMapLocation.getAccuracy() > 50) && aMapLocation.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
            // Adding the point happens on the handler's thread, not in this callback.
            Message msg = handler.obtainMessage();
            msg.what = 10002;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationClient != null) {
            // Location stops while the activity is in the background, so no points are added then.
            locationClient.stopLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationClient != null) {
            // Restarts the client after returning. Before activate has created the client, this
            // does nothing.
            locationClient.startLocation();
        }
    }


    @Override
    protected void setListener() {
        // Every control is routed to onClick, which branches on the view id.
        findViewById(R.id.iv_zoom_in).setOnClickListener(this);
        findViewById(R.id.iv_zoom_out).setOnClickListener(this);
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        locationButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        suspendContinueButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }
}
