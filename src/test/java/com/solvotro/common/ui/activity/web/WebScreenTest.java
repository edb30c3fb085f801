/*
 * Base for Robolectric tests of MainWebActivity's web screen, with the test acting as the page.
 * Before each test a StubServer starts, five permissions are granted and an EventBus recorder
 * starts collecting three event types into events; after it, the recorder and server stop and
 * every screen made by open is destroyed. AppConfig flags are snapshotted first and restored last,
 * so a test may change them freely. page fires the WebView clients' title and load-finished
 * callbacks, js calls the AppJs bridge object with a JSON request, and answer parses the last
 * appCallback script the app evaluated. idle and waitFor drain the main looper between steps.
 */
package com.solvotro.common.ui.activity.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.R;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.model.event.LoadAreaFileEvent;
import com.solvotro.common.model.event.RefreshTokenResultEvent;
import com.solvotro.common.model.event.RegisterFinishEvent;
import com.solvotro.common.webbrower.impl.JsWebViewInteractorImpl;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The start command's setup: the stubs/ server on the configured port, the user's permissions granted;
 * the test plays the page (title, load finished, bridge calls, answers to callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebScreenTest {

    static final String H5 = AppConfig.getInstance().h5BaseUrl;
    static final String HOME = H5 + "#/index/base";

    StubServer server;
    /**
     * Filled only by open; stopServer walks it to destroy those activities.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so this list starts empty for each test.
     */
    final List<Object> events = new ArrayList<>();
    private boolean[] flags;

    public class EventRecorder {
        @Subscribe
        public void on(RefreshTokenResultEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(RegisterFinishEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(LoadAreaFileEvent e) {
            events.add(e);
        }
    }

    private final EventRecorder recorder = new EventRecorder();

    @Before
    public void startServer() throws Exception {
        AppConfig c = AppConfig.getInstance();
        // The order here fixes the indices that stopServer reads back, e.g. flags[3] is areaApp.
        flags = new boolean[]{c.debug, c.develop, c.notificationCheck, c.areaApp, c.mobileSquare, c.oneKeyLogin, c.centerApp};
        server = StubServer.startConfigured();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        EventBus.getDefault().register(recorder);
    }

    @After
    public void stopServer() {
        // Unregistered first, so events posted while the activities are destroyed below are not
        // recorded.
        EventBus.getDefault().unregister(recorder);
        server.stop();
        for (ActivityController<?> controller : controllers) {
            // Assumes setup() left each activity resumed, so it can step down through pause, stop
            // and destroy.
            controller.pause().stop().destroy();
        }
        AppConfig c = AppConfig.getInstance();
        c.debug = flags[0];
        c.develop = flags[1];
        c.notificationCheck = flags[2];
        c.areaApp = flags[3];
        c.mobileSquare = flags[4];
        c.oneKeyLogin = flags[5];
        c.centerApp = flags[6];
    }

    MainWebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainWebActivity.class);
        if (url != null) {
            intent.putExtra("Key_Web_Url", url);
        }
        // setup() drives create, start and resume, so the page load has been started by the time
        // this returns.
        ActivityController<MainWebActivity> controller = Robolectric.buildActivity(MainWebActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static WebView webview(android.app.Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView web(android.app.Activity activity) {
        // Works only while the X5 WebView's inner view is a platform WebView; otherwise the cast
        // throws ClassCastException.
        return shadowOf((android.webkit.WebView) webview(activity).getView());
    }

    static String loaded(android.app.Activity activity) {
        return web(activity).getLastLoadedUrl();
    }

    /** The page has loaded: its title, then load finished. */
    static void page(android.app.Activity activity, String url, String title) {
        WebView webview = webview(activity);
        // Title first, then load finished; idle then runs whatever these callbacks posted to the
        // main looper.
        webview.getWebChromeClient().onReceivedTitle(webview, title);
        webview.getWebViewClient().onPageFinished(webview, url);
        idle();
    }

    /** The main screen as the launcher opens it. */
    public static ActivityController<MainWebActivity> main() {
        // Unlike open, this controller is not added to controllers, so stopServer does not destroy
        // it.
        return Robolectric.buildActivity(MainWebActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainWebActivity.class)).setup();
    }

    /** The page's command on the main screen; returns the intent of the screen it started. */
    public static Intent started(Activity main, String cmd, String m, Object data) {
        js(main, cmd, m, data);
        // Takes the intent off Robolectric's started queue; null if the command started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The page calls the app: AppJs.invoke({cmd, m, data}). */
    public static void js(android.app.Activity activity, String cmd, String m, Object data) {
        JSONObject request = new JSONObject();
        request.put("cmd", cmd);
        request.put("m", m);
        request.put("data", data);
        ((JsWebViewInteractorImpl) web(activity).getJavascriptInterface("AppJs")).invoke(request.toJSONString());
        idle();
    }

    public static JSONObject data(Object... keyValues) {
        JSONObject data = new JSONObject();
        // Arguments are key-value pairs, e.g. data("id", 1, "name", "x") gives
        // {"id":1,"name":"x"}; an odd count throws ArrayIndexOutOfBoundsException and a non-String
        // key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /** The app's last call of the page's appCallback(...). */
    public static JSONObject answer(android.app.Activity activity) {
        String script = web(activity).getLastEvaluatedJavascript();
        // If nothing was evaluated yet, script is null and startsWith throws NullPointerException
        // before the assertion.
        assertTrue(script, script.startsWith("javascript:appCallback(") && script.endsWith(")"));
        // Strips the prefix and the trailing parenthesis, e.g. javascript:appCallback({"code":0})
        // leaves {"code":0}.
        return JSON.parseObject(script.substring("javascript:appCallback(".length(), script.length() - 1));
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, idling each round so callbacks posted from
        // other threads get to run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
