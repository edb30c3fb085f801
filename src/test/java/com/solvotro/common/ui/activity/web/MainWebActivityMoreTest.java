/*
 * Exercises the web home screen under Robolectric in less common flows: the Bluetooth status
 * toolbar, pull-to-refresh switched on and off by the page, area-file extraction, and the page
 * commands for feedback, loading, downloads, the camera and bank payment. It also covers title
 * long-press routing under different config flags, the notification prompt with one-key-login
 * logging, logout, and the settings and search toolbars. Each test opens a screen through helpers
 * inherited from WebScreenTest and drives it with page commands sent through js or with view
 * clicks. It then checks the loaded URL, started intents, toasts, dialogs or the answer sent back
 * to the page. Flags on the AppConfig singleton are set before open so they are already in place
 * when the activity is built.
 */
package com.solvotro.common.ui.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solvotro.common.CommonApplication;
import com.solvotro.common.R;
import com.solvotro.common.component.ble.BleController;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.model.domain.login.LoginInfo;
import com.solvotro.common.model.event.LoadAreaFileEvent;
import com.solvotro.common.ui.activity.bluetooth.BluetoothConnectListActivityV2;
import com.solvotro.common.ui.activity.bluetooth.BluetoothLogActivity;
import com.solvotro.common.ui.view.SwitchScanMsgToolBar;
import com.solvotro.common.utils.PreferenceUtils;
import com.solvotro.common.view.dialog.ImageCaptureHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import server.WebRoutes;

public class MainWebActivityMoreTest extends WebScreenTest {

    /**
     * Returns the first child of the custom toolbar container, which is the toolbar now shown; it
     * is null when the container is empty, as after logout, so callers would then fail.
     */
    private static ViewGroup toolbar(Activity activity) {
        return (ViewGroup) activity.<ViewGroup>findViewById(R.id.ll_custom_tool_bar).getChildAt(0);
    }

    /**
     * Reads the label of the child at the given index; it throws ClassCastException if that child
     * is not a TextView.
     */
    private static String text(ViewGroup group, int child) {
        return ((TextView) group.getChildAt(child)).getText().toString();
    }

    /**
     * Each call takes the next started intent from the shadow's queue, so two calls in a row see
     * different intents, and null once none remain.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Connecting shows the device address in the first toolbar label, a host-side disconnect puts
     * back the not-connected label, and tapping that label starts the device list screen.
     */
    @Test
    public void bleConnectionShowsReaderAddressOrNotConnected_tapOpensDeviceList() {
        MainWebActivity activity = open(null);
        page(activity, HOME, "首页");
        BleDevice reader = new BleDevice("C4:7F:51:00:12:34", "EarTagReader");
        BleController.connect(reader);
        // The label follows the BleController connection directly, with no page reload in between.
        assertEquals("C4:7F:51:00:12:34", text(toolbar(activity), 0));
        CommonApplication.appBle.hostDisconnect(reader);
        assertEquals("蓝牙未连接", text(toolbar(activity), 0));

        toolbar(activity).getChildAt(0).performClick();
        assertEquals(BluetoothConnectListActivityV2.class.getName(), started(activity).getComponent().getClassName());
    }

    /**
     * Simulates a downward drag at x=200: DOWN at y=100, MOVE to 140 and 600, UP at 1200, 20 ms
     * apart. The 1100-pixel travel is meant to pass the refresh trigger distance.
     */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {100, 140, 600, 1200};
        for (int i = 0; i < ys.length; i++) {
            // Index 0 is DOWN, the last index is UP and the ones in between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The down time stays t while the event time grows, e.g. i=2 gives t+40.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20L, action, 200, ys[i], 0);
            layout.dispatchTouchEvent(event);
            // obtain takes events from a pool, so each one goes back after dispatch.
            event.recycle();
        }
        // Advancing the looper clock by a second lets delayed work run, such as the refresh finish
        // checked by the caller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pageSwitchesPullToRefresh_aPullReloads() {
        MainWebActivity activity = open(null);
        SmartRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // A baseline count, so reloads from the first load do not count against the pulls.
        int reloads = web(activity).getReloadInvocations();
        pull(refresh);
        assertEquals(reloads, web(activity).getReloadInvocations()); // off at start

        // Sending true enables the gesture; the next pull then reloads the web view exactly once.
        js(activity, "openRefresh", "1", data("refreshStatus", true));
        pull(refresh);
        assertEquals(reloads + 1, web(activity).getReloadInvocations());
        assertFalse(refresh.isRefreshing()); // finished after 500 ms

