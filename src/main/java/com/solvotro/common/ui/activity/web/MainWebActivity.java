/*
 * Hosts the app's main web page and bridges it to native features: views, JS interactors and the
 * web view are built in a fixed order, and are rebuilt whenever a new page or login result demands
 * it. Native work driven by the page (version checks, logout notices, area-file loading, share
 * dialogs) is routed through one main-thread Handler keyed by message codes, while network replies
 * arrive in networkCallBack keyed by request code. EventBus subscribers react to login, token,
 * refresh, Bluetooth and feedback events posted elsewhere. Pending JS commands live in JsMapCmd,
 * and each share result is answered at most once by removing its entry before calling back.
 */
package com.solvotro.common.ui.activity.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvotro.base.BaseApplication;
import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.CommonApplication;
import com.solvotro.common.R;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.component.navigation.manager.WebViewManager;
import com.solvotro.common.component.session.manager.SessionStateManager;
import com.solvotro.common.component.toolbar.manager.ToolbarManager;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.encrypt.SignUtils;
import com.solvotro.common.model.domain.app.AppNewVersion;
import com.solvotro.common.model.domain.js.JsReturn;
import com.solvotro.common.model.domain.js.TokenModelEvent;
import com.solvotro.common.model.domain.login.LoginInfo;
import com.solvotro.common.model.domain.login.SharePublicAccountModel;
import com.solvotro.common.model.event.BleConnectChangeEvent;
import com.solvotro.common.model.event.CheckNewVersionEvent;
import com.solvotro.common.model.event.FeedbackUploadResultEvent;
import com.solvotro.common.model.event.JsNoCallbackEvent;
import com.solvotro.common.model.event.LoadAreaFileEvent;
import com.solvotro.common.model.event.LoginCancelEvent;
import com.solvotro.common.model.event.LoginSuccessEvent;
import com.solvotro.common.model.event.MainWebLoadUrlEvent;
import com.solvotro.common.model.event.OpenRefreshEvent;
import com.solvotro.common.model.event.RefreshTokenResultEvent;
import com.solvotro.common.model.event.RegisterFinishEvent;
import com.solvotro.common.network.AsyncTaskMessage;
import com.solvotro.common.network.IResponseObject;
import com.solvotro.common.permission.PermissionCallback;
import com.solvotro.common.permission.PermissionRequester;
import com.solvotro.common.strategy.theme.ThemeCompat;
import com.solvotro.common.ui.activity.base.AreaFilePaths;
import com.solvotro.common.ui.activity.bluetooth.BluetoothLogActivity;
import com.solvotro.common.utils.AppUpdater;
import com.solvotro.common.utils.CookieUtils;
import com.solvotro.common.utils.FileUtils;
import com.solvotro.common.utils.GpsUtils;
import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.utils.NotificationUtils;
import com.solvotro.common.utils.PreferenceUtils;
import com.solvotro.common.utils.SessionUtils;
import com.solvotro.common.utils.ToastUtils;
import com.solvotro.common.utils.UrlUtils;
import com.solvotro.common.utils.Utils;
import com.solvotro.common.utils.dialog.DialogHelper;
import com.solvotro.common.view.dialog.ImageCaptureHelper;
import com.solvotro.common.view.dialog.ShareHelper;
import com.solvotro.common.webbrower.BaseWebView;
import com.solvotro.common.webbrower.JSFunctionEnum;
import com.solvotro.common.webbrower.WebViewUtil;
import com.solvotro.common.webbrower.impl.JsLoginInteractorImpl;
import com.solvotro.common.webbrower.impl.JsMapCmd;
import com.solvotro.common.webbrower.impl.JsWebViewInteractorImpl;
import com.solvotro.common.webbrower.impl.WebViewConfigInteractorImpl;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.tencent.smtt.sdk.WebView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 与js对接的主界面
 */
public class MainWebActivity extends BaseWebView {
    /**
     * Monitor for the synchronized block in requestUserInfo; a zero-length array is enough because
     * only its identity is used.
     */
    private final byte[] lock = new byte[0];
    // 点击两次退出
    private long lastBackPressTime = 0;
    /**
     * Replaced by a fresh instance on every version reply and released in onDestroy.
     */
    AppUpdater updater; // app升级控制类

    /**
     * Starts as the configured home URL and is overwritten with the loaded URL whenever a home
     * page is detected, so the close button returns to whichever home variant was last shown.
     */
    private String homeUrl = ApiManager.getInstance().getHomeUrl(); // 从其它页面启动时，关闭也回到首页
    /**
     * Set only by onPageUrlChanged; isHomePage and the back/close logic read it.
     */
    private String currentUrl;
    /**
     * True means the next version check counts as automatic; onCheckNewVersion clears it for one
     * check and the handler sets it back afterwards.
     */
    private boolean autoCheckVersion = true;

    /**
     * Negative so it cannot collide with the positive codes the handler also switches on.
     */
    private static final int MSG_LOAD_AREA = -9999;
    /**
     * BankABC参数
     */
    private String fromBankParam;

    /**
     * Holds the most recent share dialog so the share callbacks can dismiss it.
     */
    private ShareHelper shareHelper;

