/*
 * Bridges the page and the app: the page calls invoke with a JSON request of cmd, m and data,
 * which is parsed and dispatched on the main thread. Commands that need a later answer are parked
 * in JsMapCmd under their name. The matching entry point (mapResult, onBackPressed,
 * abcBankPayResult or onActivityResult) then goes through callback, which copies the waiting
 * request's m into a JsReturn, removes the entry and evaluates appCallback with it in the page.
 * Commands that are not parked get no answer, and on the observed lifecycle's destroy every
 * waiting command is dropped.
 */
package com.solvotro.common.webbrower.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.model.domain.js.JsReturn;
import com.solvotro.common.model.domain.js.TokenModelEvent;
import com.solvotro.common.model.event.CheckNewVersionEvent;
import com.solvotro.common.model.event.FeedbackUploadResultEvent;
import com.solvotro.common.model.event.JsNoCallbackEvent;
import com.solvotro.common.model.event.MainWebLoadUrlEvent;
import com.solvotro.common.model.event.OpenRefreshEvent;
import com.solvotro.common.ui.activity.bluetooth.BluetoothTestActivity;
import com.solvotro.common.ui.activity.map.MapOperateActivity;
import com.solvotro.common.ui.activity.map.MapOperateKfActivity;
import com.solvotro.common.ui.activity.map.MapServiceTrailActivity;
import com.solvotro.common.utils.LogUtils;
import com.solvotro.common.view.dialog.ImageCaptureHelper;
import com.solvotro.common.webbrower.BaseWebView;
import com.solvotro.common.webbrower.JSFunctionEnum;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * js 交互：页面调用 AppJs.invoke({cmd, m, data})，应用回调页面的 appCallback(JsReturn)
 */
public class JsWebViewInteractorImpl implements LifecycleObserver {

    /**
     * The page sees the bridge as a global object of this name; WebViewConfigInteractorImpl
     * registers the interactor under it.
     */
    public static final String JS_NAME = "AppJs";
    private static final String JS_CALLBACK = "appCallback";

