/*
 * Base activity for pages shown in an X5 WebView. It wires the page and chrome clients, cookies
 * and the JS bridge, and switches between content and a no-network panel. It drives the progress
 * bar and title from page callbacks, and relays camera and map results back to the page.
 * Subclasses must assign url_load and both interactors, and call findViews, before initWebView and
 * setListener, because these use the fields without null checks. EventBus registration lasts from
 * onCreate to onDestroy, so the map result handlers fire only in between.
 */
package com.solvotro.common.webbrower;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solvotro.common.R;
import com.solvotro.common.model.domain.js.JsReturn;
import com.solvotro.common.model.event.MeasureResultEvent;
import com.solvotro.common.model.event.ServiceTrailResult;
import com.solvotro.common.ui.activity.BaseActivity;
import com.solvotro.common.ui.view.StateButton;
import com.solvotro.common.utils.ToastUtils;
import com.solvotro.common.view.dialog.ImageCaptureHelper;
import com.solvotro.common.webbrower.impl.JsWebViewInteractorImpl;
import com.solvotro.common.webbrower.impl.WebViewConfigInteractorImpl;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * H5页面基类：X5 WebView、标题栏、下拉刷新、无网络提示和 js 交互
 */
public abstract class BaseWebView extends BaseActivity {

    /**
     * 页面加载完成的地址
     */
    public interface OnWebViewClientInterface {
        void onPageFinished(String url);
    }

    protected WebView webview;
    protected String url_load;
    protected SmartRefreshLayout refreshLayout;
    protected ProgressBar progress_bar;
    protected LinearLayout llContent;
    protected RelativeLayout rlNoNetwork;
    protected StateButton sbRetry;
    protected FrameLayout llCustomToolBar; // 自定义工具栏所在的层，盖在标题栏上
    /**
     * onPageStarted reads and then clears this flag, so a true value affects only the next load.
     */
    protected boolean isBackLoaded; // 是后退引起的加载

    protected JsWebViewInteractorImpl jsWebViewInteractor;
    protected WebViewConfigInteractorImpl webViewConfigInteractor;

    /**
     * Optional; when it is null, a finished page only hides the progress bar.
     */
    private OnWebViewClientInterface onWebViewClientInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initTitleBar(String title) {
        super.initTitleBar(title);
        // Looked up after the base title bar setup has run.
        llCustomToolBar = findViewById(R.id.ll_custom_tool_bar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are handled by the base class only.
        if (requestCode == ImageCaptureHelper.REQUEST_CODE) { // 拍照结果先回给页面
            jsWebViewInteractor.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeasureResult(MeasureResultEvent event) { // 地块地图的结果回给页面
        // Calls jsWebViewInteractor without a null check, so it must be assigned before EventBus
        // delivers either result.
        jsWebViewInteractor.mapResult(event, JSFunctionEnum.openMassifMap, JSFunctionEnum.openMassifMapKf);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceTrailResult(ServiceTrailResult event) { // 服务轨迹的结果回给页面
        jsWebViewInteractor.mapResult(event, JSFunctionEnum.openServiceTrail);
    }

    protected void findViews() {
        webview = findViewById(R.id.webView);
        progress_bar = findViewById(R.id.progress_bar);
        llContent = findViewById(R.id.ll_content);
        rlNoNetwork = findViewById(R.id.ll_no_network);
        sbRetry = findViewById(R.id.sb_retry);
    }

    protected void initWebView() {
        // Clients are set before any address loads, so the first page's start, progress and title
        // callbacks are caught.
        webview.setWebViewClient(new BaseWebViewClent());
        webview.setWebChromeClient(new ChromeClient());
        webViewConfigInteractor.setWebViewConfig();
        webViewConfigInteractor.setCookieConfig(url_load);
        webViewConfigInteractor.setJSInterfaceConfig(url_load, jsWebViewInteractor);
        // Saved cookies reach the CookieManager before loadUrl, so the first request for url_load
        // carries them.
        WebViewUtil.webviewSyncCookie(url_load);
        webview.loadUrl(url_load);
    }

    @Override
    protected void setListener() {
        // Retry checks connectivity again instead of reloading at once.
        sbRetry.setOnClickListener(v -> onRetryClick());
    }

    private void onRetryClick() {
        // While still offline, only a toast appears and the no-network panel stays.
        if (!isNetworkConnected()) {
            ToastUtils.show("网络不可用，请检查网络设置");
            return;
        }
        // Once back online, the content view is restored before the page reloads.
        showNetWorkState();
        webview.reload();
    }

    /**
     * 没有网络时显示提示和重试按钮
     */
    public void showNetWorkState() {
        boolean connected = isNetworkConnected();
        // Exactly one of the content view and the no-network panel is visible for either
        // connectivity result.
        llContent.setVisibility(connected ? View.VISIBLE : View.GONE);
        rlNoNetwork.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which is treated as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void hideProgressBar() {
        if (progress_bar != null) {
            progress_bar.setVisibility(View.GONE);
        }
    }

    public void setOnWebViewClientInterface(OnWebViewClientInterface listener) {
        onWebViewClientInterface = listener;
    }

    /**
     * Serializes the result with fastjson so it can be handed back to the page.
     */
    public String getJsonData(JsReturn jsReturn) {
        return JSON.toJSONString(jsReturn);
    }

    /**
     * 页面要求关闭
     */
    public abstract void webViewFinish();

    /**
     * 页面命令，需要界面处理的
     */
    public abstract void bingerJsInteraceHander(JSFunctionEnum jsf);

    /**
     * 页面的分享请求（json）
     */
    public abstract void bingerJsInteraceHander(String jsonData);

    public abstract Context getContext();

    /**
     * 创建 js 交互对象
     */
    public abstract void binderJsInterace();

    public class BaseWebViewClent extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!isBackLoaded) { // 后退的页面不显示进度
                progress_bar.setVisibility(View.VISIBLE);
            }
            // Cleared on every start, so a back navigation suppresses the bar only for the page it
            // began.
            isBackLoaded = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar whether or not a listener is set, then forwards the finished address.
            hideProgressBar();
            if (onWebViewClientInterface != null) {
                onWebViewClientInterface.onPageFinished(url);
            }
        }
    }

    public class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and feeds the bar directly.
            progress_bar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title bar text follows the page's document title whenever the title view exists.
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }
    }
}