    /**
     * 加载文件的线程
     */
    private Thread areaThread;

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, the main
     * thread; background results such as the area-file thread and network replies post here to
     * touch the UI. Each case is keyed by msg.what, and unknown codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The version JSON comes in the "attrs" bundle entry written by networkCallBack
                // case 3.
                case 10003: // 检测版本
                    String json = msg.getData().getString("attrs");
                    if (updater != null) {
                        updater = null;
                    }
                    PreferenceUtils.put("a10", false);
                    AppNewVersion appUpdateBean = JSON.parseObject(json, AppNewVersion.class);
                    updater = new AppUpdater(MainWebActivity.this);
                    updater.checkUpdate(appUpdateBean, autoCheckVersion);
                    // Restoring the flag here means a manual check from onCheckNewVersion affects
                    // only this one reply.
                    autoCheckVersion = true; // 还原
                    break;
                case 10004: // 处理退出登录的提示
                    // The static flag is cleared before showing, so each time it is set the tip
                    // appears once; the dialog is built on first use and then reused, and is only
                    // reshown if it is not already visible.
                    if (AppConstants.needShowLogoutTip) { // 重置标记
                        AppConstants.needShowLogoutTip = false;
                        if (logoutDialog == null) {
                            logoutDialog = DialogHelper.createResDialog(
                                    mContext, R.string.dialog_logout_content, R.string.confirm, R.string.empty,
                                    null, null)
                                .title(R.string.dialog_title, null)
                                .cancelable(false);
                            logoutDialog.show();
                        } else {
                            if (!logoutDialog.isShowing()) {
                                logoutDialog.show();
                            }
                        }
                    }
                    break;
                case MSG_LOAD_AREA:
                    //加载区域文件
                    EventBus.getDefault().post(new LoadAreaFileEvent());
                    break;
                case 19008://公众平台，分享
                    // msg.obj is the model built by bingerJsInteraceHander(String); the dialog is
                    // shown here because that method may run off the main thread.
                    showShareDialog((SharePublicAccountModel)msg.obj);
                    break;

            }
        }
    };

    /**
     * Order matters: findViews must assign webview before binderJsInterace builds interactors
     * around it, and initWebView needs both interactors. It is re-run by loadPage and onNewIntent,
     * so each step here executes again on every reload.
     */
    @Override
    protected void initViews() {
        initTitleBar("");

        findViews();

        initData();

        binderJsInterace();

        initWebView();

        showNetWorkState();

        setListener();
    }

    /**
     * The layout must be set before initViews looks up its views. "Key_Web_Url" chooses the first
     * page; if it is missing or empty, the home URL is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_web);
        url_load = getIntent().getStringExtra("Key_Web_Url");
        if (TextUtils.isEmpty(url_load)) { // 没有指定页面时打开首页
            url_load = ApiManager.getInstance().getHomeUrl();
        }

        initViews();

        initOneKeyLogin();

        // Both requests are skipped in the development configuration.
        if (!AppConfig.getInstance().isDevelop()) { //开发环境，不请求 用户信息和 升级
            requestUserInfo();
            checkVersion();
        }

    }

    /**
     * Sends request code 1, handled in networkCallBack. It does nothing unless a login exists. The
     * payload is the login-derived sign over the current millisecond timestamp, plus the user id.
     * Any exception during building or sending is printed and swallowed.
     */
    private void requestUserInfo() {//请求更新用户信息
        if (!LoginController.isLogin()) { // 用户未登陆，暂不请求用户信息
            return;
        }
        try {
            synchronized (lock) {
                JSONObject obj = new JSONObject();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String sign = LoginController.sign(timestamp);
                obj.put("sign", sign);
                obj.put("userId", String.valueOf(LoginController.getLoginInfo().getUserInfo().getBoId()));
                obj.put("timestamp", timestamp);

                httpRequestPost(1, ApiManager.getInstance().getUserInfoUrl(), obj);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Destroys the current JS interactor, then rebuilds everything through initViews, which
     * already loads url_load; the loadUrl that follows replaces that page with the requested one.
     */
    private void loadPage(String url) {
        jsWebViewInteractor.onDestroy();
        initViews();
        webview.loadUrl(url);
    }

    /**
     * Replaces any earlier listener on the session manager, so calling it again re-points the
     * listener rather than adding a second one.
     */
    private void observeSessionState() {// 会话状态变化时通知导航栏
        SessionStateManager.getInstance().setListener(changed -> ToolbarManager.getInstance().onSessionChanged(changed));
    }

    /**
     * A camera result goes to the media scanner and returns early, so neither the JS interactor
     * nor the share SDK sees that request code. Every other result goes first to the JS
     * interactor, then to the share SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // 先使用基类去处理
        if (requestCode == ImageCaptureHelper.REQUEST_CODE) {
            // 拍照返回，通知媒体库扫描文件
            File file = ImageCaptureHelper.photoFile;
            if (file != null && file.exists()) {
                GpsUtils.scanFile(ImageCaptureHelper.photoFile);
            }
            return;
        }

        //js调用回调
        jsWebViewInteractor.onActivityResult(requestCode, resultCode, data);

        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The notification tip appears only when the config asks for it, the tip has not been answered
     * before, and notifications are off. Either button marks it shown, so it stops appearing only
     * after the user picks one.
     */
    @Override
    protected void initData() {
        requestStoragePermission(); //请求存储权限

        requestLocationPermission(); // 请求定位权限

        if (AppConfig.getInstance().needNotificationCheck()) {
            if (!PreferenceUtils.isNotificationTipShown()) {
                if (!NotificationUtils.isEnabled(AppContextHolder.getContext())) {
                    DialogHelper.createResDialog(mContext,
                        R.string.please_open_notification_permissons,
                        R.string.to_set,
                        R.string.talk_later,
                        dialog -> onNotificationPermissionGranted(dialog),
                        dialog -> {
                            PreferenceUtils.setNotificationTipShown(true);
                            return null;
                        }).show();
                }
            }
        }

        if (AppConfig.getInstance().isAreaApp()) {//根据app类型判断是否加载区域文件
            // loadAreaFile requests storage permission again itself, so it does not depend on the
            // earlier request having been granted.
            loadAreaFile();
        }

        if (AppConfig.getInstance().isMobileSquare()) {
            requestUserPhone();

            observeSessionState();
        }
    }

    /**
     * The file utilities are initialised only after storage permission is granted; a denial leaves
     * them uninitialised without any further action.
     */
    private void requestStoragePermission() {
        PermissionRequester.requestStoragePermission(mContext, new PermissionCallback() {
            @Override
            public void onDenied() {
                //权限拒绝
            }

            @Override
            public void onGranted() {
                FileUtils.init();
            }
        });
    }

    /**
     * Location is requested only for the mobile-square, area and location app types; both outcomes
     * are just logged.
     */
    private void requestLocationPermission() {
        if (AppConfig.getInstance().isMobileSquare() || AppConfig.getInstance().isAreaApp()
            || AppConfig.getInstance().isLocationApp()) {
            PermissionRequester.requestLocationPermission(this, new PermissionCallback() {
                @Override
                public void onDenied() {
                    LogUtils.log("MainWeb------getLocationPermission-------onDenied");
                }

                @Override
                public void onGranted() {
                    LogUtils.log("MainWeb------getLocationPermission-------onGranted");
                }
            });
        }
    }

    /**
     * 请求手机号
     */
    private void requestUserPhone() {
        // Request code 6 with an empty body; networkCallBack stores the returned telephone.
        JSONObject obj = new JSONObject();
        httpRequestPost(6, ApiManager.getInstance().getUserPhoneUrl(), obj);
    }

    /**
     * A null token, such as when no view had focus, makes this a no-op.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService
                (Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Returns false for null and for any view that is not an EditText.
     */
    private boolean isEditTextFocused(View v) {
        if (v instanceof EditText) {
            return v.getVisibility() == View.VISIBLE && v.hasFocus();
        }
        return false;
    }

    /**
     * The JS interactor gets the first chance to handle the key. On the home page, two presses
     * within 2000 ms are needed to leave: for example, a press at 10000 ms records the time and
     * shows a toast, and a second press at 11500 ms (1500 ≤ 2000) falls through to finish. Off the
     * home page, the web view goes back while it has history; isBackLoaded marks the navigation as
     * a back step for the base class.
     */
    @Override
    public void onBackPressed() {
        View v = getCurrentFocus();
        if (isEditTextFocused(v)) {
            hideKeyboard(v.getWindowToken());
        }
        //回调javascript ,true 是跳转javascript来处理
        if (jsWebViewInteractor.onBackPressed()) {
            return;
        }

        if (isHomePage()) {
            long curTime = System.currentTimeMillis();
            if (curTime - lastBackPressTime > 2000) {
                lastBackPressTime = curTime;
                ToastUtils.show("再按一次退出程序");
                return;
            }
        } else {
            if (webview.canGoBack()) {
                isBackLoaded = true;//设置是 后退事件
                webview.goBack();
                return;
            }
        }
        isBackLoaded = true;
        super.onBackPressed();
    }

    /**
     * Releases the share SDK, the updater and both singleton managers, which were bound to this
     * activity's views in findViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
        hideProgressBar();
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        if (updater != null) {
            updater.release();
            updater = null;
        }
        ToolbarManager.getInstance().release();
        WebViewManager.getInstance().release();
    }

    /**
     * setIntent keeps getIntent current for later reads. The bank parameter is saved for onResume,
     * which runs after this method. The views are rebuilt only when a new URL is supplied.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        fromBankParam = newIntent.getStringExtra("from_bankabc_param");
        String url = newIntent.getStringExtra("Key_Web_Url");
        if (!TextUtils.isEmpty(url)) {
            url_load = url;
            initViews();
        }
    }

    /**
     * Reports a payment result only while the page still has a pending payCallBankABC command in
     * JsMapCmd, passing the parameter captured by onNewIntent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (JsMapCmd.containsKey(JSFunctionEnum.payCallBankABC.toString())) {
            if (jsWebViewInteractor != null) {
                jsWebViewInteractor.abcBankPayResult(fromBankParam);
            }
        }
    }


    /**
     * 是否为首页
     */
    private boolean isHomePage() {
        // Depends on currentUrl, so the result reflects the last page reported by the web view
        // client.
        return Utils.isHomeUrl(currentUrl);
    }

    /**
     * 绑定设置webview
     */
    protected void initWebView() {
        // Clients and the download listener are attached before any load. Config, cookies and the
        // JS bridge are keyed on url_load and synced before loadUrl, so the first request already
        // carries them.
        webview.setWebViewClient(new BaseWebViewClent());
        webview.setWebChromeClient(new ChromeClient());
        WebView.setWebContentsDebuggingEnabled(AppConfig.getInstance().debug);

        webview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownload(url, userAgent, contentDisposition, mimetype, contentLength));

        webViewConfigInteractor.setWebViewConfig();
        webViewConfigInteractor.setCookieConfig(url_load);
        webViewConfigInteractor.setJSInterfaceConfig(url_load, jsWebViewInteractor);

        WebViewUtil.webviewSyncCookie(url_load);

        webview.loadUrl(url_load);
    }

    /**
     * Downloads are not handled in the web view; the URL is handed to whatever app answers
     * ACTION_VIEW, and the other parameters are unused.
     */
    private void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Forces the reload onto the UI thread, because the caller in onLoginSuccess runs it from a
     * delayed Runnable.
     */
    private void loadHome() {
        //加载首页
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadDefaultUrl();
            }
        });
    }

    private void loadDefaultUrl() {
        loadPage(ApiManager.getInstance().getHomeUrl());
    }


    /**
     * The debug listener requires !isDevelop and the develop listener requires isDevelop, so at
     * most one long-click handler is installed on the title.
     */
    @Override
    protected void setListener() {
        super.setListener();
        // 页面地址变化时更新导航
        setOnWebViewClientInterface(url -> onPageUrlChanged(url));

        //调试入口
        if (AppConfig.getInstance().debug && tvTitle != null && !AppConfig.getInstance().isDevelop()) {
            tvTitle.setOnLongClickListener(v -> onTitleLongClickDebug(v)); //调试入口
        }
        if (AppConfig.getInstance().isDevelop()) { // 开发环境，长按标题打开调试菜单
            if (tvTitle != null) {
                tvTitle.setOnLongClickListener(v -> onTitleLongClickLogout(v));
            }
        }
        rlClose.setOnClickListener(v -> onCloseClick(v));
    }

    /**
     * Called one second after a home reload so that the back/forward list no longer reaches pages
     * from before the reload.
     */
    private void clearWebHistory() {
        webview.clearHistory();
    }

    /**
     * Same effect as clearWebHistory, used by the center-app branch of onLoginCancel.
     */
    private void clearWebHistoryLater() {
        webview.clearHistory();
    }

    /**
     * 页面加载完成，或者点击跳转页面
     */
    private void onPageUrlChanged(String url) {
        // Both managers are told about every change, including empty URLs, before the empty check;
        // only the back/close buttons and homeUrl depend on a non-empty URL.
        currentUrl = url;
        ToolbarManager.getInstance().onPageChanged(currentUrl, tvTitle.getText().toString()); // 页面加载完成导航栏处理
        WebViewManager.getInstance().onPageChanged(currentUrl); // 页面加载完成底部导航处理

        if (TextUtils.isEmpty(currentUrl)) { // 对url做空的处理
            return;
        }

        if (isHomePage()) {
            rlBack.setVisibility(View.GONE);
            rlClose.setVisibility(View.GONE);
            homeUrl = url; // 保存首页url，用于关闭操作
        } else {
            rlBack.setVisibility(View.VISIBLE);
            rlClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置首页url
     */
    public void setHomeUrl(String url) {
        // Visibility and the homeUrl update depend on isHomePage, which tests currentUrl rather
        // than the argument; the argument is stored only when that test passes.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (isHomePage()) {
            rlBack.setVisibility(View.GONE);
            rlClose.setVisibility(View.GONE);
            homeUrl = url;
        } else {
            rlBack.setVisibility(View.VISIBLE);
            rlClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false, so the long click is not consumed. When isDevelop is false it opens the
     * bundled demo page directly.
     */
    private boolean onTitleLongClickDebug(View v) {
        if (AppConfig.getInstance().isDevelop()) { //调试
            final ArrayList<String> list = new ArrayList<String>(2) {
                {
                    add("demo.html");
                    add("BluetoothLogActivity");
                }
            };

            // Indices 0 and 1 follow the order in which the list was filled.
            DialogHelper.createListDialog(mContext, "选择", list, new Function3<MaterialDialog, Integer, CharSequence, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog, Integer which, CharSequence text) {

                    if (which == 0) {
                        Intent intent = new Intent(MainWebActivity.this, WebViewActivity.class);
                        intent.putExtra("Key_Web_Url", "file:///android_asset/jssdk/demo.html");
                        startActivity(intent);
                    } else if (which == 1) {
                        Intent intent = new Intent(MainWebActivity.this, BluetoothLogActivity.class);
                        startActivity(intent);
                    }
                    return null;
                }
            })
                .show();
        } else { // 不是调试
            Intent intent = new Intent(MainWebActivity.this, WebViewActivity.class);
            intent.putExtra("Key_Web_Url", "file:///android_asset/jssdk/demo.html");
            startActivity(intent);
        }

        return false;
    }

    /**
     * With the debug flag set, it shows the same two-item menu handled by onDebugMenuSelected;
     * otherwise it opens the Bluetooth log directly. It returns false, leaving the long click
     * unconsumed.
     */
    private boolean onTitleLongClickLogout(View v) {
        if (AppConfig.getInstance().debug) {
            final ArrayList<String> list = new ArrayList<String>(2) {
                {
                    add("demo.html");
                    add("BluetoothLogActivity");
                }
            };
            DialogHelper.createListDialog(mContext, "选择", list, (materialDialog, which, text) -> onDebugMenuSelected(materialDialog, which, text))
                .show();
        } else {
            Intent intent = new Intent(MainWebActivity.this, BluetoothLogActivity.class);
            startActivity(intent);
        }
        return false;
    }

    /**
     * which matches the list order built in onTitleLongClickLogout; any other index does nothing.
     * Unit/null satisfies the Kotlin callback type.
     */
    private Unit onDebugMenuSelected(MaterialDialog materialDialog, Integer which, CharSequence text) {
        if (which == 0) {
            Intent intent = new Intent(MainWebActivity.this, WebViewActivity.class);
            intent.putExtra("Key_Web_Url", "file:///android_asset/jssdk/demo.html");
            startActivity(intent);
        } else if (which == 1) {
            Intent intent = new Intent(MainWebActivity.this, BluetoothLogActivity.class);
            startActivity(intent);
        }

        return null;
    }

    /**
     * Loads the last detected home URL in place instead of finishing the activity.
     */
    private void onCloseClick(View v) {

        webview.loadUrl(homeUrl);
    }

    /**
     * A token with a user id saves the ticket cookie and re-fetches user info under request code
     * 4; the sign covers token, timestamp, user id and salt concatenated in that order, so
     * reordering changes it. A site plus domain pair instead stores an external cookie string and
     * reports success at once. Any other case reloads and reports failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenModel(TokenModelEvent event) {
        if (event == null) {
            EventBus.getDefault().post(new RefreshTokenResultEvent(false));
            return;
        }
        if (!TextUtils.isEmpty(event.getToken())
            && !TextUtils.isEmpty(event.getUserId())) {
            CookieUtils.save("ticketCookie", event.getToken()); // 同步cookie
            JSONObject obj = new JSONObject();
            String timestamp = String.valueOf(System.currentTimeMillis());
            String sign = SignUtils.sign(event.getToken() + timestamp + event.getUserId() + AppConstants.SIGN_SALT);
            obj.put("sign", sign);
            obj.put("userId", event.getUserId());
            obj.put("timestamp", timestamp);
            httpRequestPost(4, ApiManager.getInstance().getUserInfoUrl(), obj);
        } else if (!TextUtils.isEmpty(event.getMobSite())
            && !TextUtils.isEmpty(event.getDomain())) {
            CookieUtils.save("ticket_cookie_external", "mob_site=" + event.getMobSite() + ";domain=" + event.getDomain() + ";path=/"); // 同步cookie
            EventBus.getDefault().post(new RefreshTokenResultEvent(true));
        } else {
            webview.reload();
            EventBus.getDefault().post(new RefreshTokenResultEvent(false));
        }
    }

    /**
     * Clearing the flag first makes the handler treat this check as user-initiated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckNewVersion(CheckNewVersionEvent event) { // 检测本身版本
        autoCheckVersion = false;
        checkVersion();
    }

    /**
     * Pull-to-refresh starts disabled in findViews; only this event turns it on or off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenRefresh(OpenRefreshEvent event) { // 刷新控制
        if (event == null) {
            return;
        }
        refreshLayout.setEnableRefresh(event.isRefreshStatus());
    }

    /**
     * Shows the address of the first connected device, or the fallback text when the list is null,
     * empty, or its first element is not a BleDevice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleConnectChange(BleConnectChangeEvent event) { // 获取蓝牙信息
        List list = CommonApplication.appBle.getConnectedDevices();
        String connectMac = "蓝牙未连接";
        if (list != null && list.size() > 0) {
            if (list.get(0) instanceof BleDevice){
                connectMac = ((BleDevice)list.get(0)).getBleAddress();
            }
        }

        ToolbarManager.getInstance().setBleName(connectMac);
    }

    /**
     * A redirect stored by the JS login interactor wins and is cleared after use, so the next
     * login goes home. For one device model string, the home load is delayed 200 ms through the
     * handler; every other device reloads at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessEvent event) { /// 通知登录成功，并加载主页
        if (TextUtils.isEmpty(JsLoginInteractorImpl.redirectUrl)) {

            if ("mi 9".equals(Build.MODEL.toLowerCase())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadHome();
                    }
                }, 200);
            } else {
                loadPage(ApiManager.getInstance().getHomeUrl());
            }
        } else {
            loadPage(JsLoginInteractorImpl.redirectUrl);
            JsLoginInteractorImpl.redirectUrl = "";
        }
    }

    /**
     * Development and center apps reload the home URL and clear history a second later. A center
     * app whose saved home ends with "/m/common/toCenter" first falls back to the configured home.
     * Other apps simply reload the current page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginCancel(LoginCancelEvent event) { // 取消登录后回到首页
        if (AppConfig.getInstance().isDevelop()) {
            webview.loadUrl(homeUrl);
            webview.postDelayed(() -> clearWebHistory(), 1000);
            return;
        }
        if (AppConfig.getInstance().isCenterApp()) {
            if (homeUrl.endsWith("/m/common/toCenter")) {
                homeUrl = ApiManager.getInstance().getHomeUrl();
            }
            webview.loadUrl(homeUrl);
            webview.postDelayed(() -> clearWebHistoryLater(), 1000);
            return;
        }
        if (webview != null) {
            webview.reload();
        }
    }

    /**
     * A null event is ignored; the URL is loaded without rebuilding the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainWebLoadUrl(MainWebLoadUrlEvent event) {
        if (event == null) {
            return;
        }

        webview.loadUrl(event.getUrl());
    }

    /**
     * Only the development configuration shows this prompt. Any previous dialog is dismissed and
     * replaced, so at most one exists at a time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJsNoCallback(JsNoCallbackEvent event) {

        if (!AppConfig.getInstance().isDevelop()) { // 生产环境不用处理
            return;
        }

        if (jsNoCallbackDialog != null) {
            jsNoCallbackDialog.dismiss();
            jsNoCallbackDialog = null;
        }
        jsNoCallbackDialog = DialogHelper.createDialog(mContext,
            "蓝牙连接异常，是否刷新连接状态？",
            "确定", "取消", dialog -> reloadWebView(dialog), null)
            .title(R.string.dialog_title, null)
            .cancelable(false);

        jsNoCallbackDialog.show();
    }

    /**
     * Reapplies clients, config, cookies and the JS bridge before reloading, then returns
     * Unit/null as the dialog callback type requires.
     */
    private Unit reloadWebView(MaterialDialog dialog) {
        initWebView();
        webview.reload();
        return null;
    }

    /**
     * Held so a repeated event can dismiss the previous dialog before creating another.
     */
    private MaterialDialog jsNoCallbackDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadAreaFile(LoadAreaFileEvent event) {
        loadAreaFile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedbackUploadResult(FeedbackUploadResultEvent event) {
        if (event == null) {
            return;
        }
        String uploadResultUrl = event.getUploadResultUrl();
        if (TextUtils.isEmpty(uploadResultUrl)) {
            ToastUtils.show("意见反馈未完成");
            return;
        }
        if (webview != null) {
            webview.loadUrl(ApiManager.getInstance().getBaseUrl() + uploadResultUrl);
        }
    }

    /**
     * Runs only after storage permission is granted. The areaThread guard limits extraction to one
     * per activity instance, and a previously loaded file skips it entirely. The worker deletes
     * the old cache and extract directory, unpacks the bundled zip, syncs it to the data path, and
     * then signals the handler.
     */
    private void loadAreaFile() {
        PermissionRequester.requestStoragePermission(mContext, new PermissionCallback() {
            @Override
            public void onDenied() {
            }

            @Override
            public void onGranted() {
                if (areaThread != null) { // 只加载一次
                    return;
                }
                if (FileUtils.isAreaFileLoaded()) { //  文件已加载
                    return;
                }

                areaThread = new Thread(() -> {
                    // 删除旧的区域文件
                    {
                        File areaCachedFile = new File(AreaFilePaths.AREA_CACHE_FILE);
                        if (areaCachedFile.exists()) {
                            areaCachedFile.delete();
                        }
                        File areaFileExtractDir = new File(AreaFilePaths.AREA_EXTRACT_DIR);
                        if (areaFileExtractDir.exists()) {
                            areaFileExtractDir.delete();
                        }
                    }

                    // 加载新的文件，替换老的文件
                    {
                        String assetsFileName = "city_level_four.zip";
                        // 提取到哪里
                        String targetPath = AreaFilePaths.AREA_EXTRACT_DIR;
                        FileUtils.extractAsset(assetsFileName, targetPath);
                    }

                    {
                        // 同步文件
                        String targetPath = AreaFilePaths.AREA_EXTRACT_DIR;
                        FileUtils.syncFile(AppConstants.AREA_DATA_PATH, targetPath);
                    }
                    handler.sendEmptyMessage(MSG_LOAD_AREA);
                });
                areaThread.start();
            }
        });
    }

    /**
     * The share dialog is built from the model filled by bingerJsInteraceHander(String). The
     * dismiss listener is attached after show, and dismissing always reports an error, which only
     * reaches the page if the command is still pending.
     */
    private void showShareDialog(SharePublicAccountModel model) {
        UMImage imgShare = new UMImage(mContext, model.getImgurl());
        UMWeb web = new UMWeb(model.getUrl()); //分享连接
        web.setTitle(model.getTitle());//标题
        web.setThumb(imgShare);  //缩略图
        web.setDescription(model.getContent());//描述
        shareHelper = new ShareHelper(mContext, web, null, shareListener);
        shareHelper.show();
        shareHelper.setOnDismissListener(this::onShareDismiss);
    }

    /**
     * A dismissal after a success or an error callback sends nothing, because those callbacks have
     * already removed the pending command; only a dismissal without any outcome reaches the page
     * as a failure.
     */
    private void onShareDismiss(DialogInterface dialog) {
        dialog.dismiss();
        callbackShareError("分享失败"); //失败回调
    }

    /**
     * Each outcome answers the page before dismissing the dialog; this order makes the dismiss
     * listener find the command already removed. onComplete, cancel and onStart do nothing.
     */
    private final ShareHelper.ShareListener shareListener = new ShareHelper.ShareListener() {
        @Override
        public void onComplete() {

        }

        @Override
        public void onCancel(SHARE_MEDIA dialog) {
            callbackShareError(dialog.name() + "取消分享");
            dismissShareDialog();
        }

        @Override
        public void onError(SHARE_MEDIA dialog, Throwable e) {
            callbackShareError(dialog.name() + "分享失败");
            dismissShareDialog();
        }

        @Override
        public void onResult(SHARE_MEDIA dialog) {
            callbackShareSuccess();
            dismissShareDialog();
        }

        @Override
        public void cancel() {

        }

        @Override
        public void onStart(SHARE_MEDIA dialog) {

        }
    };

    /**
     * Checks isShowing so an already-closed dialog is not dismissed again.
     */
    private void dismissShareDialog() {
        if (shareHelper != null && shareHelper.isShowing()) {
            shareHelper.dismiss();
        }

    }

    /**
     * Answers with r=1 and echoes the original request's m value when one was stored. The entry is
     * removed before the callback, so a command is answered once and later calls find nothing.
     */
    private void callbackShareSuccess() {
        JsReturn jsReturn = new JsReturn();
        jsReturn.setCmd(JSFunctionEnum.jsShareNet.toString());
        if (JsMapCmd.get(JSFunctionEnum.jsShareNet.toString()) != null) {
            jsReturn.setM(JsMapCmd.getJsRequestM(JSFunctionEnum.jsShareNet.toString()));
        }
        jsReturn.setR(1);
        if (JsMapCmd.containsKey(jsReturn.getCmd())) {
            JsMapCmd.remove(jsReturn.getCmd());
            if (jsWebViewInteractor != null) {
                jsWebViewInteractor.callbackJsFunction(getJsonData(jsReturn));
            }
        }
    }

    /**
     * Same path as callbackShareSuccess, but with r=0, error code -1 and the given message.
     */
    private void callbackShareError(String error) {
        JsReturn jsReturn = new JsReturn();
        jsReturn.setCmd(JSFunctionEnum.jsShareNet.toString());
        if (JsMapCmd.get(JSFunctionEnum.jsShareNet.toString()) != null) {
            jsReturn.setM(JsMapCmd.getJsRequestM(JSFunctionEnum.jsShareNet.toString()));
        }
        jsReturn.setR(0);
        jsReturn.setErrorCode(-1);
        jsReturn.setError(error);
        if (JsMapCmd.containsKey(jsReturn.getCmd())) {
            JsMapCmd.remove(jsReturn.getCmd());
            if (jsWebViewInteractor != null) {
                jsWebViewInteractor.callbackJsFunction(getJsonData(jsReturn));
            }
        }
    }

    /**
     * Opens the system notification settings and marks the tip as answered; it returns Unit/null
     * for the dialog callback type.
     */
    private Unit onNotificationPermissionGranted(MaterialDialog dialog) {
        NotificationUtils.openSettings(mContext);
        PreferenceUtils.setNotificationTipShown(true);
        return null;
    }

    /**
     * Created once by handler case 10004 and dismissed in onDestroy.
     */
    private MaterialDialog logoutDialog;

    /**
     * app版本检测
     */
    private void checkVersion() {
        // Request code 3 sends the app version id with the platform type; the reply reaches the
        // handler as message 10003.
        JSONObject obj = new JSONObject();
        obj.put("verId", GpsUtils.getVersionId());
        obj.put("type", "Android");
        httpRequestPost(3, ApiManager.getInstance().getVersionUrl(), obj);
    }

    /**
     * Dispatches on the request code given to httpRequestPost: 1 user info, 2 token refresh, 3
     * version, 4 user info after a token event, 6 telephone. A result r of 0 means success; in
     * case 1, -2 clears the login and queues the logout tip.
     */
    @Override
    public void networkCallBack(AsyncTaskMessage message) {
        switch (message.requestCode) {
            case 1: {
                IResponseObject result = message.result;
                if (result.r == 0) {
                    LoginController.updateUserInfo(result.data);  //更新用户信息
                    SessionUtils.reset(); // 登录重新设置会话属性
                    WebViewUtil.webviewSyncCookie(url_load);
                } else if (result.r == -2) { // 重新登录
                    LoginController.clear();
                    handler.sendEmptyMessage(10004);
                } else {
                    LogUtils.log(result.m);
                }
                break;
            }
            case 2: { // 更新token
                IResponseObject result = message.result;
                if (result.r == 0) {
                    JSONObject data = result.data;
                    if (data != null && data.containsKey("token")) {
                        String token = data.getString("token");
                        LoginInfo loginInfo = LoginController.getLoginInfo();
                        loginInfo.getUserInfo().setToken(token);
                        LoginController.saveLoginInfo(loginInfo);
                    }
                }
                break;
            }
            case 4: {
                IResponseObject result = message.result;
                // The result event is posted before any state changes, so listeners hear the
                // outcome even if logout follows.
                EventBus.getDefault().post(new RefreshTokenResultEvent(result.r == 0));

                if (result.r == 0) {
                    LoginController.updateUserInfo(result.data);  //更新用户信息
                    SessionUtils.reset(); // 登录重新设置会话属性
                    loadPage(ApiManager.getInstance().getHomeUrl());
                    EventBus.getDefault().post(new RegisterFinishEvent());
                } else { // 退出登录
                    LoginController.logout(mContext);
                }
                break;
            }
            case 3: { // app升级处理
                if (message.result.r == 0) {
                    Bundle bundle = new Bundle();
                    // The payload is carried as a JSON string so the handler can parse it into
                    // AppNewVersion.
                    bundle.putString("attrs", message.result.data.toString());
                    Message msg = new Message();

                    msg.setData(bundle);
                    msg.what = 10003;
                    handler.sendMessage(msg);
                }
                break;
            }

            case 6: { //请求手机号

                IResponseObject respModel = message.result;
                // A failed reply or one missing "Telephone" leaves the stored number unchanged.
                if (respModel.r != 0) {
                    return;
                }
                JSONObject repData = respModel.data;
                if (!repData.containsKey("Telephone")) {
                    return;
                }
                PreferenceUtils.saveTelephone(repData.getString("Telephone"));
            }
        }
    }

    /**
     * Left empty so that base-class requests to finish the page keep this main activity open.
     */
    @Override
    public void webViewFinish() {
        // 不用关闭本页面
    }

    /**
     * Only the logout command in the mobile-square app does anything here: it re-registers the
     * session listener.
     */
    @Override
    public void bingerJsInteraceHander(JSFunctionEnum jsf) {
        if (jsf.toString().equals(JSFunctionEnum.zntLogOut.toString())) { // 点击退出登录
            if (AppConfig.getInstance().isMobileSquare()) { //移动广场
                observeSessionState();
            }
        }
    }

    /**
     * Parses the share request from the page. All four fields must be non-empty and imgUrl must
     * pass the HTTP check, otherwise the page gets an error callback plus a toast. The model is
     * passed to the handler as message 19008 so the dialog is built on the main thread.
     */
    @Override
    public void bingerJsInteraceHander(String jsonData) { //注意 ui需要在主线程执行
        JSONObject jsonObject = JSON.parseObject(jsonData);
        String title = jsonObject.getString("title");
        String desc = jsonObject.getString("desc");
        String imgUrl = jsonObject.getString("imgUrl");
        String link = jsonObject.getString("link");

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || TextUtils.isEmpty(imgUrl) || TextUtils.isEmpty(link)) {//参数错误
            callbackShareError("分享参数错误，所有参数为必填项!");
            ToastUtils.show("分享参数错误，所有参数为必填项!");
            return;
        }

        if (!UrlUtils.isHttpUrl(imgUrl)) {
            callbackShareError("分享参数错误，imgUrl参数必填以http开头!");
            ToastUtils.show("分享参数错误，imgUrl参数必填以http开头!");
            return;
        }

        if (TextUtils.isEmpty(desc)) {//使用标题代替
            desc = title;
        }

        SharePublicAccountModel model = new SharePublicAccountModel();
        model.setContent(desc);
        model.setTitle(title);
        model.setImgurl(imgUrl);
        model.setUrl(link);

        Message msg = Message.obtain();
        msg.what = 19008;
        msg.obj = model;
        handler.sendMessage(msg);

    }

    /**
     * The activity itself serves as the context for the JS interactor it was passed to.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Both interactors are created fresh around the current webview, so this must run after
     * findViews. The new JS interactor is registered as a lifecycle observer so it receives this
     * activity's lifecycle callbacks.
     */
    @Override
    public void binderJsInterace() { // js调用
        webViewConfigInteractor = new WebViewConfigInteractorImpl(webview, mContext);
        jsWebViewInteractor = new JsWebViewInteractorImpl(mContext, webview, this);

        getLifecycle().removeObserver(jsWebViewInteractor);
        getLifecycle().addObserver(jsWebViewInteractor);
    }

    /**
     * Pull-to-refresh, load-more and over-scroll start disabled. The toolbar and bottom navigation
     * managers are initialised last because both need the web view found above.
     */
    protected void findViews() {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setOnRefreshListener(layout -> reloadWeb(layout));

        BottomNavigationView navView = findViewById(R.id.nav_view);

        webview = findViewById(R.id.webView);
        progress_bar = findViewById(R.id.progress_bar);

        llContent = findViewById(R.id.ll_content);
        rlNoNetwork = findViewById(R.id.ll_no_network);
        sbRetry = findViewById(R.id.sb_retry);

        ThemeCompat.Companion.getInstance().applyStatusBar(mContext); //状态栏和充色设置

        ToolbarManager.getInstance().init(mContext, webview, llCustomToolBar); // 导航栏初始化
        WebViewManager.getInstance().init(navView, webview); // 底部导航初始化
    }

    /**
     * The refresh animation is ended 500 ms later whether or not the reload has finished.
     */
    private void reloadWeb(RefreshLayout refreshLayout) {
        if (webview != null) {
            webview.reload();
        }
        refreshLayout.finishRefresh(500);
    }

    /**
     * Does nothing unless the config enables one-key login and the device supports it. SDK init
     * result code 1022 is ignored and any other code is logged. Phone info is prefetched only
     * after phone-state permission is granted, and its result is only logged.
     */
    private void initOneKeyLogin() {
        if (!AppConfig.getInstance().isOneKeyLoginEnabled()) {
            return;
        }

        if (!GpsUtils.isOneKeyLoginAvailable(mContext)) {
            return;
        }

        //sdk初始化
        OneKeyLoginManager.getInstance().init(BaseApplication.appContext, AppConfig.getInstance().oneKeyLoginAppId, AppConfig.getInstance().oneKeyLoginAppKey, (code, result) -> {
            if (code == 1022) {
                return;
            }
            LogUtils.log("shanyansdk-init-error:" + result);
        });

        // 提前获取号码
        PermissionRequester.requestPhoneState(mContext, new PermissionCallback() {
            @Override
            public void onDenied() {

            }

            @Override
            public void onGranted() {

                OneKeyLoginManager.getInstance().getPhoneInfo((code, result) -> LogUtils.log("shanyansdk-预取号code=" + code + "result==" + result));
            }
        });
    }
}