    private final Context mContext;
    private final WebView webview;
    private final BaseWebView callback;
    /**
     * The JS bridge calls invoke off the main thread, so work that touches views or starts
     * activities is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsWebViewInteractorImpl(Context mContext, WebView webview, BaseWebView callback) {
        this.mContext = mContext;
        this.webview = webview;
        this.callback = callback;
    }

    @JavascriptInterface
    public void invoke(String json) {
        // Parsing also happens inside the posted task, so requests are handled one at a time in
        // the order the page sent them.
        mainHandler.post(() -> handle(JSON.parseObject(json)));
    }

    private void handle(JSONObject request) {
        String cmd = request.getString("cmd");
        JSONObject data = request.getJSONObject("data");
        // An empty object stands in for missing data so the reads below give null, false or 0
        // instead of failing on null.
        if (data == null) {
            data = new JSONObject();
        }
        JSFunctionEnum function;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a missing cmd; both are caught here and logged, and the request gets no answer.
        try {
            function = JSFunctionEnum.valueOf(cmd);
        } catch (RuntimeException e) {
            LogUtils.log("js命令不支持：" + cmd);
            return;
        }
        switch (function) {
            case jsShareNet:
                // Parked, then the raw data JSON is handed to the host view.
                JsMapCmd.put(cmd, request);
                callback.bingerJsInteraceHander(data.toJSONString());
                break;
            case zntLogOut:
                LoginController.logout(mContext);
                callback.bingerJsInteraceHander(function);
                break;
            case payCallBankABC: // 打开农行支付，回到应用时 abcBankPayResult
                // The answer comes later through abcBankPayResult; payUrl is opened by whatever
                // app handles ACTION_VIEW for it.
                JsMapCmd.put(cmd, request);
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("payUrl"))));
                break;
            case takePhoto:
                JsMapCmd.put(cmd, request);
                // The cast requires the context to be an Activity; the photo comes back through
                // onActivityResult.
                ImageCaptureHelper.capture((Activity) mContext);
                break;
            case backPress:
                // Only parks the request: the next back key is then answered through onBackPressed
                // instead of being handled by the host.
                JsMapCmd.put(cmd, request);
                break;
            case closeWeb:
                callback.webViewFinish();
                break;
            case setToken:
                EventBus.getDefault().post(new TokenModelEvent(data.getString("token"), data.getString("userId"),
                        data.getString("mobSite"), data.getString("domain")));
                break;
            case checkVersion:
                EventBus.getDefault().post(new CheckNewVersionEvent());
                break;
            case openRefresh:
                EventBus.getDefault().post(new OpenRefreshEvent(data.getBooleanValue("refreshStatus")));
                break;
            case loginSuccess:
                JsLoginInteractorImpl.loginSuccess(data);
                break;
            case loginCancel:
                JsLoginInteractorImpl.loginCancel();
                break;
            case feedbackResult:
                EventBus.getDefault().post(new FeedbackUploadResultEvent(data.getString("uploadResultUrl")));
                break;
            case loadUrl:
                EventBus.getDefault().post(new MainWebLoadUrlEvent(data.getString("url")));
                break;
            case openBluetoothTest:
                mContext.startActivity(new Intent(mContext, BluetoothTestActivity.class));
                break;
            case openMassifMap: // 关闭时 mapResult
            case openMassifMapKf:
                // Each command is parked under its own name, so mapResult can tell which of the
                // two map screens the result belongs to.
                JsMapCmd.put(cmd, request);
                mContext.startActivity(massifIntent(function == JSFunctionEnum.openMassifMap
                        ? MapOperateActivity.class : MapOperateKfActivity.class, data));
                break;
            case openServiceTrail: // 关闭时 mapResult
                JsMapCmd.put(cmd, request);
                // Each extra is a string and is null when data lacks the key.
                mContext.startActivity(new Intent(mContext, MapServiceTrailActivity.class)
                        .putExtra("massifId", data.getString("massifId")).putExtra("serviceId", data.getString("serviceId"))
                        .putExtra("serviceType", data.getString("serviceType")).putExtra("muAmount", data.getString("muAmount")));
                break;
        }
    }

    /**
     * 地块地图的启动参数：data 的字段即 extra，边界 edit_area_polygon 为 "经度,纬度;..."
     */
    private Intent massifIntent(Class<?> screen, JSONObject data) {
        // The three int extras are copied only when present, so the screen's own default applies
        // otherwise; close defaults to false when absent.
        Intent intent = new Intent(mContext, screen);
        for (String key : new String[]{"mesaure_type", "view_mode", "is_back"}) {
            if (data.containsKey(key)) {
                intent.putExtra(key, data.getIntValue(key));
            }
        }
        intent.putExtra("close", data.getBooleanValue("close"));
        intent.putExtra("massif_Id", data.getString("massif_Id"));
        String polygon = data.getString("edit_area_polygon");
        if (!TextUtils.isEmpty(polygon)) {
            ArrayList<LatLng> points = new ArrayList<>();
            // Each pair is longitude first, so "126.1,45.1;126.2,45.2" becomes LatLng(45.1, 126.1)
            // then LatLng(45.2, 126.2); a null or empty polygon adds no extra at all.
            for (String point : polygon.split(";")) {
                String[] lonLat = point.split(",");
                points.add(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
            }
            intent.putParcelableArrayListExtra("edit_area_polygon", points);
        }
        return intent;
    }

    /**
     * 地图页面的结果回给等待它的命令
     */
    public void mapResult(Object event, JSFunctionEnum... functions) {
        // Functions are tried in the order given. Only the first one with a waiting request is
        // answered, with success and the event as data, and nothing is sent when none waits.
        for (JSFunctionEnum function : functions) {
            if (JsMapCmd.containsKey(function.toString())) {
                callback(function, true, event, null);
                return;
            }
        }
    }

    /**
     * 回调页面；页面没有应答（没有回调函数）时发 JsNoCallbackEvent
     */
    public void callbackJsFunction(String json) {
        // The result callback gets the JSON text of what the call returned; when the call yields
        // no value that text is "null", and JsNoCallbackEvent is posted.
        webview.evaluateJavascript("javascript:" + JS_CALLBACK + "(" + json + ")", value -> {
            if (value == null || "null".equals(value)) {
                EventBus.getDefault().post(new JsNoCallbackEvent());
            }
        });
    }

    /**
     * Every parked command is answered here. r is 1 or 0, and errorCode -1 and error are set only
     * on failure, so an error text passed with a success is dropped. For example, a cancelled
     * photo gives r 0, errorCode -1, error "拍照取消" and null data.
     */
    private void callback(JSFunctionEnum function, boolean ok, Object data, String error) {
        String cmd = function.toString();
        JsReturn jsReturn = new JsReturn();
        jsReturn.setCmd(cmd);
        // m must be read before the entry is removed below; with no waiting request it is null.
        jsReturn.setM(JsMapCmd.getJsRequestM(cmd));
        jsReturn.setR(ok ? 1 : 0);
        jsReturn.setData(data);
        if (!ok) {
            jsReturn.setErrorCode(-1);
            jsReturn.setError(error);
        }
        // Removing the entry means each parked request is answered at most once; a later answer
        // under the same name carries no m.
        JsMapCmd.remove(cmd);
        callbackJsFunction(callback.getJsonData(jsReturn));
    }

    /**
     * 返回键：页面要处理时交给页面
     */
    public boolean onBackPressed() {
        // Returns false when the page has not parked backPress, leaving the key to the host;
        // otherwise it answers the page and consumes the key.
        if (!JsMapCmd.containsKey(JSFunctionEnum.backPress.toString())) {
            return false;
        }
        callback(JSFunctionEnum.backPress, true, null, null);
        return true;
    }

    /**
     * 农行支付回到应用，把支付结果参数回给页面
     */
    public void abcBankPayResult(String fromBankParam) {
        // A null or empty bank parameter is a failure with an error message; otherwise the raw
        // parameter string is the data.
        boolean ok = !TextUtils.isEmpty(fromBankParam);
        callback(JSFunctionEnum.payCallBankABC, ok, fromBankParam, ok ? null : "没有取得支付结果");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no takePhoto is waiting,
        // are left alone.
        if (requestCode != ImageCaptureHelper.REQUEST_CODE || !JsMapCmd.containsKey(JSFunctionEnum.takePhoto.toString())) {
            return;
        }
        File photo = ImageCaptureHelper.photoFile;
        // Success needs RESULT_OK and an existing captured file, whose absolute path then becomes
        // the data.
        boolean ok = resultCode == Activity.RESULT_OK && photo != null && photo.exists();
        callback(JSFunctionEnum.takePhoto, ok, ok ? photo.getAbsolutePath() : null, "拍照取消");
    }

    /**
     * 页面销毁：等待回调的命令作废
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // The table is static, so this drops the waiting commands of every interactor, not only
        // this one's.
        JsMapCmd.clear();
    }
}
