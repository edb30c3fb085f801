/*
 * Tests the service-trail screen as the main web screen opens it for the page's openServiceTrail
 * command, against a stub server holding massif m1 and service s1 with one earlier trail. Location
 * fixes are handed straight to the screen's onLocationChanged, and what the map shows is read
 * through reflection from the map's polygons and polylines fields. Results are seen twice: as
 * ServiceTrailResult events collected while this test is registered on EventBus, and as the answer
 * the main screen passes back to the page. setUp grants location permissions and turns GPS on
 * before starting the server and the main screen, and tearDown undoes all three.
 */
package com.solvotro.common.ui.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.solvotro.common.R;
import com.solvotro.common.model.event.ServiceTrailResult;
import com.solvotro.common.ui.activity.web.MainWebActivity;
import com.solvotro.common.ui.activity.web.WebScreenTest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapServiceTrailActivityTest {

    /**
     * Texts of the save and leave confirmations, matched as substrings of the dialog's views.
     */
    private static final String SAVE = "确定保存当前轨迹吗？";
    private static final String EXIT = "继续操作将不会保存服务轨迹，是否继续？";
    private StubServer server;
    private ActivityController<MainWebActivity> main;
    /**
     * Every ServiceTrailResult posted between setUp and tearDown, in posting order.
     */
    private final List<ServiceTrailResult> results = new ArrayList<>();

    @Subscribe
    public void onResult(ServiceTrailResult result) {
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(true);
        server = StubServer.startConfigured();
        // m1 is a square from 45.1 to 45.2 latitude and 126.1 to 126.2 longitude, so its centre is
        // 45.15, 126.15, where the camera is expected later.
        server.map.massifs.put("m1", JSON.parseObject("{\"id\":\"m1\",\"systemAreaBusinessReqFormList\":[{\"latitude\":45.1,\"longitude\":126.1},"
                + "{\"latitude\":45.1,\"longitude\":126.2},{\"latitude\":45.2,\"longitude\":126.2},{\"latitude\":45.2,\"longitude\":126.1}]}"));
        // s1 already holds trail t0 of two points, so a screen starts with one line and saved
        // segments follow t0 in the server's list.
        server.map.trails.put("s1", JSON.parseArray("[{\"id\":\"t0\",\"systemAreaBusinessResFormList\":"
                + "[{\"latitude\":45.11,\"longitude\":126.11},{\"latitude\":45.12,\"longitude\":126.12}]}]"));
        // Registered before any screen opens so that no result is missed.
        EventBus.getDefault().register(this);
        main = WebScreenTest.main();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        main.destroy();
        server.stop();
    }

    private static void gps(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the GPS provider's state on the shadow location manager, and screens opened
        // afterwards see that state.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The page on the main screen opens the trail screen. */
    private MapServiceTrailActivity open(String massifId, String serviceId) {
        // The page's answer must carry back m "5", and the four data fields become the screen's
        // extras.
        Intent intent = WebScreenTest.started(main.get(), "openServiceTrail", "5",
                WebScreenTest.data("massifId", massifId, "serviceId", serviceId, "serviceType", "深松作业", "muAmount", "120亩"));
        assertEquals(MapServiceTrailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MapServiceTrailActivity.class, intent).setup().get();
    }

    private static AMap map(MapServiceTrailActivity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private static List<Polyline> lines(MapServiceTrailActivity activity) {
        return ReflectionHelpers.getField(map(activity), "polylines");
    }

    /**
     * Builds a fix with error code 0 and the given speed, accuracy and location type, and delivers
     * it directly. The main looper then runs so that map updates posted by the screen are applied.
     */
    private static void fix(MapServiceTrailActivity activity, double lat, double lng, float speed, float accuracy, int type) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setLocationType(type);
        location.setErrorCode(0);
        activity.onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms each round, which gives
     * about five seconds of real time for work that server replies finish; then it asserts the
     * condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches the view tree depth first and returns true on the first TextView whose text
     * contains the given text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The latest dialog shows the text; press its button. */
    private static void answer(String text, WhichButton button) {
        // The latest dialog must be a showing MaterialDialog with that text; after the click the
        // looper runs so the button's effect is in place.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text));
        DialogActionExtKt.getActionButton(dialog, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MapServiceTrailActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openShowsTextsTipsMassifAndEarlierTrails() throws InterruptedException {
        MapServiceTrailActivity activity = open("m1", "s1");
        assertEquals("深松作业", ((TextView) activity.findViewById(R.id.tv_service_type)).getText().toString());
        assertEquals("120亩", ((TextView) activity.findViewById(R.id.tv_mu_amount)).getText().toString());
        boolean tips = false;
        // The tips dialog need not be the latest one, so every shown dialog is searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            tips |= dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), "使用说明");
        }
        assertTrue(tips);

        List<Polygon> polygons = ReflectionHelpers.getField(map(activity), "polygons");
        // The massif outline and the earlier trail both arrive from the server, so the test waits
        // for both.
        waitFor(() -> polygons.size() == 1 && lines(activity).size() == 1);
        // Corners keep the server's order: index 2 is the third corner, 45.2, 126.2.
        assertEquals(new LatLng(45.2, 126.2), polygons.get(0).getPoints().get(2));
        assertEquals(Arrays.asList(new LatLng(45.11, 126.11), new LatLng(45.12, 126.12)), lines(activity).get(0).getPoints());
        assertEquals(45.15, map(activity).getCameraPosition().target.latitude, 1e-3); // the camera is on the massif
        assertEquals(126.15, map(activity).getCameraPosition().target.longitude, 1e-3);

        // without a massif the first fix centres the map, once, also when it comes after the first centering
        MapServiceTrailActivity bare = open(null, "s1");
        // 600 ms lets the screen's first centering run before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        fix(bare, 46.0, 127.0, 0, 10, 1);
        assertEquals(new LatLng(46.0, 127.0), map(bare).getCameraPosition().target);
        // The first fix centres the map at zoom 18, and the next fix leaves the camera where it
        // is.
        assertEquals(18f, map(bare).getCameraPosition().zoom, 0);
        fix(bare, 46.5, 127.5, 0, 10, 1);
        assertEquals(new LatLng(46.0, 127.0), map(bare).getCameraPosition().target);
    }

    @Test
    public void recordingKeepsMovingGpsFixesInSegments() throws InterruptedException {
        MapServiceTrailActivity activity = open("m1", "s1");
        waitFor(() -> lines(activity).size() == 1);
        // Fixes before iv_start add no line beyond the earlier trail.
        fix(activity, 45.150, 126.150, 2, 10, 1);   // not started yet
        assertEquals(1, lines(activity).size());

        click(activity, R.id.iv_start);
        ImageView toggle = activity.findViewById(R.id.iv_suspend_continue);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_cancel).getVisibility());
        // Recording shows the suspend image on the toggle and reveals the cancel button.
        assertEquals(R.drawable.map_trail_suspend, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        fix(activity, 45.151, 126.151, 2, 10, 1);
        // Of this fix and the five below, only the first and the last are kept: a repeated point,
        // speed 0, accuracy 51 and location type 5 are each dropped, while accuracy 50 is still
        // accepted.
        fix(activity, 45.151, 126.151, 2, 10, 1);   // same point: dropped
        fix(activity, 45.152, 126.152, 0, 10, 1);   // standing still
        fix(activity, 45.153, 126.153, 2, 51, 1);   // too inaccurate
        fix(activity, 45.154, 126.154, 2, 10, 5);   // not GPS
        fix(activity, 45.155, 126.155, 2, 50, 1);
        Polyline first = lines(activity).get(1);
        assertEquals(Arrays.asList(new LatLng(45.151, 126.151), new LatLng(45.155, 126.155)), first.getPoints());
        // The camera follows the last kept point.
        assertEquals(new LatLng(45.155, 126.155), map(activity).getCameraPosition().target);

        click(activity, R.id.iv_suspend_continue);   // ends the segment
        // While paused, the toggle shows the continue image and new fixes are ignored.
        assertEquals(R.drawable.map_trail_continue, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        fix(activity, 45.156, 126.156, 2, 10, 1);
        assertEquals(2, first.getPoints().size());

        click(activity, R.id.iv_suspend_continue);   // starts the next one
        fix(activity, 45.157, 126.157, 2, 10, 1);
        // Continuing opens a third line that starts with the first fix after it.
        assertEquals(3, lines(activity).size());
        assertEquals(Arrays.asList(new LatLng(45.157, 126.157)), lines(activity).get(2).getPoints());
    }

    @Test
    public void saveUploadsTheSegmentsAndCloses() throws InterruptedException {
        MapServiceTrailActivity activity = open("m1", "s1");
        click(activity, R.id.iv_start);
        // Seven decimals are sent to check rounding: the upload carries six places, 45.151234 and
        // 126.150001.
        fix(activity, 45.1512344, 126.1500006, 2, 10, 1);
        fix(activity, 45.152, 126.152, 2, 10, 1);
        click(activity, R.id.iv_suspend_continue);
        click(activity, R.id.iv_suspend_continue);
        fix(activity, 45.16, 126.16, 2, 10, 1);

        // A second press on iv_start asks to save.
        click(activity, R.id.iv_start);
        answer(SAVE, WhichButton.POSITIVE);
        waitFor(activity::isFinishing);
        assertEquals("轨迹添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, results.size());
        assertTrue(results.get(0).getSuccess());
        JSONObject answer = WebScreenTest.answer(main.get());
        assertEquals("openServiceTrail", answer.getString("cmd"));
        assertEquals("5", answer.getString("m"));
        assertTrue(answer.getJSONObject("data").getBooleanValue("success"));
        JSONArray trails = server.map.trails.get("s1");
        // The list holds t0 plus the two uploaded segments, and the second segment holds only the
        // point 45.16, 126.16.
        assertEquals(3, trails.size());
        assertEquals("[{\"latitude\":45.151234,\"longitude\":126.150001},{\"latitude\":45.152,\"longitude\":126.152}]",
                trails.getJSONObject(1).getJSONArray("systemAreaBusinessResFormList").toJSONString());
        assertEquals(1, trails.getJSONObject(2).getJSONArray("systemAreaBusinessResFormList").size());
    }

    @Test
    public void saveNeedsPointsAndKeepsTheScreenOnServerError() throws InterruptedException {
        MapServiceTrailActivity activity = open("m1", "s9");   // a service the server does not know
        click(activity, R.id.iv_start);
        // Stopping right after starting, with no fix, is refused with the at-least-one-point
        // toast.
        click(activity, R.id.iv_start);
        answer(SAVE, WhichButton.POSITIVE);
        assertEquals("请至少获取一个点", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.iv_suspend_continue);   // ends a segment without points
        click(activity, R.id.iv_start);
        answer(SAVE, WhichButton.POSITIVE);
        // Once an empty segment has been ended, the refusal changes to the nothing-drawn toast.
        assertEquals("暂未绘制数据", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.iv_suspend_continue);
        fix(activity, 45.151, 126.151, 2, 10, 1);
        click(activity, R.id.iv_start);
        answer(SAVE, WhichButton.POSITIVE);
        // The unknown service's error comes from the server reply, so the test waits for it; the
        // screen stays open and no result is posted.
        waitFor(() -> "服务不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(results.isEmpty());

        // An empty service id is refused with a data-error toast, which is asserted right after
        // the answer without waiting.
        MapServiceTrailActivity noService = open("m1", "");
        click(noService, R.id.iv_start);
        fix(noService, 45.151, 126.151, 2, 10, 1);
        click(noService, R.id.iv_start);
        answer(SAVE, WhichButton.POSITIVE);
        assertEquals("数据出错了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAsksFirst() {
        MapServiceTrailActivity activity = open("m1", "s1");
        for (int id : new int[] {R.id.rl_back, R.id.iv_cancel}) {
            // iv_cancel is made visible first so that the click reaches it without recording.
            activity.findViewById(id).setVisibility(View.VISIBLE);
            click(activity, id);
            // The negative button keeps the screen open.
            answer(EXIT, WhichButton.NEGATIVE);
        }
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Confirming the leave finishes the screen and posts one result with success false.
        answer(EXIT, WhichButton.POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, results.size());
        assertFalse(results.get(0).getSuccess());
    }

    @Test
    public void mapButtonsSearchResultAndGpsDialog() throws InterruptedException {
        MapServiceTrailActivity activity = open(null, "s1");
        AMap map = map(activity);
        // This first fix centres the map at zoom 18, so two zoom-outs give 16 and one zoom-in
        // gives 17.
        fix(activity, 45.15, 126.15, 0, 10, 1);
        click(activity, R.id.iv_zoom_out);
        click(activity, R.id.iv_zoom_out);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        click(activity, R.id.iv_zoom_in);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(40, 120)));
        // iv_location moves the camera back to the last fix.
        click(activity, R.id.iv_location);
        assertEquals(new LatLng(45.15, 126.15), map.getCameraPosition().target);

        // the search lists the places found; the picked one moves the map there, at street level at least
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        MapSearchActivity search = MassifScreenTest.search(activity, "哈尔滨");
        assertEquals(1, ((ListView) search.findViewById(R.id.lv_result)).getAdapter().getCount());
        assertTrue(search.isFinishing());
        // From zoom 12 the picked place is shown at 15, while at 17 the zoom stays, so the zoom
        // becomes the larger of the current one and 15.
        assertEquals(new LatLng(45.76095, 126.63163), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        map.moveCamera(CameraUpdateFactory.zoomTo(17));
        MassifScreenTest.search(activity, "中央大街");
        assertEquals(new LatLng(45.77325, 126.61767), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        // A search with no hits shows the tips text instead of results.
        TextView tips = MassifScreenTest.search(activity, "火星").findViewById(R.id.tv_tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("没有找到相关地点", tips.getText().toString());

        gps(false);
        MapServiceTrailActivity noGps = open(null, "s1");
        // With GPS off, the new screen asks to turn it on, and the positive button opens the
        // location settings screen.
        answer("GPS 未开启", WhichButton.POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(noGps).getNextStartedActivity().getAction());
    }
}
