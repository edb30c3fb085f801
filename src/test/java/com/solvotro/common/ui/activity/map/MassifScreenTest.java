/*
 * Shared Robolectric tests for the two massif screens, run against a stub server through an
 * abstract base whose subclasses supply the screen class and the page command that opens it. Each
 * test starts the server, grants location and storage permissions, launches the main web screen
 * and collects measure-result events from the default EventBus. launch then asks that main
 * screen's page to start the massif screen with the given data and lets the first zoom settle.
 * Helpers read the map's overlays by reflection, turn metre offsets from HOME into coordinates and
 * screen pixels, feed touches, location fixes and dialog clicks, and run the main looper until a
 * condition holds.
 */
package com.solvotro.common.ui.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.solvotro.common.R;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.model.event.BaseMeasureResultEvent;
import com.solvotro.common.model.event.LoginSuccessEvent;
import com.solvotro.common.model.event.MeasureResultEvent;
import com.solvotro.common.ui.activity.web.MainWebActivity;
import com.solvotro.common.ui.activity.web.WebScreenTest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.StubServer;

/**
 * The jobs both massif screens share, run against the stub server; each screen's test runs them on its own form.
 */
public abstract class MassifScreenTest {
    /** The map's first camera target; massifs and drawings are placed around it. */
    static final LatLng HOME = new LatLng(39.90923, 116.397428);

    /**
     * Started fresh before each test and stopped after it; tests seed and read its map store of
     * massifs and uploaded files, and can reroute its endpoints.
     */
    protected StubServer server;
    /**
     * The massif screen from the latest launch; every view and map helper reads from it, so a
     * second launch inside one test makes later calls act on the new screen.
     */
    protected Activity activity;
    /**
     * Every measure-result event posted while the test runs, in arrival order; lastEvent reads its
     * end, and several tests assert it stayed empty.
     */
    protected final List<BaseMeasureResultEvent> events = new ArrayList<>();
    /**
     * Controllers of every activity the test started, with the main web screen at index 0; launch
     * derives the page's screen count from its size, and tearDown pauses, stops and destroys each
     * in order.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    /**
     * The activity class the command must start; launch checks the started intent against it
     * before building the screen.
     */
    protected abstract Class<? extends Activity> screen();

    /** The page's command that opens the screen. */
    protected abstract String command();

    /**
     * Permissions and an enabled GPS provider are set before any screen starts, and the
     * subscription is registered before a screen can post a result.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.startConfigured();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new File(AppConstants.IMAGE_PATH).mkdirs(); // made once per process on a phone
        EventBus.getDefault().register(this);
        launched.add(WebScreenTest.main()); // before any login: the main screen checks a stored login at start
    }

    /**
     * Unregistering first stops this instance receiving events once the test is over; showTownship
     * is reset because the logged-out save test turns it on in the shared AppConfig instance.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        AppConfig.getInstance().showTownship = false; // as app_config.properties has it
        for (ActivityController<? extends Activity> controller : launched) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Subscribes to the base event type, so each subclass the screens post, such as
     * MeasureResultEvent, is collected too.
     */
    @Subscribe
    public void onResult(BaseMeasureResultEvent event) {
        events.add(event);
    }

    // ---- helpers ----

    static LatLng at(double northM, double eastM) {
        // Converts metre offsets north and east of HOME with a flat-earth approximation: 111320
        // metres per degree of latitude, scaled by the cosine of HOME's latitude for longitude.
        // For example at(30, 0) adds 30 / 111320 ≈ 0.000269 degrees of latitude, while at(0, 30)
        // adds about 30 / 85405 ≈ 0.000351 degrees of longitude.
        return new LatLng(HOME.latitude + northM / 111320, HOME.longitude + eastM / (111320 * Math.cos(Math.toRadians(HOME.latitude))));
    }

    /** A massif on the server: a square of side metres with its south-west corner at (north, east). */
    protected JSONObject addMassif(String id, String name, double north, double east, double side) {
        // The corners go south-west, north-west, north-east, south-east, each written as a
        // latitude/longitude object in the outline list.
        JSONArray points = new JSONArray();
        for (LatLng p : new LatLng[]{at(north, east), at(north + side, east), at(north + side, east + side), at(north, east + side)}) {
            JSONObject point = new JSONObject();
            point.put("latitude", p.latitude);
            point.put("longitude", p.longitude);
            points.add(point);
        }
        // The name goes in uniqueId, which the list shows, and state gets the fixed code ZC; the
        // object handed back is the one stored, and the overlay test adds fields to it before
        // launching.
        JSONObject massif = new JSONObject();
        massif.put("id", id);
        massif.put("uniqueId", name);
        massif.put("state", "ZC");
        massif.put("systemAreaBusinessReqFormList", points);
        server.map.massifs.put(id, massif);
        return massif;
    }