        // Sending false disables it again, so a further pull leaves the count at one extra reload.
        js(activity, "openRefresh", "2", data("refreshStatus", false));
        pull(refresh);
        assertEquals(reloads + 1, web(activity).getReloadInvocations());
    }

    /**
     * With the area flag on, opening posts one LoadAreaFileEvent after the CSV is written under
     * AREA_DATA_PATH. A second open finds the data present and posts nothing new.
     */
    @Test
    public void areaAppExtractsAndSyncsTheAreaFileOnce() throws Exception {
        AppConfig.getInstance().areaApp = true;
        open(null);
        waitFor(() -> events.stream().anyMatch(e -> e instanceof LoadAreaFileEvent));
        File data = new File(AppConstants.AREA_DATA_PATH, "city_level_four.csv");
        assertTrue(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).contains("东华门街道"));

        open(null); // loaded already: not extracted again
        // The sleep and idle give any background extraction time to post an event; without them, a
        // count of one could pass only because the second run had not finished yet.
        Thread.sleep(300);
        idle();
        assertEquals(1, events.stream().filter(e -> e instanceof LoadAreaFileEvent).count());
    }

    @Test
    public void feedbackResultLoadsResultPageOrSaysNotDone() {
        MainWebActivity activity = open(null);
        js(activity, "feedbackResult", "1", data("uploadResultUrl", "feedback/result/5"));
        // A relative path from the page is joined to the local server base, e.g. feedback/result/5
        // becomes that host plus the path.
        assertEquals("http://localhost:18080/feedback/result/5", loaded(activity));
        // Without uploadResultUrl nothing loads and a not-done toast is shown instead.
        js(activity, "feedbackResult", "2", data());
        assertEquals("意见反馈未完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadUrlDownloadPhotoBankPayAndNewIntent() throws Exception {
        MainWebActivity activity = open(null);
        // The first controller belongs to the screen just opened; it is kept to drive pause,
        // newIntent and resume later.
        ActivityController<?> controller = controllers.get(0);
        js(activity, "loadUrl", "1", data("url", H5 + "#/news/1"));
        assertEquals(H5 + "#/news/1", loaded(activity));

        // The download listener hands the URL to the system as an ACTION_VIEW intent, so no
        // download happens in-app.
        web(activity).getDownloadListener().onDownloadStart("http://localhost:18080/files/a.pdf", "ua", "", "application/pdf", 10);
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18080/files/a.pdf", view.getDataString());

        // takePhoto starts an image-capture intent for result with request code 1004.
        js(activity, "takePhoto", "2", null);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1004, camera.requestCode);
        // photoFile is the path set when capture started; no camera app runs, so the test writes
        // three bytes there itself.
        File photo = ImageCaptureHelper.photoFile;
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3}); // the camera app saved it
        // The result comes with null data, so the activity relies on the path it already chose,
        // scans it into the media store and answers the page with the absolute path.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        JSONObject answer = answer(activity);
        assertEquals("takePhoto", answer.getString("cmd"));
        assertEquals(photo.getAbsolutePath(), answer.getString("data"));

        // The pay URL from the page becomes the data of a started intent.
        js(activity, "payCallBankABC", "3", data("payUrl", "bankabc://pay?order=88"));
        assertEquals("bankabc://pay?order=88", started(activity).getDataString());
        // Pause, newIntent and resume mirror coming back from the payment app. The extra's value
        // is passed to the page with r=1 under the same command.
        controller.pause();
        controller.newIntent(new Intent().putExtra("from_bankabc_param", "order=88&state=paid"));
        controller.resume();
        answer = answer(activity);
        assertEquals("payCallBankABC", answer.getString("cmd"));
        assertEquals(1, answer.getIntValue("r"));
        assertEquals("order=88&state=paid", answer.getString("data"));

        // A newIntent carrying Key_Web_Url loads that URL in the same activity.
        controller.newIntent(new Intent().putExtra("Key_Web_Url", H5 + "#/order/88"));
        assertEquals(H5 + "#/order/88", loaded(activity));
    }

    /**
     * Long-pressing the title gives three outcomes: with debug only, the demo page opens; with
     * develop also on, a menu appears whose second item opens the log; with debug off and develop
     * still on, the log opens directly.
     */
    @Test
    public void titleLongPressOpensDemoPageOrEarTagLogOrTheMenu() throws Exception {
        AppConfig.getInstance().debug = true;
        MainWebActivity activity = open(null);
        activity.findViewById(R.id.tv_title).performLongClick();
        Intent demo = started(activity);
        assertEquals(WebViewActivity.class.getName(), demo.getComponent().getClassName());
        // The demo screen is built from the started intent and stored at index 1, next to the
        // first controller.
        controllers.add(Robolectric.buildActivity(WebViewActivity.class, demo).setup());
        WebViewActivity web = (WebViewActivity) controllers.get(1).get();
        assertEquals("file:///android_asset/jssdk/demo.html", loaded(web));
        try (InputStream demoPage = web.getAssets().open("jssdk/demo.html")) { // offers no back key: this screen's back does not ask the page
            assertFalse(new String(demoPage.readAllBytes(), StandardCharsets.UTF_8).contains("backPress"));
        }
        // closeWeb from the page finishes the demo screen.
        js(web, "closeWeb", "1", null);
        assertTrue(web.isFinishing());

        // develop is added while debug stays true from above.
        AppConfig.getInstance().develop = true;
        activity = open(null);
        activity.findViewById(R.id.tv_title).performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((PlainListDialogAdapter) DialogListExtKt.getListAdapter(menu)).itemClicked(1);
        assertEquals(BluetoothLogActivity.class.getName(), started(activity).getComponent().getClassName());

        // debug goes off while develop stays true from the previous step.
        AppConfig.getInstance().debug = false;
        activity = open(null);
        activity.findViewById(R.id.tv_title).performLongClick();
        assertEquals(BluetoothLogActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    /**
     * Opening with notifications off shows a one-time prompt. The one-key-login SDK outcomes are
     * logged, the phone number from the server is saved, and a page logout clears login and
     * removes the toolbar.
     */
    @Test
    public void notificationPromptOneKeyLoginPhoneAndSessionListenerLogout() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.notificationCheck = true;
        config.oneKeyLogin = true;
        config.mobileSquare = true;
        Context app = RuntimeEnvironment.getApplication();
        // Notifications are reported as disabled, which is the condition for the prompt.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The SIM is reported as ready, the state the one-key-login path runs under.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The number the test server returns; it is expected later in the app preferences under
        // the telephone key.
        WebRoutes.telephone = "13800138000";
        MainWebActivity activity = open(null);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive button opens the app notification settings and records that the tip was
        // shown.
        DialogActionExtKt.getActionButton(prompt, WhichButton.POSITIVE).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started(activity).getAction());
        assertTrue(PreferenceUtils.isNotificationTipShown());

        // Both SDK outcomes, the init error and the prefetch code, are logged under the same tag.
        assertTrue(ShadowLog.getLogsForTag("solvotro").stream().anyMatch(l -> l.msg.equals("shanyansdk-init-error:一键登录服务不可用")));
        assertTrue(ShadowLog.getLogsForTag("solvotro").stream().anyMatch(l -> l.msg.startsWith("shanyansdk-预取号code=1023")));
        waitFor(() -> "13800138000".equals(app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("telephone", null)));

        // A saved login gives the logout below something to clear.
        LoginInfo.UserInfo user = new LoginInfo.UserInfo();
        user.setBoId(1003);
        user.setToken("tk-1003");
        LoginInfo info = new LoginInfo();
        info.setUserInfo(user);
        LoginController.saveLoginInfo(info);
        page(activity, HOME, "首页");
        // A logged-in home page shows one custom toolbar; after zntLogOut the container is
        // emptied.
        assertEquals(1, activity.<ViewGroup>findViewById(R.id.ll_custom_tool_bar).getChildCount());
        js(activity, "zntLogOut", "1", null);
        assertFalse(LoginController.isLogin());
        assertEquals(0, activity.<ViewGroup>findViewById(R.id.ll_custom_tool_bar).getChildCount());

        // The tip-shown flag persists, so a third open shows no new dialog and the latest dialog
        // is still the first prompt.
        open(null); // the prompt is shown once
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    /**
     * On home, the third toolbar child opens the settings route. On the search route, a
     * SwitchScanMsgToolBar is shown with the title at index 1 and the switch hidden, and its third
     * child opens the search page.
     */
    @Test
    public void settingsButtonAndSearchToolbar() {
        MainWebActivity activity = open(null);
        page(activity, HOME, "首页");
        toolbar(activity).getChildAt(2).performClick();
        assertEquals(H5 + "#/setting", loaded(activity));

        page(activity, H5 + "#/index/search", "搜索羊只");
        SwitchScanMsgToolBar search = (SwitchScanMsgToolBar) toolbar(activity);
        assertEquals("搜索羊只", text(search, 1));
        assertEquals(View.GONE, search.getSwitchView().getVisibility());
        search.getChildAt(2).performClick();
        assertEquals(H5 + "#/search/page", loaded(activity));
    }
}
