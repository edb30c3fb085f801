/*
 * Response whose data holds the payload when it is a JSON object.
 */
package com.solvotro.common.network;

import com.alibaba.fastjson.JSONObject;

public class IResponseObject extends BaseResponse {
    public JSONObject data;
}