    protected void logIn() {
        // commit writes synchronously, so the stored login is in place before the next launch or
        // login event reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("login_info", "{\"userInfo\":{\"token\":\"t-1\",\"boId\":1}}").commit(); // as the H5 login leaves it
    }

    protected JSONObject mode(int mode) {
        // Wraps the mode under the key mesaure_type; these tests use 0 for drawing, 1 for walking
        // and 2 for the massif list.
        return WebScreenTest.data("mesaure_type", mode);
    }

    /** The page on the main screen opens the screen with this data; m is the number of screens opened before. */
    protected void launch(JSONObject data) {
        // The count sent is launched.size() - 1, leaving out the main screen at index 0: the first
        // launch sends "0", the second "1". The intent comes from the main screen's page, so the
        // command wiring is exercised too.
        Intent intent = WebScreenTest.started(launched.get(0).get(), command(), String.valueOf(launched.size() - 1), data);
        assertEquals(screen().getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and visible in turn; the controller is kept so tearDown
        // can destroy it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen(), intent).setup();
        launched.add(controller);
        activity = controller.get();
        idle(600); // the first zoom to street level
    }

    protected void idle(long ms) {
        // Advances the paused main looper's clock by the given time, running every task that falls
        // due within it, such as posted map animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 5 s. */
    protected void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because server replies come from other threads; each round idles
        // the looper 100 ms of simulated time, then sleeps 20 ms of real time so those threads can
        // answer. The condition is checked first, so one already true returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected AMap map() {
        // Every map helper goes through the latest screen's map view; after a new launch they read
        // the new map.
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> overlays(String field, Class<T> type) {
        try {
            // The map keeps its overlays in private lists named polygons, polylines and markers.
            // The copy is a snapshot, so overlays added later don't appear in it, while the state
            // of the objects in it, such as visibility, is still read live. A missing field or
            // access error fails the test.
            Field f = AMap.class.getDeclaredField(field);
            f.setAccessible(true);
            return new ArrayList<>((List<T>) f.get(map()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Massif outlines shown (drawn shape excluded). */
    protected List<Polygon> outlines() {
        // Massif outlines are told from the drawn shape by z-index 10; hidden outlines and those
        // with fewer than two points are dropped, so outlines hidden for a capture no longer
        // count.
        return overlays("polygons", Polygon.class).stream().filter(p -> p.isVisible() && p.getZIndex() == 10 && p.getPoints().size() > 1)
                .collect(Collectors.toList());
    }

    /** The drawn shape: the polygon above the massifs (z 1000), or null. */
    protected Polygon drawnPolygon() {
        // Returns the first polygon at z 1000 whether or not it is visible; tests check visibility
        // themselves.
        return overlays("polygons", Polygon.class).stream().filter(p -> p.getZIndex() == 1000).findFirst().orElse(null);
    }

    protected Polyline drawnLine() {
        // Takes the first polyline on the map as the drawn line.
        return overlays("polylines", Polyline.class).stream().findFirst().orElse(null);
    }

    protected void touch(int action, LatLng where) {
        MapView view = activity.findViewById(R.id.map);
        // The point is projected to whole screen pixels, so a touch can land up to about half a
        // metre off at street zoom; that is why the area and perimeter asserts allow a tolerance.
        Point p = map().getProjection().toScreenLocation(where);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is zero; the event goes to the map
        // view as a finger's would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }

    protected void tap(LatLng... points) {
        // Each point gets a down then an up in place, with no move between, which the screen takes
        // as a tap.
        for (LatLng p : points) {
            touch(MotionEvent.ACTION_DOWN, p);
            touch(MotionEvent.ACTION_UP, p);
        }
    }

    protected void drag(LatLng from, LatLng to) {
        // A single move event carries the whole drag, straight from the down point to the up
        // point.
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    protected void click(int id) {
        // Runs the view's click listener directly, with no touch events.
        activity.findViewById(id).performClick();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected double number(int id) {
        // Throws if the text is not a plain number, so it only suits fields such as area and
        // perimeter.
        return Double.parseDouble(text(id));
    }

    protected boolean shown(int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String toast() {
        // Gives whichever toast came last, so tests read it right after the action that should
        // show it.
        return ShadowToast.getTextOfLatestToast();
    }

    protected void fix(LatLng p, float speed, float accuracy) {
        // Builds a GPS fix with error code zero and hands it straight to the screen, which must
        // implement the location listener for the cast to work. Speed and accuracy are set so
        // tests can feed fixes the screen should skip; the short idle lets its posted reactions,
        // such as the camera follow, run.
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(p.latitude);
        location.setLongitude(p.longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
        location.setErrorCode(0);
        ((com.amap.api.location.AMapLocationListener) activity).onLocationChanged(location);
        idle(10);
    }

    protected void positive(Dialog dialog) {
        // Clicks the positive action button, so the dialog must be a MaterialDialog or the cast
        // fails.
        DialogActionExtKt.getActionButton((MaterialDialog) dialog, WhichButton.POSITIVE).performClick();
    }

    protected static boolean says(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the given
        // text; partial matches don't count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (says(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Dialog dialog() {
        // The latest dialog created, which may already be dismissed; callers check isShowing where
        // it matters.
        return ShadowDialog.getLatestDialog();
    }

    protected boolean dialogSays(String text) {
        // dialog() is read again at each step, so the null, showing and text checks all look at
        // the latest dialog.
        return dialog() != null && dialog().isShowing() && says(dialog().getWindow().getDecorView(), text);
    }

    /** The region code (SZDQ) a saved massif was sent with. */
    protected static String region(JSONObject massif) {
        // The region is the second attribute of a saved massif, after the area one the save tests
        // read at index 0; the infoCode check fails the test if that order changes.
        JSONObject region = massif.getJSONArray("baseInfoAttrReqFormList").getJSONObject(1);
        assertEquals("SZDQ", region.getString("infoCode"));
        return region.getString("infoValue");
    }

    /** Searches from the screen's search button; when places are found, the first is picked and handed back. */
    static MapSearchActivity search(Activity screen, String keyword) {
        // The screen starts the search for a result; the same intent builds the search activity
        // and later carries its result back.
        screen.findViewById(R.id.iv_search).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        MapSearchActivity search = Robolectric.buildActivity(MapSearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText(keyword);
        // Idling after the text is set lets the search that typing starts finish and fill the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView places = search.findViewById(R.id.lv_result);
        // With no places found nothing is picked and the screen gets no result. Clicking position
        // 0 makes the search screen set its result, which receiveResult then delivers to the
        // screen as onActivityResult would.
        if (places.getAdapter().getCount() > 0) {
            places.performItemClick(null, 0, 0);
            shadowOf(screen).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        }
        return search;
    }

    protected MeasureResultEvent lastEvent() {
        // Throws when no event has arrived, and fails on the cast if the latest one is not a
        // MeasureResultEvent.
        return (MeasureResultEvent) events.get(events.size() - 1);
    }

    /** A 60 m square around HOME, corners south-west, north-west, north-east, south-east. */
    static final LatLng A = at(-30, -30), B = at(30, -30), C = at(30, 30), D = at(-30, 30);

    /**
     * Gives the four vertices of a 60 m by 60 m square, 3600 m², which the screen reports as about
     * 5.40 亩.
     */
    protected void drawSquare() {
        tap(A, B, C, D, A); // the last tap on the first vertex closes the ring
    }

    // ---- jobs ----

    @Test
    public void listShowsMassifsAsPinsOrOutlinesAndPicksOne() {
        // m1 is a 40 m square spanning east -50 to -10 and m2 a 30 m square spanning east 20 to
        // 50, both in view at street zoom; m1's name is the shorter one.
        addMassif("m1", "北地", -40, -50, 40);
        addMassif("m2", "南洼地", -40, 20, 30);
        logIn();
        launch(mode(2));
        // the list gives one point per massif; at street zoom the outlines of those in view are fetched
        waitFor(() -> outlines().size() == 2);
        List<Marker> labels = overlays("markers", Marker.class);
        assertEquals(2, labels.size());
        // Anchor 0.5 marks a name label, 0.9 a pin; the narrower icon belongs to the shorter name.
        assertTrue(labels.stream().allMatch(m -> m.isVisible() && m.getAnchorV() == 0.5f));
        assertTrue(labels.get(0).getIcons().get(0).getWidth() < labels.get(1).getIcons().get(0).getWidth()); // name labels

        // Zooming out below level 15 drops the outlines and turns the same marker objects from the
        // snapshot into pins.
        while (map().getCameraPosition().zoom >= 15) {
            click(R.id.iv_zoom_out);
        }
        assertEquals(0, outlines().size());
        assertTrue(labels.stream().allMatch(m -> m.isVisible() && m.getAnchorV() == 0.9f)); // pins

        click(R.id.btn_list);
        RecyclerView list = activity.findViewById(R.id.rv_list);
        assertTrue(shown(R.id.rv_list));
        assertFalse(shown(R.id.rl_empty));
        // The list needs a measure and layout pass before it creates view holders to read and
        // click.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        assertEquals("南洼地", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Picking from the list posts callback type 1 with the massif id and view mode 2, then
        // closes the screen; a tap on the map below gives view mode 1 instead.
        assertEquals(1, lastEvent().getCallBackType());
        assertEquals("m2", lastEvent().getId());
        assertEquals(2, lastEvent().getViewMode());
        assertTrue(activity.isFinishing());

        // a massif tapped on the map, near its corner (away from its label)
        launch(mode(2));
        waitFor(() -> outlines().size() == 2);
        // m1's south-west corner is at (-40, -50), so (-37, -47) lies 3 m inside both edges.
        tap(at(-37, -47));
        assertEquals("m1", lastEvent().getId());
        assertEquals(1, lastEvent().getViewMode());
        assertTrue(activity.isFinishing());

        // no massifs: the list tab shows the empty view
        server.map.massifs.clear();
        // The cleared store leaves this launch's list empty.
        launch(mode(2));
        idle(1000);
        click(R.id.btn_list);
        assertTrue(shown(R.id.rl_empty));
        assertFalse(shown(R.id.rv_list));
    }

    @Test
    public void drawMeasuresClosesDragsSplitsUndoesAndRefusesBadShapes() {
        // Saving with no points gives the at-least-three-points toast.
        launch(mode(0));
        click(R.id.iv_measure_start);
        assertEquals("请至少获取三个点", toast());

        tap(A, B, C);
        // Three taps leave an open line A-B-C of two 60 m edges, 120 m, with no area; saving an
        // open ring is refused with its own toast.
        assertEquals(120, number(R.id.tv_perimeter), 2);
        assertEquals(0, number(R.id.tv_area), 0); // an open ring has no area
        click(R.id.iv_measure_start);
        assertEquals("地块没有闭合，请先闭合地块后再保存。", toast());

        // Tapping D then A closes the ring: a polygon of four vertices, 60 × 60 = 3600 m², and
        // four 60 m edges.
        tap(D, A);
        Polygon ring = drawnPolygon();
        assertTrue(ring.isVisible());
        assertEquals(4, ring.getPoints().size());
        assertEquals(5.40, number(R.id.tv_area), 0.1); // taps land on whole pixels (0.46 m) // 3600 m² in 亩
        assertEquals(240, number(R.id.tv_perimeter), 2); // the closing edge counts

        tap(C); // grabs a vertex of the closed ring
        click(R.id.iv_measure_revoke); // undo the close
        assertFalse(ring.isVisible());
        assertTrue(drawnLine().isVisible());
        // With the close undone the open line A-B-C-D has three edges, 180 m; one added point
        // makes five, and two undos drop it and D, leaving A-B-C at 120 m.
        assertEquals(0, number(R.id.tv_area), 0);
        assertEquals(180, number(R.id.tv_perimeter), 2);
        tap(at(0, 60)); // the next tap adds a point
        assertEquals(5, drawnLine().getPoints().size());
        click(R.id.iv_measure_revoke); // undo the last adds
        click(R.id.iv_measure_revoke);
        assertEquals(3, drawnLine().getPoints().size());
        assertEquals(120, number(R.id.tv_perimeter), 2);
        tap(D, A);
        assertTrue(ring.isVisible());

        // dragging C across the ring makes two edges cross: red fill, saving refused
        int plain = ring.getFillColor();
        // The fill colour before the drag and the third vertex are kept to check that undo
        // restores both.
        LatLng corner = ring.getPoints().get(2);
        // Moving C to (-60, 0) takes edge B-C across edge D-A at about (-30, -10).
        drag(C, at(-60, 0));
        assertEquals(activity.getColor(R.color.red1), ring.getFillColor());
        click(R.id.iv_measure_start);
        assertEquals("地块边界有相交，请确保没有相交再提交保存！", toast());
        click(R.id.iv_measure_revoke); // undo the move
        assertEquals(plain, ring.getFillColor());
        assertEquals(corner, ring.getPoints().get(2));
        assertEquals(5.40, number(R.id.tv_area), 0.1); // taps land on whole pixels (0.46 m)

        // pulling the midpoint of edge A-B out to the west adds a vertex there
        drag(at(0, -30), at(0, -50));
        // Pulling the A-B midpoint 20 m west adds a triangle of base 60 m and height 20 m, 600 m²,
        // taking the area from 3600 to 4200 m², about 6.30 亩.
        assertEquals(5, ring.getPoints().size());
        assertEquals(6.30, number(R.id.tv_area), 0.1); // taps land on whole pixels (0.46 m)
        undoSplitSquare(); // a screen with no shape to edit starts with no history
    }

    /** Undoes a square with an edge split and pulled out: the pull, the close, then its five points. */
    protected void undoSplitSquare() {
        // Seven undos clear the line of every point, and one more finds nothing to undo and toasts
        // instead.
        for (int i = 0; i < 7; i++) {
            click(R.id.iv_measure_revoke);
        }
        assertEquals(0, drawnLine().getPoints().size());
        click(R.id.iv_measure_revoke);
        assertEquals("没有可撤销的操作", toast());
    }

    /** Draws, saves (capture + image upload), names the massif and confirms. */
    protected MassifConfirmDialog saveSquare() {
        // Waits until the confirm dialog is the latest dialog and showing, since the capture and
        // upload finish off the main thread.
        drawSquare();
        click(R.id.iv_measure_start);
        waitFor(() -> dialog() instanceof MassifConfirmDialog && dialog().isShowing());
        return (MassifConfirmDialog) dialog();
    }

    @Test
    public void saveUploadsTheOutlineImageThenTheNamedMassif() {
        // m1 is a 20 m square north of the drawn square, clear of it.
        addMassif("m1", "北地", 40, -30, 20);
        logIn();
        launch(mode(0));
        waitFor(() -> overlays("markers", Marker.class).size() == 1);
        // Zooming in and out again makes the screen fetch the outline of the massif in view.
        click(R.id.iv_zoom_in);
        click(R.id.iv_zoom_out);
        waitFor(() -> outlines().size() == 1); // the saved massif is shown in full
        // The style object is kept to check that the same one is put back after the capture.
        MyLocationStyle shown = map().getMyLocationStyle();
        drawSquare();
        click(R.id.iv_measure_start);
        assertFalse(map().getMyLocationStyle().isMyLocationShowing()); // the location dot is kept out of the shot
        waitFor(() -> dialog() instanceof MassifConfirmDialog && dialog().isShowing());
        MassifConfirmDialog confirm = (MassifConfirmDialog) dialog();

        // only the drawn outline was left on the map for the capture, and its image is on the server
        assertTrue(drawnPolygon().isVisible());
        // While the dialog shows, every marker is hidden and no massif outline is left, so only
        // the drawn polygon is in the image.
        assertTrue(overlays("markers", Marker.class).stream().noneMatch(Marker::isVisible));
        assertTrue(outlines().isEmpty());
        assertSame(shown, map().getMyLocationStyle()); // and back after it
        assertEquals(1, server.map.files.size());
        assertTrue(new File(AppConstants.IMAGE_PATH).list()[0].startsWith("screen_"));

        // The area text carries a " 亩" suffix; the number sent to the server must match it
        // exactly.
        String area = ((TextView) confirm.findViewById(R.id.tv_area)).getText().toString();
        assertEquals(5.4, Double.parseDouble(area.replace(" 亩", "")), 0.1);
        assertTrue(((TextView) confirm.findViewById(R.id.tv_position)).getText().toString().matches("39\\.90\\d+、116\\.39\\d+"));
        assertTrue(((TextView) confirm.findViewById(R.id.tv_address)).getText().toString().startsWith("北京市 北京市 东城区")); // by 天安门广场
        EditText name = confirm.findViewById(R.id.et_name);
        // The proposed name is replaced before confirming; the server stores the new massif under
        // M1.
        assertEquals("地块2", name.getText().toString()); // the name the server proposes
        name.setText("东地");
        confirm.findViewById(R.id.tv_confirm).performClick();

        waitFor(() -> dialogSays("再画一块地吗？"));
        assertEquals("地块创建成功。", toast());
        assertFalse(activity.isFinishing());
        // The area attribute is marked paint for a drawn shape, and the uploaded image's file key
        // becomes fileUrl.
        JSONObject added = server.map.massifs.get("M1");
        assertEquals("东地", added.getString("uniqueId"));
        assertEquals(4, added.getJSONArray("systemAreaBusinessReqFormList").size());
        JSONObject areaAttr = added.getJSONArray("baseInfoAttrReqFormList").getJSONObject(0);
        assertEquals("paint", areaAttr.getJSONObject("valueOtherMap").getString("type"));
        assertEquals(Double.parseDouble(area.replace(" 亩", "")), areaAttr.getDoubleValue("infoValue"), 0);
        assertEquals(server.map.files.keySet().iterator().next(), added.getString("fileUrl"));
        assertEquals(screen() == MapOperateKfActivity.class ? "110101001000" : "110101", region(added)); // Kf always sends the town code
        waitFor(() -> overlays("markers", Marker.class).size() == 2); // the list is loaded again

        // Drawing another keeps the screen open with the drawing controls, and no result is posted
        // to the page.
        positive(dialog()); // draw another
        assertTrue(shown(R.id.iv_measure_start));
        assertTrue(shown(R.id.iv_measure_cancel));
        assertTrue(events.isEmpty());
    }

    @Test
    public void saveWhileLoggedOutOpensLoginAndUploadsAfterIt() {
        // With showTownship on, the town code is sent whichever screen this is; the close flag
        // passed in the data comes back on the result.
        AppConfig.getInstance().showTownship = true;
        launch(mode(0).fluentPut("close", true));
        // Cancelling the confirm dialog keeps the drawing, and a second save shows the dialog
        // again.
        saveSquare().findViewById(R.id.tv_cancel).performClick(); // back to the drawing
        assertFalse(activity.isFinishing());
        click(R.id.iv_measure_start);
        waitFor(() -> dialog() instanceof MassifConfirmDialog && dialog().isShowing());
        dialog().findViewById(R.id.tv_confirm).performClick();
        // Confirming while logged out starts the main web screen at the login route, and nothing
        // is saved while waiting.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solvotro.common.ui.activity.web.MainWebActivity", login.getComponent().getClassName());
        assertEquals(AppConfig.getInstance().h5BaseUrl + "#/login", login.getStringExtra("Key_Web_Url"));
        idle(500);
        assertTrue(server.map.massifs.isEmpty());

        // Once the login is stored and its event posted, the pending save goes ahead: callback
        // type 4 with the new id and the close flag, then the screen finishes.
        logIn();
        EventBus.getDefault().post(new LoginSuccessEvent());
        waitFor(() -> !events.isEmpty());
        assertEquals(4, lastEvent().getCallBackType());
        assertEquals("M1", lastEvent().getId());
        assertTrue(lastEvent().getClose());
        assertEquals("110101001000", region(server.map.massifs.get("M1"))); // the town code of 东华门街道
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCapturesAndUploadsAreRetriedThenReported() {
        launch(mode(0));
        drawSquare();
        // Deleting the image folder leaves the capture nowhere to write its file, so saving fails
        // with a toast before any upload.
        File dir = new File(AppConstants.IMAGE_PATH);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete()); // the image cannot be written
        click(R.id.iv_measure_start);
        waitFor(() -> "屏幕截取未完成，请重试1".equals(toast()));
        assertTrue(server.map.files.isEmpty());
        // Restored so the next launch can capture.
        dir.mkdirs();

        launch(mode(0));
        drawSquare();
        AtomicInteger uploads = new AtomicInteger();
        // Every upload now fails; the counter shows how many attempts the screen makes.
        server.route("/api/file/upload", request -> {
            uploads.incrementAndGet();
            return StubServer.fail(1, "存储已满");
        });
        click(R.id.iv_measure_start);
        waitFor(() -> "数据上传未完成，请重试".equals(toast()));
        assertEquals(5, uploads.get()); // the save and four retries
        // After the failure the markers at z 100 or higher, hidden for the capture, are shown
        // again.
        assertTrue(overlays("markers", Marker.class).stream().filter(m -> m.getZIndex() >= 100).allMatch(Marker::isVisible));
        // A second save makes five more attempts, ending at 10, and no confirm dialog appears.
        click(R.id.iv_measure_start); // saving is offered again, with retries of its own
        waitFor(() -> uploads.get() == 10);
        assertTrue(dialog() == null || !(dialog() instanceof MassifConfirmDialog));
    }

    @Test
    public void walkAddsMovingAccurateFixesFollowsThemAndSavingClosesTheRing() {
        logIn();
        launch(mode(1));
        // A 60 m square centred about 5000 m north of HOME; the camera follows each fix that is
        // added.
        LatLng[] far = {at(4970, -30), at(5030, -30), at(5030, 30), at(4970, 30)}; // 4 km from every known place
        fix(far[0], 1.5f, 8);
        assertEquals(far[0], map().getCameraPosition().target);
        // The fix with zero speed and the fix with 80 m accuracy are not added, so the four moving
        // 8 m fixes give four points.
        fix(far[1], 0f, 8); // standing still
        fix(far[1], 1.5f, 80); // too coarse
        fix(far[1], 1.5f, 8);
        fix(far[2], 1.5f, 8);
        fix(far[3], 1.5f, 8);
        assertEquals(far[3], map().getCameraPosition().target);
        // The open line has three 60 m edges, 180 m, while the area is that of the closed shape,
        // 3600 m², 5.40 亩.
        assertEquals(4, drawnLine().getPoints().size());
        assertEquals(5.40, number(R.id.tv_area), 0.01);
        assertEquals(180, number(R.id.tv_perimeter), 0.1);

        click(R.id.iv_measure_start);
        waitFor(() -> dialog() instanceof MassifConfirmDialog && dialog().isShowing());
        // Saving closes the ring into a polygon of the same four points.
        assertTrue(drawnPolygon().isVisible());
        assertEquals(4, drawnPolygon().getPoints().size());
        dialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> server.map.massifs.containsKey("M1"));
        // A walked shape is marked run rather than paint.
        assertEquals("run", server.map.massifs.get("M1").getJSONArray("baseInfoAttrReqFormList").getJSONObject(0)
                .getJSONObject("valueOtherMap").getString("type"));
        assertEquals("", region(server.map.massifs.get("M1"))); // no place within 1000 m: saved without a region
    }

    @Test
    public void searchMovesTheMapToThePickedPlace() {
        launch(mode(2));
        // Zoom 12 is set first so a zoom of at least 15 afterwards shows the pick also zoomed the
        // camera.
        map().moveCamera(CameraUpdateFactory.zoomTo(12));
        search(activity, "外滩");
        assertEquals(31.2397, map().getCameraPosition().target.latitude, 1e-6);
        assertEquals(121.4905, map().getCameraPosition().target.longitude, 1e-6);
        assertTrue(map().getCameraPosition().zoom >= 15);
    }

    @Test
    public void editOpensTheShapeClosedAndReturnsItChanged() {
        // m1 is a 60 m square centred on HOME, the same as the shape being edited, so its label
        // would sit at HOME.
        addMassif("m1", "北地", -30, -30, 60); // the massif being edited stays hidden
        logIn();
        // The shape goes in as "longitude,latitude" pairs joined by semicolons, A first.
        launch(mode(0).fluentPut("massif_Id", "m1").fluentPut("edit_area_polygon", Arrays.asList(A, B, C, D).stream()
                .map(p -> p.longitude + "," + p.latitude).collect(Collectors.joining(";")))); // as a type-5 result gives it
        // No visible marker within 5 m of HOME means m1's label is hidden along with its outline.
        waitFor(() -> overlays("markers", Marker.class).size() == 9); // 4 vertices, 4 midpoints, the label
        assertTrue(overlays("markers", Marker.class).stream()
                .noneMatch(m -> m.isVisible() && AMapUtils.calculateLineDistance(m.getPosition(), HOME) < 5));
        assertTrue(outlines().isEmpty());
        assertTrue(drawnPolygon().isVisible());
        assertEquals(5.40, number(R.id.tv_area), 0.01);

        // Moving C 20 m north gives A, B, (50, 30), D: shoelace area 4200 m², about 6.30 亩, and
        // perimeter 60 + 63.2 + 80 + 60 = 263.2 m.
        drag(C, at(50, 30));
        // Saving an edit returns the result without asking for a name.
        click(R.id.iv_measure_start);
        waitFor(() -> !events.isEmpty());
        // The reply carries the opening command, m "0" for the first launch, and r 1.
        JSONObject answer = WebScreenTest.answer(launched.get(0).get()); // the page that opened the screen gets the result
        assertEquals(command(), answer.getString("cmd"));
        assertEquals("0", answer.getString("m"));
        assertEquals(1, answer.getIntValue("r"));
        JSONObject result = answer.getJSONObject("data");
        assertEquals(5, result.getIntValue("callBackType"));
        assertEquals(0, result.getIntValue("measureType"));
        // lineInfo keeps the input's order and longitude-latitude form, so its first point is
        // still A.
        String[] points = result.getString("lineInfo").split(";");
        assertEquals(4, points.length);
        assertEquals(A.longitude, Double.parseDouble(points[0].split(",")[0]), 1e-6);
        assertEquals(A.latitude, Double.parseDouble(points[0].split(",")[1]), 1e-6);
        assertEquals(6.30, result.getDoubleValue("area"), 0.1);
        assertEquals(263.2, result.getDoubleValue("perimeter"), 2);
        assertEquals(server.map.files.keySet().iterator().next(), result.getString("screenShotUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayTabsColourMassifsByBandAndShowTheLegend() {
        // One value just below and one at each band boundary, one per massif; the massifs sit in a
        // row 25 m apart at the same latitude.
        double[] temperature = {999, 1000, 4999, 5000};
        double[] moisture = {9.9, 10, 39.9, 40};
        for (int i = 0; i < 4; i++) {
            JSONObject massif = addMassif("m" + i, "地" + i, -10, -60 + 25 * i, 15);
            massif.put("cmaActAccTemResForm", new JSONObject(Collections.singletonMap("actAccTem", temperature[i])));
            massif.put("sateliteHdfDtlResForm", new JSONObject(Collections.singletonMap("val", moisture[i])));
        }
        // m4 has a temperature of 999 but no moisture value.
        addMassif("m4", "无墒情", -10, 40, 15).put("cmaActAccTemResForm", new JSONObject(Collections.singletonMap("actAccTem", 999)));
        logIn();
        launch(mode(2));
        waitFor(() -> outlines().size() == 5);
        // The fill of an outline with no overlay colour.
        int none = activity.getColor(R.color.transparent1);

        click(R.id.btn_2);
        assertTrue(shown(R.id.iv_jwb));
        // Values on each side of 1000 and 5000 get different colours, and m4's 999 matches m0's.
        assertEquals(Arrays.asList(0x993F51B5, 0x9900BCD4, 0x99FF9800, 0x99F44336, 0x993F51B5), fills());
        click(R.id.btn_3);
        // The moisture values 9.9, 10, 39.9 and 40 give four colours; m4 has none and stays
        // transparent.
        assertEquals(Arrays.asList(0x99A1887F, 0x99FFC107, 0x9903A9F4, 0x991976D2, none), fills()); // no moisture: as on the first tab
        click(R.id.btn_1);
        // Back on the first tab iv_jwb is hidden and every fill is cleared.
        assertFalse(shown(R.id.iv_jwb));
        assertEquals(Collections.nCopies(5, none), fills());
    }

    private List<Integer> fills() {
        // Fill colours of the shown outlines in the order the map holds them.
        return outlines().stream().map(Polygon::getFillColor).collect(Collectors.toList());
    }

    @Test
    public void backAndCancelPostACancelAndClose() {
        launch(mode(0));
        // Back, the back button and a confirmed cancel each post one cancel event, type 0, and
        // finish the screen; the count grows by one per screen.
        activity.onBackPressed();
        assertEquals(0, lastEvent().getCallBackType());
        assertTrue(activity.isFinishing());

        launch(mode(2));
        click(R.id.rl_back);
        assertEquals(2, events.size());
        assertTrue(activity.isFinishing());

        launch(mode(0));
        click(R.id.iv_measure_cancel);
        // Cancelling asks first; the positive button confirms.
        positive(dialog());
        assertEquals(0, lastEvent().getCallBackType());
        assertEquals(3, events.size());
        assertTrue(activity.isFinishing());
    }

    /** From a list launch, the measuring controls are open; cancelling goes back to the list. */
    protected void cancelBackToTheList() {
        // Here cancel keeps the screen open and shows the list controls again, and no event is
        // posted.
        click(R.id.iv_measure_cancel);
        positive(dialog());
        assertTrue(shown(R.id.iv_add));
        assertTrue(shown(R.id.ll_btn_title) && shown(R.id.ll_btn));
        assertFalse(shown(R.id.iv_measure_start));
        assertTrue(events.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
