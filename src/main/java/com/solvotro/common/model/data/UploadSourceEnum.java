package com.solvotro.common.model.data;

/**
 * 上传文件的来源，作为上传接口的 source 参数
 */
public enum UploadSourceEnum {
    mall_enum
}
