/*
 * Immutable result of UploadController.uploadFile; an empty address means the upload did not
 * succeed.
 */
package com.solvotro.common.model.domain.js;

/**
 * 文件上传结果：文件地址，失败时为空
 */
public class BatchImageInfo {

    private final String fileUrl;

    public BatchImageInfo(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
