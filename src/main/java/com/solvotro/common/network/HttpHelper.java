/*
 * Sends a JSON POST through one shared OkHttp client and hands the parsed reply to a callback on
 * the main thread. post enqueues the call, and both the failure path and the response path go
 * through deliver. deliver runs parse on the network thread, then posts the result to the
 * main-looper handler. parse turns the body text into an AsyncTaskMessage, so a transport error, a
 * non-2xx status and unreadable JSON all reach the callback the same way, as r = -1 with a fixed
 * message.
 */
package com.solvotro.common.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST 一个 JSON 请求体，把 {r, m, data} 应答在主线程交给回调
 */
public class HttpHelper {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(int requestCode, String url, JSONObject params, NetworkCallback callback) {
        // A null params still sends an empty JSON object, not an empty body.
        String body = params == null ? "{}" : params.toJSONString();
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, body)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(requestCode, null, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() == null ? null : response.body().string();
                // Any non-2xx status discards the body, so parse reports it as the -1 failure.
                deliver(requestCode, response.isSuccessful() ? text : null, callback);
            }
        });
    }

    static AsyncTaskMessage parse(int requestCode, String text) {
        AsyncTaskMessage message = new AsyncTaskMessage();
        message.requestCode = requestCode;
        JSONObject json = null;
        try {
            // A null text, a parse exception or a null parse result all end in the -1 branch
            // below.
            json = text == null ? null : JSON.parseObject(text);
        } catch (Exception ignored) {
        }
        if (json == null) {
            setHead(message, -1, "网络请求失败，请稍后重试");
            return message;
        }
        // fastjson's getIntValue gives 0 when r is absent.
        setHead(message, json.getIntValue("r"), json.getString("m"));
        Object data = json.get("data");
        if (data instanceof JSONObject) {
            message.result.data = (JSONObject) data;
        } else if (data instanceof JSONArray) {
            message.iResponseArray.data = (JSONArray) data;
        }
        // Filled whenever data is present: a string stays as it is, and anything else is
        // serialized. For example, data {"id":3} sets result.data and also the text {"id":3}.
        message.iResponseString.data = data == null ? null : data instanceof String ? (String) data : JSON.toJSONString(data);
        return message;
    }

    private static void setHead(AsyncTaskMessage message, int r, String m) {
        message.result.r = message.iResponseArray.r = message.iResponseString.r = r;
        message.result.m = message.iResponseArray.m = message.iResponseString.m = m;
    }

    private static void deliver(int requestCode, String text, NetworkCallback callback) {
        AsyncTaskMessage message = parse(requestCode, text);
        mainHandler.post(() -> callback.networkCallBack(message));
    }
}
