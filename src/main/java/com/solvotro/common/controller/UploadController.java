/*
 * Uploads one local file as a multipart form on the caller's thread, using one shared
 * OkHttpClient. The result is wrapped in BatchImageInfo, and any failure yields an empty address
 * instead of an exception.
 */
package com.solvotro.common.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.model.data.UploadSourceEnum;
import com.solvotro.common.model.domain.js.BatchImageInfo;
import com.solvotro.common.utils.LogUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件上传
 */
public class UploadController {

    private static final UploadController instance = new UploadController();

    private final OkHttpClient client = new OkHttpClient();

    public static UploadController getInstance() {
        return instance;
    }

    /**
     * 同步上传（在子线程调用），返回文件地址；上传失败时地址为空
     */
    public BatchImageInfo uploadFile(String filePath, UploadSourceEnum source) {
        File file = new File(filePath);
        // The form has a source field holding the enum constant's name and a file part read from
        // disk as octet-stream, named after the file.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("source", source.name())
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder().url(ApiManager.getInstance().getUploadFileUrl()).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            JSONObject json = JSON.parseObject(response.body().string());
            // The address is taken from data only when the body parses to an object with r equal
            // to 0; any other reply falls through to the empty result.
            if (json != null && json.getIntValue("r") == 0) {
                return new BatchImageInfo(json.getString("data"));
            }
        } catch (Exception e) {
            LogUtils.log("文件上传失败，e=" + e);
        }
        return new BatchImageInfo("");
    }
}
